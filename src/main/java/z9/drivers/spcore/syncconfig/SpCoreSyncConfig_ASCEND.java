package z9.drivers.spcore.syncconfig;

import z9.drivers.spcore.SpCoreSyncConfig;
import z9.om.sync.SyncObjType;

/**
 * Bidirectional integration: the platform's locations, privileges, people and credentials go down (the system
 * versions credentials it changes itself); its devices, people, credentials and events come up, and events flow both
 * ways. Its events stay on the system (not consumed).
 */
public final class SpCoreSyncConfig_ASCEND extends SpCoreSyncConfig
{
    public static final SpCoreSyncConfig_ASCEND INSTANCE = new SpCoreSyncConfig_ASCEND();

    private SpCoreSyncConfig_ASCEND()
    {
        super("SpCoreSyncConfig_ASCEND",
            SyncConfigSupport.types(SyncObjType.LOC, SyncObjType.PRIV, SyncObjType.CRED_HOLDER,
                SyncObjType.CRED),
            SyncConfigSupport.types(SyncObjType.DEV, SyncObjType.CRED_HOLDER, SyncObjType.CRED),
            null, // credPreserveBioSamples
            null, // credCascadeDeleteBioSamples
            true, // credAutoVersion
            true, // credByTag
            true, // uploadCredState
            true, // uploadCredHolderState
            true, // uploadDevState
            false, // uploadControlledAreaState
            true, // uploadEvt
            true, // downloadEvt
            false, // setTimeZone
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
