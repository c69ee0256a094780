package z9.drivers.spcore.syncconfig;

import z9.drivers.spcore.SpCoreSyncConfig;
import z9.om.sync.SyncObjType;

/**
 * Community and high-power controllers running SP-Core: every type but photos and signatures goes down; all state
 * and events (consumed) come up; time, zone, NTP and the admin password are kept; no backups.
 */
public final class SpCoreSyncConfig_COMMUNITY extends SpCoreSyncConfig
{
    public static final SpCoreSyncConfig_COMMUNITY INSTANCE = new SpCoreSyncConfig_COMMUNITY();

    private SpCoreSyncConfig_COMMUNITY()
    {
        super("SpCoreSyncConfig_COMMUNITY",
            SyncConfigSupport.types(SyncObjType.LOC, SyncObjType.DEV, SyncObjType.PRIV,
                SyncObjType.CRED_TEMPLATE, SyncObjType.CRED_HOLDER, SyncObjType.CRED),
            SyncConfigSupport.none(),
            null, // credPreserveBioSamples
            null, // credCascadeDeleteBioSamples
            null, // credAutoVersion
            null, // credByTag
            true, // uploadCredState
            true, // uploadCredHolderState
            true, // uploadDevState
            true, // uploadControlledAreaState
            true, // uploadEvt
            false, // downloadEvt
            true, // setTimeZone
            true, // setTime
            true, // autoSetPassword
            true, // consumeEvt
            false, // includeLastModifiedNow
            false, // uploadBackups
            true, // setNTP
            SyncConfigSupport.MAX_BODY_LENGTH_BRIDGED, // defaultMaxBodyLength
            true, // useSelectiveDelete
            true); // defaultNoDownloadPII
    }
}
