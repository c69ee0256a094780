package z9.drivers.spcore.syncconfig;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import z9.drivers.spcore.SpCoreSyncConfig;
import z9.om.sync.SyncObjType;
import z9.spcore.proto.SpCoreProto;

/**
 * MDI DDC2 used as a secondary: locations, devices, privileges, people and credentials (by tag) go down, less the
 * types it does not support; device state, area state (when it can report it) and events (consumed) come up.
 */
public final class SpCoreSyncConfig_MDI_DDC2 extends SpCoreSyncConfig
{
    private static final Map<String, SpCoreSyncConfig> VARIANTS = new ConcurrentHashMap<>();

    /**
     * @param capabilities of the identified controller; null before identification (no type is left out then)
     */
    @NonNull
    public static SpCoreSyncConfig INSTANCE(@CheckForNull SpCoreProto.ProtocolCapabilities capabilities)
    {
        return SyncConfigSupport.variant(VARIANTS, capabilities, SpCoreSyncConfig_MDI_DDC2::new);
    }

    private SpCoreSyncConfig_MDI_DDC2(@CheckForNull SpCoreProto.ProtocolCapabilities capabilities)
    {
        super("SpCoreSyncConfig_MDI_DDC2",
            SyncConfigSupport.supportedOnly(SyncConfigSupport.types(SyncObjType.LOC, SyncObjType.DEV, SyncObjType.PRIV,
                    SyncObjType.CRED_HOLDER, SyncObjType.CRED),
                capabilities),
            SyncConfigSupport.none(),
            null, // credPreserveBioSamples
            null, // credCascadeDeleteBioSamples
            null, // credAutoVersion
            true, // credByTag
            false, // uploadCredState
            false, // uploadCredHolderState
            true, // uploadDevState
            SyncConfigSupport.supportsControlledAreaState(capabilities), // uploadControlledAreaState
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
