package z9.drivers.spcore.syncconfig;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.EnumSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import z9.drivers.spcore.SpCoreSyncConfig;
import z9.om.cred.bio.BioTechnology;
import z9.om.sync.SyncObjType;
import z9.spcore.proto.SpCoreProto;

/**
 * ZK C5 / inBio panel managed by the platform: locations, devices, privileges, people, their photos and credentials
 * (by tag, all biometric technologies; fingerprints enrolled on the panel are kept on update and go with a deleted
 * credential) go down, less the types the panel does not support; device state and events (consumed) come up.
 */
public final class SpCoreSyncConfig_ZK_C5 extends SpCoreSyncConfig
{
    private static final Map<String, SpCoreSyncConfig> VARIANTS = new ConcurrentHashMap<>();

    /**
     * @param capabilities of the identified controller; null before identification (no type is left out then)
     */
    @NonNull
    public static SpCoreSyncConfig INSTANCE(@CheckForNull SpCoreProto.ProtocolCapabilities capabilities)
    {
        return SyncConfigSupport.variant(VARIANTS, capabilities, SpCoreSyncConfig_ZK_C5::new);
    }

    private SpCoreSyncConfig_ZK_C5(@CheckForNull SpCoreProto.ProtocolCapabilities capabilities)
    {
        super("SpCoreSyncConfig_ZK_C5",
            SyncConfigSupport.supportedOnly(SyncConfigSupport.types(SyncObjType.LOC, SyncObjType.DEV, SyncObjType.PRIV,
                    SyncObjType.CRED_HOLDER, SyncObjType.CRED, SyncObjType.CRED_HOLDER_PHOTO),
                capabilities),
            SyncConfigSupport.none(),
            true, // credPreserveBioSamples
            true, // credCascadeDeleteBioSamples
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
        this.supportedBioTechnologies = EnumSet.allOf(BioTechnology.class);
    }
}
