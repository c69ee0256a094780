/*
 * Holds the per-device-family settings for an spcore controller. These cover which object types
 * are downloaded to it and uploaded from it, how credentials and their biometric samples are
 * treated, which state and event streams move, and whether time, time zone and NTP are pushed. A
 * nested holder groups one direction's object types into arrays and lookup sets. The holder also
 * links credentials to credential holders when the holders are not listed themselves. Per-type
 * batch limits for updates and deletes come from a fixed table plus the body-length setting. A
 * static selector returns a shared preset for a device, checking bidirectional models first, then
 * upload mode, then config-only mode, then normal sync.
 */
package z9.drivers.spcore;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.io.Serializable;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.Logger;

import z9.config.Z9DaemonConfig;
import z9.drivers.spcore.syncconfig.SpCoreSyncConfig_ALLEGION;
import z9.drivers.spcore.syncconfig.SpCoreSyncConfig_ALLEGION_CONFIG_ONLY_GT;
import z9.drivers.spcore.syncconfig.SpCoreSyncConfig_ALLEGION_CONFIG_ONLY_OG;
import z9.drivers.spcore.syncconfig.SpCoreSyncConfig_APOLLO;
import z9.drivers.spcore.syncconfig.SpCoreSyncConfig_ASCEND;
import z9.drivers.spcore.syncconfig.SpCoreSyncConfig_COMMUNITY;
import z9.drivers.spcore.syncconfig.SpCoreSyncConfig_DORMAKABA_BLUE;
import z9.drivers.spcore.syncconfig.SpCoreSyncConfig_DORMAKABA_BLUE_UPLOAD;
import z9.drivers.spcore.syncconfig.SpCoreSyncConfig_EMPTY;
import z9.drivers.spcore.syncconfig.SpCoreSyncConfig_FULL;
import z9.drivers.spcore.syncconfig.SpCoreSyncConfig_MDI_DDC2;
import z9.drivers.spcore.syncconfig.SpCoreSyncConfig_NIAGARA;
import z9.drivers.spcore.syncconfig.SpCoreSyncConfig_ZKC5_UPLOAD;
import z9.drivers.spcore.syncconfig.SpCoreSyncConfig_ZK_C5;
import z9.obfuscation.Obfuscate;
import z9.om.cred.bio.BioTechnology;
import z9.om.dev.DevMod;
import z9.om.dev.DevUse;
import z9.om.sync.SyncObjSubType;
import z9.om.sync.SyncObjType;
import z9.spcore.proto.SpCoreProto;
import z9.util.NullSafe;
import z9.util.UnobfuscatedLoggerFactory;

@Obfuscate
public class SpCoreSyncConfig implements Serializable {
    private static final Logger logger = UnobfuscatedLoggerFactory.getLogger(SpCoreSyncConfig.class, "z9.drivers.spcore", "SpCoreSyncConfig");

    /**
     * Object types for one sync direction. "all" lists every type synced, "noMax" and "withMax"
     * are kept as given, and "subTypes" narrows the sync further.
     */
    public static class SyncObjTypes {
        public final SyncObjType[] all;
        public final Set<SyncObjType> allSet;
        public final SyncObjType[] noMax;
        public final SyncObjType[] withMax;
        public final Set<SyncObjSubType> subTypes;
        @NonNull
        public final Map<SyncObjType, Set<SyncObjType>> linkedTypes;

        /**
         * With every array empty, allSet and subTypes are empty. No link is added, because CRED is
         * not present.
         */
        public SyncObjTypes() {
            this(new SyncObjType[0], new SyncObjType[0], new SyncObjType[0], new SyncObjSubType[0]);
        }

        /**
         * The arrays are stored as passed, while allSet and subTypes are fresh HashSets, so
         * duplicates in the arrays collapse. For example, all = {CRED, PRIV} gives linkedTypes
         * {CRED -> {CRED_HOLDER}}, but all = {CRED, CRED_HOLDER} leaves linkedTypes empty.
         */
        public SyncObjTypes(SyncObjType[] all, SyncObjType[] noMax, SyncObjType[] withMax, SyncObjSubType[] subTypes) {
            this.all = all;
            this.allSet = new HashSet<>();
            this.allSet.addAll(Arrays.asList(all));
            this.noMax = noMax;
            this.withMax = withMax;
            this.subTypes = new HashSet<>();
            this.subTypes.addAll(Arrays.asList(subTypes));
            this.linkedTypes = new HashMap<>();
            if (this.allSet.contains(SyncObjType.CRED) && !this.allSet.contains(SyncObjType.CRED_HOLDER)) {
                this.linkedTypes.put(SyncObjType.CRED, buildSyncObjTypeSet(SyncObjType.CRED_HOLDER));
            }
        }
    }

    public final String name;
    public final SyncObjTypes downloadTypes;
    public final SyncObjTypes uploadTypes;
    /**
     * Unlike the other fields this one is not final; every constructor path starts it as an empty
     * EnumSet.
     */
    public Set<BioTechnology> supportedBioTechnologies;
    /**
     * These four flags are boxed, so unlike the primitive flags below they can be null.
     */
    public final Boolean credPreserveBioSamples;
    public final Boolean credCascadeDeleteBioSamples;
    public final Boolean credAutoVersion;
    public final Boolean credByTag;
    public final boolean uploadCredState;
    public final boolean uploadCredHolderState;
    public final boolean uploadDevState;
    public final boolean uploadControlledAreaState;
    public final boolean uploadEvt;
    public final boolean downloadEvt;
    public final boolean setTimeZone;
    public final boolean setTime;
    public final boolean autoSetPassword;
    public final boolean consumeEvt;
    public final boolean includeLastModifiedNow;
    public final boolean uploadBackups;
    public final boolean setNTP;
    /**
     * Only the PRIV batch size depends on this value; see DEFAULT_MAX_CHANGES.
     */
    public final int defaultMaxBodyLength;
    public final boolean useSelectiveDelete;
    public final boolean defaultNoDownloadPII;
    /**
     * Upper bound that getMaxDeletes applies to every type, and the value it uses in place of -1.
     */
    private static final int MAX_DELETES = 500;

    /**
     * Shortest constructor, which passes useSelectiveDelete as true and then, through the next
     * one, defaultNoDownloadPII as true.
     */
    public SpCoreSyncConfig(@NonNull String name, @NonNull SyncObjTypes downloadTypes, @NonNull SyncObjTypes uploadTypes, Boolean credPreserveBioSamples, Boolean credCascadeDeleteBioSamples, Boolean credAutoVersion, Boolean credByTag, boolean uploadCredState, boolean uploadCredHolderState, boolean uploadDevState, boolean uploadControlledAreaState, boolean uploadEvt, boolean downloadEvt, boolean setTimeZone, boolean setTime, boolean autoSetPassword, boolean consumeEvt, boolean includeLastModifiedNow, boolean uploadBackups, boolean setNTP, int defaultMaxBodyLength) {
        this(name, downloadTypes, uploadTypes, credPreserveBioSamples, credCascadeDeleteBioSamples, credAutoVersion, credByTag, uploadCredState, uploadCredHolderState, uploadDevState, uploadControlledAreaState, uploadEvt, downloadEvt, setTimeZone, setTime, autoSetPassword, consumeEvt, includeLastModifiedNow, uploadBackups, setNTP, defaultMaxBodyLength, true);
    }

    /**
     * Passes defaultNoDownloadPII as true.
     */
    public SpCoreSyncConfig(@NonNull String name, @NonNull SyncObjTypes downloadTypes, @NonNull SyncObjTypes uploadTypes, Boolean credPreserveBioSamples, Boolean credCascadeDeleteBioSamples, Boolean credAutoVersion, Boolean credByTag, boolean uploadCredState, boolean uploadCredHolderState, boolean uploadDevState, boolean uploadControlledAreaState, boolean uploadEvt, boolean downloadEvt, boolean setTimeZone, boolean setTime, boolean autoSetPassword, boolean consumeEvt, boolean includeLastModifiedNow, boolean uploadBackups, boolean setNTP, int defaultMaxBodyLength, boolean useSelectiveDelete) {
        this(name, downloadTypes, uploadTypes, credPreserveBioSamples, credCascadeDeleteBioSamples, credAutoVersion, credByTag, uploadCredState, uploadCredHolderState, uploadDevState, uploadControlledAreaState, uploadEvt, downloadEvt, setTimeZone, setTime, autoSetPassword, consumeEvt, includeLastModifiedNow, uploadBackups, setNTP, defaultMaxBodyLength, useSelectiveDelete, true);
    }

    /**
     * Stores every argument by reference, so the SyncObjTypes instances (and their arrays) stay
     * shared with the caller.
     */
    public SpCoreSyncConfig(@NonNull String name, @NonNull SyncObjTypes downloadTypes, @NonNull SyncObjTypes uploadTypes, Boolean credPreserveBioSamples, Boolean credCascadeDeleteBioSamples, Boolean credAutoVersion, Boolean credByTag, boolean uploadCredState, boolean uploadCredHolderState, boolean uploadDevState, boolean uploadControlledAreaState, boolean uploadEvt, boolean downloadEvt, boolean setTimeZone, boolean setTime, boolean autoSetPassword, boolean consumeEvt, boolean includeLastModifiedNow, boolean uploadBackups, boolean setNTP, int defaultMaxBodyLength, boolean useSelectiveDelete, boolean defaultNoDownloadPII) {
        this.supportedBioTechnologies = EnumSet.noneOf(BioTechnology.class);
        this.name = name;
        this.downloadTypes = downloadTypes;
        this.uploadTypes = uploadTypes;
        this.credPreserveBioSamples = credPreserveBioSamples;
        this.credCascadeDeleteBioSamples = credCascadeDeleteBioSamples;
        this.credAutoVersion = credAutoVersion;
        this.credByTag = credByTag;
        this.uploadCredState = uploadCredState;
        this.uploadCredHolderState = uploadCredHolderState;
        this.uploadDevState = uploadDevState;
        this.uploadControlledAreaState = uploadControlledAreaState;
        this.uploadEvt = uploadEvt;
        this.downloadEvt = downloadEvt;
        this.setTimeZone = setTimeZone;
        this.setTime = setTime;
        this.autoSetPassword = autoSetPassword;
        this.consumeEvt = consumeEvt;
        this.includeLastModifiedNow = includeLastModifiedNow;
        this.uploadBackups = uploadBackups;
        this.setNTP = setNTP;
        this.defaultMaxBodyLength = defaultMaxBodyLength;
        this.useSelectiveDelete = useSelectiveDelete;
        this.defaultNoDownloadPII = defaultNoDownloadPII;
    }

    @NonNull
    static Set<SyncObjType> buildSyncObjTypeSet(SyncObjType... types) {
        return new HashSet<>(Arrays.asList(types));
    }

    /**
     * Get max number of downloads in updates to send to io controller for a given
     * sync object.
     *
     * @param syncObjType type to compute max for
     * @return maximum allowed in single spcore update message
     */
    public int getMaxChanges(SyncObjType syncObjType) {
        // The result depends only on the type and this config's defaultMaxBodyLength.
        return DEFAULT_MAX_CHANGES(syncObjType, this.defaultMaxBodyLength);
    }

    /**
     * Fixed per-type table. CRED and CRED_HOLDER get 100, the four photo and signature types get
     * 1, DEV gets -1, which getMaxDeletes treats as unlimited, and all other types get 500. PRIV
     * depends on body length: 262142 gives 100, while 262143 or more gives 500.
     */
    private static int DEFAULT_MAX_CHANGES(SyncObjType syncObjType, int maxBodyLength) {
        switch (syncObjType) {
            case CRED:
            case CRED_HOLDER:
                return 100;
            case CRED_PHOTO:
            case CRED_SIGNATURE:
            case CRED_HOLDER_PHOTO:
            case CRED_HOLDER_SIGNATURE:
                return 1;
            case PRIV:
                return maxBodyLength < 262143 ? 100 : 500;
            case DEV:
                return -1;
            default:
                return 500;
        }
    }

    /**
     *
     * Max deletes is the same as maxChanges(), with cap of enum based max
     * of 500, and unlimited/-1 translated to 500.
     *
     * @param syncObjType type to compute max for
     * @return maximum deletes allowed
     */
    public int getMaxDeletes(SyncObjType syncObjType) {
        int maxChanges = getMaxChanges(syncObjType);
        // note order here matters
        return maxChanges == -1 ? MAX_DELETES : Math.min(maxChanges, MAX_DELETES);
    }

    /**
     * Return true if given dev mod is a 'bidirectional integration'.
     * @param devMod devmod to check
     * @return true if bidi
     */
    public static boolean isBidirectionalIntegration(@CheckForNull DevMod devMod) {
        // Compares by identity, so a null devMod returns false.
        return devMod == DevMod.IO_CONTROLLER_Z9_SPCORE_ASCEND
            || devMod == DevMod.IO_CONTROLLER_Z9_SPCORE_NIAGARA;
    }

    /**
     * Get SpCoreSyncConfig based on dev info.
     * @param devMod devmod
     * @param devUse devuse
     * @param upload is uploaded data
     * @param configOnly is config only data
     * @param protocolCapabilities protocol capabilities, may be null
     * @param devMgrConfig daemon config
     * @return sync config
     */
    @NonNull
    static SpCoreSyncConfig getSyncConfig(@CheckForNull DevMod devMod, @CheckForNull DevUse devUse, Boolean upload, Boolean configOnly, @CheckForNull SpCoreProto.ProtocolCapabilities protocolCapabilities, @NonNull Z9DaemonConfig devMgrConfig) {
        // The switch is only reached for the two models that passed the check, so both cases
        // return and null never reaches it. These models win over the upload and configOnly flags.
        if (isBidirectionalIntegration(devMod)) {
            switch (devMod) {
                case IO_CONTROLLER_Z9_SPCORE_ASCEND:
                    return SpCoreSyncConfig_ASCEND.INSTANCE;
                case IO_CONTROLLER_Z9_SPCORE_NIAGARA:
                    return SpCoreSyncConfig_NIAGARA.INSTANCE;
            }
        }
        // Only a Boolean equal to true selects upload mode. A null devMod must return before the
        // switch, because switching on a null enum throws NullPointerException.
        if (NullSafe.equals(upload, true)) {
            if (devMod == null) {
                return SpCoreSyncConfig_EMPTY.INSTANCE;
            }
            // All eight controller variants of this family share one upload preset; any other
            // model uploads nothing.
            switch (devMod) {
                case IO_CONTROLLER_Z9_SPCORE_ZK_C5_1_DOOR:
                case IO_CONTROLLER_Z9_SPCORE_ZK_C5_2_DOOR:
                case IO_CONTROLLER_Z9_SPCORE_ZK_C5_4_DOOR:
                case IO_CONTROLLER_Z9_SPCORE_ZK_C5:
                case IO_CONTROLLER_Z9_SPCORE_ZK_INBIO_4_DOOR:
                case IO_CONTROLLER_Z9_SPCORE_ZK_INBIO_2_DOOR:
                case IO_CONTROLLER_Z9_SPCORE_ZK_INBIO_1_DOOR:
                case IO_CONTROLLER_Z9_SPCORE_ZK_INBIO:
                    return SpCoreSyncConfig_ZKC5_UPLOAD.INSTANCE;
                case IO_CONTROLLER_Z9_SPCORE_DORMAKABA_BLUE:
                    return SpCoreSyncConfig_DORMAKABA_BLUE_UPLOAD.INSTANCE;
                default:
                    return SpCoreSyncConfig_EMPTY.INSTANCE;
            }
        }

        // Reached only when upload is not true, so config-only mode never overrides upload mode.
        if (NullSafe.equals(configOnly, true)) {
            if (devMod == null) {
                return SpCoreSyncConfig_EMPTY.INSTANCE;
            }
            switch (devMod) {
                case IO_CONTROLLER_Z9_SPCORE_ALLEGION:
                    // Stays null when the daemon has no driver config for this model; that case
                    // then takes the fallback below.
                    final String siteSoftwareKey;
                    if (devMgrConfig.getAllegionEngageDriverConfig() == null) {
                        siteSoftwareKey = null;
                    } else {
                        siteSoftwareKey = devMgrConfig.getAllegionEngageDriverConfig().getSiteSoftwareKey();
                    }
                    SpCoreSyncConfig spCoreSyncConfig;
                    // Only the two recognised keys are matched. Any other value, null included,
                    // gets the same preset as the second key, logged as a warning.
                    if (NullSafe.equals(siteSoftwareKey, "genetec")) {
                        spCoreSyncConfig = SpCoreSyncConfig_ALLEGION_CONFIG_ONLY_GT.INSTANCE;
                        logger.info("siteSoftwareKey=" + siteSoftwareKey +
                                ", using SpCoreSyncConfig_ALLEGION_CONFIG_ONLY_GT");
                    } else if (NullSafe.equals(siteSoftwareKey, "lenel")) {
                        logger.info("siteSoftwareKey=" + siteSoftwareKey +
                                ", using SpCoreSyncConfig_ALLEGION_CONFIG_ONLY_OG");
                        spCoreSyncConfig = SpCoreSyncConfig_ALLEGION_CONFIG_ONLY_OG.INSTANCE;
                    } else {
                        // default to lenel if unknown
                        logger.warn("unknown/unsupported siteSoftwareKey=" + siteSoftwareKey +
                                ", using SpCoreSyncConfig_ALLEGION_CONFIG_ONLY_OG");
                        spCoreSyncConfig = SpCoreSyncConfig_ALLEGION_CONFIG_ONLY_OG.INSTANCE;
                    }
                    return spCoreSyncConfig;
                default:
                    return SpCoreSyncConfig_EMPTY.INSTANCE;
            }
        }

        // Normal sync: an unknown model (null) gets the full preset rather than the empty one.
        if (devMod == null) {
            return SpCoreSyncConfig_FULL.INSTANCE;
        }
        switch (devMod) {
            case IO_CONTROLLER_Z9_SPCORE_ZK_C5_1_DOOR:
            case IO_CONTROLLER_Z9_SPCORE_ZK_C5_2_DOOR:
            case IO_CONTROLLER_Z9_SPCORE_ZK_C5_4_DOOR:
            case IO_CONTROLLER_Z9_SPCORE_ZK_C5:
            case IO_CONTROLLER_Z9_SPCORE_ZK_INBIO_4_DOOR:
            case IO_CONTROLLER_Z9_SPCORE_ZK_INBIO_2_DOOR:
            case IO_CONTROLLER_Z9_SPCORE_ZK_INBIO_1_DOOR:
            case IO_CONTROLLER_Z9_SPCORE_ZK_INBIO:
                // The presets for this family, and for two families below, are built from
                // protocolCapabilities, which may be null.
                return SpCoreSyncConfig_ZK_C5.INSTANCE(protocolCapabilities);
            case IO_CONTROLLER_Z9_SPCORE_ALLEGION:
                return SpCoreSyncConfig_ALLEGION.INSTANCE;
            case IO_CONTROLLER_COMMUNITY:
            case IO_CONTROLLER_HIGHPOWER:
                return SpCoreSyncConfig_COMMUNITY.INSTANCE;
            case IO_CONTROLLER_Z9_SPCORE_DORMAKABA_BLUE:
                return SpCoreSyncConfig_DORMAKABA_BLUE.INSTANCE;
            case IO_CONTROLLER_Z9_SPCORE_MDI_DDC2:
                // A device used as the primary controller syncs nothing; any other use gets the
                // capability-based preset.
                if (devUse == DevUse.IO_CONTROLLER_PRIMARY) {
                    return SpCoreSyncConfig_EMPTY.INSTANCE;
                }
                return SpCoreSyncConfig_MDI_DDC2.INSTANCE(protocolCapabilities);

            case IO_CONTROLLER_Z9_SPCORE_APOLLO:
            case IO_CONTROLLER_Z9_SPCORE_APOLLO_IC2:
            case IO_CONTROLLER_Z9_SPCORE_APOLLO_IC4:
                // Same rule as above: primary use returns the empty preset.
                if (devUse == DevUse.IO_CONTROLLER_PRIMARY) {
                    return SpCoreSyncConfig_EMPTY.INSTANCE;
                }
                return SpCoreSyncConfig_APOLLO.INSTANCE(protocolCapabilities);

            case IO_CONTROLLER_Z9_SPCORE:
                // Unlike the default branch, this model returns the empty preset when it is the
                // primary controller.
                if (devUse == DevUse.IO_CONTROLLER_PRIMARY) {
                    return SpCoreSyncConfig_EMPTY.INSTANCE;
                }
                return SpCoreSyncConfig_FULL.INSTANCE;
            // Every model not listed above gets the full preset whatever its use.
            default:
                return SpCoreSyncConfig_FULL.INSTANCE;
        }
    }
}
