package z9.drivers.spcore.syncconfig;

import z9.drivers.spcore.SpCoreSyncConfig;
import z9.om.sync.SyncObjType;

/**
 * Bidirectional integration with a building-automation station: it uploads its devices (including the
 * sub-controllers it reaches), their state and its events; the platform's locations, privileges, people, credentials
 * and events go down. Its events stay on the station (not consumed).
 */
public final class SpCoreSyncConfig_NIAGARA extends SpCoreSyncConfig
{
    public static final SpCoreSyncConfig_NIAGARA INSTANCE = new SpCoreSyncConfig_NIAGARA();

    private SpCoreSyncConfig_NIAGARA()
    {
        super("SpCoreSyncConfig_NIAGARA",
            SyncConfigSupport.types(SyncObjType.LOC, SyncObjType.PRIV, SyncObjType.CRED_HOLDER,
                SyncObjType.CRED),
            SyncConfigSupport.types(SyncObjType.DEV),
            null, // credPreserveBioSamples
            null, // credCascadeDeleteBioSamples
            null, // credAutoVersion
            true, // credByTag
            false, // uploadCredState
            false, // uploadCredHolderState
            true, // uploadDevState
            false, // uploadControlledAreaState
            true, // uploadEvt
            true, // downloadEvt
            true, // setTimeZone
            false, // setTime
            false, // autoSetPassword
            false, // consumeEvt
            false, // includeLastModifiedNow
            false, // uploadBackups
            false, // setNTP
            SyncConfigSupport.MAX_BODY_LENGTH_BRIDGED, // defaultMaxBodyLength
            true, // useSelectiveDelete
            true); // defaultNoDownloadPII
    }
}
