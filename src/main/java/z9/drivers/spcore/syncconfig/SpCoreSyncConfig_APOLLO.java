package z9.drivers.spcore.syncconfig;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import z9.drivers.spcore.SpCoreSyncConfig;
import z9.om.sync.SyncObjType;
import z9.spcore.proto.SpCoreProto;

/**
 * Apollo panels used as secondaries: locations, devices, privileges, credential templates, people and credentials
 * (by tag) go down, less the types the panel does not support; credential, device and area state (when it can report
 * it) and events (consumed) come up.
 */
public final class SpCoreSyncConfig_APOLLO extends SpCoreSyncConfig
{
    private static final Map<String, SpCoreSyncConfig> VARIANTS = new ConcurrentHashMap<>();

    /**
     * @param capabilities of the identified controller; null before identification (no type is left out then)
     */
    @NonNull
    public static SpCoreSyncConfig INSTANCE(@CheckForNull SpCoreProto.ProtocolCapabilities capabilities)
    {
        return SyncConfigSupport.variant(VARIANTS, capabilities, SpCoreSyncConfig_APOLLO::new);
    }

    private SpCoreSyncConfig_APOLLO(@CheckForNull SpCoreProto.ProtocolCapabilities capabilities)
    {
        super("SpCoreSyncConfig_APOLLO",
            SyncConfigSupport.supportedOnly(SyncConfigSupport.types(SyncObjType.LOC, SyncObjType.DEV, SyncObjType.PRIV,
                    SyncObjType.CRED_TEMPLATE, SyncObjType.CRED_HOLDER, SyncObjType.CRED),
                capabilities),
            SyncConfigSupport.none(),
            null, // credPreserveBioSamples
            null, // credCascadeDeleteBioSamples
            null, // credAutoVersion
            true, // credByTag
            true, // uploadCredState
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
