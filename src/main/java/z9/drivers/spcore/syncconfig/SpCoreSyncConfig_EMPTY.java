package z9.drivers.spcore.syncconfig;

import z9.drivers.spcore.SpCoreSyncConfig;

/**
 * Syncs nothing in either direction and sets nothing on the controller: models without a profile of their own
 * when uploading or config-only, controllers used as primaries, and a controller during a certificate push.
 */
public final class SpCoreSyncConfig_EMPTY extends SpCoreSyncConfig
{
    public static final SpCoreSyncConfig_EMPTY INSTANCE = new SpCoreSyncConfig_EMPTY();

    private SpCoreSyncConfig_EMPTY()
    {
        super("SpCoreSyncConfig_EMPTY",
            SyncConfigSupport.none(),
            SyncConfigSupport.none(),
            null, // credPreserveBioSamples
            null, // credCascadeDeleteBioSamples
            null, // credAutoVersion
            null, // credByTag
            false, // uploadCredState
            false, // uploadCredHolderState
            false, // uploadDevState
            false, // uploadControlledAreaState
            false, // uploadEvt
            false, // downloadEvt
            false, // setTimeZone
            false, // setTime
            false, // autoSetPassword
            false, // consumeEvt
            false, // includeLastModifiedNow
            false, // uploadBackups
            false, // setNTP
            SyncConfigSupport.MAX_BODY_LENGTH_BRIDGED, // defaultMaxBodyLength
            false, // useSelectiveDelete
            false); // defaultNoDownloadPII
    }
}
