package z9.drivers.spcore.syncconfig;

import z9.drivers.spcore.SpCoreSyncConfig;
import z9.om.sync.SyncObjType;

/**
 * Allegion locks in config-only use beside Genetec site software: that software manages people and
 * credentials, so only configuration (locations and devices) goes down; device state comes up.
 */
public final class SpCoreSyncConfig_ALLEGION_CONFIG_ONLY_GT extends SpCoreSyncConfig
{
    public static final SpCoreSyncConfig_ALLEGION_CONFIG_ONLY_GT INSTANCE = new SpCoreSyncConfig_ALLEGION_CONFIG_ONLY_GT();

    private SpCoreSyncConfig_ALLEGION_CONFIG_ONLY_GT()
    {
        super("SpCoreSyncConfig_ALLEGION_CONFIG_ONLY_GT",
            SyncConfigSupport.types(SyncObjType.LOC, SyncObjType.DEV),
            SyncConfigSupport.none(),
            null, // credPreserveBioSamples
            null, // credCascadeDeleteBioSamples
            null, // credAutoVersion
            null, // credByTag
            false, // uploadCredState
            false, // uploadCredHolderState
            true, // uploadDevState
            false, // uploadControlledAreaState
            false, // uploadEvt
            false, // downloadEvt
            true, // setTimeZone
            true, // setTime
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
