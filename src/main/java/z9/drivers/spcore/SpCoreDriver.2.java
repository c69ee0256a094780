package z9.drivers.spcore;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import net.jcip.annotations.GuardedBy;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import z9.db.DbFacade;
import z9.drivers.ClaimKeeper;
import z9.drivers.DriverBase;
import z9.drivers.DriverSingletonManager;
import z9.drivers.spcore.om.SpCoreControllerDevModConfig;
import z9.drivers.sync.SyncStateTracker;
import z9.meta.ObjectModel;
import z9.meta.intermediate.ObjContent;
import z9.obfuscation.Obfuscate;
import z9.om.dev.DevLicense;
import z9.om.dev.DevModConfig;
import z9.om.dev.DevModConfigType;
import z9.om.dev.DevType;
import z9.om.dev.types.Controller;
import z9.om.evt.EvtAccountRef;
import z9.om.evt.EvtDevRef;
import z9.om.evt.EvtPartitionRef;
import z9.om.ledger.LedgerChainAnchor;
import z9.om.sync.SyncObjType;
import z9.spcore.proto.SpCoreProto;
import z9.util.LogPrefixProvider;
import z9.util.NullSafe;

@Obfuscate
public class SpCoreDriver extends DriverBase {

    private final static Logger logger = LogManager.getLogger("z9.drivers.spcore.Z9OpenDriver");

    private static class PendingDbQuery {

        public final PendingDbQueryReason reason;
        public final long submittedMillis;
        public final long requestId;
        /**
         * The array is stored by reference, so later changes by the caller show through here.
         */
        public final SyncObjType[] syncObjTypes;

        public PendingDbQuery(PendingDbQueryReason reason, long submittedMillis, long requestId,
                              SyncObjType[] syncObjTypes) {
            this.reason = reason;
            this.submittedMillis = submittedMillis;
            this.requestId = requestId;
            this.syncObjTypes = syncObjTypes;
        }
    }

    /**
     * PullFile ... means go grab a file in a category from the controller.
     */
    private static class PullFileState {

        public final SpCoreProto.FileCategory category;
        public final String filename;
        public final PullFileDestination destination;
        /**
         * Advances as chunks arrive and starts at the beginning of the file.
         */
        public long offset = 0L;
        public Exception exception;
        @CheckForNull
        public PullFileCompletionRunnable runOnCompletion;

        /**
         * The caller supplies the destination directly. The other constructor wraps a File in a
         * FileDestination.
         */
        public PullFileState(SpCoreProto.FileCategory category, String filename, PullFileDestination destination,
                             @CheckForNull PullFileCompletionRunnable runOnCompletion) {
            this.category = category;
            this.filename = filename;
            this.destination = destination;
            this.runOnCompletion = runOnCompletion;
        }

        public PullFileState(SpCoreProto.FileCategory category, String filename, File destinationFile,
                             @CheckForNull PullFileCompletionRunnable runOnCompletion) {
            this.category = category;
            this.filename = filename;
            this.destination = new FileDestination(destinationFile);
            this.runOnCompletion = runOnCompletion;
        }
    }

    /**
     * PullStream ... means go grab a stream in a category from the controller.
     */
    private static class PullStreamState {

        public final SpCoreProto.StreamCategory category;
        public final String path;
        @CheckForNull
        public final Map<String, List<String>> headers; // TODO expand to TriggerEvtNotifyParams
        public final PullStreamDestination destination;
        public final long streamId;
        public final Long pushStreamId;
        public boolean headersSent = false;
        public SpCoreProto.StreamFlowControl nextFlowControl;
        public SpCoreProto.PullStreamControl lastPullStreamControl;
        public boolean paused;
        public Integer lastSequenceNo;
        public long offset = 0L;
        public boolean eof;
        public Exception exception;

        public PullStreamState(SpCoreProto.StreamCategory category, String path,
                               @CheckForNull Map<String, List<String>> headers, PullStreamDestination destination,
                               long streamId, Long pushStreamId) {
            this.category = category;
            this.path = path;
            this.headers = headers;
            this.destination = destination;
            this.streamId = streamId;
            this.pushStreamId = pushStreamId;
        }
    }

    /**
     * PushStream ... means send a stream in a category to the controller.
     */
    private static class PushStreamState {

        public final SpCoreProto.StreamCategory category;
        public final String path;
        @CheckForNull
        public final Map<String, List<String>> headers;
        public final InputStream is;
        public final long streamId;
        public final Long pullStreamId;
        public boolean pushStreamControlSent = false;
        public SpCoreProto.StreamChunk lastStreamChunk;
        public Integer lastSequenceNo;
        public long offset = 0L;
        public boolean eof;
        public Exception exception;

        public PushStreamState(SpCoreProto.StreamCategory category, String path,
                               @CheckForNull Map<String, List<String>> headers, InputStream is, long streamId,
                               Long pullStreamId) {
            this.category = category;
            this.path = path;
            this.headers = headers;
            this.is = is;
            this.streamId = streamId;
            this.pullStreamId = pullStreamId;
        }
    }

    private static class UpgradeState {

        public final String filename;
        @CheckForNull
        public final EvtDevRef devRef;
        @CheckForNull
        public final String contentHash;
        public Exception exception;

        public UpgradeState(String filename, @CheckForNull EvtDevRef devRef, @CheckForNull String contentHash) {
            this.filename = filename;
            this.devRef = devRef;
            this.contentHash = contentHash;
        }
    }

    private static class DeviceFileTransferState {

        public final String filename;
        public final EvtDevRef devRef;
        public final Integer externalFileType;
        public Exception exception;

        public DeviceFileTransferState(String filename, EvtDevRef devRef, Integer externalFileType) {
            this.filename = filename;
            this.devRef = devRef;
            this.externalFileType = externalFileType;
        }
    }

    /**
     * Per-controller policy-assertion replay gate ({@link ControllerState#policyAssertionReplay}).
     *
     * <ul>
     * <li>{@code pending} — whether a replay is still outstanding.</li>
     * <li>{@code bootId} — the controller boot id the replay state belongs to.</li>
     * <li>{@link #sendLock} — serializes policy-assertion sends.</li>
     * </ul>
     */
    static final class PolicyAssertionReplay {
        boolean pending;
        Long bootId;
        final Object sendLock = new Object();
    }

    /**
     * Inner rather than static so the constructors can read the driver's daemonGlobals.
     */
    @Obfuscate
    private final class ControllerState implements LogPrefixProvider, MaxMessageLengthProvider {

        public ControllerState(@NonNull Controller controller, @NonNull ObjectModel om) {
            // evtAccountRef must be assigned before setLogPrefixFromId runs below, because the
            // prefix is built from it. Without an account unid it stays null.
            if (controller.getAccount() != null && controller.getAccount().getUnid() != null) {
                this.evtAccountRef = new EvtAccountRef(controller.getAccount());
                this.rebrandingCode = DbFacade.getRebrandingCode(controller.getAccount());
            }
            if (!NullSafe.isNullOrBlank(controller.getMacAddress())) {
                setLogPrefixFromId(controller.getMacAddress());
            } else {
                this.logPrefix = DriverBase.logPrefix(controller.getAccount()) + String.format("[%s] ",
                        controller.getAddress() + (controller.getPort() == null ? "" : ":" + controller.getPort()));
                this.stateName = String.format("[%s] ",
                        controller.getAddress() + (controller.getPort() == null ? "" : ":" + controller.getPort()));
            }
            this.incomingAddress = null;
            this.mqttUnid = null;
            this.outgoing = true;
            // for outgoing controller states, we fill in the following immediately, since we know the local id ahead
            // of time
            this.controllerUnid = controller.getUnid();
            // Set only when the physical parent is a NODE_DEV device, otherwise null.
            this.evtNodeDevRef = controller.getPhysicalParent() != null
                    && controller.getPhysicalParent().getDevType() == DevType.NODE_DEV
                    ? new EvtDevRef(controller.getPhysicalParent()) : null;
            if (logger.isTraceEnabled()) {
                logger.trace(logPrefix + "ControllerState: set controllerUnid=" + this.controllerUnid);
            }
            // Runs before the controller is stored, converted to intermediate form and read for
            // its dev-mod config below.
            fullyLoad(controller);
            this.controller = controller;
            this.evtDevRef = new EvtDevRef(controller);
            if (controller.getPartition() != null && controller.getPartition().getUnid() != null) {
                this.evtPartitionRef = new EvtPartitionRef(controller.getPartition());
            }
            this.intermediate = (ObjContent) om.toIntermediate(controller);
            DevModConfig devModConfig = controller.getDevModConfig();
            // Only a CONTROLLER_Z9_SPCORE config is cast. Any other type yields null, so
            // configOnly is false and upload can only come from the bidirectional-integration
            // check.
            SpCoreControllerDevModConfig spCoreControllerDevModConfig =
                    devModConfig != null && devModConfig.getType() == DevModConfigType.CONTROLLER_Z9_SPCORE
                    ? (SpCoreControllerDevModConfig) ObjectModel.proxySafeCast(devModConfig,
                            SpCoreControllerDevModConfig.class) : null;
            this.upload = (spCoreControllerDevModConfig != null
                    && NullSafe.equals(spCoreControllerDevModConfig.getUpload(), true))
                    || SpCoreSyncConfig.isBidirectionalIntegration(controller.getDevMod());
            this.configOnly = spCoreControllerDevModConfig != null
                    && NullSafe.equals(spCoreControllerDevModConfig.getConfigOnly(), true);
            this.downloadCredHolderName = spCoreControllerDevModConfig == null ? null
                    : spCoreControllerDevModConfig.getDownloadCredHolderName();
            // Must follow the upload and configOnly assignments, since both are passed in.
            this.syncConfig = SpCoreSyncConfig.getSyncConfig(controller.getDevMod(), controller.getDevUse(),
                    this.upload, this.configOnly, null, daemonGlobals.daemonConfig);
            if (logger.isTraceEnabled()) {
                logger.trace(logPrefix + "ControllerState: set syncConfig=" + this.syncConfig.name);
            }
        }

        @Override
        public String getLogPrefix() {
            return this.logPrefix;
        }

        @Override
        public int getEffectiveMaxBodyLength() {
            // Precedence is the identification's limit, then the sync config default, then the
            // constant. Incoming states start with neither set, so they use the constant until
            // identified.
            if (this.identification != null && this.identification.hasMaxBodyLength()) {
                return this.identification.getMaxBodyLength();
            } else if (this.syncConfig != null) {
                return this.syncConfig.defaultMaxBodyLength;
            } else {
                // fallback when neither the identification nor the sync config gives a limit
                return 131071;
            }
        }

        /**
         * Reads evtAccountRef, so call it only after that field is assigned. stateName gets the id
         * without the account part.
         */
        void setLogPrefixFromId(String id) {
            this.logPrefix = DriverBase.logPrefix(evtAccountRef) + String.format("[%s] ", id);
            this.stateName = String.format("[%s] ", id);
        }

        public ControllerState(InetAddress inetAddress) {
            this.logPrefix = String.format("[%s] ", inetAddress);
            this.stateName = String.format("[%s] ", inetAddress);
            this.incomingAddress = inetAddress.getHostAddress();
            this.mqttUnid = null;
            this.outgoing = false;
        }

        public ControllerState(@NonNull String mqttUnid) {
            // An MQTT state has neither an incoming address nor a controller when created, and is
            // never outgoing.
            this.logPrefix = String.format("[mqtt %s] ", mqttUnid);
            this.stateName = String.format("[mqtt %s] ", mqttUnid);
            this.incomingAddress = null;
            this.outgoing = false;
            this.mqttUnid = mqttUnid;
        }

        final PolicyAssertionReplay policyAssertionReplay = new PolicyAssertionReplay();

        /**
         * These sets are plain HashSets. Every read and write must hold this ControllerState's
         * monitor.
         */
        @GuardedBy("this")
        public Set<SyncObjType> deleteAll = new HashSet<>();
        @GuardedBy("this")
        public Set<SyncObjType> deleteSelective = new HashSet<>();
        @GuardedBy("this")
        public Set<SyncObjType> downloadAll = new HashSet<>();
        @GuardedBy("this")
        public Set<SyncObjType> downloadChanges = new HashSet<>();
        /**
         * Pause on the downloadChanges phase, bounded by {@link #downloadChangesNotBeforeNanos}.
         */
        @GuardedBy("this")
        boolean downloadChangesHeld;
        @GuardedBy("this")
        long downloadChangesNotBeforeNanos;
        /** Atomic guard so a held-window cycle queues onto the state thread at most once at a time. */
        final AtomicBoolean downloadChangesWakeScheduled = new AtomicBoolean();
        /** Set while a runnable for this controller state is already queued. */
        final AtomicBoolean controllerStateRunnableQueued = new AtomicBoolean();
        @GuardedBy("this")
        public Set<SyncObjType> uploadAll = new HashSet<>();
        /**
         * The transfer state classes keep Object identity for equals and hashCode. Two states for
         * the same file or path are therefore both kept.
         */
        @GuardedBy("this")
        public Set<PullFileState> pullFiles = new HashSet<>();
        @GuardedBy("this")
        public Set<PushFileState> pushFiles = new HashSet<>();
        @GuardedBy("this")
        public Set<PullStreamState> pullStreams = new HashSet<>();
        @GuardedBy("this")
        public Set<PushStreamState> pushStreams = new HashSet<>();
        @GuardedBy("this")
        public Set<UpgradeState> upgrades = new HashSet<>();
        @GuardedBy("this")
        public Set<DeviceFileTransferState> deviceFileTransfers = new HashSet<>();

        ConnectionThread connectionThread;
        SocketWorkerThread socketWorkerThread;
        /** Address the {@link #socketWorkerThread} was started for. */
        InetAddress socketWorkerThreadSocketAddress;
        SpCoreTransport transport;
        SpCoreMessageWriterThread writerThread;

        Controller controller;
        /** Unids of peer controllers. */
        Set<Integer> peerControllerUnids = new HashSet<>();
        String filteredMarker;
        EvtDevRef evtDevRef;
        EvtAccountRef evtAccountRef;
        Integer rebrandingCode;
        EvtPartitionRef evtPartitionRef;
        ObjContent intermediate;
        String logPrefix;
        String stateName;
        String outgoingPasswordAlternate;
        /** Did we identify to the peer? */
        boolean localIdentifiedToRemote;
        /** Did the peer arrive at the same conclusion and completed the identification process? */
        boolean remoteIdentifiedToLocal;
        /** Set when an MQTT restart is pending for this controller state. */
        volatile boolean mqttRestartPending;

        boolean isOnline() {
            // An outgoing state counts as offline until the peer has completed identification,
            // even if the socket is up.
            if (outgoing && !remoteIdentifiedToLocal) {
                return false;
            } else {
                // TODO incoming sockets also need to have successfully identified
                return true;
            }
        }

        SpCoreProto.Identification identification;
        boolean ledgerChainStateLoaded;
        /**
         * -1 means no chain index is known yet.
         */
        long ledgerExpectedChainIndex = -1;
        String ledgerExpectedPrevHash;
        String ledgerPinnedPublicKeyPem;
        boolean ledgerKeyMismatch;
        Long ledgerHighWaterChainIndex;
        /**
         * -1 means nothing has been stored yet.
         */
        long ledgerLastStoredIndex = -1;
        LedgerChainAnchor ledgerAnchor;
        /**
         * Capped provenance map. With access order false, reads never refresh an entry, so once
         * 4096 uuids are held, the 4097th insertion evicts the earliest-inserted uuid. All access
         * goes through the synchronized wrapper.
         */
        final Map<String, String> ledgerPristineContentHashByUuid = Collections.synchronizedMap(
                new LinkedHashMap<String, String>(1024, 0.75f, false) {

                    /** Cap on the pristine ledger provenance. **/
                    private static final int MAX_ENTRIES = 4096;

                    @Override
                    protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
                        return super.size() > MAX_ENTRIES;
                    }
                });
        SpCoreProto.ProtocolCapabilities protocolCapabilities;
        Domain2SpCore domain2SpCore;
        @NonNull
        SpCoreObjectFilter objectFilter = new PassAllSpCoreObjectFilter(); // may never be null
        /**
         * Each counter starts at 0 and belongs to one controller state. An id is therefore only
         * unique within its state and kind.
         */
        AtomicLong nextDevActionRequestId = new AtomicLong();
        AtomicLong nextDbChangeRequestId = new AtomicLong();
        AtomicLong nextDbQueryRequestId = new AtomicLong();
        AtomicLong nextPullFileChunkRequestId = new AtomicLong();
        AtomicLong nextPushFileChunkRequestId = new AtomicLong();
        AtomicLong nextPullStreamId = new AtomicLong();
        AtomicLong nextPushStreamId = new AtomicLong();
        AtomicLong nextUpgradeRequestId = new AtomicLong();
        AtomicLong nextDeviceFileTransferRequestId = new AtomicLong();
        AtomicLong nextDevAspectStatePolicyAssertionRequestId = new AtomicLong();
        AtomicLong nextSaveEvtRequestId = new AtomicLong();
        AtomicLong nextBackupRequestId = new AtomicLong();
        AtomicLong nextDiscoveryRequestId = new AtomicLong();

        // FIFO
        @GuardedBy("incomingMessages")
        public final List<SpCoreProto.SpCoreMessage> incomingMessages = new LinkedList<>();
        /**
         * Keyed weakly, so an entry disappears once its message is no longer referenced elsewhere.
         * Protobuf messages compare by value, so equal messages share one entry. Guarded by the
         * incomingMessages list, not by this state.
         */
        @GuardedBy("incomingMessages")
        public final WeakHashMap<SpCoreProto.SpCoreMessage, Long> incomingMessageReceivedMillis = new WeakHashMap<>();
        // FIFO (yes, both are)
        @GuardedBy("this")
        public final List<SpCoreProto.SpCoreMessage.Builder> outgoingMessages = new LinkedList<>();

        SyncStateTracker syncStateTracker;

        @GuardedBy("pendingDbChanges")
        private final Map<Long, PendingDbChange> pendingDbChanges = new HashMap<>();
        @GuardedBy("pendingDbQueries")
        private final Map<Long, PendingDbQuery> pendingDbQueries = new HashMap<>();
        @GuardedBy("pendingDiscoveries")
        private final Map<Long, PendingDiscovery> pendingDiscoveries = new HashMap<>();
        @GuardedBy("pendingPullFileChunkReqs")
        private final Map<Long, PendingPullFileChunkReq> pendingPullFileChunkReqs = new HashMap<>();
        @GuardedBy("pendingPullFileChunkReqs")
        private final Map<Long, PendingPushFileChunkReq> pendingPushFileChunkReqs = new HashMap<>();
        @GuardedBy("pendingUpgradeReqs")
        private final Map<Long, PendingUpgradeReq> pendingUpgradeReqs = new HashMap<>();
        private final Map<Long, PendingDeviceFileTransferReq> pendingDeviceFileTransferReqs = new HashMap<>();

        boolean checkDuplicateEvts;

        byte[] identificationChallenge = null;
        long identificationChallengeExpiresAfter = 0;
        SpCoreProto.Identification identificationChallengedIdentification = null;
        Set<DevLicense> devLicenses = null;
        Integer globalAdminCredUnid = null;
        Integer globalAdminAppPrivUnid = null;
    }

    /**
     * Every access must synchronize on the list itself.
     */
    @GuardedBy("controllerStates")
    private final List<ControllerState> controllerStates = new ArrayList<>();
    @GuardedBy("secondaryIncomingStates")
    private final List<SecondaryIncomingState> secondaryIncomingStates = new ArrayList<>();
    private SpCoreOwnerClaimSweeper ownerClaimSweeper;
    private DriverSingletonManager unownedControllerWorkLead;
    @CheckForNull
    private volatile ClaimKeeper<?> claimKeeper;
    private volatile Thread ipcHttpRegistrationWaiter;
    private SpCoreOfflineSweeper offlineSweeper;

    static final boolean ALWAYS_SEND_TERMINATE = true;
    static final boolean LOOKUP_BY_MAC_ADDRESS = true;

    static final int DEFAULT_LONG_RUNNING_CONTROLLER_STATE_RUNNABLE_WARN_THRESHOLD_SECS = 20;

    public SpCoreDriver() {
        super(logger);
    }

    static final String PSEUDO_TAG_PREFIX = "_unid_";

    private static final boolean RECOVER_FROM_TOO_LARGE_WRITE_MESSAGES = true;
    private static final int RECOVER_FROM_TOO_LARGE_MESSAGE_FIRSTE_REDUCED_MAX = 64;
    static final int DELETED_DURING_DOWNLOAD_REBUILD_DELAY_MILLIS = 5000;

    private static final String FILTERED_MARKER_PREFIX = "filtered:";

    static final int MAX_PUSH_STREAM_CHUNK_SIZE = 2048;

}
