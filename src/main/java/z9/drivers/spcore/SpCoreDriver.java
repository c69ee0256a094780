package z9.drivers.spcore;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.jcip.annotations.GuardedBy;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import z9.config.SpCoreDriverConfig;
import z9.db.SessionHolder;
import z9.drivers.DriverBase;
import z9.drivers.RoundRobinScheduledExecutorService;
import z9.drivers.apisync.DriverManagedStateDistributor;
import z9.drivers.redis.DistributedCache;
import z9.drivers.sync.SyncUpdateSpec;
import z9.drivers.z9io.sim.IOSim;
import z9.license.LicenseException;
import z9.license.LicenseFacade;
import z9.obfuscation.Obfuscate;
import z9.om.api.DevDiscoveryResult;
import z9.om.dev.DevMod;
import z9.om.dev.DevModRestriction;
import z9.om.dev.DevPlatform;
import z9.om.dev.DevUse;
import z9.om.evt.EvtDevRef;
import z9.om.sync.SyncEvt;
import z9.om.sync.SyncObjType;
import z9.spcore.proto.SpCoreProto;
import z9.util.LogPrefixProvider;
import z9.util.NullSafe;

@Obfuscate
public class SpCoreDriver extends DriverBase {

    /**
     * The event logger's name extends this one, so log4j settings for this name also reach events
     * unless they are configured separately.
     */
    private final static Logger logger = LogManager.getLogger("z9.drivers.spcore.Z9OpenDriver");

    // Separate logger for events, so that
    // events can be logged without logging everything else.
    private final static Logger evtLogger = LogManager.getLogger("z9.drivers.spcore.Z9OpenDriver.Evts");

    // Driver name.
    public final static String NAME = "z9/op=n (SP-Core) Driver";

    /**
     * One thread by default.
     */
    private final static int DEFAULT_NUM_EXECUTOR_THREADS = 1;

    public final static String PROTOCOL_VERSION = "0.1";
    /**
     * Aliases of the helper's constants, so both classes share one definition.
     */
    private final static DevPlatform PRIMARY_PLATFORM = SpCoreDriverHelper.PRIMARY_PLATFORM;
    private final static Set<DevPlatform> PLATFORMS = SpCoreDriverHelper.PLATFORMS;

    // The "DevModRestriction" of this driver, the limitations applied to the hardware types, DevMods, supported by this driver.
    private final DevModRestriction DEV_MOD_RESTRICTION = SpCoreDriverHelper.DEV_MOD_RESTRICTION;

    public final static int DEFAULT_OUTGOING_PORT = 9846;
    /**
     * Integer.getInteger reads the system property and falls back to 5000 ms when the property is
     * missing or not a valid integer.
     */
    final static int OUTGOING_RECONNECT_INTERVAL = Integer.getInteger("z9.spcore.outgoingReconnectIntervalMs", 5000);//How often we try to reconnect to an outgoing connection which failed to connect.
    final static int DEFAULT_IDENTIFICATION_FAILURE_HANGUP_DELAY_SECS = 5;//How long to we wait before disconnecting in the case of a problem at the Identification phase

    private final static int DEFAULT_HOST_GRANT_TIMEOUT = 1000;// How long the target should wait before either granting or denying
                                                               // a reservation request.
    public final static boolean DEFAULT_USE_SSL = true;// secure comms to controller by default
    private final static boolean SKIP_CERTIFICATE_CHECKING = true;

    private final static int SHUTDOWN_COMM_THREAD_TIMEOUT = 5000;// How long to wait for communication threads to shut down.

    private final static boolean FULL_DOWNLOAD_ON_IDENTIFICATION = false;// Used for testing.  Download everything if controller's
                                                                         // puid is different than host's puid.

    private final static boolean CONTINUOUS_EVT_FLOW = false;// quickly verify via regression test that events will shuffle through flow properly
    private final static boolean CONTINUOUS_DEV_STATE_RECORD_FLOW = false;

    private final static boolean ENABLE_DB_CHANGE_VALIDATION = false;
    private final static boolean USE_SELECTIVE_DELETE = true;// After downloading all (UPLOAD_ALL), execute logic to kick off deletion of entries on controller which we haven't updated.
    /**
     * 100 entries per pass, so a large selective delete spans several install() iterations.
     */
    private final static int DELETE_SELECTIVE_PAGE_SIZE = 100;// How many DbDeleteSelectives to assemble during one iteration of install().  This syncObjType,orgGroupUnid combination will be deleted in subsequent reservations.

    /**
     * Records per page while uploading everything.
     */
    private final static int UPLOAD_ALL_PAGE_SIZE = 100;

    private final static int OFFLINE_TIMEOUT = 10000;

    /**
     * Thirty seconds, in milliseconds.
     */
    private final static long DISCOVERY_TIMEOUT_MILLIS = 30000;
    /**
     * One minute, in milliseconds.
     */
    private final static long SET_SECONDARY_TIME_DIFF_THRESHOLD_MILLIS = 60000;

    /**
     * Allowance for fields besides chunk data in a StreamChunk. With STREAM_CHUNK_SIZE of 2000,
     * that is up to 3000 bytes per message.
     */
    private final static int OVERESTIMATED_MAX_NON_CHUNK_OVERHEAD = 1000;// How many bytes for other data, additional to chunk data, might be present in a StreamChunk message..
    private final static int FILE_CHUNK_SIZE = 130071;// need specific number for FileChunk chunk data; otherwise controller rejects it as too big.
    private final static int STREAM_CHUNK_SIZE = 2000;

    private final static int GET_TIME_INTERVAL = 300000;
    /**
     * 30 seconds to wait for the boot id to change after a takeover.
     */
    private final static int TAKEOVER_WAIT_FOR_BOOT_ID_CHANGE_TIMEOUT_SECS = 30;

    private final static boolean VALIDATE_AND_LOG = false;// Validate getters of received protobuf messages and log the results.
    /**
     * 16 bytes gives a 128-bit nonce drawn from secureRandom.
     */
    private final static int IDENTIFICATION_CHALLENGE_NONCE_SIZE_IN_BYTES = 16;
    /**
     * 180 seconds, or three minutes, for the controller to answer the identification challenge.
     */
    private final static int DEFAULT_IDENTIFICATION_CHALLENGE_RESPONSE_TIMEOUT_SECS = 180;

    private final static boolean DELETE_ADD_DEV_CLAIM_AFTER_EXECUTING = true;
    private final static boolean WRITE_IDENTITY_CERTIFICATE_TO_FILE = false;// Useful for testing.
    private final static boolean LOG_PASSWORDS = false;// set appropriately, depending on whether or not you need to see sensitive info in logs.

    private final static boolean CONTINUOUS_STREAM_FLOW = true;

    /**
     * The pool is unbounded and grows with demand. Its threads are daemons so they never hold the
     * JVM open at exit, and they are named SpCorePullDelivery-1, -2 and so on.
     */
    private final ExecutorService pullDeliveryExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
        private final AtomicInteger count = new AtomicInteger();
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "SpCorePullDelivery-" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        }
    });

    /**
     * Returns true for any controller used as IO_CONTROLLER_PRIMARY, whatever its model. Otherwise
     * it returns true only for the listed SP-Core models, and false for a null model or any other
     * model.
     */
    private boolean SEND_STFU_ON_UNKNOWN_CONTROLLER(@CheckForNull DevMod controllerDevMod, @CheckForNull DevUse controllerDevUse) {
        if (controllerDevUse == DevUse.IO_CONTROLLER_PRIMARY) return true;
        if (controllerDevMod == null) return false;
        switch (controllerDevMod) {
        case IO_CONTROLLER_Z9_SPCORE_MDI_DDC2:
        case IO_CONTROLLER_Z9_SPCORE_APOLLO:
        case IO_CONTROLLER_Z9_SPCORE_APOLLO_IC2:
        case IO_CONTROLLER_Z9_SPCORE_APOLLO_IC4:
        case IO_CONTROLLER_Z9_SPCORE_ZK_C5:
        case IO_CONTROLLER_Z9_SPCORE_ZK_C5_1_DOOR:
        case IO_CONTROLLER_Z9_SPCORE_ZK_C5_2_DOOR:
        case IO_CONTROLLER_Z9_SPCORE_ZK_C5_4_DOOR:
        case IO_CONTROLLER_Z9_SPCORE_ZK_INBIO:
        case IO_CONTROLLER_Z9_SPCORE_ZK_INBIO_1_DOOR:
        case IO_CONTROLLER_Z9_SPCORE_ZK_INBIO_2_DOOR:
        case IO_CONTROLLER_Z9_SPCORE_ZK_INBIO_4_DOOR:
            // For the listed models, only a noTakeover setting equal to true turns this off. An
            // unset value leaves it on.
            if (NullSafe.equals(driverConfig.getNoTakeover(), true)) return false;
            return true;
        default:
            return false;
        }
    }

    /**
     * The arch the controller sends in Identification always wins. The fallback covers only the ZK
     * models, and every other model gets null, so callers must handle a null result.
     */
    private static String getArch(@NonNull SpCoreProto.Identification identification, @NonNull DevMod controllerDevMod) {
        if (identification.hasArch()) return identification.getArch();
        switch (controllerDevMod) {
        case IO_CONTROLLER_Z9_SPCORE_ZK_C5:
        case IO_CONTROLLER_Z9_SPCORE_ZK_C5_1_DOOR:
        case IO_CONTROLLER_Z9_SPCORE_ZK_C5_2_DOOR:
        case IO_CONTROLLER_Z9_SPCORE_ZK_C5_4_DOOR:
        case IO_CONTROLLER_Z9_SPCORE_ZK_INBIO:
        case IO_CONTROLLER_Z9_SPCORE_ZK_INBIO_1_DOOR:
        case IO_CONTROLLER_Z9_SPCORE_ZK_INBIO_2_DOOR:
        case IO_CONTROLLER_Z9_SPCORE_ZK_INBIO_4_DOOR:
            return "zmm228";
        default:
            return null;
        }
    }

    private static SecureRandom secureRandom = new SecureRandom();// SecureRandom is thread-safe.
    private EvtDevRef nodeDevEvtDevRef;
    private SpCoreDriverConfig driverConfig;
    private File crtFile;

    /**
     * A null model, a model with no platform, and the Z9_SECURITY platform all count as licensed
     * without asking the license facade. A LicenseException means unlicensed and is logged only at
     * trace level.
     */
    public static boolean isLicensedSpCoreDevMod(@CheckForNull DevMod devMod) {
        if (devMod == null) return true;

        DevPlatform devPlatform = devMod.getPlatform();

        if (devPlatform == null) return true;

        if (devPlatform == DevPlatform.Z9_SECURITY) return true;

        try {
            LicenseFacade.verifyDevPlatformForDriver(devPlatform);
            return true;
        } catch (LicenseException e) {
            if (logger.isTraceEnabled()) logger.trace(e, e);
            return false;
        }
    }

    // All ZK models map to the same DevMod for software update purposes.
    public static DevMod getSoftwareUpdateDevMod(DevMod devMod) {
        // devMod must be non-null, because switching on a null enum throws NullPointerException.
        // Keep this list of ZK models in step with the one in getArch.
        switch (devMod) {
        case IO_CONTROLLER_Z9_SPCORE_ZK_C5:
        case IO_CONTROLLER_Z9_SPCORE_ZK_C5_1_DOOR:
        case IO_CONTROLLER_Z9_SPCORE_ZK_C5_2_DOOR:
        case IO_CONTROLLER_Z9_SPCORE_ZK_C5_4_DOOR:
        case IO_CONTROLLER_Z9_SPCORE_ZK_INBIO:
        case IO_CONTROLLER_Z9_SPCORE_ZK_INBIO_1_DOOR:
        case IO_CONTROLLER_Z9_SPCORE_ZK_INBIO_2_DOOR:
        case IO_CONTROLLER_Z9_SPCORE_ZK_INBIO_4_DOOR:
            // The ZK C5 model stands for the whole ZK group when choosing a package.
            return DevMod.IO_CONTROLLER_Z9_SPCORE_ZK_C5;// all of these have the same software package
        default:
            return devMod;
        }
    }

    /**
     * Starts empty rather than null.
     */
    private String identificationId = "";

    // ThreadGroup which contains this driver's main communication threads.
    private ThreadGroup threadGroup;

    // Executor used for messages from controllers.
    private RoundRobinScheduledExecutorService executor;

    /**
     * Counters here are updated from several threads, hence the atomic type.
     */
    private final SpCoreDriverSyncPassStats syncPassStats = new SpCoreDriverSyncPassStats();
    /**
     * Counts identifications that finished, safe for concurrent increments.
     */
    private final AtomicLong identificationsCompleted = new AtomicLong();

    // Executor used for controller takeover work.
    private ScheduledExecutorService executor_Takeover;

    /**
     * Set outside this constructor, so it may be null until then.
     */
    private DriverManagedStateDistributor driverManagedStateDistributor;
    @CheckForNull
    private DistributedCache distributedCache;
    /**
     * Volatile so that threads polling these flags see a change without locking.
     */
    private volatile boolean stopping = false;
    protected volatile boolean sendingTerminate = false;

    private ServerSocket serverSocket;

    private ServerSocketThread serverSocketThread;

    private EmbeddedSpCoreMqttBroker mqttBroker;
    private SpCoreMqttBrokerAuth mqttBrokerAuth;
    private String mqttEffectiveBrokerUrl;

    /*
     * Set of unids for MQTT sessions that are worker sessions (have opened any
     * z9open/work/resp/ topic) Used to keep from killing a controller Client
     * when its worker publishes ControllerDown.
     */
    private final Set<String> mqttWorkerUnids = Collections.synchronizedSet(new HashSet<String>());

    private SpCoreMqttBrokerClient mqttBrokerClient;

    /**
     * Not final, so tests can switch it. Being static, it applies to every driver instance in the
     * JVM.
     */
    @SuppressFBWarnings("MS_SHOULD_BE_FINAL") // Used in test cases.
    public static boolean USE_SPCORE_EMBEDDED_SINGLETON = false;

    private final SpCoreDriverTestHooks testHooks = new SpCoreDriverTestHooks();

    /**
     * Every access must synchronize on this map object, because HashMap itself is not thread-safe.
     */
    @GuardedBy("spCoreEmbeddedByControllerUnid")
    private Map<Integer, SpCoreEmbedded> spCoreEmbeddedByControllerUnid = new HashMap<>();// key=controller unid

    private SpCoreEmbedded spCoreEmbeddedSingleton;

    private IOSim ioSim;

    /**
     * A change submitted to the controller, tracked by request id and submit time.
     */
    private static class PendingDbChange {
        public final long submittedMillis;
        public final long requestId;
        public final List<SyncUpdateSpec> syncUpdateSpecs;

        @CheckForNull
        public final List<SyncEvt> pendingSyncEvts;

        public PendingDbChange(long submittedMillis, long requestId, List<SyncUpdateSpec> syncUpdateSpecs) {
            // Leaves pendingSyncEvts null, so readers must null-check it.
            this(submittedMillis, requestId, syncUpdateSpecs, null);
        }

        public PendingDbChange(long submittedMillis, long requestId, List<SyncUpdateSpec> syncUpdateSpecs, @CheckForNull List<SyncEvt> pendingSyncEvts) {
            this.submittedMillis = submittedMillis;
            this.requestId = requestId;
            this.syncUpdateSpecs = syncUpdateSpecs;
            this.pendingSyncEvts = pendingSyncEvts;
        }
    }

    private enum PendingDbQueryReason {
        SELECTIVE_DELETE, UPLOAD_ALL, UPLOAD_SOME, INSTALL_PUBLIC_KEY,
    }

    /**
     * A query sent to the controller, with the reason that decides how its reply is handled.
     */
    private static class PendingDbQuery {
        public final PendingDbQueryReason reason;
        public final long submittedMillis;
        public final long requestId;
        public final SyncObjType[] syncObjTypes;

        public PendingDbQuery(PendingDbQueryReason reason, long submittedMillis, long requestId, SyncObjType[] syncObjTypes) {
            this.reason = reason;
            this.submittedMillis = submittedMillis;
            this.requestId = requestId;
            this.syncObjTypes = syncObjTypes;
        }
    }

    /**
     * The latch counts down once to release a waiter. result and exception are volatile so the
     * waiting thread sees whichever one was set.
     */
    private static class PendingDiscovery {
        public final long requestId;
        public final long submittedMillis;
        public final CountDownLatch latch;
        public volatile List<DevDiscoveryResult> result;
        public volatile String exception;

        public PendingDiscovery(long requestId, long submittedMillis) {
            latch = new CountDownLatch(1);
            this.requestId = requestId;
            this.submittedMillis = submittedMillis;
        }
    }

    public interface PullFileCompletionRunnable {
        void onPullFileComplete(@NonNull SessionHolder sessionHolder, @CheckForNull Exception e);
    }

    public interface PullFileDestination {
        void onBytes(@NonNull byte[] fileData, long size) throws Exception;

        void onEof();

        void onException(Exception e);
    }

    /**
     * offset starts at 0 and advances as chunks arrive. runOnCompletion may be null.
     */
    private static class PullFileState {
        public final SpCoreProto.FileCategory category;
        public final String filename;
        public final PullFileDestination destination;
        public long offset = 0;
        public Exception exception;
        @CheckForNull
        public PullFileCompletionRunnable runOnCompletion;

        public PullFileState(SpCoreProto.FileCategory category, String filename, PullFileDestination destination, @CheckForNull PullFileCompletionRunnable runOnCompletion) {
            this.category = category;
            this.filename = filename;
            this.destination = destination;
            this.runOnCompletion = runOnCompletion;
        }

        /**
         * Wraps the file in a FileDestination so that both constructors leave destination
         * non-null.
         */
        public PullFileState(SpCoreProto.FileCategory category, String filename, File destinationFile, @CheckForNull PullFileCompletionRunnable runOnCompletion) {
            this.category = category;
            this.filename = filename;
            this.destination = new FileDestination(destinationFile);
            this.runOnCompletion = runOnCompletion;
        }
    }

    private static class PendingPullFileChunkReq {
        public final PullFileState state;
        public final long requestId;
        public final long submittedMillis;
        /**
         * The offset as it was when the chunk was requested. state.offset keeps moving, so a reply
         * is matched against this copy.
         */
        public final long offset;

        public PendingPullFileChunkReq(PullFileState state, long requestId, long submittedMillis, long offset) {
            this.state = state;
            this.requestId = requestId;
            this.submittedMillis = submittedMillis;
            this.offset = offset;
        }
    }

    static enum PushFileReason {
        UPGRADE, INSTALL_PUBLIC_KEY, RESTORE_BACKUP, DEVICE_FILE_TRANSFER,
    }

    private static class PushFileState {
        public Integer externalFileType;// note, this is an octet, not an enum
        public String contentHash;
        public final SpCoreProto.FileCategory category;
        public final String sourceFilename;
        public final String destFilename;
        @CheckForNull
        public final EvtDevRef devRef;// only set when it is known to be a remote device (one on a non-local controller).  Never set if it is known to be a local device.
        public final File sourceFile;
        public final PushFileReason reason;
        public long offset = 0;// position in stream to send next
        public int mostRecentChunkSize;
        public boolean eof;

        public Exception exception;

        public PushFileState(@NonNull SpCoreProto.FileCategory category, @NonNull String sourceFileName, @CheckForNull String destFileName, @CheckForNull EvtDevRef devRef,
                @NonNull File sourceFile, PushFileReason reason) {
            this.category = category;
            this.sourceFilename = sourceFileName;
            // A null destination name means the file keeps its source name on the controller.
            this.destFilename = destFileName == null ? sourceFileName : destFileName;
            this.devRef = devRef;
            this.sourceFile = sourceFile;
            this.reason = reason;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("PushFileState [category=");
            builder.append(category);
            builder.append(", sourceFilename=");
            builder.append(sourceFilename);
            builder.append(", destFilename=");
            builder.append(destFilename);
            builder.append(", devRef=");
            builder.append(devRef);
            builder.append(", sourceFile=");
            builder.append(sourceFile);
            builder.append(", reason=");
            builder.append(reason);
            builder.append("]");
            return builder.toString();
        }
    }

    private static class PendingPushFileChunkReq {
        public final PushFileState state;
        public final long requestId;
        public final long submittedMillis;
        /**
         * The offset captured when the chunk request was sent, kept apart from the mutable
         * state.offset.
         */
        public final long offset;

        public PendingPushFileChunkReq(PushFileState state, long requestId, long submittedMillis, long offset) {
            this.state = state;
            this.requestId = requestId;
            this.submittedMillis = submittedMillis;
            this.offset = offset;
        }
    }

    public static interface PullStreamDestination {
        /**
         * Note headers may be null if not present on a particular StreamChunk.
         */
        void onBytes(@NonNull byte[] streamData, @CheckForNull Map<String, String> headers) throws IOException;

        void onEof();

        void onException(Exception e);
    }

    /**
     * headersSent, paused and offset change as the stream proceeds. Only the fields declared final
     * stay fixed for the stream's life.
     */
    private static class PullStreamState {
        public final SpCoreProto.StreamCategory category;
        public final String path;
        @CheckForNull
        public final Map<String, List<String>> headers;
        public final Long pushStreamId;
        public final PullStreamDestination destination;
        public final long streamId;
        public boolean headersSent = false;
        public SpCoreProto.StreamFlowControl nextFlowControl;
        public SpCoreProto.PullStreamControl lastPullStreamControl;
        public boolean paused;
        public Integer lastSequenceNo;
        public long offset = 0;
        public boolean eof;
        public Exception exception;

        public PullStreamState(SpCoreProto.StreamCategory category, String path, @CheckForNull Map<String, List<String>> headers, PullStreamDestination destination, long streamId,
                Long pushStreamId) {
            this.category = category;
            this.path = path;
            this.headers = headers;
            this.destination = destination;
            this.streamId = streamId;
            this.pushStreamId = pushStreamId;
        }
    }

    /**
     * offset, lastSequenceNo and eof track progress through the stream. pushStreamControlSent
     * starts false.
     */
    private static class PushStreamState {
        public final SpCoreProto.StreamCategory category;
        public final String path;
        @CheckForNull
        public final Map<String, List<String>> headers;
        public final Long pullStreamId;
        public final InputStream is;
        public final long streamId;
        public boolean pushStreamControlSent = false;
        public SpCoreProto.StreamChunk lastStreamChunk;
        public Integer lastSequenceNo;
        public long offset = 0;// position in stream to send next
        public boolean eof;

        public Exception exception;

        public PushStreamState(SpCoreProto.StreamCategory category, String path, @CheckForNull Map<String, List<String>> headers, InputStream is, long streamId, Long pullStreamId) {
            this.category = category;
            this.path = path;
            this.headers = headers;
            this.is = is;
            this.streamId = streamId;
            this.pullStreamId = pullStreamId;
        }
    }

    /**
     * devRef and contentHash may both be null.
     */
    private static class UpgradeState {
        public final String filename;
        @CheckForNull
        public final EvtDevRef devRef;// only set when it is known to be a remote device (one on a non-local controller).  Never set if it is known to be a local device.

        @CheckForNull
        public final String contentHash;// hash of the package file, used to check that it is the one requested.

        public Exception exception;

        public UpgradeState(String filename, @CheckForNull EvtDevRef devRef, @CheckForNull String contentHash) {
            this.filename = filename;
            this.devRef = devRef;
            this.contentHash = contentHash;
        }
    }

    /**
     * One state per device file transfer. externalFileType is passed through unchanged.
     */
    private static class DeviceFileTransferState {
        public final String filename;
        public final EvtDevRef devRef;

        public final Integer externalFileType;// note, this is an octet, not an enum
        public Exception exception;

        public DeviceFileTransferState(String filename, EvtDevRef devRef, Integer externalFileType) {
            this.filename = filename;
            this.devRef = devRef;
            this.externalFileType = externalFileType;

        }
    }

    /**
     * Pairs an upgrade state with the request id and the time it was sent.
     */
    private static class PendingUpgradeReq {
        public final UpgradeState state;
        public final long requestId;
        public final long submittedMillis;

        public PendingUpgradeReq(UpgradeState state, long requestId, long submittedMillis) {
            this.state = state;
            this.requestId = requestId;
            this.submittedMillis = submittedMillis;
        }
    }

    /**
     * Pairs a transfer state with the request id and the time it was sent.
     */
    private static class PendingDeviceFileTransferReq {
        public final DeviceFileTransferState state;
        public final long requestId;
        public final long submittedMillis;

        public PendingDeviceFileTransferReq(DeviceFileTransferState state, long requestId, long submittedMillis) {
            this.state = state;
            this.requestId = requestId;
            this.submittedMillis = submittedMillis;
        }
    }

    /**
     * Cache entry for replaying a PolicyAssertion after reconnect.
     */
    static final class PolicyAssertionReplay {
        boolean pending;
        Long bootId;
        final Object sendLock = new Object();
    }

    /**
     * A non-static inner class, so every instance holds a reference to the enclosing driver.
     */
    @Obfuscate
    private final class ControllerState implements LogPrefixProvider, MaxMessageLengthProvider {

        String logPrefix;

        String stateName;

        final String incomingAddress;

        @CheckForNull
        final String mqttUnid;

        // outgoing=true if we are initiating the comm socket.
        final boolean outgoing;

        /**
         * Per-controller stop flag, separate from the driver-wide stopping field.
         */
        public volatile boolean stopping;

        // Normally non-null, unless null not yet set during inbound Identification
        public volatile Integer controllerUnid;

        /**
         * Kept apart from controllerUnid until Identification verifies it.
         */
        volatile Integer unverifiedControllerUnidFromIdentification;

        public volatile EvtDevRef evtNodeDevRef;

        public volatile Boolean upload;

        public volatile Boolean configOnly;

        public volatile Boolean downloadCredHolderName;

        public volatile SpCoreSyncConfig syncConfig;

        public volatile Date connectedSince;

        public volatile Date lastPing;

        /**
         * Declared volatile so that 64-bit reads and writes of this long are atomic across
         * threads, as well as visible to them.
         */
        volatile long lastReceivedMillis;
        public volatile Date lastDbBackupCheck;

        /**
         * Read and write this flag only while synchronized on this ControllerState, since it is
         * not volatile.
         */
        @GuardedBy("this")
        public boolean sendGetTime;
    }
}
