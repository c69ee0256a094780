package z9.drivers.spcore.syncconfig;

import z9.drivers.spcore.SpCoreSyncConfig;
import z9.om.sync.SyncObjType;

/**
 * dormakaba blue system managed by the platform: locations, devices, privileges, people and credentials (by tag) go
 * down; device state and events (consumed) come up.
 */
public final class SpCoreSyncConfig_DORMAKABA_BLUE extends SpCoreSyncConfig
{
    public static final SpCoreSyncConfig_DORMAKABA_BLUE INSTANCE = new SpCoreSyncConfig_DORMAKABA_BLUE();

    private SpCoreSyncConfig_DORMAKABA_BLUE()
    {
        super("SpCoreSyncConfig_DORMAKABA_BLUE",
            SyncConfigSupport.types(SyncObjType.LOC, SyncObjType.DEV, SyncObjType.PRIV,
                SyncObjType.CRED_HOLDER, SyncObjType.CRED),
            SyncConfigSupport.none(),
            null, // credPreserveBioSamples
            null, // credCascadeDeleteBioSamples
            null, // credAutoVersion
            true, // credByTag
            false, // uploadCredState
            false, // uploadCredHolderState
            true, // uploadDevState
            false, // uploadControlledAreaState
            true, // uploadEvt
            false, // downloadEvt
            true, // setTimeZone
            true, // setTime
            false, // autoSetPassword
            true, // consumeEvt
            false, // includeLastModifiedNow
            false, // uploadBackups
            false, // setNTP
            SyncConfigSupport.MAX_BODY_LENGTH_BRIDGED, // defaultMaxBodyLength
            true, // useSelectiveDelete
            true); // defaultNoDownloadPII
    }
}
