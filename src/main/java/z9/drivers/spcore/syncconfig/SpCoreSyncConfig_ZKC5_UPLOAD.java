package z9.drivers.spcore.syncconfig;

import z9.drivers.spcore.SpCoreSyncConfig;
import z9.om.sync.SyncObjType;

/**
 * ZK C5 / inBio panel whose existing data is taken over: its devices, people and credentials are uploaded, with
 * device state and events; nothing goes down.
 */
public final class SpCoreSyncConfig_ZKC5_UPLOAD extends SpCoreSyncConfig
{
    public static final SpCoreSyncConfig_ZKC5_UPLOAD INSTANCE = new SpCoreSyncConfig_ZKC5_UPLOAD();

    private SpCoreSyncConfig_ZKC5_UPLOAD()
    {
        super("SpCoreSyncConfig_ZKC5_UPLOAD",
            SyncConfigSupport.none(),
            SyncConfigSupport.types(SyncObjType.DEV, SyncObjType.CRED_HOLDER, SyncObjType.CRED),
            null, // credPreserveBioSamples
            null, // credCascadeDeleteBioSamples
            null, // credAutoVersion
            null, // credByTag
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
