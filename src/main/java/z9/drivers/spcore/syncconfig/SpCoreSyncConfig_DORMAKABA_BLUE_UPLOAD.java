package z9.drivers.spcore.syncconfig;

import z9.drivers.spcore.SpCoreSyncConfig;
import z9.om.sync.SyncObjType;

/**
 * dormakaba blue system whose existing data is taken over: its devices, people and credentials are uploaded, with
 * device state and events; nothing goes down.
 */
public final class SpCoreSyncConfig_DORMAKABA_BLUE_UPLOAD extends SpCoreSyncConfig
{
    public static final SpCoreSyncConfig_DORMAKABA_BLUE_UPLOAD INSTANCE = new SpCoreSyncConfig_DORMAKABA_BLUE_UPLOAD();

    private SpCoreSyncConfig_DORMAKABA_BLUE_UPLOAD()
    {
        super("SpCoreSyncConfig_DORMAKABA_BLUE_UPLOAD",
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
            false, // setTimeZone
            false, // setTime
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
