package z9.drivers.spcore;

import com.google.protobuf.ByteString;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.X509TrustManager;
import javax.persistence.EntityNotFoundException;
import javax.validation.ConstraintValidator;
import javax.validation.ConstraintViolation;
import javax.validation.Validator;

import net.jcip.annotations.GuardedBy;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.BasicClientConnectionManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.io.EofException;
import org.hibernate.Criteria;
import org.hibernate.ObjectNotFoundException;
import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.json.JSONObject;
import z9.brand.Brand;
import z9.config.MailServerConfig;
import z9.config.SmsProviderConfig;
import z9.config.SpCoreDriverConfig;
import z9.config.SpCoreEmbeddedConfig;
import z9.config.SpCoreMqttConfig;
import z9.config.Z9DaemonConfig;
import z9.config.Z9DaemonConfigIO;
import z9.daemon.Z9DaemonGlobals;
import z9.db.DbChange;
import z9.db.DbFacade;
import z9.db.EvtBuilder;
import z9.db.IntUniqueComparator;
import z9.db.SessionHolder;
import z9.db.SoftwareUpdateComparator;
import z9.db.commondata.CommonCreds;
import z9.db.devstatedelta.ActivityStateDelta;
import z9.db.devstatedelta.CommEncryptionStateDelta;
import z9.db.devstatedelta.CommOfflineReasonDelta;
import z9.db.devstatedelta.CommStateDelta;
import z9.db.devstatedelta.ConfigStateDelta;
import z9.db.devstatedelta.DataDelta;
import z9.db.devstatedelta.DevAspectStateDelta;
import z9.db.devstatedelta.LicenseStateDelta;
import z9.db.importexport.demodata.DevCreationTemplateData;
import z9.db.importexport.demodata.DevCreationTemplateDataFactory;
import z9.db.importexport.demodata.DevCreationTemplateDataResult;
import z9.drivers.ClaimKeeper;
import z9.drivers.ControllerCapabilitiesException;
import z9.drivers.ControllerOfflineException;
import z9.drivers.DevActionBadRequestException;
import z9.drivers.DriverBase;
import z9.drivers.DriverSingletonManager;
import z9.drivers.LocalAddressFinder;
import z9.drivers.ProcessListener;
import z9.drivers.RoundRobinScheduledExecutorService;
import z9.drivers.SkipDomainObjectException;
import z9.drivers.UnconvertableDomainObjectException;
import z9.drivers.UnknownDeviceRejectedTracker;
import z9.drivers.access.AccessDeniedReason;
import z9.drivers.access.DoorAccessTransaction;
import z9.drivers.access.DoorAccessTransactionSequence;
import z9.drivers.access.RemoteDoorAccessTransactionProcessor;
import z9.drivers.access.SchedRestrictionEvaluator;
import z9.drivers.access.SerializableDoorAccessTransactionSequence;
import z9.drivers.access.SerializableDoorPersistentState;
import z9.drivers.access.dataformat.BitBuffer;
import z9.drivers.access.dataformat.DecodedReadFields_Tuple;
import z9.drivers.access.dataformat.DecodedRead_DataLayout_Tuple;
import z9.drivers.apisync.DriverManagedStateDistributor;
import z9.drivers.diagnostics.DiagnosticsDriver;
import z9.drivers.policy.ActivePolicyAssertions;
import z9.drivers.policy.ExpressionEvaluator;
import z9.drivers.policy.PolicyActionContext;
import z9.drivers.policy.executors.mail.Mailer;
import z9.drivers.policy.executors.mail.MailerFactory;
import z9.drivers.policy.executors.mail.exceptions.MailException;
import z9.drivers.policy.executors.sms.SmsPolicyActionExecutor;
import z9.drivers.redis.DistributedCache;
import z9.drivers.spcore.ledger.LedgerAnchorPolicy;
import z9.drivers.spcore.ledger.LedgerChainVerify;
import z9.drivers.spcore.ledger.LedgerVerifier;
import z9.drivers.spcore.om.DefaultControllerConfig;
import z9.drivers.spcore.om.DefaultSpCoreControllerDevModConfig;
import z9.drivers.spcore.om.SpCoreControllerDevModConfig;
import z9.drivers.spcore.om.SpCoreTimeSyncConfig;
import z9.drivers.spcore.syncconfig.SpCoreSyncConfig_EMPTY;
import z9.drivers.spcore.syncconfig.SpCoreSyncConfig_FULL;
import z9.drivers.sync.SyncActionType;
import z9.drivers.sync.SyncStateTracker;
import z9.drivers.sync.SyncUpdateSpec;
import z9.drivers.z9io.io.channel.socket.SocketConnector;
import z9.drivers.z9io.sim.IOSim;
import z9.drivers.z9io.sim.IOSimPlan;
import z9.drivers.z9io.sim.plans.DefaultSimPlan;
import z9.drivers.z9io.sim.plans.webserver.InteractiveSimPlan;
import z9.license.LicenseException;
import z9.license.LicenseFacade;
import z9.license.Quantifiable;
import z9.license.exceptions.BlacklistLicenseException;
import z9.meta.ObjectModel;
import z9.meta.intermediate.AlwaysUnresolvable_ObjRefResolver;
import z9.meta.intermediate.ObjContent;
import z9.meta.intermediate.ObjRef;
import z9.meta.intermediate.ObjRefResolver;
import z9.meta.intermediate.UnresolvableObjRefException;
import z9.meta.intermediate.delta.Delta;
import z9.meta.intermediate.delta.ObjContentDelta;
import z9.obfuscation.Obfuscate;
import z9.om.Account;
import z9.om.AccountLinked;
import z9.om.AccountType;
import z9.om.ChangeTracked;
import z9.om.DbMetadata;
import z9.om.DbMetadataKey;
import z9.om.IntUnique;
import z9.om.KeyValuePair;
import z9.om.Node;
import z9.om.NodeLinked;
import z9.om.ObjPropertyAuto;
import z9.om.Partition;
import z9.om.Partitioned;
import z9.om.Taggable;
import z9.om.ThreatLvl;
import z9.om.api.ApiClientType;
import z9.om.api.AuthenticateResult;
import z9.om.api.DevCreationTemplateParams;
import z9.om.api.DevCreationTemplateType;
import z9.om.api.DevDiscoveryParams;
import z9.om.api.DevDiscoveryResult;
import z9.om.api.NotAuthenticatedReason;
import z9.om.cred.Cred;
import z9.om.cred.CredPresentation;
import z9.om.cred.CredTemplate;
import z9.om.cred.UserWithEncryptedPass;
import z9.om.cred.bio.BioSample;
import z9.om.cred.bio.BioSampleData;
import z9.om.cred.bio.BioTechnology;
import z9.om.cred.datalayout.DataLayout;
import z9.om.cred.encryptionkeys.EncryptionKey;
import z9.om.cred.encryptionkeys.EncryptionKeyRef;
import z9.om.cred.priv.AppPrivRole;
import z9.om.cred.priv.Priv;
import z9.om.cred.priv.PrivBinding;
import z9.om.cred.priv.PrivType;
import z9.om.cred.priv.app.permissions.AdminPermission;
import z9.om.cred.priv.app.permissions.AppPrivRolePermission;
import z9.om.cred.priv.app.permissions.DataPermission;
import z9.om.cred.priv.app.permissions.DevActionPermission;
import z9.om.cred.priv.app.permissions.ModulePermission;
import z9.om.cred.priv.app.permissions.Permission;
import z9.om.cred.priv.app.permissions.ReportTemplatePermission;
import z9.om.cred.state.ControlledAreaStateRecord;
import z9.om.cred.state.CredHolderStateRecord;
import z9.om.cred.state.CredStateRecord;
import z9.om.credholder.CredHolder;
import z9.om.credholder.CredHolderPhone;
import z9.om.credholder.CredHolderPhoneType;
import z9.om.dev.Dev;
import z9.om.dev.DevAddrSpace;
import z9.om.dev.DevLicense;
import z9.om.dev.DevMod;
import z9.om.dev.DevModConfig;
import z9.om.dev.DevModConfigType;
import z9.om.dev.DevModRestriction;
import z9.om.dev.DevPlatform;
import z9.om.dev.DevSubType;
import z9.om.dev.DevType;
import z9.om.dev.DevUse;
import z9.om.dev.SpecificDevRestriction;
import z9.om.dev.actions.DevActionParams;
import z9.om.dev.actions.DevActionParamsType;
import z9.om.dev.actions.DevActionType;
import z9.om.dev.actions.DeviceFileTransferDevActionParams;
import z9.om.dev.actions.RestoreBackupDevActionParams;
import z9.om.dev.actions.SoftwareUpdateDevActionParams;
import z9.om.dev.claim.AddDevClaimAction;
import z9.om.dev.claim.DevClaim;
import z9.om.dev.claim.DevClaimActionType;
import z9.om.dev.claim.DevClaimDevInfo;
import z9.om.dev.claim.RedirectDevClaimAction;
import z9.om.dev.state.ActivityState;
import z9.om.dev.state.CommEncryptionState;
import z9.om.dev.state.CommOfflineReason;
import z9.om.dev.state.CommState;
import z9.om.dev.state.ConfigState;
import z9.om.dev.state.DevAspect;
import z9.om.dev.state.DevAspectState;
import z9.om.dev.state.DevStateRecord;
import z9.om.dev.state.LicenseState;
import z9.om.dev.types.ControlledArea;
import z9.om.dev.types.Controller;
import z9.om.dev.types.ControllerConfig;
import z9.om.dev.types.CredReader;
import z9.om.dev.types.Door;
import z9.om.dev.types.DoorMode;
import z9.om.dev.types.NodeDev;
import z9.om.devicefile.DeviceFile;
import z9.om.directive.DirectiveEvaluation;
import z9.om.evt.Evt;
import z9.om.evt.EvtAccountRef;
import z9.om.evt.EvtCode;
import z9.om.evt.EvtCodeAndSubCode;
import z9.om.evt.EvtCredHolderRef;
import z9.om.evt.EvtCredRef;
import z9.om.evt.EvtDevRef;
import z9.om.evt.EvtPartitionRef;
import z9.om.evt.EvtSubCode;
import z9.om.ledger.ChainRecord;
import z9.om.ledger.LedgerChainAnchor;
import z9.om.ledger.LedgerRecordType;
import z9.om.ledger.LedgerVerificationStatus;
import z9.om.loc.Loc;
import z9.om.mq.ManagedByDriver;
import z9.om.mq.ManagedControllerState;
import z9.om.policy.DevAspectStatePolicyAssertion;
import z9.om.policy.Policy;
import z9.om.policy.PolicyTemplateType;
import z9.om.report.ReportTemplateType;
import z9.om.softwareupdate.SoftwareUpdate;
import z9.om.sync.SyncEvt;
import z9.om.sync.SyncEvtCode;
import z9.om.sync.SyncObjSubType;
import z9.om.sync.SyncObjType;
import z9.om.sync.SyncStateElement;
import z9.platform.DevPlatformMgr;
import z9.platform.z9security.SoftwareUpdateCompatibility;
import z9.platform.z9security.SoftwareUpdateDowngradeException;
import z9.platform.z9security.Z9SoftwareUpdateFilenameParser;
import z9.presentation.MultiLocaleMessages;
import z9.presentation.SoftwareVersion;
import z9.presentation.StringFormatter;
import z9.spcore.JsonApi_SpCore;
import z9.spcore.proto.SpCoreProto;
import z9.spcore.proto.SpCoreProto.DbChangeMonitor;
import z9.spcore.proto.SpCoreProto.DbQuery;
import z9.spcore.proto.SpCoreProto.DevStateRecordControl;
import z9.spcore.proto.SpCoreProto.DevStateRecordFlowControl;
import z9.spcore.proto.SpCoreProto.FileCategory;
import z9.spcore.proto.SpCoreProto.ProtocolCapabilities;
import z9.spcore.proto.SpCoreProto.SaveEvtReq;
import z9.spcore.proto.SpCoreProto.SpCoreMessage;
import z9.spcore.proto.SpCoreProto.SpCoreMessage.Type;
import z9.spcore.proto.SpCoreProto.StreamCategory;
import z9.spcore.proto.SpCoreProto.StreamFlowControl;
import z9.spcore.proto.SpCoreProto.TerminationReason;
import z9.spcore.proto.SpCoreProtoAuto;
import z9.spcore.proto.SpCoreProtoData;
import z9.spcore.proto.SpCoreProtoEnums;
import z9.spcore.sdk.SpCoreProtoUtil;
import z9.tools.Z9HealthCheck;
import z9.util.Bytes;
import z9.util.Dates;
import z9.util.HTTP;
import z9.util.KeystoreUtil;
import z9.util.Linux;
import z9.util.LogPrefixProvider;
import z9.util.Logging;
import z9.util.LoggingTaskIdUtil;
import z9.util.NullSafe;
import z9.util.Processes;
import z9.util.SSLUtil;
import z9.util.Streams;
import z9.util.Strings;
import z9.util.Threads;
import z9.util.TimeZones;
import z9.validation.BasicConstraintValidatorContext;
import z9.validation.EncryptionKeyValid;
import z9.validation.EncryptionKeyValidator;
import z9.validation.HeadlessValidationMgr;
import z9.validation.InternetEmailValidator;
import z9.webapp.auth.AppAccessTransaction;
import z9.webserver.HttpStatusCodeException;
import z9.xml.AccountRef;
import z9.xml.ControlledAreaRef;
import z9.xml.ControllerRef;
import z9.xml.CredHolderRef;
import z9.xml.CredRef;
import z9.xml.CredTemplateRef;
import z9.xml.DevRef;
import z9.xml.EncryptionKeyRefRef;
import z9.xml.NodeRef;
import z9.xml.PartitionRef;
import z9.xml.SoftwareUpdateRef;

/**
 * Back-end to SpCore controllers: the driver (proxy) to z9 Controllers, which implements the
 * communication with them, one session per connected controller.
 * 
 * Communicates using {@link SpCoreProto.SpCoreMessage} messages.
 * 
 * The driver-wide fields below are shared by every connection; per-connection data lives in
 * ControllerState, which onIdentification writes under its own lock.
 */
@Obfuscate
public class SpCoreDriver extends DriverBase {

    /**
     * The event logger's name extends this one, so log4j settings for this name also reach events
     * unless they are configured separately.
     */
    /**
     * Output goes to this fixed logger name rather than to the class name, so logging config must
     * target this name.
     */
    @SuppressWarnings("hiding")
    private static final Logger logger = LogManager.getLogger("z9.drivers.spcore.Z9OpenDriver");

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

	/**
	 * One generator serves all connections; it supplies the 16-byte nonces used for identification
	 * challenges.
	 */
    private static SecureRandom secureRandom = new SecureRandom();// SecureRandom is thread-safe.
    private EvtDevRef nodeDevEvtDevRef;

    //----- Configuration.
    
    /** Configuration from config file. */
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
    /*
     * Counters for the work done by controller-state runnable passes.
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

    /**
     * Redis for coordinating driver-managed state across the cluster; null when not distributed.
     */
    @CheckForNull
    private DistributedCache distributedCache;

	/**
	 * This is volatile so a write from another thread is visible in failControllerState without
	 * locking.
	 */
    /**
     * Read without a lock by the ClaimKeeper supplier and by runOfflineSweep; volatile makes a
     * shutdown set on another thread visible to them.
     */
	/**
	 * Volatile, so runnables on other threads see the stop flag once it is set.
	 */
    private volatile boolean stopping = false;

	/**
	 * Volatile because onProcessExit reads it from the thread reporting the process exit.
	 */
    protected volatile boolean sendingTerminate = false;

    private ServerSocket serverSocket;

    private ServerSocketThread serverSocketThread;

   // MQTT broker + client path. When enabled the driver runs the broker (embedded unless the config
   // points at an external one) and a single SpCoreMqttBrokerClient; each controller serviced over MQTT
   // gets its own SocketWorkerThread fed by an SpCoreMqttTransport.
    /**
     * The embedded MQTT broker which the controllers connect to.
     */
    private EmbeddedSpCoreMqttBroker mqttBroker;
    private SpCoreMqttBrokerAuth mqttBrokerAuth;
    private String mqttEffectiveBrokerUrl;

    /*
     * Set of unids for MQTT sessions that are worker sessions (have opened any
     * z9open/work/resp/ topic) Used to keep from killing a controller Client
     * when its worker publishes ControllerDown.
     */
   /**
    * The set's own monitor also guards release, which pairs unregister with removal.
    */
    private final Set<String> mqttWorkerUnids = Collections.synchronizedSet(new HashSet<String>());

    private SpCoreMqttBrokerClient mqttBrokerClient;

    /**
     * Not final, so tests can switch it. Being static, it applies to every driver instance in the
     * JVM.
     */
   /**
    * When true and a singleton SpCoreEmbedded is set, that one instance serves every connected Controller;
    * otherwise each Controller is matched to its own SpCoreEmbedded.
    */
	/**
	 * A static, mutable switch. In getSpCoreEmbeddeds it decides whether the singleton instance is
	 * included.
	 */
    /**
     * When false and the driver config asks for an embedded run, an embedded SpCore is started
     * for each newly started ControllerState.
     */
    @SuppressFBWarnings("MS_SHOULD_BE_FINAL") // Used in test cases.
    public static boolean USE_SPCORE_EMBEDDED_SINGLETON = false;

    /**
     * Per-driver test hooks for the SP Core driver. Returned via {@link #getTestHooks()}.
     */
    private final SpCoreDriverTestHooks testHooks = new SpCoreDriverTestHooks();

    /**
     * Every access must synchronize on this map object, because HashMap itself is not thread-safe.
     */
    @GuardedBy("spCoreEmbeddedByControllerUnid")
    private Map<Integer, SpCoreEmbedded> spCoreEmbeddedByControllerUnid = new HashMap<>();// key=controller unid

    private SpCoreEmbedded spCoreEmbeddedSingleton;

    private IOSim ioSim;

    /**
     * One DB_CHANGE sent to a controller and still waiting for its DbChangeResp. It is keyed by
     * requestId in pendingDbChanges. The sync update specs are applied only after the controller
     * reports success.
     */
    private static class PendingDbChange {
        public final long submittedMillis;
        public final long requestId;
        public final List<SyncUpdateSpec> syncUpdateSpecs;
        @CheckForNull
        public final List<SyncEvt> pendingSyncEvts;

        /**
         * Without sync events, pendingSyncEvts stays null, and onDbChangeResp treats that the same
         * as an empty list.
         */
        public PendingDbChange(long submittedMillis, long requestId, List<SyncUpdateSpec> syncUpdateSpecs) {
            // Leaves pendingSyncEvts null, so readers must null-check it.
            this(submittedMillis, requestId, syncUpdateSpecs, null);
        }

        public PendingDbChange(
            long submittedMillis,
            long requestId,
            List<SyncUpdateSpec> syncUpdateSpecs,
            @CheckForNull List<SyncEvt> pendingSyncEvts) {
            this.submittedMillis = submittedMillis;
            this.requestId = requestId;
            this.syncUpdateSpecs = syncUpdateSpecs;
            this.pendingSyncEvts = pendingSyncEvts;
        }
    }

	/**
	 * Reason a DB_QUERY was sent to SpCore.
	 */
    private enum PendingDbQueryReason {
        SELECTIVE_DELETE, UPLOAD_ALL, UPLOAD_SOME, INSTALL_PUBLIC_KEY,
    }

    /**
     * A query sent to the controller and awaiting its response, held in pendingDbQueries under
     * requestId.
     */
	/**
	 * An outstanding DbQuery, kept by request id with its submit time and its sync types in upload
	 * order.
	 */
    /**
     * One DB_QUERY waiting for its DbQueryResp. The reason picks which handler in onDbQueryResp
     * processes the result.
     */
	private static class PendingDbQuery {

		/**  Reason for this query.  */
		@SuppressWarnings("unused")
		public final PendingDbQueryReason reason;

		/**  Timestamp when this query was initiated.  */
		@SuppressWarnings("unused")
		public final long submittedMillis;

		/**  The request id sent to SpCore so we can match up this pending
		 *    query with the response.  */
      /**
       * @see SpCoreProto.DbQuery.requestId
       */
		public final long requestId;

        /**
         * The array is stored by reference, so later changes by the caller show through here.
         */
		/**  The object types included in the query.  */
		public final SyncObjType[] syncObjTypes;

		/**
		 * The syncObjTypes array is stored as given, not copied, so callers must not modify it
		 * afterwards.
		 */
		public PendingDbQuery(@SuppressWarnings("hiding") PendingDbQueryReason reason,
				@SuppressWarnings("hiding") long submittedMillis,
				@SuppressWarnings("hiding") long requestId,
				@SuppressWarnings("hiding") SyncObjType[] syncObjTypes) {
			this.reason = reason;
			this.submittedMillis = submittedMillis;
			this.requestId = requestId;
			this.syncObjTypes = syncObjTypes;
		}
	};

    /**
     * One discover call blocked on its DISCOVERY_RESP. The latch has a count of 1, so the first
     * response releases the waiting caller.
     */
    private static class PendingDiscovery {
        public final long requestId;
        public final long submittedMillis;

      /**
       * Count 1: released once, either with a result or with an error.
       */
        public final CountDownLatch latch =
            new CountDownLatch(1);
        /**
         * Both fields are volatile and set before latch.countDown(), so the thread woken by
         * await() sees whichever one was written.
         */
        public volatile List<DevDiscoveryResult> result;
        public volatile String exception;

        public PendingDiscovery(
            long requestId,
            long submittedMillis) {
            this.requestId = requestId;
            this.submittedMillis = submittedMillis;
        }
    }

    public interface PullFileCompletionRunnable {
        void onPullFileComplete(@NonNull SessionHolder sessionHolder, @CheckForNull Exception e);
    }

	/**
	 * Receives a pulled file chunk by chunk. onEof follows the last chunk.
	 */
	public interface PullFileDestination
	{
		/*
		 * Throw Exception if onException(...) should be called instead.
		 */
		public void onBytes(@NonNull byte[] bytes, long offset) throws Exception;

		public void onException(Exception e);

		public void onEof();
	}

    /**
     * PullFile ... means go grab a file in a category from the controller.
     */
	/**
	 * Progress of one pulled file. offset is the next byte to request, and a non-null exception
	 * ends the transfer.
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

        /**
         * Wraps the file in a FileDestination so that both constructors leave destination
         * non-null.
         */
        public PullFileState(SpCoreProto.FileCategory category, String filename, File destinationFile,
                             @CheckForNull PullFileCompletionRunnable runOnCompletion) {
            this.category = category;
            this.filename = filename;
            this.destination = new FileDestination(destinationFile);
            this.runOnCompletion = runOnCompletion;
        }
    }

	/**
	 * One outstanding pull chunk request. offset is the state's offset when it was sent.
	 */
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

	/**
	 * One outstanding push chunk request. offset is where the sent bytes start in the source file.
	 */
    /**
     * One chunk of a file push awaiting its response, held in pendingPushFileChunkReqs under
     * requestId until onPushFileChunkResp removes it.
     */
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
     * PullStream ... means go grab a stream in a category from the controller.
     */
    /**
     * State for data received from the controller in StreamChunk messages. nextFlowControl null
     * means no control message is waiting; lastSequenceNo stays null until the first chunk
     * arrives.
     */
	/**
	 * Per-stream state for data pulled from the controller. nextFlowControl is queued by
	 * onStreamChunkResp when a paired push stream finishes.
	 */
	/**
	 * One pull stream. pushStreamId is set only when the request has a body, and nextFlowControl
	 * stays null until the stream may start.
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

        public PullStreamState(SpCoreProto.StreamCategory category, String path, @CheckForNull Map<String, List<String>> headers, PullStreamDestination destination, long streamId, Long pushStreamId) {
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
	/**
	 * Per-stream state for data pushed to the controller from an InputStream. pullStreamId, when
	 * set, names a pull stream to start once this push reaches eof for HTTP categories.
	 */
	/**
	 * One push stream that sends a request body. pullStreamId links it to the pull stream waiting
	 * for its eof.
	 */
	private static class PushStreamState
	{
		public final SpCoreProto.StreamCategory category;
		public final String path;
		@CheckForNull public final Map<String,List<String>> headers;
		public final InputStream is;
		public final long streamId;
		public final Long pullStreamId;
		public boolean pushStreamControlSent= false;
		public SpCoreProto.StreamChunk lastStreamChunk;
		public Integer lastSequenceNo;

        public long offset = 0;// position in stream to send next

		public boolean eof;
		public Exception exception;

		public PushStreamState(SpCoreProto.StreamCategory category,String path,@CheckForNull Map<String,List<String>> headers,
			InputStream is,long streamId,Long pullStreamId)
		{
			this.category= category;
			this.path= path;
			this.headers= headers;
			this.is= is;
			this.streamId= streamId;
			this.pullStreamId= pullStreamId;
		}
	}

    /**
     * devRef and contentHash may both be null.
     */
	/**
	 * A null devRef means the upgrade targets the controller itself rather than a device behind
	 * it.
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
   /**
    * Tracks a file transfer to or from a device of the connected Controller, with its optional
    * external file type.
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
	 * Pairs an upgrade with the request id sent for it, so its response can be matched.
	 */
	private static class PendingUpgradeReq
	{
		public final UpgradeState state;
		public final long requestId;
		public final long submittedMillis;

		public PendingUpgradeReq(UpgradeState state,long requestId,long submittedMillis)
		{
			this.state= state;
			this.requestId= requestId;
			this.submittedMillis= submittedMillis;
		}
	}

    /**
     * One outstanding file transfer request, held in the controller's pending map under its
     * requestId until the matching response removes it.
     */
    private static class PendingDeviceFileTransferReq
    {
        public final DeviceFileTransferState state;
        public final long requestId;
        public final long submittedMillis;

        public PendingDeviceFileTransferReq(@NonNull DeviceFileTransferState state, long requestId, long submittedMillis)
        {
            this.state = state;
            this.requestId = requestId;
            this.submittedMillis = submittedMillis;
        }
    }

    /**
     * Cache entry for replaying a PolicyAssertion after reconnect.
     */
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
     * A non-static inner class, so every instance holds a reference to the enclosing driver.
     */
    /**
     * Inner rather than static so the constructors can read the driver's daemonGlobals.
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
                    ? ObjectModel.proxySafeCast(devModConfig,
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
     * Every access locks the list itself; callers that do work per state take a copy first so the
     * lock is not held during that work.
     */
   /**
    * Writers lock this list; readers work on getControllerStatesCopy() to avoid holding the lock
    * while iterating.
    */
    /** Controllers serviced directly by this driver. */
    @GuardedBy("controllerStates")
    private final List<ControllerState> controllerStates = new ArrayList<>();

    /** Secondary controllers serviced by this driver that initiate the connection themselves. */
    /**
     * Every read or change of this list must hold the list's own monitor, as the add in
     * forgetController does.
     */
    @GuardedBy("secondaryIncomingStates")
    private final List<SecondaryIncomingState> secondaryIncomingStates = new ArrayList<SecondaryIncomingState>();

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

    private final class StartSpCoreEmbeddedRunnable implements Runnable {
    	private final ControllerState controllerState;
        public StartSpCoreEmbeddedRunnable(ControllerState controllerState) {
			this.controllerState = controllerState;
		}
		@Override
        public void run() {
        	try {
        		// Restarts are queued on the executor, so the state may have begun stopping in the
        		// meantime. Starting then would leave a process nobody stops.
        		if (controllerState.stopping) {
        			logger.info(controllerState.logPrefix + "StartSpCoreEmbeddedRunnable: stopping");
        			return;
        		}
        		startSpCoreEmbedded(controllerState);
            } catch (Exception e) {
                // Logged rather than thrown so the executor thread survives a failed start.
                logger.error("StartSpCoreEmbeddedRunnable: " + e, e);
            }
        }
    }

  public void run(Z9DaemonGlobals daemonGlobals, ThreadGroup threadGroup) throws Exception {
    LicenseFacade.verifyDevPlatformForDriver(PRIMARY_PLATFORM);
    run_Licensed(daemonGlobals, threadGroup);
  }

  void run_Licensed(Z9DaemonGlobals daemonGlobals, ThreadGroup threadGroup) throws Exception {
    DevPlatformMgr.verifyDevPlatformsContains(PRIMARY_PLATFORM);
    this.daemonGlobals=daemonGlobals;
    this.dbFacade=new DbFacade(logger, evtLogger, daemonGlobals);
    this.threadGroup=threadGroup;
    final long start=System.currentTimeMillis();
    Logging.banner(logger, new String[] {
      String.format("%s %s", "Starting", NAME),
      "",
      "z9/op=n                                                                                           https://product.example"
    });
    if (logger.isDebugEnabled()) {
      logger.debug("protoChecksum: 00000000000000000000000000000000");
    }
    int numExecutorThreads=daemonGlobals.daemonConfig.getSpCoreDriverConfig().getNumExecutorThreads() != null ?
          daemonGlobals.daemonConfig.getSpCoreDriverConfig().getNumExecutorThreads() : DEFAULT_NUM_EXECUTOR_THREADS;
    logger.info("numExecutorThreads="+numExecutorThreads);
    executor=new RoundRobinScheduledExecutorService(threadGroup,
        "<" + NAME + ">",
        numExecutorThreads);
    executor_Takeover=Threads.newScheduledExecutorService(threadGroup,
        "<" + NAME + "_Takeover>",
        1);
    driverManagedStateDistributor=daemonGlobals.driverCoordinator.getDriverManagedStateDistributor(PRIMARY_PLATFORM, this.getClass().getName());
    distributedCache=daemonGlobals.driverCoordinator.getDistributedCache();
    if (daemonGlobals.daemonConfig.getNodeConfig() != null &&
        daemonGlobals.daemonConfig.getNodeConfig().getNodeId() != null) {
      long nodeId=daemonGlobals.daemonConfig.getNodeConfig().getNodeId();
      if (logger.isDebugEnabled()) {
        logger.debug("nodeId: "+nodeId);
      }
      // node ids -1, 0 and 1 are not used for identification
      if (nodeId != -1L &&
          nodeId != 0L &&
          nodeId != 1L) {
        identificationId=""+daemonGlobals.daemonConfig.getNodeConfig().getNodeId();
      }
    }
    Session session=dbFacade.openSessionNoCache();
    try {
      nodeDevEvtDevRef=daemonGlobals.getEvtDevRef();
      driverConfig=Z9DaemonConfigIO.getDriverConfig(daemonGlobals.daemonConfig, daemonGlobals.commandLine,
            dbFacade.getDbMgr().getObjectModel(), session, SpCoreDriverConfig.class);
      if (logger.isDebugEnabled()) {
        logger.debug("HostGrantConfig: "+Logging.hostGrantConfigToString(driverConfig.getHostGrantConfig()));
      }
      boolean noDownloadPII = driverConfig.getNoDownloadPII() == null ? true : driverConfig.getNoDownloadPII();
      logger.info("noDownloadPII="+noDownloadPII
            +" (daemon-wide only, and NOT what any given controller ends up with -- a controller setting or the per-platform default"
            +" can still put names on it; see Domain2SpCore.resolvePiiLevel)");
      if (NullSafe.equals(driverConfig.getStrictFirmwareVersionSecurity(), false)) {
        logger.warn("strictFirmwareVersionSecurity=false");
      } else {
        logger.info("strictFirmwareVersionSecurity=true");
      }
      KeystoreUtil.generateKeystoreIfMissing(driverConfig.getKeystoreConfig());
      extractCrtFile();
    } finally {
      dbFacade.closeSession(session);
    }
    final boolean mqttEnabled=NullSafe.equals(mqttConfig().getEnabled(), true);
    List<ControllerState> addControllerStates=new ArrayList<>();
    List<SecondaryIncomingState> addSecondaryIncomingStates=new ArrayList<>();
    final List<ControllerState> addSecondaryIncomingEmbeddedStates=new ArrayList<>();
    int numEnabledLicensedSpCoreControllers=0;
    session = dbFacade.openSessionNoCache();
    try {
      Criteria criteria = session.createCriteria(Controller.class);
      DbFacade.devPlatformCriteria(criteria, PLATFORMS);
      DbFacade.restrictionToCriteria_Dev(DEV_MOD_RESTRICTION, criteria);
      List list = criteria.list();
      if (logger.isDebugEnabled()) {
        logger.debug("Queried "+list.size()+" controllers total.");
      }
      for (Object o : list) {
        Controller controller = (Controller) o;
        if (!SpCoreDriverHelper.isSpCoreDevMod(controller.getDevMod())) {
          continue;
        }
        boolean enabled=true;
        if (!controller.getEnabled()) {
          logger.info(logPrefix(controller)+"Not enabled, skipping: "+Logging.toRefString(controller));
          enabled=false;
        }
        if (controller.getAccount() != null && !NullSafe.equals(controller.getAccount().getEnabled(), true)) {
          logger.info(logPrefix(controller)+Logging.toRefString(controller.getAccount())+" not enabled, skipping: "+Logging.toRefString(controller));
          enabled=false;
        }
        if (!enabled) {
          dbFacade.changeDevAspectState(logPrefix(controller), session, controller, new DevAspectStateDelta[] {
            new CommStateDelta(CommState.OFFLINE),
            new ConfigStateDelta(ConfigState.DISABLED)});
          continue;
        }
        if (!isLicensedSpCoreDevMod(controller.getDevMod())) {
          logger.warn(logPrefix(controller)+"DevPlatform not licensed, skipping: "+Logging.toRefString(controller));
          dbFacade.changeDevAspectState(logPrefix(controller), session, controller, new DevAspectStateDelta[] {
            new CommStateDelta(CommState.OFFLINE),
            new LicenseStateDelta(LicenseState.UNLICENSED)});
          continue;
        }
        numEnabledLicensedSpCoreControllers++;
        if (logger.isDebugEnabled()) {
          logger.debug(logPrefix(controller)+"SP-Core Controller: "+new ControllerRef(controller));
        }
        final Controller controllerReloaded=session.get(Controller.class, controller.getUnid());
        if (controllerReloaded == null) {
          logger.warn(logPrefix(controller)+"Controller not in database: "+new ControllerRef(controller));
          continue;
        }
        if (mqttEnabled) {
          continue;
        }
        if (!DbFacade.getDevInitiatesConnection(controllerReloaded)) {
          // will initiate connection
          if (NullSafe.equals(driverConfig.getNoOutboundConnections(), true)) {
            logger.warn(logPrefix(controllerReloaded)+"Not initiating connections to "+new ControllerRef(controllerReloaded)+": driver configured for no outbound connections");
            dbFacade.changeDevAspectState(logPrefix(controller), session, controller, new DevAspectStateDelta[] {
              new CommStateDelta(CommState.OFFLINE),
              new CommOfflineReasonDelta(CommOfflineReason.NETWORK)}
            );
            // Note, no evt fired
          } else {
            ControllerState controllerState=new ControllerState(controllerReloaded, dbFacade.getDbMgr().getObjectModel());
            addControllerStates.add(controllerState);
          }
        } else {
          if (controllerReloaded.getDevUse() == DevUse.IO_CONTROLLER_SECONDARY) {
            if (SpCoreDriverHelper.isReachedThroughParentPanel(controllerReloaded)) {
              // no need to create a secondary incoming connection, messages for this controller will come in through the parent panel
              if (logger.isDebugEnabled()) {
                logger.debug(logPrefix(controllerReloaded)+"Reached through parent panel "+new DevRef(controllerReloaded.getPhysicalParent())+", no SecondaryIncomingState: "+new ControllerRef(controllerReloaded));
              }
            } else {
              SecondaryIncomingState secondaryIncomingState=new SecondaryIncomingState(controllerReloaded, dbFacade.getDbMgr().getObjectModel(), daemonGlobals.daemonConfig);
              addSecondaryIncomingStates.add(secondaryIncomingState);
              // ControllerState is used for an SpCoreEmbedded instance
              if (!USE_SPCORE_EMBEDDED_SINGLETON && driverConfig.isEmbeddedRun()) {
                addSecondaryIncomingEmbeddedStates.add(new ControllerState(controllerReloaded, dbFacade.getDbMgr().getObjectModel()));
              }
            }
          }
        }
      }
      DbFacade.flushAndCommit(session);
    } finally {
      dbFacade.closeSession(session);
    }
    logger.info("Total enabled, licensed SP-Core controllers: "+numEnabledLicensedSpCoreControllers
           +"; outgoing: "+addControllerStates.size()+", incoming: "+addSecondaryIncomingStates.size());
    if (!addControllerStates.isEmpty()) {
      for (ControllerState controllerState : addControllerStates) {
        ConnectionThread connectionThread;
        synchronized (controllerState) {
          connectionThread=new ConnectionThread(threadGroup, controllerState, true);
          controllerState.connectionThread=connectionThread;
        }
        synchronized (controllerStates) {
          controllerStates.add(controllerState);
        }
        connectionThread.start();
        if (!USE_SPCORE_EMBEDDED_SINGLETON && driverConfig.isEmbeddedRun()) {
          executor.submit(controllerState.controllerUnid, controllerState.logPrefix, new StartSpCoreEmbeddedRunnable(controllerState));
        }
      }
    }
    if (!addSecondaryIncomingStates.isEmpty()) {
      if (logger.isTraceEnabled()) {
        logger.trace("addSecondaryIncomingStates: "+addSecondaryIncomingStates.size());
      }
      synchronized (secondaryIncomingStates) {
        secondaryIncomingStates.addAll(addSecondaryIncomingStates);
      }
      // see note above regarding ControllerState
      for (ControllerState embeddedState: addSecondaryIncomingEmbeddedStates) {
        executor.submit(embeddedState.controllerUnid, embeddedState.logPrefix, new StartSpCoreEmbeddedRunnable(embeddedState));
      }
    } else {
      if (logger.isTraceEnabled()) {
        logger.trace("addSecondaryIncomingStates is empty");
      }
    }
    if (driverConfig.getListenPort() == 0) {
      logger.info("Not listening for incoming connections");
    } else {
      final boolean useSSL= driverConfig.getUseSSL() == null ? DEFAULT_USE_SSL : driverConfig.getUseSSL();
      try {
        if (!useSSL) {
          this.serverSocket =new ServerSocket(driverConfig.getListenPort());
        } else {
          logger.info("keystore="+driverConfig.getKeystoreConfig().getKeystore());
          SSLContext sslContext = SSLUtil.createSSLContext(driverConfig.getKeystoreConfig().getKeystore(), driverConfig.getKeystoreConfig().getKeystorePassword(), SKIP_CERTIFICATE_CHECKING);
          SSLServerSocketFactory sslServerSocketFactory = sslContext.getServerSocketFactory();
          this.serverSocket = sslServerSocketFactory.createServerSocket(driverConfig.getListenPort());
        }
      } catch (IOException e) {
        if (NullSafe.equals(driverConfig.getFailDaemonOnFail(), true)) {
          logger.error(String.format("Error listening on port %d, ssl=%b: %s", driverConfig.getListenPort(), useSSL, e));
        } else {
          logger.warn(String.format("Error listening on port %d, ssl=%b: %s", driverConfig.getListenPort(), useSSL, e));
        }
        throw e;
      } catch (Exception e) {
        if (NullSafe.equals(driverConfig.getFailDaemonOnFail(), true)) {
          logger.error(String.format("Error listening on port %d, ssl=%b: %s", driverConfig.getListenPort(), useSSL, e), e);
        } else {
          logger.warn(String.format("Error listening on port %d, ssl=%b: %s", driverConfig.getListenPort(), useSSL, e), e);
        }
        throw e;
      }
      serverSocketThread=new ServerSocketThread(threadGroup, serverSocket);
      serverSocketThread.start();
      logger.info(String.format("Listening on port %d, ssl=%b", driverConfig.getListenPort(), useSSL));
    }
    startMqttBrokerIfEnabled();
    for (SecondaryIncomingState secondaryIncomingState: getSecondaryIncomingStatesCopy()) {
      if (secondaryIncomingState.takeover) {
        if (NullSafe.equals(driverConfig.getNoTakeover(), true)) {
          logger.warn(secondaryIncomingState.logPrefix+"takeover=true, but driver configured for no takeover, ignoring: "+secondaryIncomingState.evtDevRef);
          // TODO: fire evt?
        } else {
          executor_Takeover.submit(new SecondaryIncomingStateTakeoverRunnable(secondaryIncomingState.controllerUnid.intValue(), secondaryIncomingState.logPrefix));
        }
      }
      executor.schedule(secondaryIncomingState.controllerUnid, secondaryIncomingState.logPrefix, new SecondaryIncomingStateCheckOfflineRunnable(secondaryIncomingState.controllerUnid, secondaryIncomingState.logPrefix), OFFLINE_TIMEOUT, TimeUnit.MILLISECONDS);
    }
    if (driverConfig.isZ9ioSim()) {
      logger.info("Running IOSim");
      final int port= SocketConnector.DEFAULT_PORT;
      String simClassName = driverConfig.getZ9ioSimClassName();
      if (simClassName==null) {
        simClassName= DefaultSimPlan.class.getName();
      }
      logger.info("Using simulation class: "+simClassName);
      Class simClass =Class.forName(simClassName);
      IOSimPlan simPlan =(IOSimPlan)simClass.getDeclaredConstructor().newInstance();
      if (simPlan instanceof InteractiveSimPlan) {
        ((InteractiveSimPlan) simPlan).setDaemonGlobals(daemonGlobals);
      }
      ioSim =new IOSim(threadGroup, port, simPlan);
      ioSim.start();
    }
    if (USE_SPCORE_EMBEDDED_SINGLETON) {
      if (driverConfig.isEmbeddedRun()) {
        SpCoreDriverConfig driverConfigCopy=new SpCoreDriverConfig(driverConfig);
        if (driverConfigCopy.getEmbeddedDir() == null) {
          driverConfigCopy.setEmbeddedDir(SpCoreEmbedded.DEFAULT_SPCORE_EMBEDDED_DIR(SpCoreEmbedded.DEFAULT_SPCORE_EMBEDDED_DEVMOD));
        }
        if (driverConfigCopy.getEmbeddedConfig().getSpCoreDevMod() == null) {
          logger.info("SP-Core embedded: setting spCoreDevMod to "+SpCoreEmbedded.DEFAULT_SPCORE_EMBEDDED_DEVMOD);
          driverConfigCopy.getEmbeddedConfig().setSpCoreDevMod(SpCoreEmbedded.DEFAULT_SPCORE_EMBEDDED_DEVMOD);
        } else {
          logger.info("SP-Core embedded: spCoreDevMod is "+driverConfigCopy.getEmbeddedConfig().getSpCoreDevMod());
        }
        spCoreEmbeddedSingleton=new SpCoreEmbedded(threadGroup, null, new SpCoreEmbeddedProcessListener(), driverConfigCopy);
        spCoreEmbeddedSingleton.start();
      } else {
        if (logger.isTraceEnabled()) {
          logger.trace("Not running SP-Core embedded");
        }
      }
    }
    ipcHttpRegistrationWaiter= SpCoreIpcHttpEndpoints.register(daemonGlobals, this, threadGroup, ()->stopping);
    ownerClaimSweeper=new SpCoreOwnerClaimSweeper(daemonGlobals, this);
    ownerClaimSweeper.start(threadGroup);
    if (distributedCache != null) {
      this.unownedControllerWorkLead=newUnownedControllerWorkLead(distributedCache, UNOWNED_CONTROLLER_WORK_LEAD_TTL_SECONDS, UNOWNED_CONTROLLER_WORK_LEAD_RENEW_SECONDS);
      unownedControllerWorkLead.start();
    }
    if (distributedCache != null) {
      final RoundRobinScheduledExecutorService laneExecutor=executor;
      claimKeeper=newClaimKeeper((controllerUnid, logPrefix, task) -> laneExecutor.submit(Integer.valueOf(controllerUnid), logPrefix, task, RoundRobinScheduledExecutorService.Priority.HIGH));
      claimKeeper.start(threadGroup, "<" + NAME + "> claim renewal");
    }
    this.offlineSweeper=new SpCoreOfflineSweeper(daemonGlobals, this);
    this.offlineSweeper.start(threadGroup);
    logger.info(String.format("Started %s in %s", NAME, Logging.formatElapsedTime(start)));
  }

   public void stop() {
      // The flag is set only after the TERMINATE phase, so this early return covers only calls
      // that come after that phase has finished.
      if (stopping) {
         return;
      }

      // The volatile field is read once so the null check and the interrupt act on the same
      // thread.
      Thread registrationWaiter = ipcHttpRegistrationWaiter;
      if (registrationWaiter != null) {
         registrationWaiter.interrupt();
      }
      if (ownerClaimSweeper != null) {
         ownerClaimSweeper.stop();
      }
      DriverSingletonManager lead = unownedControllerWorkLead;
      if (lead != null) {
         lead.stop();
      }
      ClaimKeeper<?> keeper = claimKeeper;
      if (keeper != null) {
         keeper.stop();
      }
      if (offlineSweeper != null) {
         offlineSweeper.stop();
      }
      List<SpCoreEmbedded> spCoreEmbeddeds = getSpCoreEmbeddeds();
      //Signal to remote peers (at a driver level) that we're shutting down
      for (SpCoreEmbedded spCoreEmbedded : spCoreEmbeddeds) {
         try {
            if (spCoreEmbedded != null) {
               // Avoid trying to terminate any controller worker threads that might exist, but that are not
               // associated with this spCoreEmbedded instance
               sendingTerminate = true;
               for (ControllerState controllerState : getControllerStatesCopy()) {
                  synchronized (spCoreEmbeddedByControllerUnid) {
                     // With the singleton switch on and a singleton set, every controller gets
                     // TERMINATE on each pass. Otherwise only controllers whose mapped instance is
                     // this one get it.
                     if ((!USE_SPCORE_EMBEDDED_SINGLETON || spCoreEmbeddedSingleton == null)
                           && (spCoreEmbeddedByControllerUnid.get(controllerState.controllerUnid) != spCoreEmbedded)) {
                        continue;
                     }
                  }
                  if (logger.isDebugEnabled()) {
                     logger.debug(controllerState.logPrefix + "Sending " + SpCoreProto.SpCoreMessage.Type.TERMINATE);
                  }
                  SpCoreProto.SpCoreMessage.Builder out = SpCoreProto.SpCoreMessage.newBuilder();
                  out.setType(SpCoreProto.SpCoreMessage.Type.TERMINATE);
                  writeMessage(controllerState, out);
               }
               // The pause runs once for each non-null instance, so three instances add 15 s to
               // stop before anything is shut down.
               Thread.sleep(5000);
            }
         } catch (Exception e) {
            logger.warn(e, e);
         }
      }

      // Set only after TERMINATE has been sent, so the writes above run while the driver still
      // counts as running.
      stopping = true;

      long start = System.currentTimeMillis();

      logger.info(String.format("Stopping %s...", NAME));

      for (SpCoreEmbedded spCoreEmbedded : spCoreEmbeddeds) {
         try {
            if (spCoreEmbedded != null) {
               spCoreEmbedded.stop();
            }
         } catch (Exception e) {
            logger.warn(e, e);
         }
      }

      try {
         if (ioSim != null) {
            ioSim.shutdown(false);
         }
      } catch (Exception e) {
         logger.warn(e, e);
      }

      if (logger.isDebugEnabled()) {
         logger.debug("Closing server socket thread");
      }
      try {
         if (serverSocketThread != null) {
            serverSocketThread.shutdown();
         }
      } catch (Exception e) {
         logger.warn(e, e);
      }
      if (logger.isDebugEnabled()) {
         logger.debug("Closing server socket");
      }
      try {
         if (serverSocket != null) {
            serverSocket.close();
         }
      } catch (Exception e) {
         logger.warn(e, e);
      }

      // The broker goes down after the listening socket closes and before the controller states
      // are stopped.
      stopMqttBroker();

      // Copies let the stop below run without holding the controllerStates lock.
      List<ControllerState> controllerStatesCopy = getControllerStatesCopy();
      List<SecondaryIncomingState> secondaryIncomingStatesCopy = getSecondaryIncomingStatesCopy();

      if (!controllerStatesCopy.isEmpty()) {
         logger.info("stop: stopping " + controllerStatesCopy.size() + " ControllerState");
      }
      if (!secondaryIncomingStatesCopy.isEmpty()) {
         logger.info("stop: stopping " + secondaryIncomingStatesCopy.size() + " SecondaryIncomingState");
      }

      stopControllerStates(controllerStatesCopy, secondaryIncomingStatesCopy);

      // Executors go last, so work queued by the shutdown steps above can still be submitted
      // before shutdownNow interrupts what is running.
      executor.shutdownNow();
      executor_Takeover.shutdownNow();

      logger.info(String.format("Stopped %s in %s.", NAME, Logging.formatElapsedTime(start)));
   }

   /**
    * Bring up the broker machinery when MQTT is configured. No-op when disabled. Without a configured
    * broker url an {@link EmbeddedSpCoreMqttBroker} is started first; otherwise the configured url is
    * used. Either way the driver then runs one {@link SpCoreMqttBrokerClient}.
    */
   private void startMqttBrokerIfEnabled()
      throws IOException {
      if (!isMqttBrokerActive()) {
         if (logger.isTraceEnabled()) {
            logger.trace("MQTT not enabled");
         }
         return;
      }

      // Broker auth is on only when a hub password is configured.
      String hubPassword = mqttConfig().getHubPassword();
      // Auth is on exactly when the hub password is non-blank. A blank username falls back to the
      // fixed server name.
      boolean authEnabled = !NullSafe.isNullOrBlank(hubPassword);
      String hubUsername = NullSafe.isNullOrBlank(mqttConfig().getHubUsername()) ? "z9-spcore-server"
            : mqttConfig().getHubUsername();
      // The broker asks resolveControllerBrokerSecret for each connecting controller's password.
      mqttBrokerAuth = authEnabled ? new SpCoreMqttBrokerAuth(hubUsername, hubPassword,
            this::resolveControllerBrokerSecret) : null;

      String brokerUrl = mqttConfig().getBrokerUrl();
      if (NullSafe.isNullOrBlank(brokerUrl)) {
         String host = (mqttConfig().getEmbeddedBrokerHost() == null) ? "127.0.0.1"
               : mqttConfig().getEmbeddedBrokerHost();
         int port = (mqttConfig().getEmbeddedBrokerPort() == null) ? 1883
               : mqttConfig().getEmbeddedBrokerPort();
         logger.info(String.format("Starting embedded MQTT broker on %s:%d (auth %s)", host, port,
               authEnabled ? "enabled" : "anonymous"));
         mqttBroker = new EmbeddedSpCoreMqttBroker(host, port);
         // Authn/authz is wired only when a broker password is configured; otherwise the listener is anonymous.
         if (mqttBrokerAuth != null) {
            mqttBroker.setAuth(mqttBrokerAuth, mqttBrokerAuth);
         }
         // A TLS listener is added only when a keystore path is configured; its port defaults to 8883.
         String keystorePath = mqttConfig().getTlsKeystorePath();
         if (!NullSafe.isNullOrBlank(keystorePath)) {
            // The TLS defaults are port 8883 and type JKS. A missing keystore password becomes the
            // empty string.
            int sslPort = (mqttConfig().getEmbeddedBrokerSslPort() == null) ? 8883
                  : mqttConfig().getEmbeddedBrokerSslPort();
            String keystoreType = NullSafe.isNullOrBlank(mqttConfig().getTlsKeystoreType()) ? "JKS"
                  : mqttConfig().getTlsKeystoreType();
            String keystorePassword = (mqttConfig().getTlsKeystorePassword() == null) ? ""
                  : mqttConfig().getTlsKeystorePassword();
            mqttBroker.setTls(sslPort, keystorePath, keystorePassword, keystoreType);
            logger.info(String.format("Embedded MQTT broker TLS listener enabled on %s:%d (keystore type %s)",
                  host, sslPort, keystoreType));
         }
         mqttBroker.start();
         // The client connects to the URL the embedded broker reports, not to the configured host
         // and port.
         brokerUrl = mqttBroker.getBrokerUrl();
      }

      // QoS defaults to 1 when unset. The same default is used for each controller transport.
      int qos = (mqttConfig().getQos() == null) ? 1 : mqttConfig().getQos();
      // A fresh client id on every start.
      String clientId = "z9-spcore-" + UUID.randomUUID().toString();
      logger.info(String.format("Connecting SP-Core MQTT broker client to %s (qos=%d, auth %s)", brokerUrl, qos,
            authEnabled ? "enabled" : "anonymous"));
      // With auth on the client logs in as the hub user; with auth off it connects anonymous.
      mqttBrokerClient = authEnabled
            ? new SpCoreMqttBrokerClient(brokerUrl, clientId, qos, hubUsername, hubPassword)
            : new SpCoreMqttBrokerClient(brokerUrl, clientId, qos);
      // A controller not yet serviced gets its own worker when its first inbound message arrives.
      mqttBrokerClient.setUnknownUnidAcceptor(unid -> startMqttControllerWorker(unid));
      mqttBrokerClient.connect();
      // Set only after connect() returns. If connect throws, this stays null and the post-pairing
      // switch keeps controllers on TCP.
      mqttEffectiveBrokerUrl = brokerUrl;
      logger.info("SP-Core MQTT broker client connected");
   }

   /** spCoreMqttConfig accessor that is tolerant of a missing block. */
   private SpCoreMqttConfig mqttConfig() {
      SpCoreMqttConfig c = driverConfig.getMqttConfig();
      // With no MQTT block, a new default config is returned on each call. Anything set on it is
      // not kept.
      return (c != null) ? c : new SpCoreMqttConfig();
   }

   /**
    * Whether the broker machinery should run: MQTT explicitly enabled, or the post-pairing switch enabled.
    */
   private boolean isMqttBrokerActive() {
      // A null flag counts as off. Either flag alone is enough to start the broker.
      return NullSafe.equals(mqttConfig().getEnabled(), true)
            || NullSafe.equals(mqttConfig().getSwitchAfterPairing(), true);
   }

   /** Tear down the broker client and, if this driver started it, the embedded broker. Idempotent. */
   private void stopMqttBroker() {
      // The client is closed before the broker it is connected to.
      if (mqttBrokerClient != null) {
         try {
            mqttBrokerClient.close();
         } catch (Exception e) {
            logger.warn("Error closing MQTT broker client: " + e, e);
         }
         // Nulled even when close fails, so a repeat call skips it.
         mqttBrokerClient = null;
      }
      if (mqttBroker != null) {
         try {
            mqttBroker.stop();
         } catch (Exception e) {
            logger.warn("Error stopping embedded MQTT broker: " + e, e);
         }
         mqttBroker = null;
      }
      // Clearing the tracked unids lets a later start create workers again for the same
      // controllers.
      mqttBrokerAuth = null;
      mqttEffectiveBrokerUrl = null;
      mqttWorkerUnids.clear();
   }

   /**
    * Resolves the password a connecting controller must present to the broker:
    *  <ul>
    *    <li>the embedded config's MQTT password, when one is set;</li>
    *    <li>otherwise the password of the {@code Controller} whose MAC address matches the unid.</li>
    *  </ul>
    * Returns null when none is found or the lookup fails.
    */
   private String resolveControllerBrokerSecret(@NonNull String unid) {
      // The embedded config's password, when set, applies to every connecting controller.
      SpCoreEmbeddedConfig embeddedConfig = driverConfig.getEmbeddedConfig();
      // A non-blank embedded-config password applies to every controller and skips the database
      // lookup.
      if ((embeddedConfig != null) && (!NullSafe.isNullOrBlank(embeddedConfig.getHostDriverMqttPassword()))) {
         return embeddedConfig.getHostDriverMqttPassword();
      }
      Session session = dbFacade.openSessionNoCache();
      try {
         Criteria criteria = session.createCriteria(Controller.class);
         // The broker identifies a controller by unid, which is matched against the stored MAC
         // address.
         criteria.add(Restrictions.eq(ObjPropertyAuto.Controller.macAddress.propertyName, unid));
         // When more than one Controller matches, Hibernate throws here, and the catch below
         // returns null.
         Controller controller = (Controller) criteria.uniqueResult();
         if ((controller == null) || (controller.getControllerConfig() == null)) {
            return null;
         }
         return controller.getControllerConfig().getPassword();
      } catch (Exception e) {
         logger.warn("resolveControllerBrokerSecret: error looking up password for unid " + unid + ": " + e, e);
         return null;
      } finally {
         // The session is closed on every path, including the early returns.
         dbFacade.closeSession(session);
      }
   }

   /**
    * Post-pairing MQTT switch. If the switch is configured, the broker machinery is up, the controller has a
    * MAC address, advertises MQTT support and (with broker auth on) has a password, the MQTT settings are
    * added to dbMetadataKeyValuePairsAsMap. Otherwise the controller stays on TCP.
    */
   private void enableMqttSwitchForController(@NonNull ControllerState controllerState,
         @NonNull Map<String, String> dbMetadataKeyValuePairsAsMap) {
      if (!NullSafe.equals(mqttConfig().getSwitchAfterPairing(), true)) {
         return;
      }
      // Both the client and the effective URL are required. The URL is null when connect failed.
      if ((mqttBrokerClient == null) || NullSafe.isNullOrBlank(mqttEffectiveBrokerUrl)) {
         logger.warn(controllerState.logPrefix
               + "enableMqttSwitchForController: mqttSwitchAfterPairing set but broker machinery is not up; staying on TCP");
         return;
      }
      String unid = (controllerState.controller == null) ? null : controllerState.controller.getMacAddress();
      if (NullSafe.isNullOrBlank(unid)) {
         logger.warn(controllerState.logPrefix
               + "enableMqttSwitchForController: controller has no MAC address; cannot switch to MQTT, staying on TCP");
         return;
      }
      if ((controllerState.protocolCapabilities == null) || !controllerState.protocolCapabilities.getSupportsMqtt()) {
         logger.info(controllerState.logPrefix + "enableMqttSwitchForController: controller " + unid
               + " does not advertise MQTT support; staying on TCP");
         return;
      }
      // With broker auth on, the controller must already have a password.
      if ((mqttBrokerAuth != null) && NullSafe.isNullOrBlank(resolveControllerBrokerSecret(unid))) {
         logger.warn(controllerState.logPrefix + "enableMqttSwitchForController: broker auth is on but controller "
               + unid + " has no password set; not switching to MQTT (stays on TCP)");
         return;
      }
      // Entries are only added. Staying on TCP leaves the map as given.
      dbMetadataKeyValuePairsAsMap.put("config.hostDriverUseMqtt", "true");
      dbMetadataKeyValuePairsAsMap.put("config.hostDriverMqttBrokerUrl", mqttEffectiveBrokerUrl);
      logger.info(controllerState.logPrefix + "enableMqttSwitchForController: switching controller " + unid
            + " to MQTT at " + mqttEffectiveBrokerUrl + " (restart-once)");
   }

   /**
    * Start servicing a controller over MQTT: builds its {@link SpCoreMqttTransport}, registers it with the
    * broker client for inbound routing, and launches the {@link SocketWorkerThread} for it. Idempotent per
    * unid via {@link #mqttWorkerUnids}.
    */
   private void startMqttControllerWorker(@NonNull String unid) {
      if (mqttBrokerClient == null) {
         logger.warn("startMqttControllerWorker: MQTT broker client not started; cannot service unid " + unid);
         return;
      }
      // The synchronized set's add is an atomic check-and-insert. Concurrent first messages for
      // one unid start only one worker.
      if (!mqttWorkerUnids.add(unid)) {
         if (logger.isDebugEnabled()) {
            logger.debug("startMqttControllerWorker: already servicing unid " + unid + " over MQTT");
         }
         return;
      }
      int qos = (mqttConfig().getQos() == null) ? 1 : mqttConfig().getQos();
      // The ControllerState is its own log prefix and message-length provider for the transport.
      ControllerState controllerState = new ControllerState(unid);
      SpCoreMqttTransport transport = new SpCoreMqttTransport(SpCoreMqttTopics.commandTopic(unid),
            mqttBrokerClient, controllerState, controllerState, qos);
      // Associate the worker with the ControllerState under its lock.
      SocketWorkerThread worker;
      synchronized (controllerState) {
         controllerState.transport = transport;
         worker = new SocketWorkerThread(threadGroup, transport, controllerState, true);
         controllerState.socketWorkerThread = worker;
         controllerState.connectedSince = new Date();
      }
      // Registered only after the transport and worker are set on the state, so routed messages
      // find them in place.
      mqttBrokerClient.register(unid, transport);
      // The state is listed before the worker starts, so stop() and lookups can already see it.
      synchronized (controllerStates) {
         controllerStates.add(controllerState);
      }
      logger.info("startMqttControllerWorker: servicing controller unid " + unid + " over MQTT"
            + " (inbound " + SpCoreMqttTopics.inboundTopic(unid) + ", commands "
            + SpCoreMqttTopics.commandTopic(unid) + ", qos=" + qos + ")");
      // Started last, after every field it reads has been set under the state's lock.
      worker.start();
   }

   /**
    * Release a controller serviced over MQTT so its next inbound message starts a new worker. Does nothing
    * when the broker client is gone or the given transport is no longer the one registered for the unid.
    */
   private void releaseMqttControllerWorker(@NonNull String unid,
         @NonNull SpCoreMqttTransport transport) {
      // Unregister and untrack under one lock so a concurrent re-registration is not lost.
      synchronized (mqttWorkerUnids) {
         SpCoreMqttBrokerClient brokerClient = mqttBrokerClient;
         // unregister fails when the given transport has been replaced. A stale worker's release
         // then leaves the newer worker registered and tracked.
         if ((brokerClient == null) || !brokerClient.unregister(unid, transport)) {
            // Leave the live registration and the unid tracker untouched.
            return;
         }
         mqttWorkerUnids.remove(unid);
      }
      logger.info("releaseMqttControllerWorker: stopped servicing controller unid " + unid
            + " over MQTT; its next message starts a new worker");
   }

   /**
    * Reset the per-connection protocol state of this controller so that it can start from a fresh
    * synchronization and identification once connected again. Clears queued messages, pending
    * requests, transfer and upgrade state and cached identification. Pending discoveries are
    * completed with an error. The abandoned pulls are returned rather than failed here.
    */
   @NonNull
   private AbandonedPulls resetControllerStateConnectionScoped(@NonNull ControllerState controllerState) {
      controllerState.unverifiedControllerUnidFromIdentification = null;
      // The messages and their receive times are cleared together so the two collections stay
      // aligned.
      synchronized (controllerState.incomingMessages) {
         controllerState.incomingMessages.clear();
         controllerState.incomingMessageReceivedMillis.clear();
      }
      controllerState.localIdentifiedToRemote = false;
      controllerState.remoteIdentifiedToLocal = false;
      controllerState.identification = null;
      controllerState.policyAssertionReplay.pending = false;
      controllerState.policyAssertionReplay.bootId = null;
      // Ledger chain state is per-connection.
      controllerState.ledgerChainStateLoaded = false;
      // -1 means no chain index is expected or stored yet. The ledger state is reloaded on the
      // next connection.
      controllerState.ledgerExpectedChainIndex = -1;
      controllerState.ledgerExpectedPrevHash = null;
      controllerState.ledgerPinnedPublicKeyPem = null;
      controllerState.ledgerKeyMismatch = false;
      controllerState.ledgerHighWaterChainIndex = null;
      controllerState.ledgerLastStoredIndex = -1;
      controllerState.ledgerAnchor = null;
      controllerState.sendGetTime = false;
      controllerState.deleteAll.clear();
      controllerState.deleteSelective.clear();
      controllerState.downloadAll.clear();
      controllerState.downloadChanges.clear();
      controllerState.downloadChangesHeld = false;
      // Zero clears the not-before time for held download changes.
      controllerState.downloadChangesNotBeforeNanos = 0;
      controllerState.uploadAll.clear();
      // Built before the transfer sets are cleared; returned so the caller can fail them.
      AbandonedPulls abandonedPulls = new AbandonedPulls(controllerState,
            new IOException("connection to controller lost"));
      controllerState.pullFiles.clear();
      controllerState.pushFiles.clear();
      controllerState.pullStreams.clear();
      controllerState.pushStreams.clear();
      controllerState.upgrades.clear();
      controllerState.socketWorkerThreadSocketAddress = null;
      controllerState.lastPing = null;
      controllerState.lastReceivedMillis = 0;
      controllerState.lastDbBackupCheck = null;
      controllerState.outgoingMessages.clear();
      controllerState.identificationChallenge = null;
      controllerState.identificationChallengeExpiresAfter = 0;
      controllerState.identificationChallengedIdentification = null;

      // Clear the pending maps under their locks; waiting discoveries are released with an error.
      synchronized (controllerState.pendingDbChanges) {
         controllerState.pendingDbChanges.clear();
      }
      synchronized (controllerState.pendingDbQueries) {
         controllerState.pendingDbQueries.clear();
      }
      synchronized (controllerState.pendingDiscoveries) {
         for (PendingDiscovery pendingDiscovery : controllerState.pendingDiscoveries.values()) {
            // The error is written before countDown, so a waiter released by the latch reads it.
            pendingDiscovery.exception = "connection to controller lost";
            pendingDiscovery.latch.countDown();
         }
         // Cleared after release, so no waiter is left blocked on a removed entry.
         controllerState.pendingDiscoveries.clear();
      }
      // This one lock covers both the pull and the push chunk-request maps.
      synchronized (controllerState.pendingPullFileChunkReqs) {
         controllerState.pendingPullFileChunkReqs.clear();
         controllerState.pendingPushFileChunkReqs.clear();
      }
      synchronized (controllerState.pendingUpgradeReqs) {
         controllerState.pendingUpgradeReqs.clear();
      }

      // Device file transfers in process when the connection is lost are abandoned.
      synchronized (controllerState.pendingDeviceFileTransferReqs) {
         controllerState.pendingDeviceFileTransferReqs.clear();
      }

      if (!controllerState.deviceFileTransfers.isEmpty()) {
         List<String> abandoned = new ArrayList<>();
         for (DeviceFileTransferState state : controllerState.deviceFileTransfers) {
            abandoned.add(state.filename + " -> " + state.devRef);
         }
         logger.warn(controllerState.logPrefix + "Abandoning device file transfers not yet accepted by the "
               + "controller: " + abandoned);
         controllerState.deviceFileTransfers.clear();
      }
      return abandonedPulls;
   }

	/**
	 * Copies only the log prefix and the pulls still open, so failing them later needs no
	 * ControllerState. A pull already carrying an exception, or a stream at eof, counts as
	 * completed and is skipped, so each pull is failed once. The exception is set on the states at
	 * construction, while fail() delivers it to the destinations later.
	 */
	private static final class AbandonedPulls { // This class is used to ensure ControllerState is no longer referenced
		private final String logPrefix;
		private final Exception exception;
		private final List<PullFileState> pullFiles = new ArrayList<PullFileState>();
		private final List<PullStreamState> pullStreams = new ArrayList<PullStreamState>();
		AbandonedPulls(@NonNull ControllerState controllerState, @NonNull Exception exception) {
			logPrefix = controllerState.logPrefix;
			this.exception = exception;
			for (PullFileState state : controllerState.pullFiles) {
				if (state.exception != null) continue; // already completed
				state.exception = exception;
				pullFiles.add(state);
			}
			for (PullStreamState state : controllerState.pullStreams) {
				if ((state.exception != null) || state.eof) continue; // already completed
				state.exception = exception;
				pullStreams.add(state);
			}
		}

		void fail() {
			for (PullFileState state : pullFiles) {
				notifyPullFileException(logPrefix, state, exception);
			}
			for (PullStreamState state : pullStreams) {
				// One destination throwing is logged and does not stop the others from being
				// notified.
				try {
					state.destination.onException(exception);
				} catch (Exception e) {
					logger.warn(logPrefix + "AbandonedPulls: pull stream " + state.streamId + ": onException threw: " + e, e);
				}
			}
		}
	}

	/**
	 * Errors from the destination are logged and swallowed so the caller's loop continues.
	 */
	private static void notifyPullFileException(String logPrefix, @NonNull PullFileState state, @NonNull Exception exception) {
		try {
			state.destination.onException(exception);
		} catch (Exception e) {
			logger.warn(logPrefix + "pull file " + state.filename + ": onException threw: " + e, e);
		}
	}

	/**
	 * Waits for the executors to finish after the driver has been flagged as stopping, and throws
	 * IllegalStateException if it has not. The time spent joining the main executor is taken out
	 * of the budget left for executor_Takeover. For example, with millis=3000 and a 1200ms
	 * executor join, executor_Takeover gets 1800ms. If the executor join alone uses more than
	 * millis, executor_Takeover is not waited on at all.
	 */
	public void join(int millis) throws InterruptedException {
		if (!stopping) {
			throw new IllegalStateException("Not stopping");
		}
		long start = System.currentTimeMillis();
		executor.join(millis);
		long elapsed = System.currentTimeMillis() - start;
		if (millis > 0) {
			if (elapsed > millis) {
				logger.warn("join: scheduledExecutorService took " + elapsed + "ms to join");
				return;
			} else {
				millis -= elapsed;
			}
		} else {
			// A millis of zero or less sets no overall budget, but executor_Takeover is still
			// given a fixed 5000ms.
			millis = 5000; // do wait on executor_Takeover
		}
		executor_Takeover.awaitTermination(millis, TimeUnit.MILLISECONDS);
	}

	public List<Thread> getThreads() {
		return executor.getAllThreads();
	}

	void stopControllerStates(@NonNull List<ControllerState> controllerStatesCopy, @NonNull List<SecondaryIncomingState> secondaryIncomingStatesCopy) {
		// Nothing to stop, so no database session is opened.
		if (controllerStatesCopy.isEmpty() && secondaryIncomingStatesCopy.isEmpty()) return;
		// One session and transaction cover the whole stop. The dev state records cleared inside
		// the call are committed here.
		Session session = dbFacade.openSessionNoCache();
		try {
			DbFacade.beginTransactionIfNotActive(session);
			stopControllerStates(controllerStatesCopy, secondaryIncomingStatesCopy, session);
			session.flush();
			session.getTransaction().commit();
		} finally {
			dbFacade.closeSession(session);
		}
	}

	/**
	 * Stops the given states in a fixed order. First every state is flagged and its threads are
	 * recorded. Then all threads are told to shut down before any is joined, so their shutdowns
	 * overlap and the 5000ms joins run concurrently rather than one after another. Embedded
	 * processes are stopped and secondary states are flagged. The executors are shut down only
	 * when the whole driver is stopping. Last come the joins, the database cleanup and removal
	 * from secondaryIncomingStates.
	 */
	void stopControllerStates(@NonNull List<ControllerState> controllerStatesCopy, @NonNull List<SecondaryIncomingState> secondaryIncomingStatesCopy, Session session) {
		if (logger.isDebugEnabled()) logger.debug("Stopping controller states");
		
		// Tell all controller states they are stopping
		final Map<ControllerState,ConnectionThread> connectionThreads = new HashMap<>();
		final Map<ControllerState,SocketWorkerThread> socketWorkerThreads = new HashMap<>();
		for (ControllerState controllerState : controllerStatesCopy) {
			controllerState.stopping = true;
			{
				ConnectionThread connectionThread = controllerState.connectionThread;
				if (connectionThread != null) connectionThreads.put(controllerState, connectionThread);
			}
			{
				SocketWorkerThread socketWorkerThread = controllerState.socketWorkerThread;
				if (socketWorkerThread != null) socketWorkerThreads.put(controllerState, socketWorkerThread);
			}
		}
		
		if (logger.isDebugEnabled()) logger.debug("Closing socket connection threads");
		
		// Tell all connection threads they are stopping
		try {
			for (ControllerState controllerState : controllerStatesCopy) {
				try {
					ConnectionThread connectionThread = controllerState.connectionThread;
					if (connectionThread != null && connectionThread.isAlive()) {
						if (logger.isDebugEnabled()) logger.debug(controllerState.logPrefix + String.format("Closing connection thread %s", connectionThread.getName()));
						connectionThread.shutdown();
					}
				} catch (Exception e) {
					logger.warn(controllerState.logPrefix + "stopControllerStates: " + e, e);
				}
			}
		} catch (Exception e) {
			logger.warn(e, e);
		}
		
		if (logger.isDebugEnabled()) logger.debug("Closing socket worker threads");
		
		// Tell all socketworker threads they are stopping
		try {
			for (ControllerState controllerState : controllerStatesCopy) {
				try {
					SocketWorkerThread socketWorkerThread = controllerState.socketWorkerThread;
					if (socketWorkerThread != null && socketWorkerThread.isAlive()) {
						if (logger.isDebugEnabled()) logger.debug(controllerState.logPrefix + String.format("Closing socket worker thread %s", socketWorkerThread.getName()));
						socketWorkerThread.shutdown();
					}
				} catch (Exception e) {
					logger.warn(controllerState.logPrefix + "stopControllerStates: " + e, e);
				}
			}
		} catch (Exception e) {
			// not a ControllerState-related error
			logger.warn("stopControllerStates: " + e, e);
		}
		
		// Stop any embedded SpCore instances
		for (ControllerState controllerState : controllerStatesCopy) {
			Integer controllerUnid = controllerState.controllerUnid;
			if (controllerUnid == null) continue;
			SpCoreEmbedded spCoreEmbedded;
			// Removed under the map lock, but stop() is called outside it so a slow stop does not
			// block other map users.
			synchronized (spCoreEmbeddedByControllerUnid) {
				spCoreEmbedded = spCoreEmbeddedByControllerUnid.remove(controllerUnid);
			}
			if (spCoreEmbedded != null) {
				spCoreEmbedded.stop();
			}
		}
		
		// Prevent SecondaryIncomingStates from processing messages further
		if (logger.isDebugEnabled()) logger.debug("Stopping secondary controller incoming states");
		for (SecondaryIncomingState secondaryIncomingState : secondaryIncomingStatesCopy) {
			secondaryIncomingState.stopping = true;
		}
		
		// The executors are shared by all controllers, so they are shut down only when the whole
		// driver stops, not when a subset of states is stopped.
		if (stopping) {
			try {
				if (executor != null) {
					if (logger.isDebugEnabled()) logger.debug("shutting down scheduledExecutorService");
					executor.shutdownNow(); // interrupt all threads
				}
			} catch (Exception e) {
				// not a ControllerState-related error
				logger.warn("stopControllerStates: " + e, e);
			}
			try {
				if (executor_Takeover != null) {
					if (logger.isDebugEnabled()) logger.debug("shutting down scheduledExecutorService_Takeover");
					executor_Takeover.shutdownNow(); // interrupt all threads
				}
			} catch (Exception e) {
				// not a ControllerState-related error
				logger.warn("stopControllerStates: " + e, e);
			}
		}
		
		// Wait for the connection threads to end
		try {
			for (ControllerState controllerState : controllerStatesCopy) {
				try {
					// While the driver is stopping, the thread recorded in the first step is
					// joined instead of re-reading the field, so a field changed since then cannot
					// skip the join.
					ConnectionThread connectionThread = stopping ? connectionThreads.get(controllerState) : controllerState.connectionThread;
					if (connectionThread != null) {
						// Each join may block for up to 5000ms, so this loop can take up to 5s per
						// state.
						if (connectionThread.isAlive()) connectionThread.join(SHUTDOWN_COMM_THREAD_TIMEOUT);
						if (connectionThread.isAlive()) logger.warn(controllerState.logPrefix + "ConnectionThread still alive after timeout of 5000ms");
					}
				} catch (InterruptedException e) {
					logger.warn(controllerState.logPrefix + "stopControllerStates: " + e, e);
					// Rethrown so the outer catch restores the interrupt flag and ends the loop.
					// The remaining threads are then not joined.
					throw e;
				} catch (Exception e) {
					logger.error(controllerState.logPrefix + "stopControllerStates: " + e, e);
				}
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (Exception e) {
			logger.error(e, e);
		}
		
		// Wait for the socket worker threads to end
		try {
			for (ControllerState controllerState : controllerStatesCopy) {
				try {
					SocketWorkerThread socketWorkerThread = stopping ? socketWorkerThreads.get(controllerState) : controllerState.socketWorkerThread;
					if (socketWorkerThread != null) {
						if (socketWorkerThread.isAlive()) socketWorkerThread.join(SHUTDOWN_COMM_THREAD_TIMEOUT);
						if (socketWorkerThread.isAlive()) logger.warn(controllerState.logPrefix + "SocketWorkerThread still alive after timeout of 5000ms");
					}
				} catch (InterruptedException e) {
					logger.warn(controllerState.logPrefix + "stopControllerStates: " + e, e);
					throw e;
				} catch (Exception e) {
					logger.error(controllerState.logPrefix + "stopControllerStates: " + e, e);
				}
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (Exception e) {
			logger.error(e, e);
		}
		
		// Clear the dev state records of the stopped controllers
		try {
			if (dbFacade != null) {
				final Set<Integer> unids = new HashSet<>();
				for (ControllerState controllerState : controllerStatesCopy) {
					if (controllerState.controllerUnid != null) {
						unids.add(controllerState.controllerUnid);
					}
				}
				// Controllers with a null unid have no dev state records to clear, so an empty set
				// skips the transaction.
				if (!unids.isEmpty()) {
					DbFacade.beginTransactionIfNotActive(session);
					logger.info("stopControllerStates: clearDevStateRecords: " + unids.size() + " unids");
					dbFacade.clearDevStateRecords(session, unids);
				}
			}
		} catch (Exception e) {
			logger.warn(e, e);
		}
		
		// Remove the stopped SecondaryIncomingStates
		if (!secondaryIncomingStatesCopy.isEmpty()) {
			// Only the copies passed in are removed. States added after the caller took its copy
			// stay in the list.
			synchronized (secondaryIncomingStates) {
				secondaryIncomingStates.removeAll(secondaryIncomingStatesCopy);
			}
		}
		
	}

    void startSpCoreEmbedded(@NonNull ControllerState controllerState) throws Exception {
    	logger.info(controllerState.logPrefix + "creating SpCoreEmbedded");
    	Controller controller = controllerState.controller;
    	
		// Create a random password alternate for this embedded process
		controllerState.outgoingPasswordAlternate = UUID.randomUUID().toString();
		
		boolean deleteDbOnce = daemonGlobals.daemonConfig.getImportConfig().isImportDbAnew();
		SpCoreEmbeddedConfig spCoreEmbeddedConfig = SpCoreDriverHelper.getSpCoreEmbeddedConfig(driverConfig.getEmbeddedConfig(), controller, 
				controllerState.outgoingPasswordAlternate, controllerState.logPrefix, deleteDbOnce
				);
		final String spCoreEmbeddedLogPrefix = controllerState.logPrefix + "[z9.spcore] ";
    	// Passing true to the listener restarts the process whenever it exits unexpectedly.
    	SpCoreEmbedded spCoreEmbedded = new SpCoreEmbedded(
    			threadGroup,
    			spCoreEmbeddedLogPrefix,
    			true,
    			new SpCoreEmbeddedProcessListener(controllerState, true), // restart on process failure
    			driverConfig.getListenPort(),
    			(driverConfig.getEmbeddedCmd() != null ? 
    					driverConfig.getEmbeddedCmd() :
    					SpCoreEmbedded.DEFAULT_SPCORE_EMBEDDED_CMD(controller.getDevMod())),
    			(driverConfig.getEmbeddedDir() != null ? 
    					driverConfig.getEmbeddedDir() :
    					SpCoreEmbedded.DEFAULT_SPCORE_EMBEDDED_DIR(controller.getDevMod())),
    			driverConfig.isEmbeddedDbFileDelete(),
    			spCoreEmbeddedConfig
    			);
		// Registered before start() so that stopControllerStates can find and stop the instance
		// once the process is running.
		synchronized (spCoreEmbeddedByControllerUnid) {
			spCoreEmbeddedByControllerUnid.put(controllerState.controllerUnid, spCoreEmbedded);
		}
		spCoreEmbedded.start();
    }

	void extractCrtFile() {
		if (driverConfig.getKeystoreConfig() == null ||
				NullSafe.isNullOrBlank(driverConfig.getKeystoreConfig().getKeystore()) ||
				NullSafe.isNullOrBlank(driverConfig.getKeystoreConfig().getKeystorePassword())) {
			logger.warn("Invalid KeystoreConfig, not extracting .crt");
			return;
		}
		
		try {
			if (driverConfig.getKeystoreConfig().getKeystore().endsWith(".jks")) {
				// For example, "keys.jks" gives "keys.crt" and "keys.p12" gives "keys.p12.crt".
				crtFile = new File(driverConfig.getKeystoreConfig().getKeystore().substring(0, driverConfig.getKeystoreConfig().getKeystore().length()-4) + ".crt");
			} else {
				crtFile = new File(driverConfig.getKeystoreConfig().getKeystore() + ".crt");
			}
			KeystoreUtil.extractCrtFile(driverConfig.getKeystoreConfig().getKeystore(), driverConfig.getKeystoreConfig().getKeystorePassword(), crtFile);
			logger.info("crtFile: " + crtFile.getPath());
		} catch (Exception e) {
			logger.error("Unable to extract .crt: " + e, e);
			// On any failure crtFile is left null rather than pointing at a partial or missing
			// file.
			crtFile = null;
		}
	}

	/**
	 * Returns a new list each time. The map values are copied under the lock, and the singleton is
	 * included only when the static flag is set.
	 */
	List<SpCoreEmbedded> getSpCoreEmbeddeds() {
		List<SpCoreEmbedded> result = new ArrayList<SpCoreEmbedded>();
		if (USE_SPCORE_EMBEDDED_SINGLETON && spCoreEmbeddedSingleton != null) {
			result.add(spCoreEmbeddedSingleton);
		}
		synchronized (spCoreEmbeddedByControllerUnid) {
			result.addAll(spCoreEmbeddedByControllerUnid.values());
		}
		return result;
	}

    /**
     * A controller is serviced only if its platform is in PLATFORMS, its physical parent is a
     * NODE_DEV, it has a node, and its devMod is non-null and an SpCore devMod.
     */
    boolean servicedByThisDriver(@NonNull Controller c) {
    	if (c.getDevPlatform() == null || !PLATFORMS.contains(c.getDevPlatform())) {
    		if (logger.isTraceEnabled()) logger.trace("servicedByThisDriver: returning false: devPlatform=" + c.getDevPlatform());
    		return false;
    	}
    	if (c.getPhysicalParent() == null) {
    		if (logger.isTraceEnabled()) logger.trace("servicedByThisDriver: returning false: physicalParent is null");
    		return false;
    	}
    	if (c.getPhysicalParent().getDevType() != DevType.NODE_DEV) {
    		if (logger.isTraceEnabled()) logger.trace("servicedByThisDriver: returning false: physicalParent is not NODE_DEV: " + c.getPhysicalParent().getDevType());
    		return false;
    	}
    	if (c.getNode() == null) {
    		if (logger.isTraceEnabled()) logger.trace("servicedByThisDriver: returning false: node is null");
    		return false;
    	}
    	if (c.getDevMod() == null) {
    		if (logger.isTraceEnabled()) logger.trace("servicedByThisDriver: returning false: devMod=" + c.getDevMod());
    		return false;
    	}
    	if (!SpCoreDriverHelper.isSpCoreDevMod(c.getDevMod())) {
    		if (logger.isTraceEnabled()) logger.trace("servicedByThisDriver: returning false: devMod=" + c.getDevMod());
    		return false;
    	}
    	return true;
    }

    public boolean supportPolicyAssertions() {
    	return true;
    }

	/**
	 * NODE_DEV, VMS and CAMERA are never managed here, and IO_CONTROLLER defers to
	 * servicedByThisDriver. Any other type is managed if its own platform matches, or else if some
	 * ancestor up the physical parent chain is managed. The walk ends at a null parent.
	 */
	public boolean managedByThisDriver(@NonNull Dev dev, @NonNull SessionHolder sessionHolder) {
		switch (dev.getDevType()) {
			case NODE_DEV:
			case VMS:
			case CAMERA:
				return false;
			case IO_CONTROLLER: return servicedByThisDriver(ObjectModel.proxySafeCast(dev, Controller.class));
			default:
		}
		if ((dev.getDevPlatform() != null) && PLATFORMS.contains(dev.getDevPlatform())) return true;
		// Otherwise managed only if the physical parent is managed by this driver
		Dev physicalParent = dev.getPhysicalParent();
		if (physicalParent == null) return false;
		return managedByThisDriver(physicalParent, sessionHolder);
    }

	/**
	 * Handles the exit of an embedded spcore process.
	 *
	 */
	class SpCoreEmbeddedProcessListener implements ProcessListener {

		@NonNull
		private final String logPrefix;

		@CheckForNull
		private final ControllerState controllerState;

		private final boolean restartOnProcessFailure;

		SpCoreEmbeddedProcessListener() {
			this.controllerState = null;
			this.logPrefix = "";
			this.restartOnProcessFailure = false;
		}

		SpCoreEmbeddedProcessListener(@NonNull ControllerState controllerState, boolean restartOnProcessFailure) {
			this.controllerState = controllerState;
			this.logPrefix = this.controllerState.logPrefix;
			this.restartOnProcessFailure = restartOnProcessFailure;
		}

		/**
		 * A restart happens only when the driver is not stopping, no terminate is being sent, the
		 * listener was built with restartOnProcessFailure, and there is a controllerState that is
		 * not itself stopping. The no-arg listener never restarts.
		 */
		public void onProcessExit(boolean stopping, int exitCode) {
			String command = "spcore process";
			final boolean restart;
			if (stopping) {
				restart = false;
				// Exit codes expected when stopping are logged at info level only
				if (exitCode == 0 || exitCode == 137 || exitCode == 141 || (SpCoreEmbedded.EXIT_CODE_SIGTERM_EXPECTED && exitCode == 143)) {
					logger.info(logPrefix + String.format("%s exited, stopping=%b exitCode=%d", command, stopping, exitCode));
				} else {
					logger.warn(logPrefix + String.format("%s exited, stopping=%b exitCode=%d", command, stopping, exitCode));
				}
			} else if (sendingTerminate) {
				restart = false;
				// Graceful Shutdown
				if (exitCode == 0) {
					logger.info(logPrefix + String.format("%s exited, stopping=%b exitCode=%d", command, stopping, exitCode));
				} else {
					logger.warn(logPrefix + String.format("%s exited, stopping=%b exitCode=%d", command, stopping, exitCode));
				}
			} else {
				restart = restartOnProcessFailure && controllerState != null;
				logger.error(logPrefix + String.format("%s exited, stopping=%b exitCode=%d", command, stopping, exitCode));
			}
			if (restart) {
				if (controllerState == null) {
					logger.warn(logPrefix + "onProcessExit: controllerState is null, will not restart process");
				} else if (controllerState.stopping) {
					logger.info(logPrefix + "onProcessExit: ControllerState is stopping, will not restart process");
				} else {
					logger.info(logPrefix + "onProcessExit: restarting process");
					// Submitted with the controller unid as key on the round-robin executor rather
					// than run on the process-exit thread.
					executor.submit(controllerState.controllerUnid, logPrefix, new StartSpCoreEmbeddedRunnable(controllerState));
	            }
			} else {
				logger.info(logPrefix + "onProcessExit: not restarting process");
			}
			// Notify client observers
			onProcessExitObserved(stopping, exitCode);
		}
	}

	public void onProcessExitObserved(boolean stopping, int exitCode) {
		// nothing in base implementation, override if desired
	}

	/**
	 * Returns the first candidate that passes every check, fully loaded and validated, or null
	 * when none does. It looks up by unid when requireControllerUnid is set, otherwise by MAC
	 * among enabled controllers only. checkUnidOrMacAddressOnly skips the device model and
	 * connection direction checks.
	 */
	private Controller findController( Session session, SpCoreProto.Identification identification, boolean outgoing, Integer requireControllerUnid, boolean checkUnidOrMacAddressOnly ) {
		Criteria criteria = session.createCriteria( Controller.class );
		DbFacade.devPlatformCriteria( criteria, PLATFORMS );

		if ( requireControllerUnid != null ) {
			criteria.add( Restrictions.eq( ObjPropertyAuto.Controller.unid.propertyName, requireControllerUnid ) );
		} else {
			String macAddress = identification.getId();
	
			// The MAC is lowercased here and again in the loop, so the query and the in-memory
			// comparison use the same form. A null id is passed on unchanged.
			if ( DbFacade.AUTO_LOWERCASE_MAC_ADDRESS && macAddress != null )
				macAddress = macAddress.toLowerCase();
			criteria.add( Restrictions.eq( ObjPropertyAuto.Controller.macAddress.propertyName, macAddress ) );
			criteria.add( Restrictions.eq( ObjPropertyAuto.Controller.enabled.propertyName, true ) );
		}

		List list = criteria.list();
		if ( logger.isDebugEnabled() )
			logger.debug( String.format( "findController(id=%s): Total controllers: %d", identification.getId(), list.size() ) );

		Controller controllerReloaded;
		for ( Object o : list ) {
			Controller controller = (Controller)o;

			// The query conditions are checked again in memory, and a mismatch is skipped rather
			// than returned.
			if ( requireControllerUnid != null && ! NullSafe.equals( controller.getUnid(), requireControllerUnid ) ) {
				logger.warn( Logging.logPrefix( controller ) + "Skipping Controller with non-matching unid=" + controller.getUnid() );
				continue;
			}

			if ( ! checkUnidOrMacAddressOnly && ! SpCoreDriverHelper.isSpCoreDevMod( controller.getDevMod() ) ) {
				if ( logger.isDebugEnabled() )
					logger.debug( Logging.logPrefix( controller ) + "Skipping DevMod " + controller.getDevMod() );
				continue;
			}

			if ( requireControllerUnid == null || ! NullSafe.isNullOrBlank( controller.getMacAddress() ) ) {
				//	When looking up by unid, a controller without a MAC address is accepted without this check.
				String identMac = identification.getId();
				if ( DbFacade.AUTO_LOWERCASE_MAC_ADDRESS && identMac != null )
					identMac = identMac.toLowerCase();
				if ( ! NullSafe.equals( controller.getMacAddress(), identMac ) ) {
					// Only a MAC lookup warns on a mismatch. A unid lookup logs it at debug level.
					if ( requireControllerUnid == null )
						logger.warn( Logging.logPrefix( controller ) + "MAC address does not match, skipping: " + controller.getMacAddress() );
					else
						if ( logger.isDebugEnabled() )
							logger.debug( Logging.logPrefix( controller ) + "MAC address does not match, skipping: " + controller.getMacAddress() );
					continue;
				}
			}

			if ( ! checkUnidOrMacAddressOnly ) {
				// A controller matches only when its device-initiates flag is the opposite of
				// outgoing.
				if ( DbFacade.getDevInitiatesConnection( controller ) != ! outgoing ) {
					if ( logger.isDebugEnabled() )
						logger.debug( Logging.logPrefix( controller ) + "Skipping Controller with non-matching connection direction: " + ( controller.getControllerConfig() == null ? null : controller.getControllerConfig().getDevInitiatesConnection() ) );
					continue;
				}
				
				// The device model reported in the identification must map to the stored devMod.
				if ( Domain2SpCore.fromDevMod( identification.getSpCoreDevMod() ) != controller.getDevMod() ) {
					logger.warn( Logging.logPrefix( controller ) + "Skipping non-matching devMod=" + controller.getDevMod() +
							" expected=" + Domain2SpCore.fromDevMod( identification.getSpCoreDevMod() ) );
					continue;
				}
			}
			
			controllerReloaded = controller;
			if ( logger.isDebugEnabled() )
				logger.debug( Logging.logPrefix( controller ) + String.format( "findController: found %s: %s", new ControllerRef( controllerReloaded ), controllerReloaded.getMacAddress() ) );

			// Only the controller being returned is loaded and validated.
			fullyLoad( controllerReloaded );
			
			validateAndLogWithPhysicalChildren( controllerReloaded, session );
			return controllerReloaded;
		}

		return null;
	}

	/**
	 * This is not filtered by enabled, and no ordering is set, so repeated serial numbers return
	 * whichever row comes first. Returns null when none match.
	 */
	@CheckForNull
	private Controller findControllerBySerialNum(@NonNull Session session, @NonNull String serialNum) {
		Criteria criteria = session.createCriteria( Controller.class );
		DbFacade.devPlatformCriteria( criteria, PLATFORMS );
		criteria.add( Restrictions.eq( ObjPropertyAuto.Controller.serialNum.propertyName, serialNum ) );

		List<Controller> list = criteria.list();
		if ( logger.isDebugEnabled() )
			logger.debug( String.format( "findController(serialNum=%s): Total controllers: %d", serialNum, list.size() ) );

		if (list.isEmpty())
			return null;

		return list.get(0);
	}

	/**
	 * Keeps the order and any duplicates of a, and returns an empty array when nothing is shared.
	 */
	private static SyncObjType[] intersection( SyncObjType a[], Set<SyncObjType> b ) {
		List<SyncObjType> result = new ArrayList<SyncObjType>();
		for ( int i = 0; i < a.length; i++ ) {
			SyncObjType t = a[i];
			if ( b.contains( t ) )
				result.add( t );
		}
		return result.toArray( new SyncObjType[result.size()] );
	}

    /*
     * Per-controller pump: handles one queued incoming message, then the controller's
     * pending delete, download, upload, file, stream, upgrade and backup work, and
     * reschedules itself while work remains.
     */
    private class ControllerStateRunnable implements Runnable {
        private final ControllerState controllerState;
        /**
         * May be null, meaning no unid was known at submit time.
         */
        private final Integer controllerUnidAtSubmitTime;

        ControllerStateRunnable(ControllerState controllerState, Integer controllerUnidAtSubmitTime) {
            this.controllerState = controllerState;
            this.controllerUnidAtSubmitTime = controllerUnidAtSubmitTime;
        }

        @Override
        public void run() {
            // The queued flag is cleared on entry, ahead of every early return, so it never stays
            // set once a pass has started, even when the pass does nothing.
            controllerState.controllerStateRunnableQueued.set(false);
            syncPassStats.controllerStateRunnableRuns.incrementAndGet();

            if (controllerState.stopping) {
                return;
            }

            // The runnable carries the unid known when it was submitted. If
            // controllerUnidForExecutor now reports a different one, this pass does no work and is
            // resubmitted under the current unid. NullSafe.equals treats null on both sides as
            // equal, so a controller with no unid yet is not bounced.
            if (!NullSafe.equals(controllerUnidAtSubmitTime, controllerUnidForExecutor(controllerState))) {
                if (logger.isDebugEnabled()) {
                    logger.debug(controllerState.logPrefix+"ControllerStateRunnable for ControllerState with updated unid, reschduling under updated/known unid " + controllerUnidForExecutor(controllerState));
                }
                scheduleNextControllerStateRunnable_Unconditionally(controllerState, "reschedule (updated/known unid)");
                return;
            }

            long start = System.currentTimeMillis();
            List<String> tasksPerformed = new ArrayList<>();
            // The default is 20 seconds when unset, giving a 20000 ms threshold. The conversion is
            // done in int arithmetic.
            int longProcessingWarningSecs = (driverConfig.getLongProcessingWarningSecs() != null ? driverConfig.getLongProcessingWarningSecs() : DEFAULT_LONG_RUNNING_CONTROLLER_STATE_RUNNABLE_WARN_THRESHOLD_SECS);
            int longProcessingWarningMillis = longProcessingWarningSecs * 1000;
            try {
                Long messageMillis = null;
                boolean reschedule = false;
                if (logger.isTraceEnabled()) {
                    logger.trace(controllerState.logPrefix+"ControllerStateRunnable.run");
                }
                // Everything below runs under the controllerState monitor. The incomingMessages
                // and pending* collections take their own locks only while it is held, always
                // controllerState first, then the collection. Keep that nesting order in new code.
                synchronized (controllerState) {
                    // The elapsed time includes any wait for the monitor, so a warning here points
                    // at lock contention rather than at work done in this pass.
                    long elapsedSoFar = (System.currentTimeMillis() - start);
                    if (elapsedSoFar > longProcessingWarningMillis) {
                        logger.warn(controllerState.logPrefix+"ControllerStateRunnable.run (thru acquire lock on controllerState) took: " + elapsedSoFar + "ms, thread=" + Thread.currentThread().getName() + ", controllerUnidAtSubmitTime=" + controllerUnidAtSubmitTime);
                    }

                    SpCoreProto.SpCoreMessage message;
                    synchronized (controllerState.incomingMessages) {
                        elapsedSoFar = (System.currentTimeMillis() - start);
                        if (elapsedSoFar > longProcessingWarningMillis) {
                            logger.warn(controllerState.logPrefix+"ControllerStateRunnable.run (thru acquire lock on controllerState.incomingMessages) took: " + elapsedSoFar + "ms, thread=" + Thread.currentThread().getName() + ", controllerUnidAtSubmitTime=" + controllerUnidAtSubmitTime);
                        }

                        /*
                         * Take one queued message per pass; reschedule if more remain.
                         */
                        if (!controllerState.incomingMessages.isEmpty()) {
                            // The message and its received time leave together, so
                            // incomingMessageReceivedMillis does not keep entries for messages
                            // already taken. messageMillis is null if no time was recorded.
                            message = controllerState.incomingMessages.remove(0);
                            messageMillis = controllerState.incomingMessageReceivedMillis.remove(message);
                            // Only one message is handled per pass. The remaining ones are left
                            // for follow-up passes, so the other pending work below still runs
                            // between messages.
                            if (!controllerState.incomingMessages.isEmpty()) {
                                reschedule = true;
                            }
                        }
                        else {
                            message = null;
                        }
                    }

                    // When the identification is routed, the message is not passed to
                    // processIncomingMessage, and another pass is requested.
                    if (message != null && routeIdentificationToControllerThread(controllerState, message, messageMillis)) {
                        tasksPerformed.add("routeIdentificationToControllerThread unverifiedControllerUnidFromIdentification=" + controllerState.unverifiedControllerUnidFromIdentification);
                        reschedule = true;
                    }
                    else if (message != null) {
                        SpCoreProto.SpCoreMessage.Type messageType = message.getType();
                        tasksPerformed.add("messageType=" + messageType);
                        processIncomingMessage(controllerState, message, messageMillis);

                        elapsedSoFar = (System.currentTimeMillis() - start);
                        if (elapsedSoFar > longProcessingWarningMillis) {
                            logger.warn(controllerState.logPrefix+"ControllerStateRunnable.run (thru handle Message) took: " + elapsedSoFar + "ms, thread=" + Thread.currentThread().getName() + ", controllerUnidAtSubmitTime=" + controllerUnidAtSubmitTime);
                        }
                    }

                    // The unid is checked again after the message is handled, because handling it
                    // can change which unid applies. On a change, all pending work is skipped and
                    // left in place for the pass resubmitted under the new unid.
                    if (!NullSafe.equals(controllerUnidAtSubmitTime, controllerUnidForExecutor(controllerState))) {
                        tasksPerformed.add("handOffToControllerThread");
                        reschedule = true;
                    }
                    else {

                        // sendGetTime is cleared on both branches. When neither setTime nor
                        // setTimeZone is configured, the request is dropped, not kept for later.
                        if (controllerState.sendGetTime && (controllerState.syncConfig.setTime || controllerState.syncConfig.setTimeZone)) {
                            tasksPerformed.add("sendGetTime");
                            writeGetTimeReq(controllerState);
                            controllerState.sendGetTime = false;

                            scheduleGetTimeRunnable(controllerState);
                        }
                        else if (controllerState.sendGetTime) {
                            controllerState.sendGetTime = false;
                        }

                        if (!controllerState.deleteAll.isEmpty()) {
                            tasksPerformed.add("writeDeleteAll");
                            if (logger.isDebugEnabled()) {
                                logger.debug(controllerState.logPrefix+"ControllerStateRunnable.run: deleteAll="+controllerState.deleteAll.size());
                            }
                            // Batching rule, repeated for every selector set below: the noMax
                            // types that are present go out in one call, then each withMax type
                            // present gets its own single-type call, in config order. The set is
                            // then cleared whole, so a type in neither list is discarded without
                            // being written.
                            writeDeleteAll(controllerState, intersection(controllerState.syncConfig.downloadTypes.noMax, controllerState.deleteAll));
                            for (SyncObjType syncObjType : controllerState.syncConfig.downloadTypes.withMax) {
                                if (controllerState.deleteAll.contains(syncObjType)) {
                                    writeDeleteAll(controllerState, new SyncObjType[] {syncObjType});
                                }
                            }
                            controllerState.deleteAll.clear();
                        }

                        if (!controllerState.deleteSelective.isEmpty()) {
                            boolean anyPendingDbQueries;
                            synchronized (controllerState.pendingDbQueries) {
                                anyPendingDbQueries = !controllerState.pendingDbQueries.isEmpty();
                            }
                            // While any DB query is outstanding, deleteSelective is left untouched
                            // and tried again on a later pass, so at most one query batch is in
                            // flight.
                            if (anyPendingDbQueries) {
                                if (logger.isTraceEnabled()) {
                                    logger.trace(controllerState.logPrefix+"ControllerStateRunnable.run: deleteSelective="+controllerState.deleteSelective.size()+", anyPendingDbQueries="+anyPendingDbQueries);
                                }
                                // no write
                            }
                            else {
                                if (logger.isTraceEnabled()) {
                                    logger.trace(controllerState.logPrefix+"ControllerStateRunnable.run: deleteSelective="+controllerState.deleteSelective.size()+", anyPendingDbQueries="+anyPendingDbQueries);
                                }
                                tasksPerformed.add("writeDbQueryForDeleteSelective");
                                writeDbQueryForDeleteSelective(controllerState, intersection(controllerState.syncConfig.downloadTypes.noMax, controllerState.deleteSelective), null);
                                for (SyncObjType syncObjType : controllerState.syncConfig.downloadTypes.withMax) {
                                    if (controllerState.deleteSelective.contains(syncObjType)) {
                                        writeDbQueryForDeleteSelective(controllerState, new SyncObjType[] {syncObjType}, null);
                                    }
                                }
                                controllerState.deleteSelective.clear();
                            }
                        }

                        if (!controllerState.downloadAll.isEmpty()) {
                            if (logger.isDebugEnabled()) {
                                logger.debug(controllerState.logPrefix+"ControllerStateRunnable.run: downloadAll="+controllerState.downloadAll.size());
                            }
                            // The property is read on every pass and only its presence is checked,
                            // so it takes effect without a restart.
                            final boolean USE_SINGLE_DB_CHANGE_MESSAGES = (System.getProperty("USE_SINGLE_DB_CHANGE_MESSAGES") != null);
                            if (USE_SINGLE_DB_CHANGE_MESSAGES) {
                                tasksPerformed.add("writeDownloadAll_SingleDbChangeMessages");
                                logger.info(controllerState.logPrefix+"ControllerStateRunnable.run: downloadAll=true, USE_SINGLE_DB_CHANGE_MESSAGES=true");
                                writeDownloadAll_SingleDbChangeMessages(controllerState, intersection(controllerState.syncConfig.downloadTypes.noMax, controllerState.downloadAll));
                                for (SyncObjType syncObjType : controllerState.syncConfig.downloadTypes.withMax) {
                                    if (controllerState.downloadAll.contains(syncObjType)) {
                                        writeDownloadAll_SingleDbChangeMessages(controllerState, new SyncObjType[] {syncObjType});
                                    }
                                }
                            }
                            else {
                                tasksPerformed.add("writeDownloadAll");
                                writeDownloadAll(controllerState, intersection(controllerState.syncConfig.downloadTypes.noMax, controllerState.downloadAll));
                                for (SyncObjType syncObjType : controllerState.syncConfig.downloadTypes.withMax) {
                                    if (controllerState.downloadAll.contains(syncObjType)) {
                                        writeDownloadAll(controllerState, new SyncObjType[] {syncObjType});
                                    }
                                }
                            }
                            controllerState.downloadAll.clear();
                        }

                        if (!controllerState.downloadChanges.isEmpty()) {
                            boolean anyPendingDbChanges;
                            synchronized (controllerState.pendingDbChanges) {
                                anyPendingDbChanges = !controllerState.pendingDbChanges.isEmpty();
                            }
                            // When nothing is pending but the changes are not due yet, a wake is
                            // scheduled and the selectors are kept. For example, a due-in of 500
                            // means a wake is scheduled 500 ms out. Outstanding DB changes block
                            // writing regardless of due time.
                            long downloadChangesDueInMillis = downloadChangesDueInMillis(controllerState);
                            if (!anyPendingDbChanges && downloadChangesDueInMillis > 0) {
                                tasksPerformed.add("deferDownloadChanges: "+downloadChangesDueInMillis+"ms");
                                scheduleDownloadChangesWake(controllerState, downloadChangesDueInMillis);
                            }
                            else if (!anyPendingDbChanges) {
                                if (logger.isTraceEnabled()) {
                                    logger.trace(controllerState.logPrefix+"ControllerStateRunnable.run: downloadChanges="+controllerState.downloadChanges.size()+", anyPendingDbChanges="+anyPendingDbChanges);
                                }
                                boolean recall = false;
                                syncPassStats.downloadChangesPasses.incrementAndGet();
                                tasksPerformed.add("writeDownloadChanges: "+controllerState.downloadChanges);
                                // The flag passed is true only for the combined noMax batch and
                                // false for each withMax type. Any call returning true keeps every
                                // selector for the next pass.
                                if (writeDownloadChanges(controllerState, intersection(controllerState.syncConfig.downloadTypes.noMax, controllerState.downloadChanges), true)) {
                                    recall = true;
                                }
                                for (SyncObjType syncObjType : controllerState.syncConfig.downloadTypes.withMax) {
                                    if (controllerState.downloadChanges.contains(syncObjType)) {
                                        if (writeDownloadChanges(controllerState, new SyncObjType[] {syncObjType}, false)) {
                                            recall = true;
                                        }
                                    }
                                }

                                elapsedSoFar = (System.currentTimeMillis() - start);
                                if (elapsedSoFar > longProcessingWarningMillis) {
                                    logger.warn(controllerState.logPrefix+"ControllerStateRunnable.run (thru writeDownloadChanges) took: " + elapsedSoFar + "ms, thread=" + Thread.currentThread().getName() + ", controllerUnidAtSubmitTime=" + controllerUnidAtSubmitTime);
                                }

                                // keep the selectors while any write asked to be called again
                                if (!recall) {
                                    controllerState.downloadChanges.clear();
                                }
                            }
                            else {
                                if (logger.isTraceEnabled()) {
                                    logger.trace(controllerState.logPrefix+"ControllerStateRunnable.run: downloadChanges="+controllerState.downloadChanges.size()+", anyPendingDbChanges="+anyPendingDbChanges);
                                }
                            }
                        }

                        /*
                         * Replay policy assertions once the download has drained.
                         */
                        if (controllerState.policyAssertionReplay.pending && downloadDrained(controllerState)) {
                            // pending is cleared before the push request, so a failed request is
                            // logged and not retried by later passes.
                            controllerState.policyAssertionReplay.pending = false;
                            tasksPerformed.add("replayPolicyAssertions");
                            try {
                                requestPolicyStatePush(controllerState.controllerUnid, "controller restarted or resynced");
                            }
                            catch (Exception e) {
                                logger.error(controllerState.logPrefix+"requestPolicyStatePush: "+e, e);
                            }
                        }

                        if (!controllerState.uploadAll.isEmpty()) {
                            boolean anyPendingDbQueries;
                            synchronized (controllerState.pendingDbQueries) {
                                anyPendingDbQueries = !controllerState.pendingDbQueries.isEmpty();
                            }
                            // Same gate as deleteSelective: uploadAll stays set while any DB query
                            // is outstanding.
                            if (anyPendingDbQueries) {
                                if (logger.isTraceEnabled()) {
                                    logger.trace(controllerState.logPrefix+"ControllerStateRunnable.run: uploadAll=true, anyPendingDbQueries=false");
                                }
                                // no write
                            }
                            else {
                                if (logger.isTraceEnabled()) {
                                    logger.trace(controllerState.logPrefix+"ControllerStateRunnable.run: uploadAll="+controllerState.uploadAll.size()+", anyPendingDbQueries=true");
                                }
                                tasksPerformed.add("writeDbQueryForUploadAll");
                                writeDbQueryForUploadAll(controllerState, intersection(controllerState.syncConfig.uploadTypes.noMax, controllerState.uploadAll), null);
                                for (SyncObjType syncObjType : controllerState.syncConfig.uploadTypes.withMax) {
                                    if (controllerState.uploadAll.contains(syncObjType)) {
                                        writeDbQueryForUploadAll(controllerState, new SyncObjType[] {syncObjType}, null);
                                    }
                                }
                                controllerState.uploadAll.clear();
                            }
                        }

                        /*
                         * fish around for in progress FileTransfer's that need work
                         */

                        if (!controllerState.pullFiles.isEmpty()) {
                            boolean anyPendingPullFileChunkReqs;
                            synchronized (controllerState.pendingPullFileChunkReqs) {
                                anyPendingPullFileChunkReqs = !controllerState.pendingPullFileChunkReqs.isEmpty();
                            }
                            // At most one pull chunk request is outstanding. The next is written
                            // only after the pending set empties.
                            if (!anyPendingPullFileChunkReqs) {
                                tasksPerformed.add("writePullFileChunkReq");
                                writePullFileChunkReq(controllerState);
                            }
                        }

                        if (!controllerState.pushFiles.isEmpty()) {
                            boolean anyPendingPushFileChunkReqs;
                            synchronized (controllerState.pendingPushFileChunkReqs) {
                                anyPendingPushFileChunkReqs = !controllerState.pendingPushFileChunkReqs.isEmpty();
                            }
                            if (!anyPendingPushFileChunkReqs) {
                                // Each DB-using writer gets its own SessionHolder. The commit
                                // happens only if the writer left a transaction open, and only if
                                // it returned normally. The session is closed even when the writer
                                // throws.
                                SessionHolder sessionHolder = new SessionHolder(dbFacade, true);
                                try {
                                    tasksPerformed.add("writePushFileChunkReq");
                                    writePushFileChunkReq(controllerState, sessionHolder);
                                    Session session = sessionHolder.getSession();
                                    if (session != null && DbFacade.transactionActive(session)) {
                                        DbFacade.flushAndCommit(session);
                                    }
                                }
                                finally {
                                    sessionHolder.closeSession();
                                }
                            }
                        }

                        if (!controllerState.pushStreams.isEmpty()) {
                            if (anyNeedPushStreamControl(controllerState)) {
                                tasksPerformed.add("writePushStreamControl");
                                writePushStreamControl(controllerState);
                            }
                            if (anyNeedPushStreamChunk(controllerState)) {
                                tasksPerformed.add("writePushStreamChunk");
                                writePushStreamChunk(controllerState);
                            }
                        }

                        if (!controllerState.pullStreams.isEmpty()) {
                            // Failed deliveries are reaped and flow control is updated before
                            // deciding whether a control message is needed, so that decision sees
                            // the current stream state.
                            reapFailedPullStreamDeliveries(controllerState);
                            updatePullStreamFlowControl(controllerState);
                            if (anyNeedPullStreamControl(controllerState)) {
                                tasksPerformed.add("writePullStreamControl");
                                writePullStreamControl(controllerState);
                            }
                        }

                        if (!controllerState.upgrades.isEmpty()) {
                            boolean anyPendingUpgradeReqs;
                            synchronized (controllerState.pendingUpgradeReqs) {
                                anyPendingUpgradeReqs = !controllerState.pendingUpgradeReqs.isEmpty();
                            }
                            if (!anyPendingUpgradeReqs) {
                                SessionHolder sessionHolder = new SessionHolder(dbFacade, true);
                                try {
                                    tasksPerformed.add("writeUpgradeReq");
                                    writeUpgradeReq(controllerState, sessionHolder);
                                    Session session = sessionHolder.getSession();
                                    if (session != null && DbFacade.transactionActive(session)) {
                                        DbFacade.flushAndCommit(session);
                                    }
                                }
                                finally {
                                    sessionHolder.closeSession();
                                }
                            }
                        }

                        if (!controllerState.deviceFileTransfers.isEmpty()) {
                            boolean anyPendingDeviceFileTransferReqs;
                            synchronized (controllerState.pendingDeviceFileTransferReqs) {
                                anyPendingDeviceFileTransferReqs = !controllerState.pendingDeviceFileTransferReqs.isEmpty();
                            }
                            if (!anyPendingDeviceFileTransferReqs) {
                                SessionHolder sessionHolder = new SessionHolder(dbFacade, true);
                                try {
                                    tasksPerformed.add("writeDeviceFileTransferReq");
                                    writeDeviceFileTransferReq(controllerState, sessionHolder);
                                    Session session = sessionHolder.getSession();
                                    if (session != null && DbFacade.transactionActive(session)) {
                                        DbFacade.flushAndCommit(session);
                                    }
                                }
                                finally {
                                    sessionHolder.closeSession();
                                }
                            }
                        }

                        /*
                         * Run the DB backup check when backups are uploaded and a check is due.
                         */
                        if (controllerState.syncConfig != null && controllerState.syncConfig.uploadBackups && needDbBackupCheck(controllerState, null)) {
                            tasksPerformed.add("performDbBackupCheck");
                            performDbBackupCheck(controllerState);
                        }

                        // The outgoing queue is drained completely, in order, after all writer
                        // steps. Anything queued by this point is written before the monitor is
                        // released.
                        while (!controllerState.outgoingMessages.isEmpty()) {
                            SpCoreProto.SpCoreMessage.Builder out = controllerState.outgoingMessages.remove(0);
                            tasksPerformed.add("writeMessage type="+out.getType());
                            writeMessage(controllerState, out);
                        }
                    }

                    /*
                     * If any other tasks need to execute, the shouldScheduleNextControllerStateRunnable
                     * method will take care of it.
                     */
                    if (shouldScheduleNextControllerStateRunnable(controllerState, false)) {
                        reschedule = true;
                    }
                }
                // Rescheduling happens after the controllerState monitor is released.
                if (reschedule) {
                    scheduleNextControllerStateRunnable_Unconditionally(controllerState, "reschedule");
                }
            }
            catch (ReceivedTerminateMessageException e) {
                tasksPerformed.add("failControllerState");
                failControllerState(controllerState, e);
            }
            catch (LicenseException e) {
                tasksPerformed.add("failControllerState");
                failControllerState(controllerState, e);
            }
            catch (Exception e) {
                tasksPerformed.add("failControllerState");
                failControllerState(controllerState, e);
            }
            catch (Error e) {
                // An Error also fails the controller state but is rethrown, and it is not added to
                // the task list.
                failControllerState(controllerState, e);
                throw e;
            }
            finally {
                if (logger.isTraceEnabled()) {
                    logger.trace(controllerState.logPrefix+"ControllerStateRunnable.run complete");
                }
                // The total time includes lock waits. Past the threshold, every task performed is
                // logged at warn level along with global performance stats. Otherwise the same
                // detail is logged only at trace level.
                long stop = System.currentTimeMillis();
                if (stop - start > longProcessingWarningMillis) {
                    logger.warn(controllerState.logPrefix+"ControllerStateRunnable.run (tasks="+tasksPerformed.size()+") took: " + (stop - start) + "ms, thread=" + Thread.currentThread().getName() + ", controllerUnidAtSubmitTime=" + controllerUnidAtSubmitTime);
                    for (String task : tasksPerformed) {
                        logger.warn(controllerState.logPrefix+" "+task);
                    }

                    DiagnosticsDriver.logPerformanceRelevantStats(logger, daemonGlobals);
                }
                else if (logger.isTraceEnabled()) {
                    logger.trace(controllerState.logPrefix+"ControllerStateRunnable.run (tasks="+tasksPerformed.size()+") took: " + (stop - start) + "ms, thread=" + Thread.currentThread().getName() + ", controllerUnidAtSubmitTime=" + controllerUnidAtSubmitTime);
                    logger.trace(controllerState.logPrefix+"Tasks: "+tasksPerformed.size());
                    for (String task : tasksPerformed) {
                        logger.trace(controllerState.logPrefix+" "+task);
                    }
                }
            }
        }
    }

	/**
	 * Handles one decoded message inside its own session. messageMillis may be null and is passed
	 * only to the identification and time handlers.
	 */
	private void processIncomingMessage(@NonNull final ControllerState controllerState, @NonNull SpCoreProto.SpCoreMessage message, @CheckForNull Long messageMillis) throws Exception {

		Type messageType = message.getType();

		// PING goes to trace and everything else to debug, so debug output shows only messages
		// that carry content.
		if (messageType == Type.PING) {
			if (logger.isTraceEnabled()) {
				logger.trace(controllerState.logPrefix + String.format("Read: %s", messageToString(message)));
			}
		} else {
			if (logger.isDebugEnabled()) {
				logger.debug(controllerState.logPrefix + String.format("Read: %s", messageToString(message)));
			}
		}

		List<Runnable> afterCommit = new ArrayList<>(); // tasks to run after commit
		SessionHolder sessionHolder = new SessionHolder(dbFacade, true);
		try {
			// The injected exception is thrown inside the try, so it follows the same logging,
			// rethrow and session-close path as a real handler failure.
			Exception injectedFailure = testHooks.takeIncomingMessageFailure();
			if (injectedFailure != null)
				throw injectedFailure;

			if (messageType == Type.PING) {
				onPing(controllerState, message);
			} else if (messageType == Type.IDENTIFICATION) {
				onIdentification(controllerState, message, messageMillis, sessionHolder);
			} else if (messageType == Type.TERMINATE) {
				onTerminate(controllerState, message, sessionHolder);
			} else if (messageType == Type.GET_TIME_RESP) {
				onGetTimeResp(controllerState, message, messageMillis, sessionHolder);
			} else if (messageType == Type.SET_TIME_RESP) {
				onSetTimeResp(controllerState, message, messageMillis, sessionHolder);
			} else {

				boolean anyHandler = false;

				// These checks are deliberately not an else-if chain. A MULTI message can carry
				// several payloads at once, and each payload present runs its handler, in the
				// order listed here. Only the event, data point and device state handlers receive
				// afterCommit.
				if (messageType == Type.EVT || (messageType == Type.MULTI && message.getEvtCount() > 0)) {
					onEvt(controllerState, message, sessionHolder, afterCommit);
					anyHandler = true;
				}
				if (messageType == Type.DATA_POINT || (messageType == Type.MULTI && message.getDataPointCount() > 0)) {
					onDataPoint(controllerState, message, sessionHolder, afterCommit);
					anyHandler = true;
				}
				if (messageType == Type.DEV_STATE_RECORD || (messageType == Type.MULTI && message.getDevStateRecordCount() > 0)) {
					onDevStateRecord(controllerState, message, sessionHolder, afterCommit);
					anyHandler = true;
				}
				if (messageType == Type.CRED_STATE_RECORD || (messageType == Type.MULTI && message.getCredStateRecordCount() > 0)) {
					onCredStateRecord(controllerState, message, sessionHolder);
					anyHandler = true;
				}
				if (messageType == Type.CRED_HOLDER_STATE_RECORD || (messageType == Type.MULTI && message.getCredHolderStateRecordCount() > 0)) {
					onCredHolderStateRecord(controllerState, message, sessionHolder);
					anyHandler = true;
				}

				if (messageType == Type.CONTROLLED_AREA_STATE_RECORD || (messageType == Type.MULTI && message.getControlledAreaStateRecordCount() > 0)) {
					onControlledAreaStateRecord(controllerState, message, sessionHolder);
					anyHandler = true;
				}

				if (messageType == Type.DB_CHANGE_MONITOR || (messageType == Type.MULTI && message.hasDbChangeMonitor())) {
					onDbChangeMonitor(controllerState, message, sessionHolder);
					anyHandler = true;
				}
				if (messageType == Type.HOST_GRANT_REQ || (messageType == Type.MULTI && message.hasHostGrantReq())) {
					onHostGrantReq(controllerState, message, sessionHolder);
					anyHandler = true;
				}
				if (messageType == Type.DEV_ACTION_RESP || (messageType == Type.MULTI && message.hasDevActionResp())) {
					onDevActionResp(controllerState, message, sessionHolder);
					anyHandler = true;
				}
				if (messageType == Type.DB_CHANGE_RESP || (messageType == Type.MULTI && message.hasDbChangeResp())) {
					onDbChangeResp(controllerState, message, sessionHolder);
					anyHandler = true;
				}
				if (messageType == Type.DB_QUERY_RESP || (messageType == Type.MULTI && message.hasDbQueryResp())) {
					onDbQueryResp(controllerState, message, sessionHolder);
					anyHandler = true;
				}
				if (messageType == Type.DISCOVERY_RESP || (messageType == Type.MULTI && message.hasDiscoveryResp())) {
					onDiscoveryResp(controllerState, message);
					anyHandler = true;
				}
				if (messageType == Type.DB_CHANGE_VALIDATION_REQ || (messageType == Type.MULTI && message.hasDbChangeValidationReq())) {
					onDbChangeValidationReq(controllerState, message, sessionHolder);
					anyHandler = true;
				}
				if (messageType == Type.PULL_FILE_CHUNK_RESP || (messageType == Type.MULTI && message.hasPullFileChunkResp())) {
					onPullFileChunkResp(controllerState, message, sessionHolder);
					anyHandler = true;
				}
				if (messageType == Type.PUSH_FILE_CHUNK_RESP || (messageType == Type.MULTI && message.hasPushFileChunkResp())) {
					onPushFileChunkResp(controllerState, message, sessionHolder);
					anyHandler = true;
				}
				if (messageType == Type.STREAM_CHUNK || (messageType == Type.MULTI && message.hasStreamChunk())) {
					onStreamChunk(controllerState, message, sessionHolder);
					anyHandler = true;
				}
				if (messageType == Type.STREAM_CHUNK_RESP || (messageType == Type.MULTI && message.hasStreamChunkResp())) {
					onStreamChunkResp(controllerState, message, sessionHolder);
					anyHandler = true;
				}
				if (messageType == Type.UPGRADE_RESP || (messageType == Type.MULTI && message.hasUpgradeResp())) {
					onUpgradeResp(controllerState, message, sessionHolder);
					anyHandler = true;
				}
				if (messageType == Type.DEVICE_FILE_TRANSFER_RESP || (messageType == Type.MULTI && message.hasDeviceFileTransferResp())) {
					onDeviceFileTransferResp(controllerState, message, sessionHolder);
					anyHandler = true;
				}
				if (messageType == Type.SEND_MAIL_REQ || (messageType == Type.MULTI && message.hasSendMailReq())) {
					onSendMailReq(controllerState, message, sessionHolder);
					anyHandler = true;
				}
				if (messageType == Type.SEND_SMS_REQ || (messageType == Type.MULTI && message.hasSendSmsReq())) {
					onSendSmsReq(controllerState, message, sessionHolder);
					anyHandler = true;
				}
				if (messageType == Type.REMOTE_AUTHENTICATE_REQ || (messageType == Type.MULTI && message.hasRemoteAuthenticateReq())) {
					onRemoteAuthenticateReq(controllerState, message, sessionHolder);
					anyHandler = true;
				}

				if (messageType == Type.DEV_ASPECT_STATE_POLICY_ASSERTION_RESP || (messageType == Type.MULTI && message.getDevAspectStatePolicyAssertionRespCount() > 0)) {
					onDevAspectStatePolicyAssertionResp(controllerState, message, sessionHolder);
					anyHandler = true;
				}

				// This also fires for a MULTI message that carries none of the payloads checked
				// above.
				if (!anyHandler) {
					logger.warn(controllerState.logPrefix + "unhandled message/type: " + messageType);
				}
			}

			// A commit happens only if some handler opened a session with an active transaction.
			// PING and unhandled types may leave the session null.
			Session session = sessionHolder.getSession();
			if (session != null && DbFacade.transactionActive(session)) {
				DbFacade.flushAndCommit(session);
			}
			// NOTE execute these only after successful flush and commit
			for (Runnable action : afterCommit) {
				action.run();
			}

		/** explicit TERMINATE */
		} catch (ReceivedTerminateMessageException e) {
			logger.info(controllerState.logPrefix + "ReceivedTerminateMessageException: "+e);
			throw e;
		} catch (LicenseException e) {
			logger.info(controllerState.logPrefix + "LicenseException: "+e);
			throw e;
		} catch (Exception e) {
			logger.info(controllerState.logPrefix + "Exception processing messageType="+messageType+": "+e);
			throw e;
		} finally {
			// The session is closed on every path, including rethrown exceptions. Work left
			// uncommitted by a failure is not committed here.
			sessionHolder.closeSession();
		}
	}

	private void failControllerState(@NonNull ControllerState controllerState, @NonNull Throwable e) {
		// The stopping flag is set before logging and closing, so anything that checks it sees the
		// failure before the socket goes away.
		controllerState.stopping = true;
		// Expected connection endings are logged without a stack trace, and a rejected
		// identification is logged at warn. Any other throwable gets warn with a full stack trace.
		if (e instanceof IOException
				|| e instanceof SpCoreIdentificationRejectedException
				|| e instanceof ReceivedTerminateMessageException
				|| e instanceof LicenseException)
		{
			if (e instanceof SpCoreIdentificationRejectedException) {
				logger.warn(controllerState.logPrefix+"failControllerState: " + e);
			} else {
				logger.info(controllerState.logPrefix+"failControllerState: " + e);
			}
		} else {
			logger.warn(controllerState.logPrefix + "failControllerState: " + e, e);
		}

		try {
			final var socketWorkerThread = controllerState.socketWorkerThread;
			if (socketWorkerThread != null && socketWorkerThread.isAlive()) {
				// The socket closes at once for outgoing connections, for peers that already
				// identified, and while the driver is stopping. Only an unidentified incoming peer
				// goes through the delay below.
				if (controllerState.outgoing // no hangup-delay for outgoing connections (or after identification)
						|| controllerState.remoteIdentifiedToLocal
						|| stopping	)
				{
					if (logger.isDebugEnabled()) {
						logger.debug(controllerState.logPrefix+"failControllerState: "+String.format("Closing socket worker thread %s", socketWorkerThread.getName()));
					}
					socketWorkerThread.shutdown();
				} else {
					// The delay defaults to 5 seconds when not configured. A value of zero or less
					// closes the socket immediately instead.
					int delaySecs = driverConfig.getIdentificationFailureHangupDelaySecs() != null ? driverConfig.getIdentificationFailureHangupDelaySecs() : DEFAULT_IDENTIFICATION_FAILURE_HANGUP_DELAY_SECS;
					if (delaySecs > 0) {
						/**
						 * Pause before closing the socket of an incoming connection that has not identified.
						 */
						logger.info(controllerState.logPrefix+"failControllerState: "+String.format("Delaying socket close by %d seconds", delaySecs));
						// The delayed close is queued under the controller's unid, so it runs with
						// that controller's other scheduled work.
						executor.schedule(controllerState.controllerUnid, controllerState.logPrefix, new Runnable() {
							@Override public void run() {
								if (logger.isDebugEnabled()) {
									logger.debug(controllerState.logPrefix+"failControllerState: "+String.format("Closing socket worker thread %s (after delay)", socketWorkerThread.getName()));
								}
								socketWorkerThread.shutdown();
							}
						}, delaySecs, TimeUnit.SECONDS);
					} else {
						if (logger.isDebugEnabled()) {
							logger.debug(controllerState.logPrefix+"failControllerState: "+String.format("Closing socket worker thread %s", socketWorkerThread.getName()));
						}
						socketWorkerThread.shutdown();
					}
				}
			}
		} catch (Exception ex) {
			logger.warn(controllerState.logPrefix + "failControllerState: " + ex, ex);
		}
	}

	private void writeIdentification(@NonNull final ControllerState controllerState) throws IOException {

		SpCoreProto.SpCoreMessage.Builder out = SpCoreProto.SpCoreMessage.newBuilder();
		out.setType(Type.IDENTIFICATION);
		final SpCoreProto.Identification.Builder identification = SpCoreProto.Identification.newBuilder();
		identification.setId(identificationId);
		identification.setProtoChecksum("00000000000000000000000000000000");
		identification.setMaxBodyLength(SpCoreTransport.MAX_INBOUND_BODY_LENGTH);

		final String bootId = daemonGlobals.bootId;
		if (!NullSafe.isNullOrBlank(bootId)) {
			// bootId must parse as a decimal long. Otherwise NumberFormatException propagates out
			// of this method.
			identification.setBootId(Long.parseLong(bootId));
		}
		identification.setSoftwareVersion(SoftwareVersion.VERSION);
		identification.setSoftwareVersionTimestamp(SoftwareVersion.TIMESTAMP);
		identification.setSoftwareVersionProduct(SoftwareVersion.PRODUCT);
		identification.setSoftwareVersionBrand(SoftwareVersion.BRAND);
		if (logger.isDebugEnabled()) {
			logger.debug(controllerState.logPrefix+"writeIdentification: using softwareVersionBrand="+identification.getSoftwareVersionBrand()+" softwareVersionProduct="+identification.getSoftwareVersionProduct());
		}
		if (SoftwareVersion.BRANCH != null) {
			identification.setSoftwareVersionBranch(SoftwareVersion.BRANCH); // not set if null
		}
		identification.setProtocolVersion(PROTOCOL_VERSION);

		// cc is null when there is no controller or the controller has no config. In both cases
		// the config password below is skipped.
		final ControllerConfig cc = controllerState.controller == null ? null : controllerState.controller.getControllerConfig();
		if (controllerState.controller != null && cc == null) {
			logger.warn(controllerState.logPrefix+"writeIdentification: Controller has no ControllerConfig, skipping config-dependent work: "+new ControllerRef(controllerState.controller));
		}

		// The password is chosen in this order: the alternate password, then a non-blank config
		// password, then none.
		if (controllerState.outgoingPasswordAlternate != null) { // use provided one when available
			identification.setPassword(controllerState.outgoingPasswordAlternate);
			if (logger.isDebugEnabled()) {
				logger.debug(controllerState.logPrefix+"writeIdentification: using (alternate) password=********");
			}
		} else if (cc != null && !NullSafe.isNullOrBlank(cc.getPassword())) { // else the password from the controller's config
			identification.setPassword(cc.getPassword());
			if (logger.isDebugEnabled()) {
				logger.debug(controllerState.logPrefix+"writeIdentification: using password=********");
			}
		} else {
			if (logger.isDebugEnabled()) {
				logger.debug(controllerState.logPrefix+"writeIdentification: controller=" + (controllerState.controller != null ? new ControllerRef(controllerState.controller).toString() : ""));
			}
			if (controllerState.controller != null && logger.isDebugEnabled()) {
				logger.debug(controllerState.logPrefix+"writeIdentification: password=" + ((cc != null && !NullSafe.isNullOrBlank(cc.getPassword())) ? "********" : ""));
			}
			if (logger.isDebugEnabled()) {
				logger.debug(controllerState.logPrefix+"writeIdentification: using no password");
			}
		}

		/** declare full capabilities of this SpCore driver */
		SpCoreProto.ProtocolCapabilities.Builder protocolCapabilities = SpCoreProto.ProtocolCapabilities.newBuilder();
		setProtocolCapabilities(protocolCapabilities);
		identification.setProtocolCapabilities(protocolCapabilities);

		if (nodeDevEvtDevRef != null) {
			try {
				SpCoreProtoData.EvtDevRef.Builder b = new Domain2SpCore().toEvtDevRef(nodeDevEvtDevRef);
				b.clearUnid(); // local UNIDs are not sent
				identification.setEvtDevRef(b);
			} catch (Exception e) {
				logger.error(controllerState.logPrefix+"writeIdentification: "+e, e);
			}
		}

		if (controllerState.identificationChallenge != null) {
			// copyFrom copies the bytes, so later changes to identificationChallenge do not alter
			// this message.
			identification.setIdentificationChallenge(ByteString.copyFrom(controllerState.identificationChallenge));
			if (logger.isDebugEnabled()) {
				logger.debug(controllerState.logPrefix+"writeIdentification: using identificationChallenge");
			}
		} else {
			if (logger.isDebugEnabled()) {
				logger.debug(controllerState.logPrefix+"writeIdentification: using no identificationChallenge");
			}
		}

		if (controllerState.devLicenses != null) {
			for (DevLicense devLicense : controllerState.devLicenses) {
				// The raw license bytes are decoded with the platform default charset.
				final String license = new String (devLicense.getRawLicenseBytes());
				if (logger.isTraceEnabled()) {
					logger.trace(controllerState.logPrefix+"writeIdentification: including license: "+license);
				}
				identification.addLicenses(license);
			}
			// An empty license list sends no licenses and logs nothing at info.
			if (!controllerState.devLicenses.isEmpty()) {
				logger.info(controllerState.logPrefix+"writeIdentification: including licenses: "+controllerState.devLicenses.size());
			}
		}

		out.setIdentification(identification);
		writeMessage(controllerState, out);
	}

	private static void setProtocolCapabilities(ProtocolCapabilities.Builder c) {
		// Each maximum is the highest ordinal, values().length - 1. For example, an enum with 4
		// constants advertises 3. Adding a constant raises the value, and reordering constants
		// changes which ordinal means what on the wire.
		c.setMaxEnumDevAddrSpace(DevAddrSpace.values().length -1);
        c.setMaxEnumDevMod(DevMod.values().length -1);
        c.setMaxEnumDevUse(DevUse.values().length -1);
        c.setMaxEnumDevActionParamsType(DevActionParamsType.values().length -1);
        c.setMaxEnumDevActionType(DevActionType.values().length -1);
        c.setMaxEnumDevAspect(DevAspect.values().length -1);
        c.setMaxEnumEvtCode(EvtCode.values().length -1);
        c.setMaxEnumEvtCodeAndSubCode(EvtCodeAndSubCode.values().length -1);
        c.setMaxEnumEvtSubCode(EvtSubCode.values().length -1);
        c.setMaxEnumPolicyTemplateType(PolicyTemplateType.values().length -1);
        c.setMaxEnumReportTemplateType(ReportTemplateType.values().length -1);
        c.setMaxEnumSyncObjType(SyncObjType.values().length -1);
        c.setMaxEnumDevCreationTemplateType(DevCreationTemplateType.values().length -1);
        c.setMaxEnumAppPrivRole(AppPrivRole.values().length -1);
        c.setMaxEnumAdminPermissionValue(AdminPermission.Value.values().length -1);
        c.setMaxEnumAppPrivRolePermissionValue(AppPrivRolePermission.Value.values().length -1);
        c.setMaxEnumDataPermissionValue(DataPermission.Value.values().length -1);
        c.setMaxEnumDevActionPermissionValue(DevActionPermission.Value.values().length -1);
        c.setMaxEnumModulePermissionValue(ModulePermission.Value.values().length -1);
        c.setMaxEnumReportTemplatePermissionValue(ReportTemplatePermission.Value.values().length -1);
        c.setMaxEnumDevPlatform(DevPlatform.values().length -1);
        c.setMaxEnumQuantifiable(Quantifiable.values().length -1);

        c.setMaxEnumTerminationReason(TerminationReason.values().length -1);

        // Every SyncObjType ordinal is listed as supported, so this list grows automatically when
        // a constant is added.
        for (SyncObjType syncObjType : SyncObjType.values()) {
        	c.addSupportedEnumsSyncObjType(syncObjType.ordinal());
        }

        c.setSupportsIdentificationPassword(true);
        c.setSupportsIdentificationPasswordUpstream(true);
        c.setSupportsControlledAreaStateRecord(true);
        c.setSupportsAnalogSensors(true);
        c.setSupportsMqtt(true);
        c.setSupportsDevComPort(true);
	}

	private static boolean isPotentiallyInsecureFirmwareVersion_IdentificationPassword(
			@CheckForNull ProtocolCapabilities c, boolean outgoing) {
		if (!outgoing) {
			// An incoming connection is flagged when the peer sent no capabilities, left the
			// upstream password flag unset, or set it to false. Outgoing connections are never
			// flagged.
			if (c == null || (
					   (c.getSupportsIdentificationPasswordUpstreamPresenceCase() != ProtocolCapabilities.SupportsIdentificationPasswordUpstreamPresenceCase.SUPPORTSIDENTIFICATIONPASSWORDUPSTREAM)
					   || (!NullSafe.equals(c.getSupportsIdentificationPasswordUpstream(), true))))
			{
				return true;
			}
		}
		return false;
	}

    /**
     * Only incoming challenges are judged: for outgoing this always returns false. For incoming,
     * anything short of an explicit true counts as potentially insecure, including absent
     * capabilities or a field left unset.
     */
    private static boolean isPotentiallyInsecureFirmwareVersion_IdentificationChallenge(
        @CheckForNull SpCoreProto.ProtocolCapabilities c,
        boolean outgoing
    ) {
        if (!outgoing) {
            if (c == null) {
                // If we don't have protocol capabilities, we don't know what the controller can support.
                return true;
            }
            // The presence case tells an unset field apart from one set to false; either way the
            // result is true here.
            if (c.getSupportsIdentificationChallengePresenceCase() != SpCoreProto.ProtocolCapabilities.SupportsIdentificationChallengePresenceCase.SUPPORTSIDENTIFICATIONCHALLENGE
                || !NullSafe.equals(c.getSupportsIdentificationChallenge(), true)) {
                // If the controller doesn't explicitly tell us (supportsIdentificationChallenge = true), we can't tell it to challenge us.
                return true;
            }
        }

        return false;
    }

    /**
     * This is the incoming-direction opposite of the check above: true only when the capabilities
     * are present and the field is both set and true.
     */
    private static boolean supportsIdentificationChallenge(
        @CheckForNull SpCoreProto.ProtocolCapabilities c
    ) {
        if (c == null) {
            // If we don't have protocol capabilities, we don't know what the controller can support.
            return false;
        }
        if (c.getSupportsIdentificationChallengePresenceCase() == SpCoreProto.ProtocolCapabilities.SupportsIdentificationChallengePresenceCase.SUPPORTSIDENTIFICATIONCHALLENGE
            && NullSafe.equals(c.getSupportsIdentificationChallenge(), true)) {
            return true;
        }
        return false;
    }

    /**
     * A blank or null brand on either side is treated as compatible. An upstream of Z9_SECURITY
     * accepts any downstream brand. Otherwise the two strings must match exactly, case included.
     */
    private static boolean brandsCompatible(
        @CheckForNull String upstreamBrand,
        @CheckForNull String downstreamBrand
    ) {
        if (NullSafe.isNullOrBlank(upstreamBrand) || NullSafe.isNullOrBlank(downstreamBrand)) {
            return true;
        } else if (upstreamBrand.equals(Brand.Z9_SECURITY.brandStr)) {
            return true;
        } else if (NullSafe.equals(upstreamBrand, downstreamBrand)) {
            return true;
        } else {
            return false;
        }
    }

    private void writeEvtFlowControl(@NonNull ControllerState controllerState, SpCoreProto.EvtFlowControl evtFlowControl) throws IOException {
        SpCoreProto.SpCoreMessage.Builder out = SpCoreProto.SpCoreMessage.newBuilder();
        out.setType(SpCoreProto.SpCoreMessage.Type.EVT_CONTROL);
        SpCoreProto.EvtControl.Builder evtControl = SpCoreProto.EvtControl.newBuilder();
        evtControl.setEvtFlowControl(evtFlowControl);
        out.setEvtControl(evtControl);
        writeMessage(controllerState, out);
    }

    private void writeDevStateRecordFlowControl(@NonNull ControllerState controllerState, SpCoreProto.DevStateRecordFlowControl devStateRecordFlowControl) throws IOException {
        if (logger.isTraceEnabled()) {
            logger.trace(controllerState.logPrefix + "writeDevStateRecordFlowControl: " + devStateRecordFlowControl);
        }
        SpCoreProto.SpCoreMessage.Builder out = SpCoreProto.SpCoreMessage.newBuilder();
        out.setType(SpCoreProto.SpCoreMessage.Type.DEV_STATE_RECORD_CONTROL);
        SpCoreProto.DevStateRecordControl.Builder devStateRecordControl = SpCoreProto.DevStateRecordControl.newBuilder();
        devStateRecordControl.setDevStateRecordFlowControl(devStateRecordFlowControl);
        out.setDevStateRecordControl(devStateRecordControl);
        writeMessage(controllerState, out);
    }

    /**
     * Types that cannot be converted are logged and skipped, so the message is still sent with the
     * rest. It may carry an empty type list.
     */
    private void writeDbChangeValidationControl(
        @NonNull ControllerState controllerState,
        boolean enabled,
        SyncObjType[] syncObjTypes
    ) throws IOException {
        logger.info(controllerState.logPrefix + "writeDbChangeValidationControl, enabled=" + enabled);
        SpCoreProto.SpCoreMessage.Builder out = SpCoreProto.SpCoreMessage.newBuilder();
        out.setType(SpCoreProto.SpCoreMessage.Type.DB_CHANGE_VALIDATION_CONTROL);
        SpCoreProto.DbChangeValidationControl.Builder dbChangeValidationControl = SpCoreProto.DbChangeValidationControl.newBuilder();
        dbChangeValidationControl.setEnabled(enabled);
        for (SyncObjType syncObjType : syncObjTypes) {
            try {
                dbChangeValidationControl.addSyncObjTypes(controllerState.domain2SpCore.toSyncObjType(syncObjType));
            } catch (UnconvertableDomainObjectException e) {
                logger.warn(controllerState.logPrefix + "writeDbChangeValidationControl: " + e, e);
            }
        }
        out.setDbChangeValidationControl(dbChangeValidationControl);
        writeMessage(controllerState, out);
    }

    private void writeDbChangeMonitorFlowControl(@NonNull ControllerState controllerState, SpCoreProto.DbChangeMonitorFlowControl dbChangeMonitorFlowControl) throws IOException {
        SpCoreProto.SpCoreMessage.Builder out = SpCoreProto.SpCoreMessage.newBuilder();
        out.setType(SpCoreProto.SpCoreMessage.Type.DB_CHANGE_MONITOR_CONTROL);
        SpCoreProto.DbChangeMonitorControl.Builder dbChangeMonitorControl = SpCoreProto.DbChangeMonitorControl.newBuilder();
        dbChangeMonitorControl.setDbChangeMonitorFlowControl(dbChangeMonitorFlowControl);
        out.setDbChangeMonitorControl(dbChangeMonitorControl);
        writeMessage(controllerState, out);
    }

    /**
     * The request carries only its type and has no payload.
     */
    private void writeGetTimeReq(@NonNull ControllerState controllerState) throws IOException {
        SpCoreProto.SpCoreMessage.Builder out = SpCoreProto.SpCoreMessage.newBuilder();
        out.setType(SpCoreProto.SpCoreMessage.Type.GET_TIME_REQ);
        writeMessage(controllerState, out);
    }

    /**
     * syncUpdateSpecs is never filled here, so the pending entry always carries an empty list.
     */
    @SuppressWarnings("unused")
    private void writeDeleteAll(ControllerState controllerState, @NonNull SyncObjType[] syncObjTypes) throws IOException {
        if (logger.isDebugEnabled()) logger.debug("writeDeleteAll");

        SpCoreProto.SpCoreMessage.Builder out = SpCoreProto.SpCoreMessage.newBuilder();
        out.setType(SpCoreProto.SpCoreMessage.Type.DB_CHANGE);

        SpCoreProto.DbChange.Builder dbChange = createDbChangeBuilder(controllerState);

        List<SyncUpdateSpec> syncUpdateSpecs = new ArrayList<>();

        // The session is committed and closed before anything is written, so the message is built
        // only from data that was read successfully.
        Session session = dbFacade.openSessionNoCache();
        try {
            DbFacade.beginTransactionIfNotActive(session);

            for (SyncObjType syncObjType : syncObjTypes) {
                buildDeleteAll(controllerState, session, dbChange, syncObjType.domainClass);
            }

            DbFacade.flushAndCommit(session);
        } finally {
            dbFacade.closeSession(session);
        }

        out.setDbChange(dbChange);

        writeMessage(controllerState, out);

        PendingDbChange pendingDbChange = new PendingDbChange(
            System.currentTimeMillis(),
            dbChange.getRequestId(),
            syncUpdateSpecs);
        // The entry is added only after writeMessage returns. If the write throws, nothing is
        // recorded for this requestId.
        synchronized (controllerState.pendingDbChanges) {
            if (logger.isTraceEnabled()) {
                logger.trace(controllerState.logPrefix + String.format("writeDeleteAll (requestId=%s): adding to pendingDbChanges", pendingDbChange.requestId));
            }
            controllerState.pendingDbChanges.put(pendingDbChange.requestId, pendingDbChange);
        }
    }

    /**
     * All requested types go into one DbChange message under one requestId. The pending entry is
     * recorded only after a successful write.
     */
    private void writeDownloadAll(
        ControllerState controllerState,
        @NonNull SyncObjType[] syncObjTypes
    ) throws IOException {
        if (logger.isDebugEnabled()) {
            logger.debug(controllerState.logPrefix + String.format("writeDownloadAll(%s)",
                Arrays.toString(syncObjTypes)));
        }

        SpCoreProto.SpCoreMessage.Builder out = SpCoreProto.SpCoreMessage.newBuilder();
        out.setType(SpCoreProto.SpCoreMessage.Type.DB_CHANGE);

        SpCoreProto.DbChange.Builder dbChange = createDbChangeBuilder(controllerState);

        List<SyncUpdateSpec> syncUpdateSpecs = new ArrayList<>();

        Session session = dbFacade.openSessionNoCache();
        try {
            DbFacade.beginTransactionIfNotActive(session);

            for (SyncObjType syncObjType : syncObjTypes) {
                buildDownloadAll(controllerState, session, dbChange, syncObjType.domainClass, syncUpdateSpecs);
            }

            DbFacade.flushAndCommit(session);
        } finally {
            dbFacade.closeSession(session);
        }

        out.setDbChange(dbChange);

        if (logger.isDebugEnabled()) {
            logger.debug(controllerState.logPrefix
                + String.format("writeDownloadAll(%s): %s", Arrays.toString(syncObjTypes), toLoggableString(dbChange)));
        }
        writeMessage(controllerState, out);

        PendingDbChange pendingDbChange = new PendingDbChange(
            System.currentTimeMillis(),
            dbChange.getRequestId(),
            syncUpdateSpecs);
        synchronized (controllerState.pendingDbChanges) {
            if (logger.isTraceEnabled()) {
                logger.trace(controllerState.logPrefix + String.format("writeDownloadAll (requestId=%s): adding to pendingDbChanges", pendingDbChange.requestId));
            }
            controllerState.pendingDbChanges.put(pendingDbChange.requestId, pendingDbChange);
        }
    }

    /**
     * Only counts above zero are listed, so the log line stays short and shows no record contents.
     * For example, requestId 7 with 3 creds gives "DbChange[requestId=7, credCount=3]".
     */
    private static String toLoggableString(SpCoreProto.DbChange.Builder dbChange) {
        StringBuilder b = new StringBuilder();
        b.append("DbChange[requestId=").append(dbChange.getRequestId());
        if (dbChange.getCredCount() > 0) {
            b.append(", credCount=").append(dbChange.getCredCount());
        }
        if (dbChange.getCredHolderCount() > 0) {
            b.append(", credHolderCount=").append(dbChange.getCredHolderCount());
        }
        if (dbChange.getCredPhotoCount() > 0) {
            b.append(", credPhotoCount=").append(dbChange.getCredPhotoCount());
        }
        if (dbChange.getCredHolderPhotoCount() > 0) {
            b.append(", credHolderPhotoCount=").append(dbChange.getCredHolderPhotoCount());
        }
        if (dbChange.getDevCount() > 0) {
            b.append(", devCount=").append(dbChange.getDevCount());
        }
        if (dbChange.getPrivCount() > 0) {
            b.append(", privCount=").append(dbChange.getPrivCount());
        }
        if (dbChange.getSchedCount() > 0) {
            b.append(", schedCount=").append(dbChange.getSchedCount());
        }
        if (dbChange.getHolCount() > 0) {
            b.append(", holCount=").append(dbChange.getHolCount());
        }
        if (dbChange.getPolicyCount() > 0) {
            b.append(", policyCount=").append(dbChange.getPolicyCount());
        }
        if (dbChange.getCredTemplateCount() > 0) {
            b.append(", credTemplateCount=").append(dbChange.getCredTemplateCount());
        }
        if (dbChange.getDataFormatCount() > 0) {
            b.append(", dataFormatCount=").append(dbChange.getDataFormatCount());
        }
        if (dbChange.getDataLayoutCount() > 0) {
            b.append(", dataLayoutCount=").append(dbChange.getDataLayoutCount());
        }
        if (dbChange.getHolCalCount() > 0) {
            b.append(", holCalCount=").append(dbChange.getHolCalCount());
        }
        if (dbChange.getNodeCount() > 0) {
            b.append(", nodeCount=").append(dbChange.getNodeCount());
        }
        if (dbChange.getSupervisionCount() > 0) {
            b.append(", supervisionCount=").append(dbChange.getSupervisionCount());
        }
        if (dbChange.getKeyMapCount() > 0) {
            b.append(", keyMapCount=").append(dbChange.getKeyMapCount());
        }
        if (dbChange.getHolTypeCount() > 0) {
            b.append(", holTypeCount=").append(dbChange.getHolTypeCount());
        }
        if (dbChange.getDeptCount() > 0) {
            b.append(", deptCount=").append(dbChange.getDeptCount());
        }
        if (dbChange.getMailDistributionListCount() > 0) {
            b.append(", mailDistributionListCount=").append(dbChange.getMailDistributionListCount());
        }
        if (dbChange.getMultiCredDoorAccessRestrictionCount() > 0) {
            b.append(", multiCredDoorAccessRestrictionCount=").append(dbChange.getMultiCredDoorAccessRestrictionCount());
        }
        if (dbChange.getBioSampleDataCount() > 0) {
            b.append(", bioSampleDataCount=").append(dbChange.getBioSampleDataCount());
        }
        if (dbChange.getEncryptionKeyCount() > 0) {
            b.append(", encryptionKeyCount=").append(dbChange.getEncryptionKeyCount());
        }
        if (dbChange.getEncryptionKeyRefCount() > 0) {
            b.append(", encryptionKeyRefCount=").append(dbChange.getEncryptionKeyRefCount());
        }
        b.append("]");
        return b.toString();
    }

    /**
     * Unlike writeDownloadAll, this builds and writes per type within one shared session, which is
     * committed after every type has been written.
     */
    @SuppressWarnings("unused")
    private void writeDownloadAll_SingleDbChangeMessages(@NonNull ControllerState controllerState, @NonNull SyncObjType[] syncObjTypes) throws IOException {
        if (logger.isDebugEnabled()) logger.debug("writeDownloadAll_SingleDbChangeMessages");

        Session session = dbFacade.openSessionNoCache();
        try {
            DbFacade.beginTransactionIfNotActive(session);
            for (SyncObjType syncObjType : syncObjTypes) {
                buildAndWriteDownloadAll_SingleDbChangeMessages(controllerState, session, syncObjType.domainClass);
            }
            DbFacade.flushAndCommit(session);
        } finally {
            dbFacade.closeSession(session);
        }
    }

    /**
     * pseudoTag and extractUnidFromPseudoTag are inverses: 42 gives "_unid_42" and back. A null
     * input gives null.
     */
    static String pseudoTag(Integer unid) {
        if (unid == null) {
            return null;
        }
        return PSEUDO_TAG_PREFIX + unid;
    }

    /**
     * Null, a missing "_unid_" prefix, or a suffix that is not an int all give null. "_unid_abc"
     * and "_unid_99999999999" fail to parse, log a warning and return null. "_unid_-5" gives -5.
     */
    static Integer extractUnidFromPseudoTag(String tag) {
        if (tag == null) {
            return null;
        }
        if (!tag.startsWith(PSEUDO_TAG_PREFIX)) {
            return null;
        }
        try {
            return Integer.parseInt(tag.substring(PSEUDO_TAG_PREFIX.length()));
        } catch (NumberFormatException e) {
            logger.warn(e, e);
            return null;
        }
    }

    /**
     * @return true if there are potentially more changes for the specified types.
     */
    private boolean writeDownloadChanges(
        @NonNull ControllerState controllerState,
        @NonNull SyncObjType[] syncObjTypes,
        boolean deleteAllIfEmpty
    ) throws IOException {
        // Records which thread performs controller work.
        testHooks.recordControllerWorkThread();

        Integer maxOverrideValue = null;
        Map<SyncObjType, Integer> maxOverrides = null;
        // Retry loop for messages that come out too large. The first retry caps every type at 64
        // items, and each later retry halves the cap: 64, 32, 16, 8, 4, 2, 1. Once a cap of 1
        // still fails, the exception is rethrown.
        while (true) {
            if (maxOverrideValue != null) {
                // Halving stops at 1 and rethrows, so a cap of 0 cannot be reached through the
                // catch below.
                if (maxOverrideValue.equals(0)) {
                    throw new IllegalStateException("maxOverrideValue is 0");
                }
                maxOverrides = new HashMap<>();
                for (SyncObjType syncObjType : syncObjTypes) {
                    maxOverrides.put(syncObjType, maxOverrideValue);
                }
            }
            boolean result;
            try {
                if (maxOverrideValue != null) {
                    logger.warn(controllerState.logPrefix + String.format("writeDownloadChanges(%s): retrying with max=%d",
                        Arrays.toString(syncObjTypes),
                        maxOverrideValue));
                }
                result = doWriteDownloadChanges_TolerateDeleted(controllerState, syncObjTypes, deleteAllIfEmpty, maxOverrides);
                if (maxOverrideValue != null) {
                    logger.info(controllerState.logPrefix + String.format("writeDownloadChanges(%s): succeeded with max=%d",
                        Arrays.toString(syncObjTypes),
                        maxOverrideValue));
                }
            } catch (SpCoreMessageTooLargeException e) {
                // Reached with a cap of 1 or less, a smaller batch cannot help, so the exception
                // is passed on.
                if (maxOverrideValue != null && maxOverrideValue <= 1) {
                    throw e;
                }
                logger.warn(controllerState.logPrefix + String.format("writeDownloadChanges(%s): message too large (%d bytes > %d), will retry reduced batch size",
                    Arrays.toString(syncObjTypes),
                    e.getMessageLength(),
                    e.getMaxLength()));
                if (maxOverrideValue == null) {
                    maxOverrideValue = RECOVER_FROM_TOO_LARGE_MESSAGE_FIRSTE_REDUCED_MAX;
                } else {
                    maxOverrideValue /= 2;
                }
                continue;
            }
            // With a cap in force, only part of the changes may have been sent. The call then
            // reports that more may remain, even if the inner call said otherwise.
            return result || maxOverrideValue != null;
        }
    }

    /**
     * A row deleted while the download was being built stops this attempt. Changes are then held
     * for 5000 ms and a wake is scheduled. Any other RuntimeException is rethrown unchanged.
     */
    private boolean doWriteDownloadChanges_TolerateDeleted(
        @NonNull ControllerState controllerState,
        @NonNull SyncObjType[] syncObjTypes,
        boolean deleteAllIfEmpty,
        @CheckForNull Map<SyncObjType, Integer> maxOverrides
    ) throws IOException {
        try {
            return doWriteDownloadChanges(controllerState, syncObjTypes, deleteAllIfEmpty, maxOverrides);
        } catch (RuntimeException e) {
            if (!isDeletedEntityException(e)) {
                throw e;
            }
            logger.warn(controllerState.logPrefix + String.format("writeDownloadChanges(%s): object deleted while building download, rebuilding in %dms: %s",
                Arrays.toString(syncObjTypes),
                DELETED_DURING_DOWNLOAD_REBUILD_DELAY_MILLIS,
                e));
            // The not-before time is set first, then the held flag, then the wake at the same
            // delay, so the wake does not fire earlier than the hold it ends.
            controllerState.downloadChangesNotBeforeNanos = System.nanoTime()
                + TimeUnit.MILLISECONDS.toNanos(DELETED_DURING_DOWNLOAD_REBUILD_DELAY_MILLIS);
            controllerState.downloadChangesHeld = true;
            scheduleDownloadChangesWake(controllerState, DELETED_DURING_DOWNLOAD_REBUILD_DELAY_MILLIS);
            // Returning true tells the caller changes are still pending, so the types are not
            // treated as fully downloaded.
            return true;
        }
    }

    /**
     * Walks the whole cause chain, because the JPA or Hibernate not-found exception may be
     * wrapped. A null input returns false.
     */
    static boolean isDeletedEntityException(@CheckForNull Throwable e) {
        // Stops when a Throwable reports itself as its own cause, which would otherwise loop
        // forever on the same object.
        for (Throwable t = e; t != null; t = (t.getCause() != t) ? t.getCause() : null) {
            if (t instanceof EntityNotFoundException
                || t instanceof ObjectNotFoundException) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds and sends at most one DB_CHANGE message covering the given types, and returns true
     * when the caller should call again. That happens when a list was cut at its limit, or when
     * the message was sent under maxOverrides. It returns false early, with nothing sent, if an
     * admin cred is met and the controller row is gone.
     */
    private boolean doWriteDownloadChanges(@NonNull final ControllerState controllerState, @NonNull SyncObjType[] syncObjTypes, final boolean deleteAllIfEmpty, @CheckForNull final Map<SyncObjType, Integer> maxOverrides)
            throws IOException {

        if (logger.isTraceEnabled()) logger.trace(controllerState.logPrefix + String.format("doWriteDownloadChanges(%s)", Arrays.toString(syncObjTypes)));

        final SpCoreProto.SpCoreMessage.Builder out = SpCoreProto.SpCoreMessage.newBuilder();
        out.setType(SpCoreProto.SpCoreMessage.Type.DB_CHANGE);
        final SpCoreProto.DbChange.Builder dbChange = this.createDbChangeBuilder(controllerState);
        final List<SyncUpdateSpec> syncUpdateSpecs = new ArrayList<>();
        final List<SyncEvt> pendingSyncEvts = new ArrayList<>();
        int count = 0;
        boolean recall = false;
        boolean deleteAll = false;

        final Session s = this.dbFacade.openSessionNoCache();

        try {

            // The sync event tracking flag is read from a freshly loaded controller, and only when
            // cred or cred holder types are requested. Otherwise it stays false.
            boolean syncEvtTrackingEnabled = false;
            for (SyncObjType t : syncObjTypes) {
                if (t == SyncObjType.CRED || t == SyncObjType.CRED_HOLDER) {
                    final Controller freshController = s.get(Controller.class, controllerState.controllerUnid);
                    final ControllerConfig freshCc = freshController == null ? null : freshController.getControllerConfig();
                    syncEvtTrackingEnabled = freshCc != null && Boolean.TRUE.equals(freshCc.getSyncEvtTracking());
                    break;
                }
            }

            // An empty tracker means the controller is assumed to hold nothing known. In selective
            // mode the types are only marked in deleteSelective. Otherwise a delete-all is put
            // into this message, and deleteAll lets it be sent even with no other changes.
            if (deleteAllIfEmpty && controllerState.syncStateTracker.isEmpty(s)) {
                final boolean useSelectiveDelete = controllerState.syncConfig.useSelectiveDelete;
                if (logger.isDebugEnabled()) logger.debug(controllerState.logPrefix + "doWriteDownloadChanges: delete all, selective=" + useSelectiveDelete);
                if (useSelectiveDelete) {
                    for (SyncObjType syncObjType : controllerState.syncConfig.downloadTypes.all) controllerState.deleteSelective.add(syncObjType);
                } else {
                    for (SyncObjType syncObjType : controllerState.syncConfig.downloadTypes.all) Domain2SpCore.setDbChangeDeleteAll(dbChange, syncObjType.domainClass);
                    deleteAll = true;
                }
            }

            for (final SyncObjType syncObjType : syncObjTypes) {
                if (logger.isTraceEnabled()) logger.trace(controllerState.logPrefix + "doWriteDownloadChanges (requestId="+dbChange.getRequestId()+"): checking " + syncObjType);
                final Class pojoClass = syncObjType.domainClass;

                // An override for this type takes precedence over the configured limit. -1 means
                // no limit.
                final int max = maxOverrides != null && maxOverrides.containsKey(syncObjType) ? maxOverrides.get(syncObjType) : controllerState.syncConfig.getMaxChanges(syncObjType);

                final Set<SyncObjType> linkedSyncObjTypes = controllerState.syncConfig.downloadTypes.linkedTypes.get(syncObjType);
                final Map<SyncActionType, List<SyncStateElement>> map;
                if (linkedSyncObjTypes != null && !linkedSyncObjTypes.isEmpty()) {
                    map = controllerState.syncStateTracker.getSyncStateElements_ToProcess_WithLinked(s, syncObjType, linkedSyncObjTypes, max);
                } else {
                    map = controllerState.syncStateTracker.getSyncStateElements_ToProcess(s, syncObjType, max);
                }

                final List<SyncStateElement> insert = map.get(SyncActionType.INSERT);
                final List<SyncStateElement> update = map.get(SyncActionType.UPDATE);
                // Deletes are capped by the smaller of max and the configured delete limit; -1
                // means no max applies. For example, max=50 and a delete limit of 20 give 20, and
                // max=-1 gives 20.
                final int maxDeletes = max == -1 ? controllerState.syncConfig.getMaxDeletes(syncObjType) : Math.min(max, controllerState.syncConfig.getMaxDeletes(syncObjType));
                final List<SyncStateElement> delete;
                if (map.get(SyncActionType.DELETE).size() > maxDeletes) {
                    // Copied so the kept list does not depend on the map's list. Cutting it means
                    // deletes remain, so the caller must come back.
                    delete = new ArrayList<>(map.get(SyncActionType.DELETE).subList(0, maxDeletes));
                    recall = true;
                } else {
                    delete = map.get(SyncActionType.DELETE);
                }

                final List<SyncStateElement> all = new ArrayList<>();
                all.addAll(insert);
                all.addAll(update);
                all.addAll(delete);

                // A list that reached max may have more waiting behind it. For example, max=100
                // with 100 inserts returned sets recall.
                if (max != -1 && (insert.size() >= max || update.size() >= max || delete.size() >= max)) recall = true;

                if (!all.isEmpty()) {
                    if (logger.isDebugEnabled()) logger.debug(controllerState.logPrefix + String.format("doWriteDownloadChanges (requestId=%s): SyncStateElement syncObjType=%s count: insert=%d update=%d delete=%d total=%d",
                            dbChange.getRequestId(), syncObjType, insert.size(), update.size(), delete.size(), all.size()));
                } else {
                    if (logger.isTraceEnabled()) logger.trace(controllerState.logPrefix + String.format("doWriteDownloadChanges (requestId=%s): SyncStateElement syncObjType=%s count: insert=%d update=%d delete=%d total=%d",
                            dbChange.getRequestId(), syncObjType, insert.size(), update.size(), delete.size(), all.size()));
                }

                // Inserts, plus updates whose remote extra is the filtered marker, have never
                // reached the controller. The check below lets them past the object filter, so a filtered
                // one is recorded as skipped rather than sent as a delete. Elements that were
                // already sent and now fail the filter fall to the delete branch instead. The set
                // uses identity because it is checked with the same instances held in the lists.
                final Set<SyncStateElement> neverSent = Collections.newSetFromMap(new IdentityHashMap<>());
                neverSent.addAll(insert);
                for (SyncStateElement element : update) {
                    if (isFilteredMarker(element.getRemoteExtra())) neverSent.add(element);
                }

                for (final SyncStateElement element : all) {
                    // A null here means the object no longer exists, and it is handled by the
                    // delete branch below.
                    final IntUnique o = (IntUnique) s.get(pojoClass, element.getObjUnid());

                    if (o != null && controllerState.syncStateTracker.passesFilters(o) && (neverSent.contains(element) || !controllerState.objectFilter.skipDueToFilter(o))) {
                        boolean skipDueToSubType = false;
                        final SyncObjSubType syncObjSubType = SyncObjSubType.forObjectIfSyncObj(o);
                        if (syncObjSubType != null && !controllerState.syncConfig.downloadTypes.subTypes.contains(syncObjSubType)) {
                            skipDueToSubType = true;
                        }

                        // Re-checked here so that never-sent objects that fail the filter are
                        // marked skipped rather than sent.
                        final boolean skipped = skipDueToSubType || controllerState.objectFilter.skipDueToFilter(o);
                        // In cred-by-tag mode every cred needs a tag. A blank tag is replaced with
                        // a pseudo tag on the loaded object before conversion.
                        if (!skipped && (syncObjType.domainClass == Cred.class) && NullSafe.equals(controllerState.syncConfig.credByTag, true)) {
                            final Cred cred = (Cred) o;
                            if (NullSafe.isNullOrBlank(cred.getTag())) {
                                cred.setTag(pseudoTag(cred.getUnid()));
                            }

                        }
                        if (!skipped && (syncObjType.domainClass == Cred.class)) {
                            final Cred cred = (Cred) o;
                            // A non-default admin is renamed to "admin" before any hash is made,
                            // because the hash is computed from the username. With no configured
                            // password it gets a random one. A configured password then overrides
                            // either case, default admin included.
                            if (CommonCreds.isAdmin(cred)) {
                                logger.info(controllerState.logPrefix + "doWriteDownloadChanges (requestId="+dbChange.getRequestId()+"): adding admin " + Logging.toRefString(cred));
                                final Controller controller = s.get(Controller.class, controllerState.controllerUnid);
                                if (controller == null) {
                                    logger.warn(controllerState.logPrefix + "Controller not in database");
                                    // Abandons the whole batch: nothing is sent, nothing is
                                    // tracked, and the session is closed by the finally block.
                                    return false;
                                }
                                final String adminPassword = Domain2SpCore.getAdminPassword(controller);

                                if (!CommonCreds.isDefaultAdmin(cred)) {
                                    cred.getUserWithEncryptedPass().setUsername("admin");
                                    if (adminPassword == null) {
                                        logger.info(controllerState.logPrefix + "doWriteDownloadChanges (requestId="+dbChange.getRequestId()+"): !isDefaultAdmin: admin " + Logging.toRefString(cred) + ": setting username to admin and password to random value");
                                        final String randomAdminPassword = SpCoreDriverHelper.generateAdminPassword(controller);
                                        cred.getUserWithEncryptedPass().setEncryptedPasswordHex(UserWithEncryptedPass.hashToHex(cred.getUserWithEncryptedPass().getUsername(), randomAdminPassword));
                                    }
                                }

                                if (adminPassword != null) {
                                    logger.info(controllerState.logPrefix + "doWriteDownloadChanges (requestId="+dbChange.getRequestId()+"): overriding admin password for admin " + Logging.toRefString(cred) + " to configured: ********");
                                    cred.getUserWithEncryptedPass().setEncryptedPasswordHex(UserWithEncryptedPass.hashToHex(cred.getUserWithEncryptedPass().getUsername(), adminPassword));
                                }
                            }
                        }

                        if (!skipped) {
                            try {
                                if (logger.isTraceEnabled()) logger.trace(controllerState.logPrefix + String.format("doWriteDownloadChanges (requestId=%s): adding %s", dbChange.getRequestId(), Logging.toRefString(o)));
                                controllerState.domain2SpCore.addToDbChange(dbChange, o);
                                ++count;
                            } catch (UnconvertableDomainObjectException e) { // a skipped object is logged at debug level, any other conversion problem as a warning
                                if (e instanceof SkipDomainObjectException) {
                                    if (logger.isDebugEnabled()) logger.debug(controllerState.logPrefix + String.format("doWriteDownloadChanges (requestId=%s): %s: SkipDomainObjectException for %s: %s", dbChange.getRequestId(), pojoClass.getSimpleName(), Logging.toRefString(o), e));
                                } else {
                                    logger.warn(controllerState.logPrefix + String.format("doWriteDownloadChanges (requestId=%s): %s: UnconvertableDomainObjectException for %s: %s", dbChange.getRequestId(), pojoClass.getSimpleName(), Logging.toRefString(o), e), e);
                                }

                                if (syncObjType.domainClass == Cred.class && NullSafe.equals(controllerState.syncConfig.credByTag, true)) {

                                    // The tracked tag is preferred, because the object may not
                                    // convert. The pseudo tag is the fallback.
                                    final String tag = !NullSafe.isNullOrBlank(element.getObjTag()) ? element.getObjTag() : pseudoTag(element.getObjUnid());
                                    if (!NullSafe.isNullOrBlank(tag)) {
                                        if (logger.isDebugEnabled()) logger.debug(controllerState.logPrefix + String.format("doWriteDownloadChanges(requestId=%s): %s: adding delete tag=%s", dbChange.getRequestId(), pojoClass.getSimpleName(), tag));
                                        dbChange.addCredDeleteTag(tag);
                                        ++count;
                                    } else {
                                        logger.warn(controllerState.logPrefix + String.format("doWriteDownloadChanges (requestId=%s): %s: unable to add delete: no tag for unid=%s", dbChange.getRequestId(), pojoClass.getSimpleName(), element.getObjUnid()));
                                    }
                                } else {
                                    try {
                                        if (logger.isDebugEnabled()) logger.debug(controllerState.logPrefix + String.format("doWriteDownloadChanges (requestId=%s): %s: adding delete unid=%d", dbChange.getRequestId(), pojoClass.getSimpleName(), element.getObjUnid()));
                                        Domain2SpCore.addDeleteToDbChange(dbChange, pojoClass, element.getObjUnid());
                                        ++count;
                                    } catch (UnconvertableDomainObjectException ex) {
                                        logger.warn(controllerState.logPrefix + String.format("doWriteDownloadChanges (requestId=%s): %s: adding delete: UnconvertableDomainObjectException for unid=%s: %s", dbChange.getRequestId(), pojoClass.getSimpleName(), element.getObjUnid(), ex), ex);
                                    }
                                }
                            }
                        }
                        // Recorded even for skipped objects, so the tracker learns that they were
                        // handled.
                        syncUpdateSpecs.add(this.buildSyncUpdateSpecUpdate(controllerState, o, skipped));
                        if (!skipped) {
                            final SyncEvt pendingSyncEvt_Update = this.buildPendingSyncEvt(controllerState, syncEvtTrackingEnabled, syncObjType, o, element.getObjUnid(), false);
                            if (pendingSyncEvt_Update != null) pendingSyncEvts.add(pendingSyncEvt_Update);
                        }
                    } else {
                        // Covers missing objects and objects that no longer pass the filters: both
                        // are removed from the controller.
                        if (syncObjType.domainClass == Cred.class && NullSafe.equals(controllerState.syncConfig.credByTag, true)) {

                            final String tag = !NullSafe.isNullOrBlank(element.getObjTag()) ? element.getObjTag() : pseudoTag(element.getObjUnid());
                            if (!NullSafe.isNullOrBlank(tag)) {
                                if (logger.isDebugEnabled()) logger.debug(controllerState.logPrefix + String.format("doWriteDownloadChanges (requestId=%s): %s: adding delete tag=%s", dbChange.getRequestId(), pojoClass.getSimpleName(), tag));
                                dbChange.addCredDeleteTag(tag);
                                ++count;
                            } else {
                                logger.warn(controllerState.logPrefix + String.format("doWriteDownloadChanges (requestId=%s): %s: unable to add delete: no tag for unid=%s", dbChange.getRequestId(), pojoClass.getSimpleName(), element.getObjUnid()));
                            }
                        } else {
                            try {
                                if (logger.isDebugEnabled()) logger.debug(controllerState.logPrefix + String.format("doWriteDownloadChanges(requestId=%s): %s: adding delete unid=%d", dbChange.getRequestId(), pojoClass.getSimpleName(), element.getObjUnid()));
                                Domain2SpCore.addDeleteToDbChange(dbChange, pojoClass, element.getObjUnid());
                                ++count;
                            } catch (UnconvertableDomainObjectException e) {
                                logger.warn(controllerState.logPrefix + String.format("doWriteDownloadChanges (requestId=%s): %s: adding delete: UnconvertableDomainObjectException for unid=%s: %s", dbChange.getRequestId(), pojoClass.getSimpleName(), element.getObjUnid(), e), e);
                            }
                        }
                        syncUpdateSpecs.add(SyncUpdateSpec.buildDelete(pojoClass, element.getObjUnid()));
                        final SyncEvt pendingSyncEvt_Delete = this.buildPendingSyncEvt(controllerState, syncEvtTrackingEnabled, syncObjType, o, element.getObjUnid(), true);
                        if (pendingSyncEvt_Delete != null) pendingSyncEvts.add(pendingSyncEvt_Delete);
                    }
                }
                if (logger.isTraceEnabled()) logger.trace(controllerState.logPrefix + String.format("doWriteDownloadChanges (requestId="+dbChange.getRequestId()+"): %s: count=%s", pojoClass.getSimpleName(), count));
            }
        } finally {
            this.dbFacade.closeSession(s);
        }

        // Nothing will be sent, but skipped objects still need their state recorded. They are
        // committed now in a separate session, because no pending entry is created for them.
        if (count == 0 && !deleteAll && !syncUpdateSpecs.isEmpty()) {
            final long startMillis = System.currentTimeMillis();
            final Session trackSession = this.dbFacade.openSessionNoCache();
            try {
                DbFacade.beginTransactionIfNotActive(trackSession);
                controllerState.syncStateTracker.execute(trackSession, syncUpdateSpecs);
                DbFacade.flushAndCommit(trackSession);
            } finally {
                this.dbFacade.closeSession(trackSession);
            }
            if (logger.isDebugEnabled()) logger.debug(controllerState.logPrefix + String.format("doWriteDownloadChanges(%s) (requestId=%s): nothing to send, tracked %d skipped object(s) as synced in %dms", Arrays.toString(syncObjTypes), dbChange.getRequestId(), syncUpdateSpecs.size(), System.currentTimeMillis() - startMillis));
        }

        // The builder is attached even when nothing is sent.
        out.setDbChange(dbChange);

        // only send the DbChange if it contains changes
        if (count > 0 || deleteAll) {
            // A send made with reduced limits always asks for another call.
            if (maxOverrides != null) {
                recall = true;
                logger.info(controllerState.logPrefix + String.format("doWriteDownloadChanges(%s) (requestId=%s): with reduced max: count=%d", Arrays.toString(syncObjTypes), dbChange.getRequestId(), count));
            }
            if (logger.isDebugEnabled()) logger.debug(controllerState.logPrefix + String.format("doWriteDownloadChanges(%s) (requestId=%s): count=%d", Arrays.toString(syncObjTypes), dbChange.getRequestId(), count));
            try {
                this.writeMessage(controllerState, out);
            } catch (SpCoreMessageTooLargeException e) {
                logger.warn(controllerState.logPrefix + String.format("doWriteDownloadChanges(%s): offending DbChange: %s", Arrays.toString(syncObjTypes), toLoggableString(dbChange)));
                throw e;
            }
            if (logger.isDebugEnabled()) {
                if (maxOverrides != null) logger.debug(controllerState.logPrefix + String.format("doWriteDownloadChanges(%s): wrote DbChange with reduced max: %s", Arrays.toString(syncObjTypes), toLoggableString(dbChange)));
                else logger.debug(controllerState.logPrefix + String.format("doWriteDownloadChanges(%s): wrote DbChange: %s", Arrays.toString(syncObjTypes), toLoggableString(dbChange)));
            }
            // Registered only after a successful write and keyed by request id. An empty event
            // list is stored as null.
            final PendingDbChange pendingDbChange = new PendingDbChange(System.currentTimeMillis(), dbChange.getRequestId(), syncUpdateSpecs, pendingSyncEvts.isEmpty() ? null : pendingSyncEvts);
            // Other code can reach pendingDbChanges, so it is guarded by its own monitor.
            synchronized (controllerState.pendingDbChanges) {
                if (logger.isTraceEnabled()) logger.trace(controllerState.logPrefix + String.format("doWriteDownloadChanges(%s) (requestId=%s): adding to pendingDbChanges", Arrays.toString(syncObjTypes), pendingDbChange.requestId));
                controllerState.pendingDbChanges.put(pendingDbChange.requestId, pendingDbChange);
            }
        } else {
            if (logger.isTraceEnabled()) logger.trace(controllerState.logPrefix + String.format("doWriteDownloadChanges(%s) (requestId=%s): count=%d", Arrays.toString(syncObjTypes), dbChange.getRequestId(), count));
        }
        return recall;
    }

	/**
	 * Query SpCore for all objects of the given types (paged, optionally
	 *   above a unid per type) for a selective delete, and track the
	 *   query as pending.
	 */
	private void writeDbQueryForDeleteSelective(@NonNull ControllerState controllerState,
			@NonNull SyncObjType[] syncObjTypes,
			@CheckForNull Map<SyncObjType, Integer> requeryAboveUnidBySyncObjType)
	throws IOException {
		if (logger.isTraceEnabled())
			logger.trace(controllerState.logPrefix + "writeDbQueryForDeleteSelective" +
					" syncObjTypes=" + syncObjTypes.length +
					(syncObjTypes.length == 1 ? " - " + syncObjTypes[0] : ""));
		SpCoreProto.SpCoreMessage.Builder m = SpCoreProto.SpCoreMessage.newBuilder();
		m.setType(SpCoreProto.SpCoreMessage.Type.DB_QUERY);
		SpCoreProto.DbQuery.Builder dbQuery = SpCoreProto.DbQuery.newBuilder();
		// Each query takes a fresh id from the per-controller counter. The DB_CHANGE response is
		// matched back to this entry through that id.
		dbQuery.setRequestId(controllerState.nextDbQueryRequestId.getAndIncrement());
		for (SyncObjType syncObjType : syncObjTypes) {
			Domain2SpCore.setDbQueryAll(dbQuery, syncObjType.domainClass);
		    SpCoreProto.PaginationReq.Builder pagination = SpCoreProto.PaginationReq.newBuilder();
		    // Results come back in pages of at most 100 per type. aboveUnid lets a requery
		    // continue after the last unid already received for that type.
		    pagination.setPageSize(DELETE_SELECTIVE_PAGE_SIZE);
			Integer queryAboveUnid =
				requeryAboveUnidBySyncObjType == null
					? null
					: requeryAboveUnidBySyncObjType.get(syncObjType);
		    if (queryAboveUnid != null)
		    	pagination.setAboveUnid(queryAboveUnid);
			Domain2SpCore.setDbQueryPagination(dbQuery, syncObjType.domainClass, pagination);
		}
		m.setDbQuery(dbQuery);
		
		if (logger.isDebugEnabled())
			logger.debug(controllerState.logPrefix +
				String.format("writeDbQueryForDeleteSelective (requestId=%s)",
					dbQuery.getRequestId()));
		// The query is written first and only then registered as pending. An IOException from the
		// write leaves no pending entry for its requestId.
		writeMessage(controllerState, m);
		
		PendingDbQuery pendingDbQuery = new PendingDbQuery(
				PendingDbQueryReason.SELECTIVE_DELETE,
				System.currentTimeMillis(),
				dbQuery.getRequestId(),
				syncObjTypes);
		// Access to pendingDbQueries is guarded by the map's own monitor. Other readers and
		// writers must lock the same object.
		synchronized (controllerState.pendingDbQueries) {
			controllerState.pendingDbQueries.put(pendingDbQuery.requestId, pendingDbQuery);
		}
	}

	/**
	 * Query SpCore for all objects of the given types, paged and optionally above a unid per type,
	 * for an upload-all. The query is tracked as pending.
	 */
	private void writeDbQueryForUploadAll(@NonNull ControllerState controllerState,
			@NonNull SyncObjType[] syncObjTypes,
			@CheckForNull Map<SyncObjType, Integer> requeryAboveUnidBySyncObjType)
	throws IOException {
		if (logger.isTraceEnabled())
			logger.trace(controllerState.logPrefix + "writeDbQueryForUploadAll" +
					" syncObjTypes=" + syncObjTypes.length +
					(syncObjTypes.length == 1 ? " - " + syncObjTypes[0] : ""));
		SpCoreProto.SpCoreMessage.Builder m = SpCoreProto.SpCoreMessage.newBuilder();
		m.setType(SpCoreProto.SpCoreMessage.Type.DB_QUERY);
		SpCoreProto.DbQuery.Builder dbQuery = SpCoreProto.DbQuery.newBuilder();
		dbQuery.setRequestId(controllerState.nextDbQueryRequestId.getAndIncrement());
		for (SyncObjType syncObjType : syncObjTypes) {
			Domain2SpCore.setDbQueryAll(dbQuery, syncObjType.domainClass);
		    SpCoreProto.PaginationReq.Builder pagination = SpCoreProto.PaginationReq.newBuilder();
		    pagination.setPageSize(UPLOAD_ALL_PAGE_SIZE);
			Integer queryAboveUnid =
				requeryAboveUnidBySyncObjType == null
					? null
					: requeryAboveUnidBySyncObjType.get(syncObjType);
		    if (queryAboveUnid != null)
		    	pagination.setAboveUnid(queryAboveUnid);
			Domain2SpCore.setDbQueryPagination(dbQuery, syncObjType.domainClass, pagination);
			if (logger.isTraceEnabled())
				logger.trace(controllerState.logPrefix + "writeDbQueryForUploadAll" +
					" (requestId=" + dbQuery.getRequestId() + "): " +
					syncObjType + " queryAboveUnid=" + queryAboveUnid);
		}
		m.setDbQuery(dbQuery);
		
		if (logger.isDebugEnabled())
			logger.debug(controllerState.logPrefix + 
				String.format("writeDbQueryForUploadAll (requestId=%s)",
					dbQuery.getRequestId()));
		writeMessage(controllerState, m);
		
		PendingDbQuery pendingDbQuery = new PendingDbQuery(
				PendingDbQueryReason.UPLOAD_ALL,
				System.currentTimeMillis(),
				dbQuery.getRequestId(),
				syncObjTypes);
		synchronized (controllerState.pendingDbQueries) {
			controllerState.pendingDbQueries.put(pendingDbQuery.requestId, pendingDbQuery);
		}
	}

	/**
	 * Marks pojoClass for delete-all in dbChange.
	 */
	private void buildDeleteAll(
			@NonNull ControllerState controllerState,
			@NonNull Session session,
			@NonNull SpCoreProto.DbChange.Builder dbChange,
			@NonNull Class<? extends IntUnique> pojoClass) {
		Domain2SpCore.setDbChangeDeleteAll(dbChange, pojoClass);
	}

	/*
	 * Whether the given remoteExtra marks an object as having been skipped
	 *   by the download filter (a filtered marker).
	 */
	static boolean isFilteredMarker(@CheckForNull String remoteExtra) {
		// This prefix must match the one filteredMarker builds and the one
		// untrackStaleFilteredElements passes. Otherwise skipped objects are no longer recognised
		// as filtered.
		return remoteExtra != null && remoteExtra.startsWith(FILTERED_MARKER_PREFIX);
	}

	/*
	 * Deterministic fingerprint ("filtered:" + 16 hex chars of SHA-256) of
	 *   the download filter inputs: the controller's account and
	 *   partition, the set of peer controller unids, and the
	 *   controller's SyncConfig name.
	 *   
	 *   A change in any of these inputs yields a different marker.
	 */
	static String filteredMarker(
			@CheckForNull Integer accountUnid,
			@CheckForNull Integer partitionUnid,
			@NonNull Set<Integer> peerControllerUnids,
			@NonNull String syncConfigName) {
		// The peer set is copied into a TreeSet so that its iteration order cannot change the
		// marker. {7, 3} and {3, 7} both render as "[3, 7]". A null account or partition unid
		// renders as "null" and still yields a stable marker.
		String inputs = "account=" + accountUnid +
			";partition=" + partitionUnid +
			";peers=" + new TreeSet<>(peerControllerUnids) +
			";syncConfig=" + syncConfigName;
		try {
			final byte[] digest = MessageDigest.getInstance("SHA-256")
				.digest(inputs.getBytes(StandardCharsets.UTF_8));
			final StringBuilder sb = new StringBuilder(FILTERED_MARKER_PREFIX);
			// Only the first 8 of the 32 digest bytes are kept. %02x prints each byte as two
			// lowercase hex digits, and a negative byte is shown unsigned, so -1 gives "ff". The
			// result is always 25 characters long, for example "filtered:" followed by
			// "0a1bff...".
			for (int i = 0; i < 8; i++)
				sb.append(String.format("%02x", digest[i]));
			return sb.toString();
		}
		catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide SHA-256, so this is not expected at runtime.
			throw new IllegalStateException(e);
		}
	}

	/*
	 * Remove sync state elements for objects previously skipped by the
	 *   download filter under a different filtered marker, so they are
	 *   re-evaluated against the current download filter.
	 */
	private void untrackStaleFilteredElements(@NonNull ControllerState controllerState) {
		final Session session = dbFacade.openSessionNoCache();
		try {
			DbFacade.beginTransactionIfNotActive(session);
			int deleted =
				controllerState.syncStateTracker.deleteSyncStateElements_RemoteExtraPrefixExcept(
					session, FILTERED_MARKER_PREFIX, controllerState.filteredMarker);
			// The delete is committed before logging, so the logged count reflects committed work.
			DbFacade.flushAndCommit(session);
			if (deleted > 0) {
				logger.info(controllerState.logPrefix +
					"untrackStaleFilteredElements: download filter inputs changed (" +
					controllerState.filteredMarker + "): untracked " + deleted +
					" previously skipped object(s) for re-evaluation");
			}
		}
		finally {
			// The session is closed whether or not the commit succeeded.
			dbFacade.closeSession(session);
		}
	}

	/**
	 * Controller account / partition / peer-controller filter.
	 */
	static class ControllerStateObjectFilter implements SpCoreObjectFilter {
		@NonNull ControllerState controllerState;

		/**
		 * Instantiates a new controller state object filter.
		 *
		 * @param controllerState the controller state
		 */
		public ControllerStateObjectFilter(ControllerState controllerState) {
			this.controllerState = controllerState;
		}

		/**
		 * Unids of the peer controllers whose Devs are not filtered out.
		 */
		private Set<Integer> getPeerControllerUnids() {
			// Returns the controller state's own set, so later changes to it show up here.
			return controllerState.peerControllerUnids;
		}

		/**
		 * Compare account unid if applicable and compare partition unid if
		 *   applicable
		 */
		@Override
		public boolean skipDueToFilter(Object o) {
	/*
	 * Filter on the account if there is one: an AccountLinked object
	 *   without an account is skipped unless a null account means all
	 *   accounts.
	 */
			if (controllerState.evtAccountRef != null &&
					controllerState.evtAccountRef.getUnid() != null &&
					o instanceof AccountLinked) {
				Account a = ((AccountLinked)o).getAccount();
				// An account with a null unid is not compared, so the object passes this check.
				if (a == null && ! DriverBase.nullAccountMeansAllAccounts(o))
					return true;
				if (a != null && a.getUnid() != null &&
						! a.getUnid().equals(controllerState.evtAccountRef.getUnid()))
					return true;
			}
			/*
			 * Filter on the partition if it's a partitioned object: If the object
			 *   is not Partitioned, then we don't filter.
			 */
			if (controllerState.evtPartitionRef != null &&
					controllerState.evtPartitionRef.getUnid() != null &&
					o instanceof Partitioned) {
				Partition p = ((Partitioned)o).getPartition();
				// Objects with no partition, or a partition without a unid, pass this check.
				if (p != null && p.getUnid() != null &&
						! p.getUnid().equals(controllerState.evtPartitionRef.getUnid()))
					return true;
			}
			/*
			 * For Devs other than controlled areas, dev groups and elevator
			 *   floors: skip unless the controller we're communicating with,
			 *   or a peer IO controller, is in the Dev's physical parent chain.
			 */
			if (o instanceof Dev &&
					((Dev)o).getDevType() != DevType.CONTROLLED_AREA &&
					((Dev)o).getDevType() != DevType.DEV_GROUP &&
					((Dev)o).getDevType() != DevType.ELEVATOR_FLOOR) {
				// Every Dev filter check requires a controllerUnid.
				if (controllerState.controllerUnid == null)
					throw new IllegalStateException("ControllerState has null controllerUnid");
				int controllerUnid = controllerState.controllerUnid;
				boolean controllerOrDescendant = false;
				Dev dev = (Dev)o;
				// The walk starts at the object itself, so the controller's own Dev passes.
				for (; dev != null; dev = dev.getPhysicalParent()) {
					if (NullSafe.equals(controllerUnid, dev.getUnid())) {
						controllerOrDescendant = true;
						break;
					}
				}
				if (! controllerOrDescendant) {
					// Don't reject the Dev if it belongs to a peer IO controller
					for (dev = (Dev)o; dev != null; dev = dev.getPhysicalParent()) {
						if (dev.getDevType() != DevType.IO_CONTROLLER)
							continue;
						if (getPeerControllerUnids().contains(dev.getUnid()))
							return false;
					}
					
					return true;
					
				}
			}
			if (o instanceof SoftwareUpdate) {
				final SoftwareUpdate softwareUpdate = (SoftwareUpdate)o;
				if (softwareUpdate.getDevPlatform() == null) {
					/*
					 * Reject SoftwareUpdates without a DevPlatform.
					 */
					if (logger.isDebugEnabled())
						logger.debug("skipDueToFilter: no DevPlatform: returning true for " +
							new SoftwareUpdateRef(softwareUpdate));
					return true;
				}
				// Only ALLEGION_ENGAGE passes. Any other platform is skipped unless a case is
				// added here.
				switch (softwareUpdate.getDevPlatform()) {
				/*
				 * Platforms listed here are not skipped
				 */
				case ALLEGION_ENGAGE:
					if (logger.isDebugEnabled())
						logger.debug("skipDueToFilter: devPlatform=" + softwareUpdate.getDevPlatform() +
							": returning false for " + new SoftwareUpdateRef(softwareUpdate));
					return false;
				default:
					if (logger.isDebugEnabled())
						logger.debug("skipDueToFilter: devPlatform=" + softwareUpdate.getDevPlatform() +
							": returning true for " + new SoftwareUpdateRef(softwareUpdate));
					return true;
				}
			}
			
			/*
			 * Skip BioSampleData if there is no SyncConfig, the parent sample
			 *   has no technology, or the controller's SyncConfig does not
			 *   support the technology of the parent sample.
			 */
			if (o instanceof BioSampleData) {
				final BioSampleData bioSampleData = (BioSampleData)o;
				final BioSample bioSample = bioSampleData.getSample();
				final BioTechnology technology = bioSample == null ? null :
					bioSample.getTechnology();
				// A null syncConfig skips all BioSampleData.
				if (controllerState.syncConfig == null ||
						technology == null ||
						! controllerState.syncConfig.supportedBioTechnologies.contains(technology)) {
					if (logger.isDebugEnabled())
						logger.debug(controllerState.logPrefix +
							"skipDueToFilter: biometric technology " + technology +
							" not usable by " + (controllerState.syncConfig == null ?
								"(null syncConfig)" :
								controllerState.syncConfig.name) +
							": skipping BioSampleData");
					return true;
				}
			}
			
			return false;
		}
	};

	/**
	 * Build download all.
	 *
	 * @param controllerState the controller state
	 * @param session the session
	 * @param dbChange the db change
	 * @param pojoClass the pojo class
	 * @param syncUpdateSpecs the sync update specs
	 */
	private void buildDownloadAll(
			@NonNull ControllerState controllerState,
			@NonNull Session session,
			@NonNull SpCoreProto.DbChange.Builder dbChange,
			@NonNull Class<? extends IntUnique> pojoClass,
			@NonNull List<SyncUpdateSpec> syncUpdateSpecs) {
		// Delete-all is set before any additions, so objects that end up skipped or unconvertable
		// are left out of the resulting set.
		Domain2SpCore.setDbChangeDeleteAll(dbChange, pojoClass);
		@SuppressWarnings("unchecked")
		final List<IntUnique> list =
			(List<IntUnique>)DbFacade.addAccountCriteriaIfApplicable(
				controllerState.evtAccountRef,
				session.createCriteria(pojoClass),
				pojoClass).list();
		if (logger.isDebugEnabled())
			logger.debug(controllerState.logPrefix + 
				String.format("buildDownloadAll (requestId=%s): %s: count=%d",
					dbChange.getRequestId(),
					pojoClass.getSimpleName(),
					list.size()));
		for (IntUnique o : list) {
			/*
			 * Skip sub-types that the controller's SyncConfig does not download.
			 */
			final boolean skipDueToSubType;
			{
				boolean skip = false;
				final SyncObjSubType syncObjSubType = SyncObjSubType.forObjectIfSyncObj(o);
				if (syncObjSubType != null && 
					(! controllerState.syncConfig.downloadTypes.subTypes.contains(syncObjSubType)))
					skip = true;
				skipDueToSubType = skip;
			}

			/*
			 * Filter download-all objects.  A skipped object is omitted but
			 *   still tracked in SyncState by calling buildSyncUpdateSpecUpdate
			 */
			final boolean skipped =
				skipDueToSubType ||
				controllerState.objectFilter.skipDueToFilter(o);
			if (! skipped) {
				try {
					if (logger.isDebugEnabled())
						logger.debug(controllerState.logPrefix +
							String.format("buildDownloadAll (requestId=%s): %s: adding %s",
								dbChange.getRequestId(),
								pojoClass.getSimpleName(),
								Logging.toRefString(o)));
					controllerState.domain2SpCore.addToDbChange(dbChange, o);
				}
				catch (SkipDomainObjectException e) {
					if (logger.isDebugEnabled())
						logger.debug(controllerState.logPrefix +
							String.format("buildDownloadAll (requestId=%s): %s: SkipDomainObjectException for %s: %s",
								dbChange.getRequestId(),
								pojoClass.getSimpleName(),
								Logging.toRefString(o),
								e));
				}
				catch (UnconvertableDomainObjectException e) {
					/*
					 * Log UnconvertableDomainObjectException as warn
					 *   so we don't miss
					 */
					logger.warn(String.format(
							"buildDownloadAll (requestId=%s): %s: UnconvertableDomainObjectException for %s: %s",
							dbChange.getRequestId(),
							pojoClass.getSimpleName(),
							Logging.toRefString(o),
							e));
				}
			}
			// Every listed object yields a spec, whether or not it was skipped, so SyncState
			// covers the whole list.
			syncUpdateSpecs.add(buildSyncUpdateSpecUpdate(controllerState, o, skipped));
		}
	}

	/**
	 * Generate a pending SyncEvt for a CRED or CRED_HOLDER build, but only
	 *   when sync-event tracking is enabled.  Returns null when
	 *   not applicable.
	 * @param controllerState Per-controller state (provides EvtDevRef/EvtAccountRef).
	 * @param syncEvtTrackingEnabled whether sync-event tracking is enabled
	 *   for the destination controller.
	 * @param syncObjType CRED or CRED_HOLDER only; others
	 *   are silently ignored (return null).
	 * @param o The domain object instance if already loaded (or null when only
	 *   the unid is available and we need a sparse EvtRef).
	 * @param objUnid unid of the synced object (used for a sparse EvtRef when
	 *   o is null).
	 * @param isDelete true to generate SyncEvtCode.UNSYNC (deletion), false
	 *   for SyncEvtCode.SYNC (upsert).
	 */
	@CheckForNull
	private SyncEvt buildPendingSyncEvt(@NonNull ControllerState controllerState,
			boolean syncEvtTrackingEnabled,
			@NonNull SyncObjType syncObjType,
			@CheckForNull IntUnique o,
			@CheckForNull Integer objUnid,
			boolean isDelete) {
		// The tracking check runs before the type check. The debug log is written only for CRED or
		// CRED_HOLDER.
		if (! syncEvtTrackingEnabled) {
			if ((syncObjType == SyncObjType.CRED || syncObjType == SyncObjType.CRED_HOLDER) &&
					logger.isDebugEnabled())
				logger.debug(controllerState.logPrefix +
					"buildPendingSyncEvt: syncEvtTracking not enabled (DB) " +
					"for controller unid=" + controllerState.controllerUnid +
					" -- suppressing " + syncObjType + " SyncEvt for " +
					(o instanceof Cred ? Logging.toRefString((Cred)o) :
						o instanceof CredHolder ? Logging.toRefString((CredHolder)o) :
						"objUnid=" + objUnid));
			return null;
		}
		if (syncObjType != SyncObjType.CRED && syncObjType != SyncObjType.CRED_HOLDER)
			return null;
		final SyncEvt syncEvt = new SyncEvt();
		// The sync time is when the event is built, not when the controller applies the change.
		syncEvt.setSyncDateTime(new DateTime());
		syncEvt.setSyncEvtCode(isDelete ? SyncEvtCode.UNSYNC : SyncEvtCode.SYNC);
		syncEvt.setSyncObjType(syncObjType);
		syncEvt.setDestDevRef(controllerState.evtDevRef);
		syncEvt.setEvtAccountRef(controllerState.evtAccountRef);
		/*
		 * Use a full EvtRef when the object is loaded, otherwise a sparse
		 *   EvtRef holding only objUnid (if given).
		 */
		if (syncObjType == SyncObjType.CRED) {
			final Cred cred = o instanceof Cred ? (Cred)o : null;
			if (cred != null) {
				syncEvt.setEvtCredRef(new EvtCredRef(cred));
				if (cred.getCredHolder() != null)
					syncEvt.setEvtCredHolderRef(new EvtCredHolderRef(cred.getCredHolder()));
				// Only a loaded object supplies objVersion. Sparse refs carry a unid only. With no
				// object and no objUnid, the event has no object ref at all.
				syncEvt.setObjVersion(cred.getVersion());
			}
			else if (objUnid != null) {
				EvtCredRef sparseRef = new EvtCredRef();
				sparseRef.setUnid(objUnid);
				syncEvt.setEvtCredRef(sparseRef);
			}
		}
		else {
			final CredHolder credHolder = o instanceof CredHolder ? (CredHolder)o : null;
			if (credHolder != null) {
				syncEvt.setEvtCredHolderRef(new EvtCredHolderRef(credHolder));
				syncEvt.setObjVersion(credHolder.getVersion());
			}
			else if (objUnid != null) {
				EvtCredHolderRef sparseRef = new EvtCredHolderRef();
				sparseRef.setUnid(objUnid);
				syncEvt.setEvtCredHolderRef(sparseRef);
			}
		}
		return syncEvt;
	}

	/**
	 * buildSyncUpdateSpecUpdate that marks skipped objects with the
	 *   filtered marker
	 */
	private SyncUpdateSpec buildSyncUpdateSpecUpdate(@NonNull ControllerState controllerState, @NonNull IntUnique o,
			boolean skipped) {
		// The base spec comes from the SyncConfig overload. Only remoteExtra is changed here.
		final SyncUpdateSpec spec = buildSyncUpdateSpecUpdate(controllerState.syncConfig, o);
		if (skipped)
			spec.remoteExtra = controllerState.filteredMarker;
		return spec;
	}

	/*
	 * Handle credential children
	 */
	SyncUpdateSpec buildSyncUpdateSpecUpdate(@NonNull SpCoreSyncConfig syncConfig, @NonNull IntUnique o) {
		SyncUpdateSpec spec = SyncUpdateSpec.buildUpdate(o, null, null);
		/*
		 * For a credential, add its cred holder as a child when the
		 *   SyncConfig links CRED_HOLDER to CRED.
		 */
		if (spec.objType == SyncObjType.CRED) {
			// A type with no linkedTypes entry yields null, and no child is added.
			final Set<SyncObjType> linkedSyncObjTypes = syncConfig.downloadTypes.linkedTypes.get(spec.objType);
			if (linkedSyncObjTypes != null && linkedSyncObjTypes.contains(SyncObjType.CRED_HOLDER)) {
				final Cred cred = (Cred)o;
				// A cred without a holder gets no children list from this method.
				if (cred.getCredHolder() != null) {
					spec.children = new ArrayList<>();
					spec.children.add(SyncUpdateSpec.buildUpdate(cred.getCredHolder(), null, null));
				}
			}
		}
		return spec;
	}

	/*
	* Write DB_CHANGE messages corresponding to all objects of a given class.
	*/
	private void buildAndWriteDownloadAll_SingleDbChangeMessages(@NonNull ControllerState controllerState,
		@NonNull Session session, @NonNull Class<? extends IntUnique> pojoClass)
	throws IOException 
	{
		// Build and write initial DB_CHANGE that will delete all objects of the given type.
			
		SpCoreProto.SpCoreMessage.Builder out = SpCoreProto.SpCoreMessage.newBuilder();
		out.setType(SpCoreProto.SpCoreMessage.Type.DB_CHANGE);
		SpCoreProto.DbChange.Builder dbChange = createDbChangeBuilder(controllerState);
		// The delete-all message is written before any per-object message, so the receiver clears
		// the type before the objects are re-added. Its requestId is not put into
		// pendingDbChanges.
		Domain2SpCore.setDbChangeDeleteAll(dbChange, pojoClass);
		out.setDbChange(dbChange);
		writeMessage(controllerState, out);
		
		List<? extends IntUnique> list = 
			DbFacade.addAccountCriteriaIfApplicable(
				controllerState.evtAccountRef, session.createCriteria(pojoClass), pojoClass)
			.list();
		
		if (logger.isDebugEnabled()) logger.debug(controllerState.logPrefix + String.format("buildAndWriteDownloadAll_SingleDbChangeMessages: %s: count=%d", 
			pojoClass.getSimpleName(), list.size()));
		
		// One DB_CHANGE message per object.
		for(@NonNull IntUnique obj : list)
		{
			out = SpCoreProto.SpCoreMessage.newBuilder();
			out.setType(SpCoreProto.SpCoreMessage.Type.DB_CHANGE);
			dbChange = createDbChangeBuilder(controllerState);
			
			boolean skipped = false;
			
			SyncObjSubType syncObjSubType = SyncObjSubType.forObjectIfSyncObj(obj);
			// A sync object whose subtype is not in the download types is skipped without
			// consulting the object filter.
			if (syncObjSubType != null && !controllerState.syncConfig.downloadTypes.subTypes.contains(syncObjSubType)) skipped = true;
			else skipped = controllerState.objectFilter.skipDueToFilter(obj);

			// Skipped objects still get their own DB_CHANGE (with no object added), a requestId
			// and a pending entry, with skipped=true in the sync spec.
			if (!skipped)
			{
				try
				{
					if (logger.isDebugEnabled()) logger.debug(controllerState.logPrefix + String.format(
						"buildAndWriteDownloadAll_SingleDbChangeMessages (requestId=%s): %s: adding %s", 
						dbChange.getRequestId(), pojoClass.getSimpleName(), Logging.toRefString(obj)));
					controllerState.domain2SpCore.addToDbChange(dbChange, obj);
				}
				catch (SkipDomainObjectException e)
				{
					if (logger.isDebugEnabled()) logger.debug(controllerState.logPrefix + String.format(
						"buildAndWriteDownloadAll_SingleDbChangeMessages (requestId=%s): %s: SkipDomainObjectException for %s: %s",
						dbChange.getRequestId(), pojoClass.getSimpleName(), Logging.toRefString(obj), e));
				}
				catch (UnconvertableDomainObjectException e)
				{
					logger.warn(String.format(
						"buildAndWriteDownloadAll_SingleDbChangeMessages (requestId=%s): %s: UnconvertableDomainObjectException for %s: %s",
						dbChange.getRequestId(), pojoClass.getSimpleName(), Logging.toRefString(obj), e));
				}
			}

			out.setDbChange(dbChange);
			writeMessage(controllerState, out);
			// Each PendingDbChange holds the spec of its own object only.
			List<SyncUpdateSpec> syncUpdateSpecs = new ArrayList<>();
			syncUpdateSpecs.add(buildSyncUpdateSpecUpdate(controllerState, obj, skipped));
			
			PendingDbChange pendingDbChange = new PendingDbChange(System.currentTimeMillis(), dbChange.getRequestId(), syncUpdateSpecs);
			
			synchronized(controllerState.pendingDbChanges)
			{
				if (logger.isTraceEnabled()) logger.trace(controllerState.logPrefix + String.format(
					"buildAndWriteDownloadAll_SingleDbChangeMessages (requestId=%s): %s: adding to pendingDbChanges", 
					pendingDbChange.requestId, pojoClass.getSimpleName()));
				
				controllerState.pendingDbChanges.put(pendingDbChange.requestId, pendingDbChange);
			}
		}
	}

	private void writePullFileChunkReq(@NonNull ControllerState controllerState) 
		throws IOException 
	{
		// Drop pull files whose destination has failed.
		reapFailedPullFileDeliveries(controllerState);
		for (PullFileState state : controllerState.pullFiles)
		{
			// Only issue a chunk request for this state if the destination can accept more data.
			if (state.exception == null && isReadyForMore(state.destination))
			{
				writePullFileChunkReq(controllerState, state);
				// At most one request per call; the first ready state in pullFiles order wins.
				return;
			}
		}		
	}

	/*
	 * Scan pull-file states and drop any whose streaming destination has failed, recording the
	 * failure as the state's exception.
	 */
	private void reapFailedPullFileDeliveries(@NonNull ControllerState controllerState)
	{
		Iterator<PullFileState> i = controllerState.pullFiles.iterator();
		while (i.hasNext())
		{
			PullFileState s = i.next();
			Exception failure = getDeliveryFailure(s.destination);
			// Only the first failure is recorded. The state is removed without onException or
			// runOnCompletion being called here.
			if (s.exception == null && failure != null)
			{
				// A connection dropped/timed-out mid-transfer is logged without a stack trace.
				if (isTransientSocketDrop(failure))
					logger.warn(controllerState.logPrefix + "pull file " + s.filename
						+ ": destination connection dropped or timed out mid-transfer: " + failure);
				else
					logger.error(controllerState.logPrefix + "pull file " + s.filename + ": destination failed: " + failure, failure);
				s.exception = failure;
				i.remove();
			}
		}
	}

	/*
	 * True if the destination can accept another chunk. Anything other than a
	 * SpCoreAsyncPullDestination is always ready.
	 */
	private static boolean isReadyForMore(@NonNull Object destination)
	{
		// Only an async destination can refuse more data.
		return !(destination instanceof SpCoreAsyncPullDestination) 
			|| ((SpCoreAsyncPullDestination) destination).isReadyForMore();
	}

	/*
	 * True once the async destination has delivered all bytes read so far. Anything other than a
	 * SpCoreAsyncPullDestination is always drained.
	 */
	private static boolean isDrainedForResume(@NonNull Object destination)
	{
		return !(destination instanceof SpCoreAsyncPullDestination) 
			|| ((SpCoreAsyncPullDestination) destination).isDrainedForResume();
	}

	/*
	 * Returns the destination's delivery failure, or null if it has not failed or is not a
	 * SpCoreAsyncPullDestination.
	 */
	@CheckForNull
	private static Exception getDeliveryFailure(@NonNull Object destination)
	{
		return (destination instanceof SpCoreAsyncPullDestination) 
			? ((SpCoreAsyncPullDestination) destination).getFailure() : null;
	}

	/*
	 * True when no pull-file chunk request is pending and some pull file without an exception
	 * has a destination that is ready for more data or has failed.
	 */
	private boolean needPullFileWork(@NonNull ControllerState controllerState)
	{
		// Only one pull chunk request is outstanding at a time across all pull files.
		if (controllerState.pullFiles.isEmpty()) return false;
		
		synchronized(controllerState.pendingPullFileChunkReqs)
		{
			if (!controllerState.pendingPullFileChunkReqs.isEmpty()) return false;
		}
		
		for (PullFileState state : controllerState.pullFiles)
		{
			// A failed destination also counts as work, so that writePullFileChunkReq runs the
			// reaper for it.
			if (state.exception == null
				&& (isReadyForMore(state.destination) || getDeliveryFailure(state.destination) != null))
				return true;
		}
		
		return false;
	}

	private void writePullFileChunkReq(@NonNull ControllerState controllerState, 
		PullFileState state) 
	throws IOException
	{
		if (logger.isTraceEnabled()) logger.trace(controllerState.logPrefix + "writePullFileChunkReq");
		
		SpCoreProto.SpCoreMessage.Builder out = SpCoreProto.SpCoreMessage.newBuilder();
		out.setType(SpCoreProto.SpCoreMessage.Type.PULL_FILE_CHUNK_REQ);
		
		SpCoreProto.PullFileChunkReq.Builder req = SpCoreProto.PullFileChunkReq.newBuilder();
		long requestId = controllerState.nextPullFileChunkRequestId.getAndIncrement();
		req.setRequestId(requestId);
		req.setCategory(state.category);
		req.setFilename(state.filename);
		// The most bytes one response may carry. This is the same value as the push chunk size.
		req.setMaxLength(FILE_CHUNK_SIZE);
		req.setOffset(state.offset);
		
		out.setPullFileChunkReq(req);

		if (logger.isDebugEnabled()) logger.debug(controllerState.logPrefix + String.format("writePullFileChunkReq (requestId=%s)", req.getRequestId()));		
		
		writeMessage(controllerState, out);
		
		PendingPullFileChunkReq pendingReq = 
			new PendingPullFileChunkReq(state, requestId, System.currentTimeMillis(), state.offset);
		synchronized(controllerState.pendingPullFileChunkReqs)
		{
			controllerState.pendingPullFileChunkReqs.put(requestId, pendingReq);
		}
	}

	protected void onPullFileChunkResp(ControllerState controllerState, @NonNull SpCoreProto.SpCoreMessage in, 
		@NonNull SessionHolder sessionHolder) 
	throws Exception
	{
		SpCoreProto.PullFileChunkResp resp = in.getPullFileChunkResp();		
		
		if (logger.isDebugEnabled()) logger.debug(controllerState.logPrefix + String.format("onPullFileChunkResp: requestId=%d", 
			resp.getRequestId()));
		
		PendingPullFileChunkReq pendingReq;
		synchronized(controllerState.pendingPullFileChunkReqs)
		{
			// Removing the entry means a second response with the same id takes the no-match
			// branch.
			pendingReq = controllerState.pendingPullFileChunkReqs.remove(resp.getRequestId());
		}
		
		if (pendingReq != null)
		{
			int chunkSize = ((resp.getBytes() == null) ? 0 : resp.getBytes().size());
			// Anything but an explicit true counts as not at eof.
			boolean eof = NullSafe.equals(resp.getEof(), true);
			
			if (resp.getException() != null && !resp.getException().isEmpty())
			{
				logger.warn(controllerState.logPrefix + String.format("onPullFileChunkResp: requestId=%d, exception=%s",
					resp.getRequestId(), resp.getException()));
				pendingReq.state.exception = new Exception(resp.getException());
				pendingReq.state.destination.onException(pendingReq.state.exception);			
			}
			else
			{	
				if (logger.isDebugEnabled()) logger.debug(controllerState.logPrefix + String.format(
					"onPullFileChunkResp: requestId=%d chunkSize=%d eof=%s", resp.getRequestId(), chunkSize, eof));
				
				if (chunkSize > 0) 
				{
					try
					{
						// The bytes go to the state's current offset, which advances only after a
						// successful non-final chunk.
						pendingReq.state.destination.onBytes(resp.getBytes().toByteArray(), pendingReq.state.offset);
					}
					catch (Exception e)
					{
						// A client socket drop or timeout mid-transfer is logged without a stack trace.
						if (isTransientSocketDrop(e))
							logger.warn(controllerState.logPrefix + "onPullFileChunkResp: requestId=" 
								+ resp.getRequestId() + ": destination connection dropped or timed out mid-transfer: " + e);
						else
							logger.error(controllerState.logPrefix + "onPullFileChunkResp: requestId=" 
								+ resp.getRequestId() + ": " + e, e);
						pendingReq.state.exception = e;
						notifyPullFileException(controllerState.logPrefix, pendingReq.state, e);
					}
				}
			}

			// onEof runs whenever eof is set, even if this response carried an exception or
			// onBytes failed.
			if (eof)
			{
				pendingReq.state.destination.onEof();
				logger.info(controllerState.logPrefix + "onPullFileChunkResp: requestId=" 
					+ resp.getRequestId() + ": EOF, complete.");
			}
			
			// A failed or finished transfer leaves pullFiles here. The completion callback gets
			// the exception, or null on success.
			if (pendingReq.state.exception != null || eof)
			{
				controllerState.pullFiles.remove(pendingReq.state);
				if (pendingReq.state.runOnCompletion != null)
					pendingReq.state.runOnCompletion.onPullFileComplete(sessionHolder, pendingReq.state.exception);
			}
			else
			{
				// Example: offset 0 plus a 130071-byte chunk makes the next request start at
				// 130071.
				pendingReq.state.offset += chunkSize;
			}
		}
		else
		{
			logger.warn(controllerState.logPrefix + String.format(
				"onPullFileChunkResp: requestId=%d, no matching PendingPullFileChunkReq", resp.getRequestId()));
		}
	}

	/*
	 * True when the throwable's cause chain contains a transient client socket condition -- a
	 * dropped connection or a timeout -- rather than another failure.
	 */
	static boolean isTransientSocketDrop(Throwable e)
	{
		// A cause that refers to itself ends the walk instead of looping.
		for (Throwable t = e; t != null; t = (t.getCause() == t) ? null : t.getCause()) 
		{
			if (t instanceof EofException || t instanceof TimeoutException)
				return true;
			// Plain IOExceptions are matched by message text, since they carry no more specific
			// type.
			if (t instanceof IOException && t.getMessage() != null
				&& (t.getMessage().contains("Broken pipe") || t.getMessage().contains("Connection reset")))
				return true;
		}
		return false;
	}

	/**
	 * Writes pulled bytes by appending them to a local file.
	 */
	static class FileDestination implements PullFileDestination
	{
		public final File destinationFile;

		public FileDestination(File destinationFile) { this.destinationFile = destinationFile; }

		public void onBytes(byte[] bytes, long offset) throws Exception
		{
			FileOutputStream fos = null;
			try
			{
				File f = this.destinationFile;
				// Offset 0 means a transfer is starting, so an existing file is deleted rather
				// than appended to.
				if (f.exists() && offset == 0 && !f.delete()) 
					throw new IOException("Failed to delete: " + f);
				
				if (!f.exists()) 
				{
					f.getParentFile().mkdirs();
					f.createNewFile();
				}
				
				// Chunks must arrive in order. Example: after two chunks of 130071 bytes, the file
				// must be 260142 bytes long before the third is appended.
				if (f.length() != offset) 
					throw new Exception("Expected file length of " + offset + ", was: " + f.length());
				
				fos = new FileOutputStream(f, true);
				fos.write(bytes);
				fos.flush();
			}
			finally
			{
				if (fos != null) fos.close();
			}
		}

		/**
		 * Nothing is done here, so bytes already written stay in the file.
		 */
		public void onException(Exception e) { }

		public void onEof()
		{
			logger.info("wrote " + this.destinationFile.length() + " bytes to: " + this.destinationFile.getAbsolutePath());
		}
	}

	/*
	 * Write the next chunk of the first push file that has not failed.
	 */
	private void writePushFileChunkReq(@NonNull ControllerState controllerState, SessionHolder sessionHolder) 
		throws IOException
	{		
		for (PushFileState state : controllerState.pushFiles)
		{
			if (state.exception == null)
			{
				writePushFileChunkReq(controllerState, state, sessionHolder);
				// Only the first push file without an exception gets a chunk per call.
				break;
			}
		}		
	}

	private void writePushFileChunkReq(@NonNull ControllerState controllerState, 
		PushFileState state, SessionHolder sessionHolder) 
	throws IOException
	{
		if (logger.isTraceEnabled()) logger.trace(controllerState.logPrefix + "writePushFileChunkReq");
		
		// This is the same cap as the pull chunk maxLength.
		int chunkSize = FILE_CHUNK_SIZE;
		byte[] bytes = null;
		boolean eof = false;
		
		RandomAccessFile raf = null;
		
		try
		{
			File f = state.sourceFile;
			if (!f.exists()) throw new Exception("Does not exist: " + f.getAbsolutePath());
			long fileLength = f.length();
			
			// Determine amount of data to send and whether to set the eof flag.
			if ((state.offset + chunkSize) >= fileLength)
			{
				chunkSize = (int)(fileLength - state.offset);
				eof = true;
			}
			
			// An offset past the end of the file makes the difference negative. It is clamped to
			// 0, so no bytes are read and nothing is sent.
			if (chunkSize <= 0)
				chunkSize = 0;
			else
			{
				bytes = new byte[chunkSize];
				raf = new RandomAccessFile(f, "r");
				raf.seek(state.offset);
				raf.readFully(bytes);
			}
		}
		catch (Exception e)
		{
			logger.error(controllerState.logPrefix + "writePushFileChunkReq: " + e, e);
			state.exception = e;
		}
		finally
		{
			try
			{
				if (raf != null) raf.close();
			}
			catch (Exception e)
			{
				logger.warn(e, e);
			}
		}
		
		// These are recorded even when no request is written, including on failure or a
		// zero-length chunk.
		state.eof = eof;
		state.mostRecentChunkSize = chunkSize;
		
		// Only a read that succeeded and is non-empty is sent; its offset is state.offset, which
		// is not advanced here.
		if (state.exception == null && chunkSize > 0 && bytes != null)
		{
			SpCoreProto.SpCoreMessage.Builder out = SpCoreProto.SpCoreMessage.newBuilder();
			out.setType(SpCoreProto.SpCoreMessage.Type.PUSH_FILE_CHUNK_REQ);
			
			SpCoreProto.PushFileChunkReq.Builder req = SpCoreProto.PushFileChunkReq.newBuilder();
			long requestId = controllerState.nextPushFileChunkRequestId.getAndIncrement();
			req.setRequestId(requestId);
			req.setCategory(state.category);
			req.setFilename(state.destFilename);
			req.setOffset(state.offset);
			
			// IMPORTANT: set mostRecentChunkSize here!
			state.mostRecentChunkSize = chunkSize;
			
			req.setBytes(ByteString.copyFrom(bytes));
			req.setEof(eof);
			
			out.setPushFileChunkReq(req);

			if (logger.isDebugEnabled()) logger.debug(controllerState.logPrefix + String.format("writePushFileChunkReq (requestId=%s)", 
				req.getRequestId()));		
			
			writeMessage(controllerState, out);
			
			PendingPushFileChunkReq pendingReq = 
				new PendingPushFileChunkReq(state, requestId, System.currentTimeMillis(), state.offset);
			synchronized(controllerState.pendingPushFileChunkReqs)
			{
				controllerState.pendingPushFileChunkReqs.put(requestId, pendingReq);
			}
		}
		
		if (state.exception != null)
		{
			// Remove data structures for this file to prevent more data from being sent.
			controllerState.pushFiles.remove(state);
			
			// If this is an UPGRADE, then mark the update as failed.
			if (state.reason == PushFileReason.UPGRADE)
			{
				Session session = sessionHolder.getOrOpenSession();
				// An already-active transaction is joined rather than restarted.
				DbFacade.beginTransactionIfNotActive(session);
				// A null devRef means a controller-wide update, so the controller itself is the
				// device.
				Dev dev = ((state.devRef != null) ? session.load(Dev.class, state.devRef.getUnid()) : controllerState.controller);
				
				// Only change aspect state for controller-wide update, not device-specific update.
				if (state.devRef == null)
					dbFacade.changeDevAspectState(controllerState.logPrefix, session, dev,
						new DevAspectStateDelta[] { new ActivityStateDelta(DevAspect.SOFTWARE_UPDATE, ActivityState.INACTIVE) }); 			

				// The failure event is saved for both controller-wide and device-specific
				// upgrades, carrying the source filename.
				dbFacade.saveEvt(controllerState.logPrefix, session, new EvtBuilder(EvtCode.SOFTWARE_UPDATE_FAILED)
					.dev(dev).evtAccountRef(controllerState.evtAccountRef).evtPartitionRef(controllerState.evtPartitionRef)
					.data(state.sourceFilename));
			}			
			
			return;
		}
	}

    protected void onPushFileChunkResp(ControllerState controllerState, @NonNull SpCoreProto.SpCoreMessage in, @NonNull SessionHolder sessionHolder) throws Exception {
        SpCoreProto.PushFileChunkResp resp = in.getPushFileChunkResp();
        if (logger.isDebugEnabled())
            logger.debug(controllerState.logPrefix + String.format("onPushFileChunkResp: requestId=%d", resp.getRequestId()));
        // Each response consumes its pending request; a duplicate or unknown requestId finds
        // nothing and is only logged.
        PendingPushFileChunkReq pendingReq;
        synchronized (controllerState.pendingPushFileChunkReqs) {
            pendingReq = controllerState.pendingPushFileChunkReqs.remove(resp.getRequestId());
        }
        if (pendingReq == null) {
            logger.warn(controllerState.logPrefix + String.format("onPushFileChunkResp: requestId=%d, no matching PendingPushFileChunkReq", resp.getRequestId()));
            return;
        }
        // A device-reported error marks the whole push as failed; the branch below then drops it
        // without advancing the offset.
        if (resp.getException() != null && !resp.getException().isEmpty()) {
            logger.warn(controllerState.logPrefix + String.format("onPushFileChunkResp: requestId=%d, exception=%s", resp.getRequestId(), resp.getException()));
            pendingReq.state.exception = new Exception(resp.getException());
        }
        if (pendingReq.state.eof && logger.isDebugEnabled())
            logger.debug(controllerState.logPrefix + "onPushFileChunkResp: requestId=" + resp.getRequestId() + ": wrote " + pendingReq.state.sourceFile.length() + " bytes from: " + pendingReq.state.sourceFile.getAbsolutePath());
        // A failed push is removed and not retried here. For upgrades the event is raised against
        // the device named by devRef, or the controller when devRef is null; only in the
        // controller case is its SOFTWARE_UPDATE activity reset to INACTIVE.
        if (pendingReq.state.exception != null) {
            controllerState.pushFiles.remove(pendingReq.state);
            if (pendingReq.state.reason == PushFileReason.UPGRADE) {
                Session session = sessionHolder.getOrOpenSession();
                DbFacade.beginTransactionIfNotActive(session);
                Dev dev;
                if (pendingReq.state.devRef != null)
                    dev = session.load(Dev.class, pendingReq.state.devRef.getUnid());
                else
                    dev = controllerState.controller;
                if (pendingReq.state.devRef == null)
                    dbFacade.changeDevAspectState(controllerState.logPrefix, session, dev, new DevAspectStateDelta[]{new ActivityStateDelta(DevAspect.SOFTWARE_UPDATE, ActivityState.INACTIVE)});
                dbFacade.saveEvt(controllerState.logPrefix, session, new EvtBuilder(EvtCode.SOFTWARE_UPDATE_FAILED).dev(dev).evtAccountRef(controllerState.evtAccountRef).evtPartitionRef(controllerState.evtPartitionRef).data(pendingReq.state.sourceFilename));
            }
            return;
        }
        // Completion is acted on only once the chunk marked eof has been acknowledged without
        // error.
        if (pendingReq.state.eof) {
            if (pendingReq.state.reason == PushFileReason.UPGRADE) {
                UpgradeState upgradeState = new UpgradeState(pendingReq.state.destFilename, pendingReq.state.devRef, pendingReq.state.contentHash);
                synchronized (controllerState.upgrades) {
                    controllerState.upgrades.add(upgradeState);
                }
            } else if (pendingReq.state.reason == PushFileReason.DEVICE_FILE_TRANSFER) {
                DeviceFileTransferState deviceFileTransferState = new DeviceFileTransferState(pendingReq.state.destFilename, pendingReq.state.devRef, pendingReq.state.externalFileType);
                synchronized (controllerState.deviceFileTransfers) {
                    controllerState.deviceFileTransfers.add(deviceFileTransferState);
                }
            } else if (pendingReq.state.reason == PushFileReason.INSTALL_PUBLIC_KEY) {
                // After a key push completes, all database metadata is queried; the pending entry
                // is stored under the same requestId so the DB_QUERY response can be matched to
                // INSTALL_PUBLIC_KEY.
                SpCoreProto.SpCoreMessage.Builder out = SpCoreProto.SpCoreMessage.newBuilder();
                out.setType(SpCoreProto.SpCoreMessage.Type.DB_QUERY);
                SpCoreProto.DbQuery.Builder dbQuery = SpCoreProto.DbQuery.newBuilder();
                dbQuery.setRequestId(controllerState.nextDbQueryRequestId.getAndIncrement());
                dbQuery.setDbMetadataAll(true);
                out.setDbQuery(dbQuery);
                writeMessage(controllerState, out);
                final PendingDbQuery pendingDbQuery = new PendingDbQuery(PendingDbQueryReason.INSTALL_PUBLIC_KEY, System.currentTimeMillis(), dbQuery.getRequestId(), new SyncObjType[0]);
                synchronized (controllerState.pendingDbQueries) {
                    controllerState.pendingDbQueries.put(pendingDbQuery.requestId, pendingDbQuery);
                }
            } else if (pendingReq.state.reason == PushFileReason.RESTORE_BACKUP) {
                // Failures building or sending the restore action are only logged; the push is
                // still removed below.
                try {
                    logger.info(controllerState.logPrefix + "transfer of backup file " + pendingReq.state.sourceFilename + " complete, initiating CONTROLLER_RESTORE_BACKUP DevAction");
                    SpCoreProto.SpCoreMessage.Builder out = SpCoreProto.SpCoreMessage.newBuilder();
                    out.setType(SpCoreProto.SpCoreMessage.Type.DEV_ACTION_REQ);
                    SpCoreProto.DevActionReq.Builder devActionReq = SpCoreProto.DevActionReq.newBuilder();
                    devActionReq.setRequestId(controllerState.nextDevActionRequestId.getAndIncrement());
                    devActionReq.setDevActionType(controllerState.domain2SpCore.toDevActionType(DevActionType.CONTROLLER_RESTORE_BACKUP));
                    devActionReq.setDevUnid(PRIMARY_CONTROLLER_SELF_UNID);
                    devActionReq.setDevActionParams(controllerState.domain2SpCore.toDevActionParams(new RestoreBackupDevActionParams(pendingReq.state.destFilename)));
                    out.setDevActionReq(devActionReq);
                    writeMessage(controllerState, out);
                } catch (Exception e) {
                    logger.error(controllerState.logPrefix + "onPushFileChunkResp: " + e, e);
                }
            }
        }
        // On success the offset advances by the acknowledged chunk's size, so the next chunk
        // starts right after it; a 4096 byte chunk at offset 8192 moves it to 12288.
        if (pendingReq.state.eof) {
            controllerState.pushFiles.remove(pendingReq.state);
        } else {
            pendingReq.state.offset += pendingReq.state.mostRecentChunkSize;
        }
    }

    private boolean anyNeedPullStreamControl(@NonNull ControllerState controllerState) {
        Set<PullStreamState> pullStreams = controllerState.pullStreams;
        for (PullStreamState pullStreamState : pullStreams) {
            if (needPullStreamControl(pullStreamState))
                return true;
        }
        return false;
    }

    private boolean needPullStreamControl(@NonNull PullStreamState pullStreamState) {
        return pullStreamState.nextFlowControl != null;
    }

    /**
     * Streams already failed or at eof are skipped, the same rules the reap applies, so this never
     * reports a failure the reap would not act on and a stream is closed for a failed destination
     * only once.
     */
    private boolean anyFailedPullStreamDelivery(@NonNull ControllerState controllerState) {
        Set<PullStreamState> pullStreams = controllerState.pullStreams;
        for (PullStreamState pullStreamState : pullStreams) {
            if (pullStreamState.exception != null)
                continue;
            if (pullStreamState.eof)
                continue;
            final Exception deliveryFailure = getDeliveryFailure(pullStreamState.destination);
            if (deliveryFailure != null)
                return true;
        }
        return false;
    }

    /**
     * The destination's failure becomes the stream's exception and a CLOSE is queued, overwriting
     * any pending flow change.
     */
    private void reapFailedPullStreamDeliveries(@NonNull ControllerState controllerState) {
        Set<PullStreamState> pullStreams = controllerState.pullStreams;
        for (PullStreamState pullStreamState : pullStreams) {
            final Exception deliveryFailure = getDeliveryFailure(pullStreamState.destination);
            if (pullStreamState.exception != null)
                continue;
            if (pullStreamState.eof)
                continue;
            if (deliveryFailure != null) {
                logger.info(controllerState.logPrefix + "pull stream " + pullStreamState.streamId + ": destination failed, closing: " + deliveryFailure);
                pullStreamState.exception = deliveryFailure;
                pullStreamState.nextFlowControl = SpCoreProto.StreamFlowControl.StreamFlowControl_CLOSE;
            }
        }
    }

    private static boolean supportsPullStreamFlowControl(@NonNull ControllerState controllerState) {
        return controllerState.protocolCapabilities != null && controllerState.protocolCapabilities.getSupportsPullStreamFlowControl();
    }

    @CheckForNull
    private static SpCoreProto.StreamFlowControl getPullStreamFlowChange(@NonNull ControllerState controllerState, @NonNull PullStreamState pullStreamState) {
        if (pullStreamState.eof)
            return null;
        if (pullStreamState.exception != null)
            return null;
        // A pending control, such as a CLOSE, is never replaced by a flow change; the change is
        // reconsidered only after the pending one has been written.
        if (pullStreamState.nextFlowControl != null)
            return null;
        // Flow changes are never sent unless the handshake reported the capability; null
        // protocolCapabilities counts as unsupported.
        if (!supportsPullStreamFlowControl(controllerState))
            return null;
        // STOP is chosen only while running and the destination is not ready for more; RESUME only
        // while paused and the destination has drained. The two directions test different
        // destination conditions.
        if (!pullStreamState.paused && !isReadyForMore(pullStreamState.destination)) {
            return SpCoreProto.StreamFlowControl.StreamFlowControl_STOP_CONTINUOUS;
        } else if (pullStreamState.paused && isDrainedForResume(pullStreamState.destination)) {
            return SpCoreProto.StreamFlowControl.StreamFlowControl_RESUME_CONTINUOUS;
        }
        return null;
    }

    private boolean anyPullStreamFlowChange(@NonNull ControllerState controllerState) {
        for (PullStreamState pullStreamState : controllerState.pullStreams) {
            final SpCoreProto.StreamFlowControl flowChange = getPullStreamFlowChange(controllerState, pullStreamState);
            if (flowChange != null)
                return true;
        }
        return false;
    }

    private void updatePullStreamFlowControl(@NonNull ControllerState controllerState) {
        for (PullStreamState pullStreamState : controllerState.pullStreams) {
            final SpCoreProto.StreamFlowControl flowChange = getPullStreamFlowChange(controllerState, pullStreamState);
            if (flowChange == null)
                continue;
            if (logger.isDebugEnabled())
                logger.debug(controllerState.logPrefix + "pull stream " + pullStreamState.streamId + ": " + flowChange);
            pullStreamState.nextFlowControl = flowChange;
            // paused follows the last queued change: true after STOP_CONTINUOUS, false after
            // RESUME_CONTINUOUS.
            pullStreamState.paused = flowChange == SpCoreProto.StreamFlowControl.StreamFlowControl_STOP_CONTINUOUS;
        }
    }

    private void writePullStreamControl(@NonNull ControllerState controllerState) throws IOException {
        // At most one control message is written per call, for the first stream found with one
        // pending; the others wait for later calls.
        for (PullStreamState pullStreamState : controllerState.pullStreams) {
            if (needPullStreamControl(pullStreamState)) {
                writePullStreamControl(controllerState, pullStreamState);
                break;
            }
        }
        // Closed streams are collected first and removed after the loop, because removing from the
        // set while iterating it would throw ConcurrentModificationException. A stream whose last
        // control was CLOSE is dropped whether or not that control was actually written.
        Set<PullStreamState> closed = new HashSet<PullStreamState>();
        for (PullStreamState pullStreamState : controllerState.pullStreams) {
            if (pullStreamState.lastPullStreamControl != null && pullStreamState.lastPullStreamControl.getFlowControl() == SpCoreProto.StreamFlowControl.StreamFlowControl_CLOSE) {
                if (logger.isDebugEnabled())
                    logger.debug(controllerState.logPrefix + String.format("writePullStreamControl (streamId=%s): closed, removing.", pullStreamState.streamId));
                closed.add(pullStreamState);
            }
        }
        controllerState.pullStreams.removeAll(closed);
    }

    private void writePullStreamControl(@NonNull ControllerState controllerState, PullStreamState pullStreamState) throws IOException {
        if (pullStreamState.nextFlowControl == null)
            throw new IllegalStateException("No nextFlowControl");
        if (logger.isTraceEnabled())
            logger.trace(controllerState.logPrefix + "writePullStreamControl");
        SpCoreProto.SpCoreMessage.Builder out = SpCoreProto.SpCoreMessage.newBuilder();
        out.setType(SpCoreProto.SpCoreMessage.Type.PULL_STREAM_CONTROL);
        SpCoreProto.PullStreamControl.Builder req = SpCoreProto.PullStreamControl.newBuilder();
        req.setStreamId(pullStreamState.streamId);
        // The push stream id rides only on the first control message for a stream; once
        // lastPullStreamControl is set it is never repeated.
        if (pullStreamState.pushStreamId != null && pullStreamState.lastPullStreamControl == null) {
            req.setPushStreamId(pullStreamState.pushStreamId);
        }
        req.setCategory(pullStreamState.category);
        req.setPath(pullStreamState.path);
        // Headers go out once, with the first control message. A header with several values
        // becomes one key/value pair per value, in list order.
        if (!pullStreamState.headersSent) {
            if (pullStreamState.headers != null) {
                for (Map.Entry<String, List<String>> e : pullStreamState.headers.entrySet()) {
                    for (String v : e.getValue()) {
                        SpCoreProtoData.KeyValuePair.Builder kvpBuilder = SpCoreProtoData.KeyValuePair.newBuilder();
                        kvpBuilder.setKeyStr(e.getKey());
                        kvpBuilder.setValueStr(v);
                        req.addKeyValuePairs(kvpBuilder);
                    }
                }
            }
            pullStreamState.headersSent = true;
        }
        req.setMaxLength(2000);
        req.setFlowControl(pullStreamState.nextFlowControl);
        out.setPullStreamControl(req);
        if (!pullStreamState.eof) {
            if (logger.isDebugEnabled())
                logger.debug(controllerState.logPrefix + String.format("writePullStreamControl (streamId=%s): %s", req.getStreamId(), req.getFlowControl()));
            writeMessage(controllerState, out);
        }
        // Cleared and recorded even when eof suppressed the write, so a CLOSE queued after eof
        // still marks the stream as closed and the next sweep removes it without sending anything
        // to the controller.
        pullStreamState.nextFlowControl = null;
        pullStreamState.lastPullStreamControl = req.build();
    }

    @CheckForNull
    protected static Map<String, String> getKeyValuePairs(@NonNull SpCoreProto.StreamChunk resp) {
        if (resp.getKeyValuePairsList() != null && !resp.getKeyValuePairsList().isEmpty()) {
            final Map<String, String> result = new HashMap<String, String>();
            for (SpCoreProtoData.KeyValuePair kvp : resp.getKeyValuePairsList()) {
                result.put(kvp.getKeyStr(), kvp.getValueStr());
            }
            return result;
        } else {
            return null;
        }
    }

    protected void onStreamChunk(ControllerState controllerState, SpCoreProto.SpCoreMessage in, @NonNull SessionHolder sessionHolder) throws Exception {
        SpCoreProto.StreamChunk chunk = in.getStreamChunk();
        if (logger.isDebugEnabled())
            logger.debug(controllerState.logPrefix + String.format("onStreamChunk: streamId=%d", chunk.getStreamId()));
        PullStreamState pullStreamState = null;
        for (PullStreamState s : controllerState.pullStreams) {
            if (s.streamId == chunk.getStreamId()) {
                pullStreamState = s;
                break;
            }
        }
        if (pullStreamState == null) {
            logger.warn(controllerState.logPrefix + "onStreamChunk: streamId=" + chunk.getStreamId() + ": no matching PullStreamState");
            return;
        }
        if (chunk.getException() != null && !chunk.getException().isEmpty()) {
            logger.warn(controllerState.logPrefix + String.format("onStreamChunk: streamId=%d, exception=%s", chunk.getStreamId(), chunk.getException()));
            pullStreamState.exception = toException(chunk);
            pullStreamState.nextFlowControl = SpCoreProto.StreamFlowControl.StreamFlowControl_CLOSE;
            pullStreamState.destination.onException(pullStreamState.exception);
            return;
        }
        long expectedSequenceNo;
        if (pullStreamState.lastSequenceNo == null) {
            expectedSequenceNo = 0;
        } else {
            expectedSequenceNo = pullStreamState.lastSequenceNo + 1;
        }
        // Sequence numbers start at 0 and must rise by exactly one per chunk. A gap or a repeat
        // closes the stream and reports to the destination, and nothing from that chunk is
        // delivered.
        if (chunk.getSequenceNo() != expectedSequenceNo) {
            logger.warn(controllerState.logPrefix + "onStreamChunk: streamId=" + chunk.getStreamId() + ": expected sequenceNo=" + expectedSequenceNo + ": " + chunk.getSequenceNo());
            pullStreamState.exception = new Exception("sequenceNo out of order");
            pullStreamState.nextFlowControl = SpCoreProto.StreamFlowControl.StreamFlowControl_CLOSE;
            pullStreamState.destination.onException(pullStreamState.exception);
            return;
        }
        // Sequence and offset advance before delivery, so a chunk whose delivery throws still
        // counts toward both.
        pullStreamState.lastSequenceNo = chunk.getSequenceNo();
        pullStreamState.offset += chunk.getBytes().size();
        // EOF counts only when the optional field is present and true; an absent field means more
        // chunks follow.
        if (chunk.getEofPresenceCase() == SpCoreProto.StreamChunk.EofPresenceCase.EOF && chunk.getEof()) {
            if (logger.isDebugEnabled())
                logger.debug(controllerState.logPrefix + "onPushFileChunkResp: streamId=" + chunk.getStreamId() + ": eof");
            pullStreamState.eof = true;
        }
        try {
            Map<String, String> keyValuePairs = getKeyValuePairs(chunk);
            // An empty chunk is passed on only when it carries key/value pairs. An empty chunk
            // marked eof still reaches onEof below.
            if (chunk.getBytes().size() != 0) {
                pullStreamState.destination.onBytes(chunk.getBytes().toByteArray(), keyValuePairs);
            } else if (keyValuePairs != null && !keyValuePairs.isEmpty()) {
                pullStreamState.destination.onBytes(new byte[0], keyValuePairs);
            }
            // CLOSE is queued so the next control sweep drops the stream; because eof is set, that
            // control message is not written.
            if (pullStreamState.eof) {
                pullStreamState.destination.onEof();
                pullStreamState.nextFlowControl = SpCoreProto.StreamFlowControl.StreamFlowControl_CLOSE;
            }
        } catch (IOException e) {
            logger.info(controllerState.logPrefix + "onStreamChunk: streamId=" + chunk.getStreamId() + ": onBytes threw: " + e);
            pullStreamState.exception = e;
            pullStreamState.nextFlowControl = SpCoreProto.StreamFlowControl.StreamFlowControl_CLOSE;
            pullStreamState.destination.onException(pullStreamState.exception);
            return;
        } catch (Exception e) {
            logger.warn(controllerState.logPrefix + "onStreamChunk: streamId=" + chunk.getStreamId() + ": onBytes threw: " + e, e);
            pullStreamState.exception = e;
            pullStreamState.nextFlowControl = SpCoreProto.StreamFlowControl.StreamFlowControl_CLOSE;
            pullStreamState.destination.onException(pullStreamState.exception);
            return;
        }
    }

    /**
     * Turns a non-empty exception string into an exception. "HTTP response: 404 Not Found" splits
     * the remainder on whitespace, parses "404" and returns
     * HttpStatusCodeException.forStatusCode(404). A non-numeric first token, a code outside 100 to
     * 599, or any other text yields a plain Exception carrying the full string. Null or empty
     * input throws IllegalArgumentException, so callers check first.
     */
    static Exception toException(SpCoreProto.StreamChunk chunk) {
        final String exceptionStr = chunk.getException();
        if (exceptionStr != null && !exceptionStr.isEmpty()) {
            // "HTTP response: <status code> ..." maps to an HttpStatusCodeException
            String prefix = "HTTP response: ";
            if (exceptionStr.startsWith(prefix)) {
                String remainder = exceptionStr.substring(prefix.length());
                if (logger.isTraceEnabled())
                    logger.trace("remainder: " + remainder);
                // A second space after the prefix leaves an empty first token, which fails to
                // parse and falls through to the plain Exception.
                String split[] = remainder.split("\\s");
                if (logger.isTraceEnabled())
                    logger.trace("split: " + Arrays.toString(split));
                if (split.length > 0) {
                    String statusCodeStr = split[0];
                    Integer statusCode = null;
                    try {
                        statusCode = Integer.parseInt(statusCodeStr);
                    } catch (NumberFormatException e) {
                        logger.warn("Invalid numeric status code: " + statusCodeStr);
                    }
                    if (statusCode != null) {
                        if (statusCode < 100 || statusCode > 599)
                            logger.warn("Unknown HTTP status code: " + statusCode);
                        else
                            return HttpStatusCodeException.forStatusCode(statusCode);
                    }
                }
            } else {
                logger.info("Unknown exception string: " + exceptionStr);
            }
            return new Exception(exceptionStr);
        } else {
            throw new IllegalArgumentException();
        }
    }

    private boolean anyNeedPushStreamControl(@NonNull ControllerState controllerState) {
        for (PushStreamState pushStreamState : controllerState.pushStreams) {
            if (needPushStreamControl(pushStreamState))
                return true;
        }
        return false;
    }

	private boolean needPushStreamControl(@NonNull PushStreamState state)
	{
		return !state.pushStreamControlSent;
	}

	private boolean anyNeedPushStreamChunk(@NonNull ControllerState controllerState)
	{
		for(PushStreamState state:controllerState.pushStreams)
		{
			if(needPushStreamChunk(state))
				return true;
		}
		return false;
	}

	private boolean needPushStreamChunk(@NonNull PushStreamState state)
	{
		// A push stream wants chunks only after its control message has gone out, and until eof or
		// a failure.
		return !needPushStreamControl(state) && !state.eof && state.exception==null;
	}

	/**
	 * Sends at most one PushStreamControl per call, then prunes every stream that hit eof or
	 * failed. Pruning goes through a separate set so the list is not changed while it is iterated.
	 */
	private void writePushStreamControl(@NonNull ControllerState controllerState)
		throws IOException
	{
		// Find one that needs a PushStreamControl.
		for(PushStreamState state:controllerState.pushStreams)
		{
			if(needPushStreamControl(state))
			{
				writePushStreamControl(controllerState,state);
				break;
			}
		}
		// Remove any that are closed (eof or otherwise).
		Set<PushStreamState> closed= new HashSet<>();
		for(PushStreamState state:controllerState.pushStreams)
		{
			if(state.eof || state.exception!=null)
			{
				if(logger.isDebugEnabled())
					logger.debug(controllerState.logPrefix+String.format(
						"writePushStreamControl (streamId=%s): closed, removing.",state.streamId));
				closed.add(state);
			}
		}
		controllerState.pushStreams.removeAll(closed);
	}

	private void writePushStreamControl(@NonNull ControllerState controllerState,PushStreamState state)
		throws IOException
	{
		// Each push stream gets exactly one PushStreamControl, and only after it are chunks sent
		// for that stream.
		if(state.pushStreamControlSent)
			throw new IllegalStateException("pushStreamControlSent");
		
		if(logger.isTraceEnabled())
			logger.trace(controllerState.logPrefix+"writePushStreamControl");
		
		SpCoreProto.SpCoreMessage.Builder out=SpCoreProto.SpCoreMessage.newBuilder();
		out.setType(SpCoreProto.SpCoreMessage.Type.PUSH_STREAM_CONTROL);
		
		SpCoreProto.PushStreamControl.Builder req=SpCoreProto.PushStreamControl.newBuilder();
		req.setStreamId(state.streamId);
		req.setCategory(state.category);
		req.setPath(state.path);
		
		// A header with several values becomes one key/value pair per value, repeating the key.
		if(state.headers!=null)
		{
			for(Map.Entry<String,List<String>> e:state.headers.entrySet())
			{
				for(String v:e.getValue())
				{
					SpCoreProtoData.KeyValuePair.Builder kvpBuilder=SpCoreProtoData.KeyValuePair.newBuilder();
					kvpBuilder.setKeyStr(e.getKey());
					kvpBuilder.setValueStr(v);
					req.addKeyValuePairs(kvpBuilder);
				}
			}
		}
		
		if(state.pullStreamId!=null)
		{
			req.setPullStreamId(state.pullStreamId);
		}
		
		out.setPushStreamControl(req);
		
		writeMessage(controllerState,out);
		// The flag is set only after a successful write, so a failed write leaves this stream
		// first in line on the next call.
		state.pushStreamControlSent= true;
	}

	private void writePushStreamChunk(@NonNull ControllerState controllerState)
		throws IOException
	{
		// Find one that needs a StreamChunk.
		for(PushStreamState state:controllerState.pushStreams)
		{
			if(needPushStreamChunk(state))
			{
				writePushStreamChunk(controllerState,state);
				break;
			}
		}
	}

	private void writePushStreamChunk(@NonNull ControllerState controllerState,PushStreamState state)
		throws IOException
	{
		if(logger.isTraceEnabled())
			logger.trace(controllerState.logPrefix+"writePushStreamChunk");
		
		int available;
		try
		{
			available= state.is.available();
		}
		catch(IOException e)
		{
			// A read failure is kept on the stream rather than thrown. That stops further chunks,
			// and the next writePushStreamControl pass removes the stream.
			state.exception= e;
			return;
		}
		if(logger.isTraceEnabled())
			logger.trace(controllerState.logPrefix+"writePushStreamChunk: available="+available);
		
		// If nothing is available before reading, the stream is marked eof without sending a
		// chunk. The peer then gets no eof-flagged chunk for it.
		if(available==0)
		{
			// Nothing available: treat as end of stream.
			logger.info(controllerState.logPrefix+"writePushStreamChunk: available="+available);
			state.eof= true;
			return;
		}
		
		SpCoreProto.SpCoreMessage.Builder out=SpCoreProto.SpCoreMessage.newBuilder();
		out.setType(SpCoreProto.SpCoreMessage.Type.STREAM_CHUNK);
		
		SpCoreProto.StreamChunk.Builder req=SpCoreProto.StreamChunk.newBuilder();
		
		// Sequence numbers start at 0 on the first chunk of a stream and go up by one per chunk
		// written.
		int sequenceNo;
		if(state.lastSequenceNo==null)
			sequenceNo= 0;
		else
			sequenceNo= state.lastSequenceNo+1;
		
		req.setStreamId(state.streamId);
		req.setSequenceNo(sequenceNo);
		
		// Chunks are capped at 2048 bytes, so a stream with 5000 bytes available goes out as 2048,
		// 2048 and 904 over three calls. Only one chunk is sent per call.
		int chunkSize=(available>MAX_PUSH_STREAM_CHUNK_SIZE) ? MAX_PUSH_STREAM_CHUNK_SIZE : available;
		byte[] buf=new byte[chunkSize];
		int read;
		try
		{
			read=state.is.read(buf);
		}
		catch(IOException e)
		{
			state.exception= e;
			return;
		}
		if(logger.isTraceEnabled())
			logger.trace(controllerState.logPrefix+"writePushStreamChunk: read="+read);
		
		int availableAfter=state.is.available();
		if(logger.isTraceEnabled())
			logger.trace(controllerState.logPrefix+"writePushStreamChunk: availableAfter="+availableAfter);
		// The chunk that empties the stream is flagged eof and still carries its data. No empty
		// trailing chunk is sent in that case.
		boolean eof=(availableAfter==0);
		
		req.setBytes(ByteString.copyFrom(buf,0,read));
		req.setEof(eof);
		
		out.setStreamChunk(req);
		
		// Sequence number, offset and last chunk advance only after writeMessage returns. If the
		// write throws, lastSequenceNo is unchanged.
		writeMessage(controllerState,out);
		state.lastStreamChunk= req.build();
		state.offset+= read;
		state.lastSequenceNo= sequenceNo;
		
		if(eof)
		{
			logger.info(controllerState.logPrefix+"writePushStreamChunk: streamId="+state.streamId+" sequenceNo="+
				sequenceNo+": setting eof=true");
			state.eof= true;
		}
	}

	protected void onStreamChunkResp(ControllerState controllerState,SpCoreProto.SpCoreMessage in,
		@NonNull SessionHolder sessionHolder)
		throws Exception
	{
		SpCoreProto.StreamChunkResp resp=in.getStreamChunkResp();
		if(resp.getStreamIdPresenceCase()!=SpCoreProto.StreamChunkResp.StreamIdPresenceCase.STREAMID)
		{
			logger.warn(controllerState.logPrefix+"onStreamChunkResp: missing streamId");
			return;
		}
		long streamId=resp.getStreamId();
		
		logger.info(controllerState.logPrefix+"onStreamChunkResp: streamId="+streamId+" sequenceNo="+
			resp.getSequenceNo());
		
		PushStreamState pushStreamState=null;
		for(PushStreamState state:controllerState.pushStreams)
		{
			if(NullSafe.equals(state.streamId,streamId))
			{
				pushStreamState= state;
				break;
			}
		}
		if(pushStreamState==null)
		{
			logger.warn(controllerState.logPrefix+"onStreamChunkResp: no PushStreamState for streamId="+streamId);
			return;
		}
		
		// A non-blank exception from the peer marks the push stream failed. It is then dropped on
		// the next writePushStreamControl pass.
		if(resp.getExceptionPresenceCase()==SpCoreProto.StreamChunkResp.ExceptionPresenceCase.EXCEPTION &&
			!NullSafe.isNullOrBlank(resp.getException()))
		{
			String exception=resp.getException();
			logger.warn(controllerState.logPrefix+"onStreamChunkResp: streamId="+streamId+" category="+
				pushStreamState.category+": exception: "+exception);
			pushStreamState.exception= new Exception(exception);
		}
		else if(pushStreamState.eof)
		{
			if(logger.isDebugEnabled())
				logger.debug(controllerState.logPrefix+"onStreamChunkResp: streamId="+streamId+" category="+
					pushStreamState.category+": eof");
			
			if(isHttpStreamCategory(pushStreamState.category) && pushStreamState.pullStreamId!=null)
			{
				PullStreamState pullStreamState=null;
				for(PullStreamState s:controllerState.pullStreams)
				{
					if(s.streamId==pushStreamState.pullStreamId)
					{
						pullStreamState= s;
						break;
					}
				}
				if(pullStreamState==null)
				{
					logger.warn(controllerState.logPrefix+"onStreamChunkResp: streamId="+streamId+
						": pullStreamId="+pushStreamState.pullStreamId+" not found");
					return;
				}
				if(pullStreamState.nextFlowControl!=null)
				{
					logger.warn(controllerState.logPrefix+"onStreamChunkResp: streamId="+streamId+
						": pullStreamId="+pushStreamState.pullStreamId+": nextFlowControl already set");
					return;
				}
				
				logger.info(controllerState.logPrefix+"onStreamChunkResp: streamId="+streamId+
					": pullStreamId="+pushStreamState.pullStreamId+" will be started now");
				// This is where a paired pull stream gets started. It starts only once the push
				// side has reached eof and the peer has answered without an exception.
				pullStreamState.nextFlowControl= SpCoreProto.StreamFlowControl.StreamFlowControl_START_CONTINUOUS;
			}
		}
	}

	/**
	 * Sends at most one upgrade request per call: the first upgrade without an exception. Failed
	 * upgrades are removed in the inner method, so they do not block later ones.
	 */
	protected void writeUpgradeReq(@NonNull ControllerState controllerState,@NonNull SessionHolder sessionHolder)
		throws IOException
	{
		for(UpgradeState state:controllerState.upgrades)
		{
			if(state.exception==null)
			{
				writeUpgradeReq(controllerState,state,sessionHolder);
				break;
			}
		}
	}

	private void writeUpgradeReq(@NonNull ControllerState controllerState,@NonNull UpgradeState state,
		@NonNull SessionHolder sessionHolder)
		throws IOException
	{
		if(logger.isTraceEnabled())
			logger.trace(controllerState.logPrefix+"writeUpgradeReq");
		try
		{
			SpCoreProto.SpCoreMessage.Builder out=SpCoreProto.SpCoreMessage.newBuilder();
			out.setType(SpCoreProto.SpCoreMessage.Type.UPGRADE_REQ);
			
			SpCoreProto.UpgradeReq.Builder req=SpCoreProto.UpgradeReq.newBuilder();
			// The id is taken before the request is built. A request that fails before it is
			// written still uses up an id, so ids can have gaps.
			long requestId= controllerState.nextUpgradeRequestId.getAndIncrement();
			req.setRequestId(requestId);
			req.setFilename(state.filename);
			if(state.contentHash!=null)
				req.setContentHash(state.contentHash);
			if(state.devRef!=null)
			{
				// A device-targeted upgrade needs the controller to report the capability as both
				// present and true. Otherwise the upgrade fails here.
				if(controllerState.protocolCapabilities.getSupportsUpgradeReqByDevUnidPresenceCase()!=SpCoreProto.ProtocolCapabilities.SupportsUpgradeReqByDevUnidPresenceCase.SUPPORTSUPGRADEREQBYDEVUNID ||
					!controllerState.protocolCapabilities.getSupportsUpgradeReqByDevUnid())
					throw new Exception("!supportsUpgradeReqByDevUnid");
				
				int devUnid;
				// In upload mode the device unid sent is the one recovered from the tag via
				// extractRemoteUnid, not the local unid. A blank tag or a null result fails the
				// request.
				if(controllerState.upload)
				{
					if(NullSafe.isNullOrBlank(state.devRef.getTag()))
						throw new Exception("Cannot determine Dev unid from upload, without tag: "+state.devRef);
					Integer extractedRemoteUnid=extractRemoteUnid(state.devRef.getTag());
					if(extractedRemoteUnid==null)
						throw new Exception("Cannot determine Dev unid from upload, extractRemoteUnid returned null: "+
							state.devRef);
					devUnid= extractedRemoteUnid;
				}
				else
				{
					devUnid= state.devRef.getUnid();
				}
				req.setDevUnid(devUnid);
			}
			out.setUpgradeReq(req);
			
			logger.info(controllerState.logPrefix+String.format("writeUpgradeReq (requestId=%s)%s",
				req.getRequestId(),(state.devRef==null) ? "" : " (devRef="+state.devRef+")"));
			writeMessage(controllerState,out);
			
			// The pending entry is recorded only after the write succeeds, keyed by request id, so
			// onUpgradeResp can match the reply. The map is always accessed under its own lock.
			PendingUpgradeReq pendingReq= new PendingUpgradeReq(state,requestId,System.currentTimeMillis());
			
			synchronized(controllerState.pendingUpgradeReqs)
			{
				controllerState.pendingUpgradeReqs.put(requestId,pendingReq);
			}
		}
		catch(Exception e)
		{
			logger.error(controllerState.logPrefix+"writeUpgradeReq: "+e,e);
			state.exception= e;
		}
		// Failure path: the upgrade is dropped and a SOFTWARE_UPDATE_FAILED event carrying the
		// filename is saved. The SOFTWARE_UPDATE aspect is reset to INACTIVE only when the upgrade
		// targets the controller itself (devRef null).
		if(state.exception!=null)
		{
			// Fail UpgradeState.
			controllerState.upgrades.remove(state);
			Session session=sessionHolder.getOrOpenSession();
			DbFacade.beginTransactionIfNotActive(session);
			// Session.load returns a proxy without querying. A missing Dev row only surfaces when
			// the proxy is used.
			Dev dev=(state.devRef!=null) ? session.load(Dev.class,state.devRef.getUnid()) : controllerState.controller;
			if(state.devRef==null)
			{
				dbFacade.changeDevAspectState(controllerState.logPrefix,session,dev,
					new DevAspectStateDelta[]{new ActivityStateDelta(DevAspect.SOFTWARE_UPDATE,ActivityState.INACTIVE)});
			}
			dbFacade.saveEvt(controllerState.logPrefix,session,new EvtBuilder(EvtCode.SOFTWARE_UPDATE_FAILED).dev(dev).
				evtAccountRef(controllerState.evtAccountRef).evtPartitionRef(controllerState.evtPartitionRef).
				data(state.filename));
		}
	}

	protected void writeDeviceFileTransferReq(@NonNull ControllerState controllerState,
		@NonNull SessionHolder sessionHolder)
		throws IOException
	{
		for(DeviceFileTransferState state:controllerState.deviceFileTransfers)
		{
			if(state.exception==null)
			{
				writeDeviceFileTransferReq(controllerState,state,sessionHolder);
				break;
			}
		}
	}

	/**
	 * A transfer without devRef is for the connected controller itself and goes without a devUnid,
	 * as an UPGRADE_REQ does.
	 */
	private void writeDeviceFileTransferReq(@NonNull ControllerState controllerState,
		@NonNull DeviceFileTransferState state,@NonNull SessionHolder sessionHolder)
		throws IOException
	{
		if(logger.isTraceEnabled())
			logger.trace(controllerState.logPrefix+"writeDeviceFileTransferReq");
		try
		{
			SpCoreProto.SpCoreMessage.Builder out=SpCoreProto.SpCoreMessage.newBuilder();
			out.setType(SpCoreProto.SpCoreMessage.Type.DEVICE_FILE_TRANSFER_REQ);
			
			SpCoreProto.DeviceFileTransferReq.Builder req=SpCoreProto.DeviceFileTransferReq.newBuilder();
			long requestId= controllerState.nextDeviceFileTransferRequestId.getAndIncrement();
			req.setRequestId(requestId);
			req.setFilename(state.filename);
			int devUnid;
			if(state.devRef==null)
				devUnid=0;
			else if(controllerState.upload)
			{
				if(NullSafe.isNullOrBlank(state.devRef.getTag()))
					throw new Exception("Cannot determine Dev unid from upload, without tag: "+state.devRef);
				Integer extractedRemoteUnid=extractRemoteUnid(state.devRef.getTag());
				if(extractedRemoteUnid==null)
					throw new Exception("Cannot determine Dev unid from upload, extractRemoteUnid returned null: "+
						state.devRef);
				devUnid= extractedRemoteUnid;
			}
			else
			{
				devUnid= state.devRef.getUnid();
			}
			req.setDevUnid(devUnid);
			if(state.externalFileType!=null)
				req.setExternalFileType(state.externalFileType);
			out.setDeviceFileTransferReq(req);
			
			logger.info(controllerState.logPrefix+String.format("writeDeviceFileTransferReq (requestId=%s) (devRef=%s)",
				req.getRequestId(),state.devRef));
			writeMessage(controllerState,out);
			
			PendingDeviceFileTransferReq pendingReq= new PendingDeviceFileTransferReq(state,requestId,
				System.currentTimeMillis());
			
			synchronized(controllerState.pendingDeviceFileTransferReqs)
			{
				controllerState.pendingDeviceFileTransferReqs.put(requestId,pendingReq);
			}
		}
		catch(Exception e)
		{
			logger.error(controllerState.logPrefix+"writeDeviceFileTransferReq: "+e,e);
			state.exception= e;
		}
		// Failure path: the transfer is dropped and a DEVICE_FILE_TRANSFER_FAILED event carrying
		// the filename is saved against the device.
		if(state.exception!=null)
		{
			// Fail DeviceFileTransferState.
			controllerState.deviceFileTransfers.remove(state);
			Session session=sessionHolder.getOrOpenSession();
			DbFacade.beginTransactionIfNotActive(session);
			Dev dev=(state.devRef!=null) ? session.load(Dev.class,state.devRef.getUnid()) : controllerState.controller;
			dbFacade.saveEvt(controllerState.logPrefix,session,
				new EvtBuilder(EvtCode.DEVICE_FILE_TRANSFER_FAILED).dev(dev).
				evtAccountRef(controllerState.evtAccountRef).evtPartitionRef(controllerState.evtPartitionRef).
				data(state.filename));
		}
	}

	protected void onUpgradeResp(ControllerState controllerState,@NonNull SpCoreProto.SpCoreMessage in,
		@NonNull SessionHolder sessionHolder)
		throws Exception
	{
		SpCoreProto.UpgradeResp resp=in.getUpgradeResp();
		if(logger.isDebugEnabled())
			logger.debug(controllerState.logPrefix+String.format("onUpgradeResp: requestId=%d",resp.getRequestId()));
		
		PendingUpgradeReq pendingReq;
		synchronized(controllerState.pendingUpgradeReqs)
		{
			// Removing under the lock means each request id is completed at most once. A duplicate
			// or unknown reply is logged and ignored.
			pendingReq=controllerState.pendingUpgradeReqs.remove(resp.getRequestId());
		}
		if(pendingReq==null)
		{
			logger.warn(controllerState.logPrefix+String.format(
				"onUpgradeResp: requestId=%d, no matching PendingUpgradeReq",resp.getRequestId()));
			return;
		}
		
		// Protobuf string getters return an empty string rather than null, so an empty exception
		// means success.
		if(resp.getException()!=null && !resp.getException().isEmpty())
		{
			logger.warn(controllerState.logPrefix+String.format("onUpgradeResp: requestId=%d, exception=%s",
				resp.getRequestId(),resp.getException()));
			pendingReq.state.exception= new Exception(resp.getException());
		}
		
		// Upgrade done.
		controllerState.upgrades.remove(pendingReq.state);
		
		Session session=sessionHolder.getOrOpenSession();
		DbFacade.beginTransactionIfNotActive(session);
		Dev dev=(pendingReq.state.devRef!=null) ?
			session.load(Dev.class,pendingReq.state.devRef.getUnid()) : controllerState.controller;
		if(pendingReq.state.devRef==null)
		{
			dbFacade.changeDevAspectState(controllerState.logPrefix,session,dev,
				new DevAspectStateDelta[]{new ActivityStateDelta(DevAspect.SOFTWARE_UPDATE,ActivityState.INACTIVE)});
		}
		// Controller upgrades log success or failure. Device upgrades log only failures.
		if(pendingReq.state.devRef==null || pendingReq.state.exception!=null)
		{
			// Log EvtCode.SOFTWARE_UPDATE or EvtCode.SOFTWARE_UPDATE_FAILED
			dbFacade.saveEvt(controllerState.logPrefix,session,
				new EvtBuilder((pendingReq.state.exception==null) ?
					EvtCode.SOFTWARE_UPDATE : EvtCode.SOFTWARE_UPDATE_FAILED).dev(dev).
					evtAccountRef(controllerState.evtAccountRef).evtPartitionRef(controllerState.evtPartitionRef).
					data(pendingReq.state.filename));
		}
	}

    /**
     * Completes a file transfer request. The transfer is dropped from the active set whether it
     * succeeded or failed, and a DEVICE_FILE_TRANSFER_FAILED event is saved only on failure.
     */
    protected void onDeviceFileTransferResp(
            ControllerState controllerState,
            @NonNull SpCoreProto.SpCoreMessage in,
            @NonNull SessionHolder sessionHolder
    ) throws Exception
    {
        SpCoreProto.DeviceFileTransferResp deviceFileTransferResp = in.getDeviceFileTransferResp();

        if (logger.isDebugEnabled()) {
            logger.debug(controllerState.logPrefix + String.format("onDeviceFileTransferResp: requestId=%d",
                    deviceFileTransferResp.getRequestId()));
        }

        PendingDeviceFileTransferReq pendingReq;
        synchronized (controllerState.pendingDeviceFileTransferReqs) {
            // The remove happens under the map's lock, so each requestId is consumed at most once;
            // a duplicate or late response finds nothing and is dropped below.
            pendingReq = controllerState.pendingDeviceFileTransferReqs.remove(deviceFileTransferResp.getRequestId());
        }
        if (pendingReq == null) {
            logger.warn(controllerState.logPrefix + String.format("onDeviceFileTransferResp: requestId=%d, no matching PendingDeviceFileTransferReq",
                    deviceFileTransferResp.getRequestId()));
            return;
        }

        // An empty exception string counts as success, the same as an absent one.
        if (deviceFileTransferResp.getException() != null && !deviceFileTransferResp.getException().isEmpty()) {
            logger.warn(controllerState.logPrefix + String.format("onDeviceFileTransferResp: requestId=%d, exception=%s",
                    deviceFileTransferResp.getRequestId(), deviceFileTransferResp.getException()));
            pendingReq.state.exception = new Exception(deviceFileTransferResp.getException());
        }

        // Removed on both success and failure, so a failed transfer is not left in the active set.
        controllerState.deviceFileTransfers.remove(pendingReq.state);

        Session session = sessionHolder.getOrOpenSession();
        // Joins a transaction already open on this session; nothing here commits it.
        DbFacade.beginTransactionIfNotActive(session);

        Dev dev = (pendingReq.state.devRef != null) ? session.load(Dev.class, pendingReq.state.devRef.getUnid()) : controllerState.controller;

        // Tests the state's exception rather than this response's, so an exception already
        // recorded on the state before this response also produces the failure event.
        if (pendingReq.state.exception != null) {
            dbFacade.saveEvt(
                    controllerState.logPrefix,
                    session,
                    new EvtBuilder(EvtCode.DEVICE_FILE_TRANSFER_FAILED)
                            .dev(dev)
                            .evtAccountRef(controllerState.evtAccountRef)
                            .evtPartitionRef(controllerState.evtPartitionRef)
                            .data(pendingReq.state.filename)
            );
        }
    }

    /**
     * Only logs each assertion result. A count of zero logs the count and does nothing else.
     */
    protected void onDevAspectStatePolicyAssertionResp(
            ControllerState controllerState,
            @NonNull SpCoreProto.SpCoreMessage in,
            @NonNull SessionHolder sessionHolder
    ) throws Exception
    {
        int devAspectStatePolicyAssertionRespCount = in.getDevAspectStatePolicyAssertionRespCount();

        logger.info(controllerState.logPrefix
                + "onDevAspectStatePolicyAssertionResp: devAspectStatePolicyAssertionRespCount="
                + devAspectStatePolicyAssertionRespCount);

        for (int i = 0; i < devAspectStatePolicyAssertionRespCount; i++) {
            // Each entry has its own try so one entry that throws does not stop the rest from
            // being logged.
            try {
                SpCoreProto.DevAspectStatePolicyAssertionResp resp = in.getDevAspectStatePolicyAssertionResp(i);

                if (resp.hasException() && !NullSafe.isNullOrBlank(resp.getException())) {
                    logger.warn(controllerState.logPrefix
                            + "onDevAspectStatePolicyAssertionResp: requestId=" + resp.getRequestId()
                            + ": exception: " + resp.getException());
                }
                else {
                    logger.info(controllerState.logPrefix
                            + "onDevAspectStatePolicyAssertionResp: requestId=" + resp.getRequestId()
                            + ": OK");
                }
            } catch (Exception ex) {
                logger.error(controllerState.logPrefix + "onDevAspectStatePolicyAssertionResp: " + ex, ex);
            }
        }
    }

    /**
     * Sends mail for the controller. Every path, including rejected input and send failures, ends
     * in the finally block, which queues a SEND_MAIL_RESP carrying the same requestId. Its
     * exception field is set only on failure.
     */
    protected void onSendMailReq(
            ControllerState controllerState,
            @NonNull SpCoreProto.SpCoreMessage in,
            @NonNull SessionHolder sessionHolder
    ) throws Exception
    {
        SpCoreProto.SendMailReq sendMailReq = in.getSendMailReq();

        if (logger.isDebugEnabled()) {
            logger.debug(controllerState.logPrefix + String.format("onSendMailReq: requestId=%d",
                    sendMailReq.getRequestId()));
        }

        Exception exception = null;

        try {
            // Only a controller whose DevUse is IO_CONTROLLER_PRIMARY may ask the daemon to send
            // mail.
            if (controllerState.controller.getDevUse() != DevUse.IO_CONTROLLER_PRIMARY) {
                throw new Exception("SendMailReq not allowed for DevUse: " +
                        controllerState.controller.getDevUse());
            }
            else if (sendMailReq.getSendToCount() <= 0) {
                throw new Exception("No 'to' email addresses");
            }
            else {
                List<String> sendToList = sendMailReq.getSendToList();

                String subject;
                // Subject and body must both be set through their presence case and be non-blank.
                // A field that is present but holds only whitespace is rejected.
                if (sendMailReq.getSubjectPresenceCase() != SpCoreProto.SendMailReq.SubjectPresenceCase.SUBJECT ||
                        NullSafe.isNullOrBlank(sendMailReq.getSubject()))
                {
                    throw new Exception("No subject");
                }
                subject = sendMailReq.getSubject();

                String body;
                if (sendMailReq.getBodyPresenceCase() != SpCoreProto.SendMailReq.BodyPresenceCase.BODY ||
                        NullSafe.isNullOrBlank(sendMailReq.getBody()))
                {
                    throw new Exception("No body");
                }
                body = sendMailReq.getBody();

                //// VALIDATE:

                for (String sendTo : sendToList) {
                    if (new InternetEmailValidator().isValid(sendTo) == false) {
                        throw new Exception("Email address not valid: " + sendTo);
                    }
                }

                //// SEND MAIL:

                try {
                    Z9DaemonConfig daemonConfig = daemonGlobals.daemonConfig;
                    MailServerConfig mailServerConfig =
                            daemonConfig.getPolicyDriverConfig().getMailServerConfig();

                    // A disabled mail server config is only logged here. Building the mailer and
                    // sending still go ahead.
                    if (!mailServerConfig.getEnabled()) {
                        logger.warn("MailServerConfig not enabled");
                    }

                    Mailer mailer = MailerFactory.buildMailer(
                            daemonConfig,
                            daemonGlobals.rebrandingPackageMgr.getMailRebrandingOverrides(controllerState.rebrandingCode)
                    );
                    if (mailer != null) {
                        logger.info(controllerState.logPrefix
                                + "sending mail: to=" + Strings.collectionToString(sendToList)
                                + " subject=" + subject);
                        mailer.mail(
                                sendToList,
                                subject,
                                body,
                                null
                        );
                    }
                    else {
                        throw new RuntimeException("Could not create Mailer");
                    }
                } catch (MailException e) {
                    // Logged here with its mail-specific details, then rethrown so it still
                    // reaches the response.
                    MailerFactory.logMailException(logger, Level.WARN, e);
                    throw e;
                }
            }
        } catch (Exception e) {
            exception = e;
        } finally {
            //// BUILD RESP:

            SpCoreProto.SpCoreMessage.Builder out = SpCoreProto.SpCoreMessage.newBuilder();
            out.setType(SpCoreProto.SpCoreMessage.Type.SEND_MAIL_RESP);

            SpCoreProto.SendMailResp.Builder sendMailResp = SpCoreProto.SendMailResp.newBuilder();
            sendMailResp.setRequestId(sendMailReq.getRequestId());
            if (exception != null) {
                sendMailResp.setException(exception.toString());
            }
            out.setSendMailResp(sendMailResp);

            controllerState.outgoingMessages.add(out);

            // Runs on every path, because a response has been queued on every path.
            scheduleNextControllerStateRunnable_Unconditionally(controllerState, "onSendMailReq");
        }
    }

    /**
     * Sends a text message for the controller. Recipients come from explicit numbers plus the
     * mobile numbers of holders whose creds match the given usernames. As with mail, a
     * SEND_SMS_RESP with the same requestId is always queued.
     */
    protected void onSendSmsReq(
            ControllerState controllerState,
            @NonNull SpCoreProto.SpCoreMessage in,
            @NonNull SessionHolder sessionHolder
    ) throws Exception
    {
        SpCoreProto.SendSmsReq sendSmsReq = in.getSendSmsReq();

        if (logger.isDebugEnabled()) {
            logger.debug(controllerState.logPrefix + String.format("onSendSmsReq: requestId=%d",
                    sendSmsReq.getRequestId()));
        }

        Exception exception = null;

        try {
            if (controllerState.controller.getDevUse() != DevUse.IO_CONTROLLER_PRIMARY) {
                throw new Exception("SendSmsReq not allowed for DevUse: " +
                        controllerState.controller.getDevUse());
            }
            else if (sendSmsReq.getSendToCount() <= 0 && sendSmsReq.getSendToUsernamesCount() <= 0) {
                throw new Exception("No 'to' phone numbers, or 'to' usernames");
            }
            else {
                String message;
                if (sendSmsReq.getMessagePresenceCase() != SpCoreProto.SendSmsReq.MessagePresenceCase.MESSAGE ||
                    NullSafe.isNullOrBlank(sendSmsReq.getMessage()))
                {
                    throw new Exception("No message");
                }
                message = sendSmsReq.getMessage();

                //// VALIDATE:
                List<String> sendToList = new ArrayList<>(sendSmsReq.getSendToList());

                List<String> sendToUsernameList = sendSmsReq.getSendToUsernamesList();

                // Only explicit numbers are checked here. Numbers taken from holders are filtered
                // for being non-blank when they are added.
                for (String sendTo : sendToList) {
                    if (NullSafe.isNullOrBlank(sendTo)) {
                        throw new Exception("Phone number null/blank: " + sendTo);
                    }
                }

                for (String sendToUsername : sendToUsernameList) {
                    logger.info(controllerState.logPrefix
                            + "onSendSmsReq: sendToUsername: " + sendToUsername);

                    List<Cred> credsMatchingUsername = DbFacade.listCredsMatchingUsername(
                            sessionHolder.getOrOpenSession(),
                            sendToUsername
                    );

                    logger.info(controllerState.logPrefix
                            + "onSendSmsReq: credsMatchingUsername for username=" + sendToUsername
                            + ": " + credsMatchingUsername.size());

                    // A username can match several creds, and every match contributes. Numbers are
                    // not de-duplicated, so a holder reached through two creds is listed twice.
                    for (Cred cred : credsMatchingUsername) {
                        logger.info(controllerState.logPrefix
                                + "onSendSmsReq: " + new CredRef(cred));

                        CredHolder credHolder = cred.getCredHolder();
                        // A cred with no holder, or a holder with no non-blank MOBILE phone, is
                        // only logged. The request goes on with the numbers it has.
                        if (credHolder == null) {
                            logger.info(controllerState.logPrefix
                                    + "onSendSmsReq: no CredHolder for " + new CredRef(cred));
                        }
                        else {
                            int phoneNumbersFound = 0;

                            for (CredHolderPhone credHolderPhone : credHolder.getPhones()) {
                                // Only MOBILE entries are used, because the message is a text/SMS.
                                if (credHolderPhone.getType() == CredHolderPhoneType.MOBILE &&
                                        !NullSafe.isNullOrBlank(credHolderPhone.getPhoneNumber()))
                                {
                                    logger.info(controllerState.logPrefix
                                            + "onSendSmsReq: " + new CredRef(cred) + " " + new CredHolderRef(credHolder)
                                            + ": phoneNumber=" + credHolderPhone.getPhoneNumber());
                                    sendToList.add(credHolderPhone.getPhoneNumber());
                                    ++phoneNumbersFound;
                                }
                            }

                            if (phoneNumbersFound == 0) {
                                logger.warn(controllerState.logPrefix
                                        + "onSendSmsReq: " + new CredRef(cred) + " " + new CredHolderRef(credHolder)
                                        + ": no phoneNumber(s)");
                            }
                        }
                    }
                }

                //// SEND SMS:

                try {
                    Z9DaemonConfig daemonConfig = daemonGlobals.daemonConfig;
                    SmsProviderConfig smsProviderConfig =
                            daemonConfig.getPolicyDriverConfig().getSmsProviderConfig();

                    // Like the mail path, this only logs. The following check decides whether
                    // sending can go ahead.
                    if (!smsProviderConfig.getEnabled()) {
                        logger.warn(controllerState.logPrefix + "onSendSmsReq: SmsProviderConfig not enabled");
                    }

                    SmsPolicyActionExecutor.checkEnabledAndCompletelyConfigured(
                            smsProviderConfig
                    );

                    logger.info(controllerState.logPrefix
                            + "onSendSmsReq: sending text/SMS: to=" + Strings.collectionToString(sendToList)
                            + " message=" + message);

                    Map<String/*number*/, Exception> result = SmsPolicyActionExecutor.sendSms(
                            "",
                            smsProviderConfig,
                            sendToList,
                            message
                    );

                    // The result maps each failed number to its exception. For example, with three
                    // numbers of which one fails, the map holds one entry and the whole request is
                    // reported as failed, even though two messages went out. Only the first
                    // failure in iteration order becomes the cause.
                    if (!result.isEmpty()) {
                        throw new Exception( "Failed to send text/SMS", result.values().iterator().next() );
                    }
                } catch (Exception e) {
                    // This logs with the stack trace. The outer catch logs only the message, then
                    // records the exception for the response.
                    logger.warn(controllerState.logPrefix + "onSendSmsReq: " + e, e);
                    throw e;
                }
            }
        } catch (Exception e) {
            logger.warn(controllerState.logPrefix + "onSendSmsReq: " + e);
            exception = e;
        } finally {
            //// BUILD RESP:

            SpCoreProto.SpCoreMessage.Builder out = SpCoreProto.SpCoreMessage.newBuilder();
            out.setType(SpCoreProto.SpCoreMessage.Type.SEND_SMS_RESP);

            SpCoreProto.SendSmsResp.Builder sendSmsResp = SpCoreProto.SendSmsResp.newBuilder();
            sendSmsResp.setRequestId(sendSmsReq.getRequestId());
            if (exception != null) {
                sendSmsResp.setException(exception.toString());
            }
            out.setSendSmsResp(sendSmsResp);

            controllerState.outgoingMessages.add(out);

            scheduleNextControllerStateRunnable_Unconditionally(controllerState, "onSendSmsReq");
        }
    }

    /**
     * Handles a RemoteAuthenticateReq from a controller.
     * @param controllerState
     * @param in the invoking {@link SpCoreProto.SpCoreMessage}
     * @param sessionHolder supplies the Hibernate session
     * @throws Exception
     * @postconditions A {@link SpCoreProto.RemoteAuthenticateResp} is queued on controllerState.outgoingMessages,
     *          whether or not the authentication succeeded.
     */
    protected void onRemoteAuthenticateReq(ControllerState controllerState, @NonNull SpCoreProto.SpCoreMessage in, @NonNull SessionHolder sessionHolder) throws Exception {
        SpCoreProto.RemoteAuthenticateReq                   req                     = in.getRemoteAuthenticateReq();
        logger.info(controllerState.logPrefix + String.format("onRemoteAuthenticateReq: requestId=%d username=%s", req.getRequestId(), req.getUsername()));
        // These three live outside the try so the finally block can build the response from
        // whatever was set before a failure. A null exception or AuthenticateResult means that
        // part is left out of the response.
        Exception                   exception               = null;
        AuthenticateResult          authenticateResult      = null;
        List<AccessDeniedReason>    accessDeniedReasons     = new ArrayList<>();
        try {
            //
            // First some primary DevUse gating ...
            //
            if (controllerState.controller.getDevUse() != DevUse.IO_CONTROLLER_PRIMARY) throw new Exception("RemoteAuthenticateReq not allowed for DevUse: " + controllerState.controller.getDevUse());
            //
            // Next check since this is security-sensitive stuff ...
            //
            if (req.getUsernamePresenceCase() != SpCoreProto.RemoteAuthenticateReq.UsernamePresenceCase.USERNAME      || NullSafe.isNullOrBlank(req.getUsername()))       throw new Exception("Null/blank username");
            if (req.getPasswordPresenceCase() != SpCoreProto.RemoteAuthenticateReq.PasswordPresenceCase.PASSWORD      || NullSafe.isNullOrBlank(req.getPassword()))       throw new Exception("Null/blank password");
            DateTime                                            now                     = null;
            String                                              username                = req.getUsername();
            String                                              password                = req.getPassword();
            Account                                             account                 = null;
            EvtAccountRef                                       evtAccountRef           = null;
            Node                                                node                    = null;
            EvtDevRef                                           evtDevRef               = null;
            Partition                                           partition               = null;
            ThreatLvl                                           threatLvl               = null;
            Session                                             session                 = sessionHolder.getOrOpenSession();
            // This method neither commits nor closes the session, and the transaction stays with
            // sessionHolder.
            DbFacade.beginTransactionIfNotActive(session);
            AppAccessTransaction                                appAccessTransaction;
            ApiClientType                                       apiClientType           = null;
            String                                              clientId                = null;
            String                                              clientAuthorizationCode = null;
            boolean                                             passwordChange          = false;
            String                                              otp                     = null;
            if (controllerState.evtAccountRef != null)          account                 = session.load(Account.class, controllerState.evtAccountRef.getUnid());
            node                                                                        = dbFacade.getNode(session, controllerState.evtAccountRef);
            evtDevRef                                                                   = dbFacade.getEvtNodeDevRef(session, controllerState.evtAccountRef);
            if (node != null) {
                partition                                                               = node.getPartition();
            }
            Integer                                             rebrandingCode          = null;
            if (evtDevRef != null) {
                threatLvl                                                               = dbFacade.getThreatLvl(session, evtDevRef);
            }
            appAccessTransaction                                                        = new AppAccessTransaction();
            now                                                                         = new DateTime();
            // Evaluate schedules in the controller's time zone.
            Dev controllerDev = controllerState.controllerUnid == null ? null : session.get(Dev.class, controllerState.controllerUnid);
            if (controllerDev != null) {
                appAccessTransaction.setSchedEvaluationTimeZone(DbFacade.getSchedEvaluationTimeZone(controllerDev));
            }
            appAccessTransaction.processLogin(dbFacade, session, daemonGlobals.getTwoFactorAuthenticationMgr(), true, username, password, apiClientType, clientId, clientAuthorizationCode, node, partition, account, rebrandingCode, now, threatLvl, false, otp);
            logger.info(controllerState.logPrefix + String.format("remoteAuthenticate: login for user %s: %s", username, appAccessTransaction.getState()));
            if (appAccessTransaction.getState() == AppAccessTransaction.State.GRANT) {
                evtAccountRef = appAccessTransaction.getEvtAccountRef();
                // A GRANT fails here before the AuthenticateResult is created, so an account
                // mismatch reaches the controller only as an exception, with no AuthenticateResult
                // in the response.
                if (evtAccountRef == null || evtAccountRef.getUnid() == null) throw new Exception("Login not associated with an Account: " + appAccessTransaction.getEvtCredRef());
                if (controllerState.evtAccountRef == null || controllerState.evtAccountRef.getUnid() == null) throw new Exception("Controller not associated with an Account: " + controllerState.evtDevRef);
                // The login must belong to the controller's own account or to that account's
                // parent. Any other account is refused even though the credentials were granted.
                if (!NullSafe.equals(controllerState.evtAccountRef.getUnid(), evtAccountRef.getUnid()) && !NullSafe.equals(controllerState.evtAccountRef.getParentUnid(), evtAccountRef.getUnid())) throw new Exception("Login account " + evtAccountRef + " and Controller account " + controllerState.evtAccountRef + " don't match");
            }
            String                                  language                = null;
            authenticateResult = new AuthenticateResult();
            if (appAccessTransaction.getEvtCredRef() != null) {
                EvtCredRef evtCredRef = new EvtCredRef(appAccessTransaction.getEvtCredRef());
                // The unid is cleared on the ref placed in the result, so the response does not
                // carry the credential's database unid.
                evtCredRef.setUnid(null);
                authenticateResult.setEvtCredRef(evtCredRef);
            }
            if (appAccessTransaction.getEvtCredHolderRef() != null) {
                if (logger.isDebugEnabled()) logger.debug(controllerState.logPrefix + "remoteAuthenticate: evtCredHolderRef: " + appAccessTransaction.getEvtCredHolderRef());
                EvtCredHolderRef evtCredHolderRef = new EvtCredHolderRef(appAccessTransaction.getEvtCredHolderRef());
                // The same applies to the credential holder, including its type ref when there is
                // one.
                evtCredHolderRef.setUnid(null);
                if (evtCredHolderRef.getCredHolderTypeRef() != null) {
                    evtCredHolderRef.getCredHolderTypeRef().setUnid(null);
                }
                authenticateResult.setEvtCredHolderRef(evtCredHolderRef);
            } else {
                if (logger.isDebugEnabled()) logger.debug(controllerState.logPrefix + "remoteAuthenticate: no evtCredHolderRef");
            }
            // If access is granted then check if the CredHolder associated with the
            // AppAccessGrant can receive email and / or SMS messages.
            if (appAccessTransaction.getState() == AppAccessTransaction.State.GRANT) {
                // Email and SMS reachability are worked out only for a GRANT and stay unset
                // otherwise.
                Boolean canReceiveEmail = DbFacade.canReceiveEmail(appAccessTransaction.getEvtCredRef(), appAccessTransaction.getEvtCredHolderRef(), session, daemonGlobals.daemonConfig);                
                Boolean canReceiveSms = DbFacade.canReceiveSms(appAccessTransaction.getEvtCredRef(), appAccessTransaction.getEvtCredHolderRef(), session, daemonGlobals.daemonConfig);
                authenticateResult.setCanReceiveEmail(canReceiveEmail);
                authenticateResult.setCanReceiveSms(canReceiveSms);
            }
            // If there are any AppAccessModifiers then load them onto the AuthenticateResult.
            if (appAccessTransaction.getAppAccessModifiers() != null) {
                authenticateResult.setAppAccessModifiers(appAccessTransaction.getAppAccessModifiers());
            }
            // Populate 'language' if one was provided in the RemoteAuthenticateReq. If one
            // wasn't provided in the RemoteAuthenticateReq then get the language
            // from the CredHolder (if there is one and it has one).
            if (req.getLanguagePresenceCase() == SpCoreProto.RemoteAuthenticateReq.LanguagePresenceCase.LANGUAGE && ! NullSafe.isNullOrBlank(req.getLanguage())) language = req.getLanguage();
            if (NullSafe.isNullOrBlank(language) && appAccessTransaction.getEvtCredHolderRef() != null && appAccessTransaction.getEvtCredHolderRef().getUnid() != null) {
                // Hibernate's load returns a proxy. A missing row only fails when getLanguage
                // touches it, and that failure is caught below and sent back as an exception.
                CredHolder credHolder = session.load(CredHolder.class, appAccessTransaction.getEvtCredHolderRef().getUnid());
                if (! NullSafe.isNullOrBlank(credHolder.getLanguage())) language = credHolder.getLanguage();
            }
            // If we still don't have a language then fetch the default language from the database.
            if (NullSafe.isNullOrBlank(language)) language = dbFacade.getLanguage(session);
            // If we still don't have a language then get the default language from the node config.
            if (NullSafe.isNullOrBlank(language)) language = daemonGlobals.daemonConfig.getNodeConfig().getDefaultLocaleId();
            // If we still don't have a language then get the default language from MultiLocaleMessages.DEFAULT_LOCALE.
            if (NullSafe.isNullOrBlank(language)) language = MultiLocaleMessages.DEFAULT_LOCALE.getLanguage();
            authenticateResult.setLanguage(language);
            if (appAccessTransaction.getState() == AppAccessTransaction.State.GRANT) {
                Set<Permission> permissions = appAccessTransaction.getPermissions();
                // A GRANT that carries no Permission is reported as not authenticated, and no
                // denied reasons are sent with it.
                if (permissions.isEmpty()) {
                    logger.info(controllerState.logPrefix + String.format("remoteAuthenticate: login for user %s: no Permission(s)", username));
                    authenticateResult.setAuthenticated(false);
                } else {
                    authenticateResult.setAuthenticated(true);
                    for (Permission p : permissions) {
                        if (logger.isDebugEnabled()) logger.debug(controllerState.logPrefix + String.format("remoteAuthenticate: login for user %s: Permission: %s", username, p));
                        authenticateResult.getPermissions().add(p);
                    }
                }
            } else {
                authenticateResult.setAuthenticated(false);
                // Every reason is kept for the response, but the NotAuthenticatedReason and its
                // text are overwritten on each reason that maps. With several mappable reasons,
                // the last one wins.
                for (AccessDeniedReason r : appAccessTransaction.getAccessDeniedReasons()) {
                    logger.info(controllerState.logPrefix + String.format("remoteAuthenticate: login for user %s AccessDeniedReason: %s", username, r));
                    accessDeniedReasons.add(r);
                    NotAuthenticatedReason    notAuthenticatedReason  = NotAuthenticatedReason.forAccessDeniedReason(r);
                    if (notAuthenticatedReason != null) {
                        authenticateResult.setNotAuthenticatedReason(notAuthenticatedReason);
                        // The reason text is rendered in the language chosen above, so the
                        // language has to be settled before this loop runs.
                        StringFormatter   stringFormatter   = StringFormatter.INSTANCE(new Locale(language));
                        authenticateResult.setNotAuthenticatedReasonText(stringFormatter.notAuthenticatedReasonToStr(notAuthenticatedReason));
                        if (logger.isDebugEnabled()) logger.debug(controllerState.logPrefix + String.format(" (using NotAuthenticatedReason: %s)", notAuthenticatedReason));
                    }
                }
            }
        } catch (Exception e) {
            exception = e;
            logger.info(controllerState.logPrefix + "remoteAuthenticate: " + e);
        } finally { // Build outgoingMessage regardless of success/failure ...
            SpCoreProto.SpCoreMessage.Builder    out       = SpCoreProto.SpCoreMessage.newBuilder();
            out.setType(SpCoreProto.SpCoreMessage.Type.REMOTE_AUTHENTICATE_RESP);
            SpCoreProto.RemoteAuthenticateResp.Builder    remoteAuthenticateResp        = SpCoreProto.RemoteAuthenticateResp.newBuilder();
            // The request id is echoed back so the controller can match this response to its
            // request.
            remoteAuthenticateResp.setRequestId(req.getRequestId());
            if (exception != null) {
                remoteAuthenticateResp.setException(exception.toString());
            }
            if (authenticateResult != null) {
                remoteAuthenticateResp.setAuthenticateResult(controllerState.domain2SpCore.toAuthenticateResult(authenticateResult).build());
            }
            // Denied reasons gathered before a failure are still sent. A reason that cannot be
            // converted is logged and dropped, so one bad reason does not stop the response.
            for (AccessDeniedReason r : accessDeniedReasons) {
                try {
                    remoteAuthenticateResp.addAccessDeniedReasons(controllerState.domain2SpCore.toAccessDeniedReason(r));
                } catch (UnconvertableDomainObjectException e) {
                    logger.info(controllerState.logPrefix + "remoteAuthenticate: unable to convert AccessDeniedReason " + r + ": " + e);
                }
            }
            out.setRemoteAuthenticateResp(remoteAuthenticateResp.build());
            // The message is queued before the runnable is scheduled, so the scheduled run finds
            // it waiting.
            controllerState.outgoingMessages.add(out);
            scheduleNextControllerStateRunnable_Unconditionally(controllerState, "onRemoteAuthenticateReq");
        }
    }

    /**
     * Records liveness and, for inbound connections, claims or renews this controller with the
     * distributor.
     */
    private void onPing(@NonNull ControllerState controllerState, @NonNull SpCoreProto.SpCoreMessage in) {
        // lastPing is stamped before any early return, so outgoing and unidentified connections
        // still count as alive.
        controllerState.lastPing                                                     = new Date();
        if (controllerState.outgoing) return;                                           // Outgoing connections don't claim/renew
        if (controllerState.evtDevRef == null) {
            if (logger.isDebugEnabled()) logger.debug(controllerState.logPrefix + "onPing: no evtDevRef");
            return;
        }
        // A failed claim is only logged, and the ping is still accepted.
        if (!driverManagedStateDistributor.claimOrRenew(controllerState.evtDevRef, "onPing")) {
            logger.warn(controllerState.logPrefix + "onPing: unable to claim/renew " + controllerState.evtDevRef + " with driverManagedStateDistributor");
            return;
        }
        if (logger.isTraceEnabled()) logger.trace(controllerState.logPrefix + "onPing: claimed/renewed " + controllerState.evtDevRef + " with driverManagedStateDistributor");
    }

    // Tracker of controllers rejected as unknown (not in the database).
	/**
	 * Throttles UNKNOWN_CONTROLLER_REJECTED events per identification id, so a controller that
	 * keeps reconnecting does not write an event on every attempt.
	 */
	private final UnknownDeviceRejectedTracker unknownControllerRejectedTracker = new UnknownDeviceRejectedTracker();

    static final    boolean                         UPLOAD_DEV_ONLY_DOOR                            = true;
    static final    long                            CLAIM_RENEWAL_INTERVAL_SECONDS                  = 10;           // Claim renewal interval
    // Key of the lease that coordinates which node leads the work on unowned controllers.
    static final    String                          UNOWNED_CONTROLLER_WORK_LEAD_KEY                = "spcore:unownedControllerWorkLead";
    /**
     * The lead lease lasts 30 seconds and is renewed every 10. A holder can miss two renewals
     * before the lease lapses, and the renew interval must stay below the TTL.
     */
    private static final int                        UNOWNED_CONTROLLER_WORK_LEAD_TTL_SECONDS        = 30;
    private static final int                        UNOWNED_CONTROLLER_WORK_LEAD_RENEW_SECONDS      = 10;
    /**
     * Key prefix under which a controller's most recently received boot id is kept in the key-value store.
     */
    static final    String                      LAST_BOOT_ID_KEY_PREFIX                     = "spcore:lastBootId:";

    /**
     * Adopts the uuid a controller identified itself with in place of the one it was provisioned with, unless another
     * {@link Dev} already holds that uuid.
     * @param logPrefix ControllerState log-prefix (for log-lines)
     * @param upload whether this is an upload-driver
     * @param syncUploadsControllers whether the driver uploads controllers
     * @param controller the controller the driver is maintaining state for (re-keyed in-place on a successful identified-uuid adoption)
     * @param identification the identification the controller reported
     * @param findDevByUuid resolves an uuid to the {@link Dev} that holds it (or null if none);
     *          used to refuse an identified-uuid adoption that would clash with a different Dev
     * @return true if the controller's uuid was adopted from the identification
     */
    static boolean adoptIdentifiedUuid(@NonNull String logPrefix, boolean upload, boolean syncUploadsControllers,
                                       @NonNull final Controller controller, @NonNull final SpCoreProto.Identification identification,
                                       @NonNull final Function<String, Dev> findDevByUuid) {
        // Adoption applies only to upload drivers that sync controllers, and only to primary IO
        // controllers.
        if (!upload) return false;
        if (!syncUploadsControllers) return false;
        if (controller.getDevUse() != DevUse.IO_CONTROLLER_PRIMARY) return false;
        // The uuid must be explicitly present in the identification, not just defaulted.
        if (!identification.hasEvtDevRef() || identification.getEvtDevRef().getUuidPresenceCase() != SpCoreProtoData.EvtDevRef.UuidPresenceCase.UUID) return false;
        String identifiedUuid = identification.getEvtDevRef().getUuid();
        if (NullSafe.isNullOrBlank(identifiedUuid)) return false;
        // The comparison ignores case. For example, stored "AB-1" and identified "ab-1" count as
        // equal, so nothing is adopted and the stored casing is kept.
        if (identifiedUuid.equalsIgnoreCase(controller.getUuid())) return false;     // Already using the identified uuid
        Dev other = findDevByUuid.apply(identifiedUuid);
        // A Dev with the same unid is this controller itself, so it is not treated as a clash.
        if (other != null && !NullSafe.equals(other.getUnid(), controller.getUnid())) {
            logger.warn(logPrefix + "onIdentification: controller identified with uuid=" + identifiedUuid + " but " + new DevRef(other)
                + " already has it; keeping uuid=" + controller.getUuid() + " for " + new ControllerRef(controller));
            return false;
        }
        logger.info(logPrefix + "onIdentification: controller identified with uuid=" + identifiedUuid + ", adopting it in place of uuid=" + controller.getUuid()
            + " for " + new ControllerRef(controller));
        // The controller is changed in place, and returning true tells the caller that its uuid
        // has changed.
        controller.setUuid(identifiedUuid);
        return true;
    }

    /**
     * Whether an inbound {@link z9.spcore.proto.SpCoreProto.Identification} is a redelivery of the one most recently
     * challenged, received before that challenge expired.
     * @param challengedIdentification The most recently challenged Identification, or null if none has yet been challenged
     * @param challengeExpiresAfter The instant-millis after which the most recent challenge expires
     * @param identification The Identification present for the current message
     * @param receivedMillis The instant-millis the current message was received
     * @return true if the Identification equals the one last challenged and arrived no later than challengeExpiresAfter
     */
    static boolean isRedeliveredChallengedIdentification(@CheckForNull final SpCoreProto.Identification challengedIdentification, final long challengeExpiresAfter,
                                                         @NonNull final SpCoreProto.Identification identification, final long receivedMillis) {
        // A challenge that has never been issued (null) never matches. The comparison is protobuf
        // value equality, and the expiry is inclusive, so a message received exactly at
        // challengeExpiresAfter still counts as a redelivery.
        return challengedIdentification != null && identification.equals(challengedIdentification) && receivedMillis <= challengeExpiresAfter;
    }

	/**
	 * Result of applying an ADD DevClaim. Auto-add goes ahead only when account is non-null; a
	 * result without an account leads to rejection.
	 */
    /**
     * account may be null; a null encryptionKeyRefUnid means no encryption key ref is attached.
     */
    /**
     * Result of addDevClaimActionForAutoAdd. All fields stay null unless every check passed.
     */
	static class AutoAddInfo {
		public String name;
		public Account account;
		public Integer encryptionKeyRefUnid;
	}

    /**
     * Find existing Controller. If auto-add enabled, also, if no existing
     * Controller, autoAdd
     */
	private void onIdentification(
			@NonNull final ControllerState controllerState, 
			@NonNull final SpCoreProto.SpCoreMessage in, 
			@CheckForNull Long messageMillis,
			@NonNull final SessionHolder sessionHolder) throws Exception {
		// Outcomes of this method: it returns early after a redirect, after sending STFU, after
		// issuing an identification challenge, or after ignoring a redelivered challenged
		// identification. Every other refusal is thrown as an exception. Only a full pass
		// publishes the controller into controllerState.
		HeadlessValidationMgr.setHeadless(true);
		String logPrefix = controllerState.logPrefix;
		// A reconnect after an MQTT restart must not inherit pulls from the previous connection.
		// The state is reset under the lock, and the abandoned pulls are failed after the lock is
		// released.
		if (controllerState.mqttRestartPending) {
			controllerState.mqttRestartPending = false;
			final AbandonedPulls abandonedPulls;
			synchronized (controllerState) {
				abandonedPulls = resetControllerStateConnectionScoped(controllerState);
			}
			abandonedPulls.fail();
			logger.info(logPrefix + "onIdentification: MQTT controller reconnected after restart; reset connection-scoped state");
		}
		final SpCoreProto.Identification identification = in.getIdentification();
		if (logger.isDebugEnabled()) {
			logger.debug(logPrefix + "onIdentification: id=" + identification.getId()
					+ " softwareVersion=" + identification.getSoftwareVersion()
					+ " timestamp=" + identification.getSoftwareVersionTimestamp()
					+ " product=" + identification.getSoftwareVersionProduct()
					+ " brand=" + identification.getSoftwareVersionBrand()
					+ " devMod=" + (identification.getSpCoreDevModPresenceCase() == SpCoreProto.Identification.SpCoreDevModPresenceCase.SPCOREDEVMOD ? identification.getSpCoreDevMod() : "")
					+ " branch=" + identification.getSoftwareVersionBranch()
					+ " serialNumber=" + identification.getSerialNumber()
					+ " password=" + (NullSafe.isNullOrBlank(identification.getPassword()) ? "" : "********"));
		}
		// Incoming connections have no known identity until now, so the prefix is taken from the
		// id. Outgoing connections already have one.
		if (!controllerState.outgoing && !NullSafe.isNullOrBlank(identification.getId())) {
			// for incoming, set logPrefix asap, from identification
			controllerState.setLogPrefixFromId(identification.getId());
			logPrefix = controllerState.logPrefix;
		}
		// Rejection happens only when the field is present and false. Firmware that omits the
		// field passes this check.
		if (
				identification.getSpCoreLicensedPresenceCase() == SpCoreProto.Identification.SpCoreLicensedPresenceCase.SPCORELICENSED
				&& !identification.getSpCoreLicensed()) {
			throw new LicenseException("!spCoreLicensed");
		}
		final DevMod devMod = Domain2SpCore.fromDevMod(identification.getSpCoreDevMod());
		if (!isLicensedSpCoreDevMod(devMod)) {
			throw new LicenseException("DevMod not licensed: " + devMod);
		}
		if (z9.license.LicenseFacade.isBlacklisted(identification.getSoftwareVersionBrand(), identification.getId())) {
			logger.warn(logPrefix + "onIdentification: blacklisted: id=" + identification.getId());
			throw new BlacklistLicenseException("Blacklisted: " + identification.getId());
		}
		onIdentification_Licensed(controllerState, in, messageMillis, sessionHolder, logPrefix, identification, devMod);
	}

	void onIdentification_Licensed(
			@NonNull final ControllerState controllerState,
			@NonNull final SpCoreProto.SpCoreMessage in,
			@CheckForNull Long messageMillis,
			@NonNull final SessionHolder sessionHolder,
			String logPrefix,
			@NonNull final SpCoreProto.Identification identification,
			@CheckForNull final DevMod devMod) throws Exception {
		if (isPotentiallyInsecureFirmwareVersion_IdentificationPassword(identification.getProtocolCapabilities(), controllerState.outgoing)) {
			// A null setting counts as strict, so an older firmware is rejected unless the setting
			// is explicitly false. The challenge check below is the reverse: it rejects only when
			// its setting is explicitly true.
			if (!NullSafe.equals(driverConfig.getStrictFirmwareVersionSecurity(), false)) {
				logger.warn(logPrefix + "onIdentification: isPotentiallyInsecureFirmwareVersion_IdentificationPassword, rejecting");
				throw new SpCoreIdentificationRejectedException("isPotentiallyInsecureFirmwareVersion_IdentificationPassword");
			} else {
				logger.warn(logPrefix + "onIdentification: isPotentiallyInsecureFirmwareVersion_IdentificationPassword, allowing");
			}
		}
		if (isPotentiallyInsecureFirmwareVersion_IdentificationChallenge(identification.getProtocolCapabilities(), controllerState.outgoing)) {
			if (NullSafe.equals(driverConfig.getStrictFirmwareVersionSecurity_IdentificationChallenge(), true)) {
				logger.warn(logPrefix + "onIdentification: isPotentiallyInsecureFirmwareVersion_IdentificationChallenge, rejecting");
				throw new SpCoreIdentificationRejectedException("isPotentiallyInsecureFirmwareVersion_IdentificationChallenge");
			} else {
				logger.warn(logPrefix + "onIdentification: isPotentiallyInsecureFirmwareVersion_IdentificationChallenge, allowing");
			}
		}
		if (identification.getProtocolCapabilities() != null) {
			controllerState.protocolCapabilities = identification.getProtocolCapabilities();
		} else {
			controllerState.protocolCapabilities = SpCoreProto.ProtocolCapabilities.getDefaultInstance();
		}
		Controller controller = null;
		Set<Integer> peerControllerUnids = new HashSet<Integer>();
		EvtAccountRef evtAccountRef = null;
		Integer rebrandingCode = null;
		EvtPartitionRef evtPartitionRef = null;
		ControllerOnlineRunnable controllerOnlineRunnable = null;
		boolean controllerLostPolicyAssertions = true;
		Long controllerBootId = null;
		Integer globalAdminCredUnid = null;
		Integer globalAdminAppPrivUnid = null;
		EvtDevRef evtDevRef;
		ObjContent intermediate;
		boolean upload;
		boolean configOnly;
		Boolean downloadCredHolderName;
		SpCoreSyncConfig syncConfig;
		Session session = dbFacade.openSessionNoCache();
		try {
			DbFacade.beginTransactionIfNotActive(session);
			// A known controllerUnid narrows the lookup only for outgoing connections. Incoming
			// ones are matched from the identification alone.
			controller = findController(session, identification, controllerState.outgoing, controllerState.outgoing && controllerState.controllerUnid != null ? controllerState.controllerUnid : null, false);
			if (controller == null) {
				boolean autoAdd = false;
				DevClaim devClaim = null;
				AddDevClaimAction addDevClaimAction = null;
				AutoAddInfo autoAddInfo = null;
				RedirectDevClaimAction redirectDevClaimAction = null;
				devClaim = DbFacade.findDevClaim(session, identification.getId(), identification.getSerialNumber());
				if (devClaim != null) {
					logger.info(logPrefix + "onIdentification: Found DevClaim for id=" + identification.getId() + " serialNumber=" + identification.getSerialNumber() + ": DevClaim unid=" + devClaim.getUnid() + " lastModified=" + devClaim.getLastModified());
				} else {
					if (logger.isDebugEnabled()) {
						logger.debug(logPrefix + "onIdentification: Found no DevClaim for id=" + identification.getId() + " serialNumber=" + identification.getSerialNumber());
					}
				}
				if (devClaim != null) {
					if (!devClaimMatchCheck(controllerState, identification, devClaim)) {
						logger.warn(logPrefix + "onIdentification: DevClaim for id=" + identification.getId() + " serialNumber=" + identification.getSerialNumber() + ": devClaimMatchCheck returned false");
						devClaim = null;
					} else {
						logger.info(logPrefix + "onIdentification: DevClaim for id=" + identification.getId() + " serialNumber=" + identification.getSerialNumber() + ": Action: " + devClaim.getAction().getType());
						if (devClaim.getAction().getType() == DevClaimActionType.ADD) {
							addDevClaimAction = ObjectModel.proxySafeCast(devClaim.getAction(), AddDevClaimAction.class);
						} else if (devClaim.getAction().getType() == DevClaimActionType.REDIRECT) {
							redirectDevClaimAction = ObjectModel.proxySafeCast(devClaim.getAction(), RedirectDevClaimAction.class);
						} else {
							logger.warn(logPrefix + "onIdentification: DevClaim for id=" + identification.getId() + " serialNumber=" + identification.getSerialNumber() + ": unknown/unsupported DevClaimAction type: " + devClaim.getAction().getType());
							devClaim = null;
						}
					}
				}
				// If the redirect fails, execution falls through. Auto-add below requires
				// redirectDevClaimAction == null, so a failed redirect always ends in the
				// unknown-controller path.
				if (redirectDevClaimAction != null) {
					try {
						LicenseFacade.verifyForDriver(Quantifiable.CONTROLLER_REDIRECT);
						redirect(controllerState, session, redirectDevClaimAction);
						logger.info(logPrefix + "onIdentification: id=" + identification.getId() + (identification.getSerialNumber() == null ? "" : " serialNumber=" + identification.getSerialNumber()) + ": redirected");
						return;
					} catch (Exception e) {
						logger.warn(logPrefix + "onIdentification: id=" + identification.getId() + (identification.getSerialNumber() == null ? "" : " serialNumber=" + identification.getSerialNumber()) + ": unable to redirect: " + e);
					}
				}
				final boolean autoAddUnknown = NullSafe.equals(driverConfig.getAutoAddUnknown(), true); 
				// Auto-add applies only to incoming connections not yet tied to a controller unid.
				if (autoAddUnknown && !controllerState.outgoing && controllerState.controllerUnid == null && redirectDevClaimAction == null) {
					logger.info(logPrefix + "onIdentification: autoAddUnknown=true, id=" + identification.getId() + (identification.getSerialNumber() == null ? "" : " serialNumber=" + identification.getSerialNumber()));
					// A controller that already matches by MAC address or by serial number blocks
					// auto-add. autoAddInfo then stays null and the connection is rejected below.
					final Controller controllerMatchingMacAddress = findController(session, identification, controllerState.outgoing, null, true);
					final Controller controllerMatchingSerialNum = identification.getSerialNumber() == null ? null : findControllerBySerialNum(session, identification.getSerialNumber());
					if (controllerMatchingMacAddress != null) {
						logger.warn(logPrefix + "onIdentification: autoAddUnknown=true, but found existing incompatible Controller for id=" + identification.getId() + ": " + new ControllerRef(controllerMatchingMacAddress));
					} else if (controllerMatchingSerialNum != null) {
						logger.warn(logPrefix + "onIdentification: autoAddUnknown=true, but found existing Controller with serialNum=" + identification.getSerialNumber() + ": " + new ControllerRef(controllerMatchingSerialNum));
					} else {
						if (addDevClaimAction != null) {
							try {
								autoAddInfo = addDevClaimActionForAutoAdd(controllerState, session, addDevClaimAction);
							} catch (Exception e) {
								logger.warn(logPrefix + "onIdentification: addDevClaimActionForAutoAdd failed: " + e, e);
							}
						} else if (logger.isTraceEnabled()) {
							logger.trace(logPrefix + "onIdentification: no matching DevClaim");
						}
					}
					if (autoAddInfo != null) {
						if (autoAddInfo.account != null) {
							autoAdd = true;
						} else {
							logger.warn(logPrefix + "onIdentification: autoAddInfo has no account");
						}
					}
				}
				if (!autoAdd) {
					if (!autoAddUnknown) {
						if (logger.isDebugEnabled()) {
							logger.debug(logPrefix + "onIdentification: autoAddUnknown=" + autoAddUnknown);
						}
					}
					final String rejectedId = identification.getId();
					final String rejectedSerialNumber = identification.getSerialNumberPresenceCase() == SpCoreProto.Identification.SerialNumberPresenceCase.SERIALNUMBER ? identification.getSerialNumber() : null;
					// Whether or not an event is saved, the connection is still refused below,
					// either with STFU or with an exception.
					if (unknownControllerRejectedTracker.shouldSave(rejectedId)) {
						EvtDevRef rejectedEvtDevRef = new EvtDevRef();
						rejectedEvtDevRef.setDevType(DevType.IO_CONTROLLER);
						rejectedEvtDevRef.setDevMod(Domain2SpCore.fromDevMod(identification.getSpCoreDevMod()));
						rejectedEvtDevRef.setDevUse(Domain2SpCore.fromDevUse(identification.getSpCoreDevUse()));
						rejectedEvtDevRef.setDevPlatform(rejectedEvtDevRef.getDevMod() == null ? null : rejectedEvtDevRef.getDevMod().getPlatform());
						rejectedEvtDevRef.setAddress(controllerState.incomingAddress);
						if (logger.isDebugEnabled()) {
							logger.debug("shouldSaveUnknownControllerRejectedEvt=true rejectedId=" + rejectedId + (rejectedSerialNumber == null ? "" : " rejectedSerialNumber=" + rejectedSerialNumber));
						}
						dbFacade.saveEvt(logPrefix, session, new EvtBuilder(EvtCode.UNKNOWN_CONTROLLER_REJECTED).evtDevRef(rejectedEvtDevRef).data(rejectedId));
						DbFacade.flushAndCommit(session);
					} else {
						if (logger.isDebugEnabled()) {
							logger.debug("shouldSaveUnknownControllerRejectedEvt=false rejectedId=" + rejectedId + (rejectedSerialNumber == null ? "" : " rejectedSerialNumber=" + rejectedSerialNumber));
						}
					}
					// Whether STFU is sent depends only on devMod and devUse. STFU ends the method
					// quietly; otherwise the caller receives SpCoreUnknownControllerException.
					final boolean sendStfuOnUnknownController = SEND_STFU_ON_UNKNOWN_CONTROLLER(Domain2SpCore.fromDevMod(identification.getSpCoreDevMod()), Domain2SpCore.fromDevUse(identification.getSpCoreDevUse()));
					if (sendStfuOnUnknownController) {
						logger.warn(logPrefix + "No matching Controller found, id=" + identification.getId() + ", devMod=" + identification.getSpCoreDevMod() + ", devUse=" + identification.getSpCoreDevUse() + ": Sending STFU");
						SpCoreProto.SpCoreMessage.Builder out = SpCoreProto.SpCoreMessage.newBuilder();
						out.setType(SpCoreProto.SpCoreMessage.Type.STFU);
						writeMessage(controllerState, out);
						return;
					} else {
						throw new SpCoreUnknownControllerException("No matching Controller found, sendStfuOnUnknownController=" + sendStfuOnUnknownController + ", id=" + identification.getId() + ", spCoreDevMod=" + identification.getSpCoreDevMod() + ", devUse=" + identification.getSpCoreDevUse());
					}
				}
				logger.info(logPrefix + "onIdentification: autoAdd=true");
				// The DevClaim is handed over for deletion only when its ADD action drove this
				// auto-add.
				DevClaim deleteDevClaim = null;
				if (addDevClaimAction != null) {
					deleteDevClaim = devClaim;
				}				
				controller = autoAdd(controllerState, identification, session, autoAddInfo, addDevClaimAction, deleteDevClaim);
			}
			// These checks apply both to found and to auto-added controllers. A missing
			// ControllerConfig is rejected here because later steps dereference it without checks.
			if (controller != null) {
				if (controller.getControllerConfig() == null) {
					logger.warn(logPrefix + "onIdentification: Controller has no ControllerConfig, rejecting: " + new ControllerRef(controller));
					throw new SpCoreIdentificationRejectedException("Controller has no ControllerConfig: " + new ControllerRef(controller));
				}
				if (!controller.getEnabled()) {
					throw new SpCoreIdentificationRejectedException("Controller is disabled, rejecting connection from " + new ControllerRef(controller));
				}
				if (controller.getAccount() != null && NullSafe.equals(controller.getAccount().getEnabled(), false)) {
					throw new SpCoreIdentificationRejectedException(String.valueOf(new AccountRef(controller.getAccount())) + " is disabled, rejecting connection from " + new ControllerRef(controller));
				}
				if (controller.getDevLicenses() != null) {
					controllerState.devLicenses = new HashSet<>(controller.getDevLicenses());
				}
				if (NullSafe.equals(controller.getControllerConfig().getDevInitiatesConnection(), true)) {
					if (controllerState.evtAccountRef == null && controller.getAccount() != null) {
						controllerState.evtAccountRef = new EvtAccountRef(controller.getAccount());
					}
					controllerState.setLogPrefixFromId(controller.getMacAddress());
					logPrefix = controllerState.logPrefix;
					if (controllerState.evtDevRef == null) {
						controllerState.evtDevRef = new EvtDevRef(controller);
					}					
					// For controllers that open the connection, the distributor claim must
					// succeed, or the connection is refused.
					if (!driverManagedStateDistributor.claimOrRenew(controllerState.evtDevRef, "onIdentification")) {
						logger.warn(logPrefix + "onIdentification: unable to claim/renew from driverManagedStateDistributor: " + controllerState.evtDevRef);
						throw new SpCoreIdentificationRejectedException("unable to claim/renew from driverManagedStateDistributor: " + controllerState.evtDevRef);
					} else {
						logger.info(logPrefix + "onIdentification: claimed/renewed from driverManagedStateDistributor: " + controllerState.evtDevRef);
					}
				}
			}
			if (logger.isTraceEnabled()) {
				logger.trace(logPrefix + "onIdentification: outgoing=" + controllerState.outgoing);
			}
			boolean identificationChallengeResponsePresentAndVerified = false;
			// The challenge takes two identifications. The first gets a nonce and the method
			// returns. The second must carry the signed response and is checked against the stored
			// nonce.
			if (!controllerState.outgoing && supportsIdentificationChallenge(identification.getProtocolCapabilities())) {
				if (controllerState.identificationChallenge == null) {
					PublicKey publicKey = getPublicKey(controllerState, controller, session);
					if (publicKey == null) {
						// When no public key is available, the certificate sent by the controller
						// is stored as its key. This happens only if the controller has no
						// EncryptionKeyRef yet; an existing ref is never overwritten here.
						if (identification.getIdentificationCertificate() == null) {
							throw new SpCoreIdentificationRejectedException("Unable to perform identification challenge: no PublicKey, and no identificationCertificate sent by controller");
						} else {
							if (logger.isDebugEnabled()) {
								logger.debug(logPrefix + "onIdentification: We have no PublicKey for this Controller, but it sent identificationCertificate");
							}
						}
						if (controller.getControllerConfig().getEncryptionKeyRef() != null) {
							throw new SpCoreIdentificationRejectedException("Unable to obtain PublicKey, but Controller has EncryptionKeyRef already, not storing/updating");
						} else {
							if (logger.isDebugEnabled()) {
								logger.debug(logPrefix + "onIdentification: no EncryptionKeyRef, controller sent identificationCertificate, storing/updating");
							}
						}
						byte[] identificationCertificateBytes = identification.getIdentificationCertificate().toByteArray();
						String identificationCertificateCrtString = z9.util.KeystoreUtil.exportToCrtString(identificationCertificateBytes);
						if (logger.isTraceEnabled()) {
							logger.trace(logPrefix + "onIdentification: identificationCertificateCrtString:" + '\n' + identificationCertificateCrtString);
						}
						EncryptionKey encryptionKey = new EncryptionKey("CERT_EC", 256, java.util.UUID.randomUUID().toString(), identificationCertificateBytes);
						Account account = controller.getAccount();
						encryptionKey.setAccount(account);
						ConstraintValidator v = new EncryptionKeyValidator(); 
						BasicConstraintValidatorContext ctx = new BasicConstraintValidatorContext(EncryptionKeyValid.class);
						if (!v.isValid(encryptionKey, ctx)) {
							logger.warn(logPrefix + "onIdentification: identificationCertificateCrtString:" + '\n' + identificationCertificateCrtString);
							throw new SpCoreIdentificationRejectedException("EncryptionKey based on identificationCertificate sent by controller is not valid: " + ctx.getDefaultConstraintMessageTemplate());
						}
						session.save(encryptionKey);
						EncryptionKeyRef encryptionKeyRef = new EncryptionKeyRef(encryptionKey);
						encryptionKeyRef.setAccount(account);
						session.save(encryptionKeyRef);
						controller.getControllerConfig().setEncryptionKeyRef(encryptionKeyRef);
						// The version is bumped because the config changed: null becomes 0,
						// otherwise 3 becomes 4.
						controller.setVersion(controller.getVersion() == null ? 0 : controller.getVersion() + 1);
						session.update(controller);
						if (logger.isDebugEnabled()) {
							logger.debug(logPrefix + "onIdentification: Updated controller to use " + new EncryptionKeyRefRef(encryptionKeyRef));
						}
						// This re-reads the key through the same path used later, so a stored
						// certificate that still yields no key is refused now.
						publicKey = getPublicKey(controllerState, controller, session);
						if (publicKey == null) {
							throw new SpCoreIdentificationRejectedException("Unable to get PublicKey after updating it");
						}
					}
					if (publicKey != null) {
						if (logger.isDebugEnabled()) {
							logger.debug(logPrefix + "onIdentification: Generating nonce for identificationChallenge");
						}
						// Size matches the minimum enforced when the response arrives (length < 16
						// is rejected).
						byte[] nonce = new byte[16];
						secureRandom.nextBytes(nonce);
						controllerState.identificationChallenge = nonce;
						controllerState.identificationChallengedIdentification = identification;
						// Defaults to 180 s, which gives expiresAfter = now + 180000 ms.
						int identificationChallengeResponseTimeoutSecs = driverConfig.getIdentificationChallengeResponseTimeoutSecs() != null ? driverConfig.getIdentificationChallengeResponseTimeoutSecs() : 180;
						controllerState.identificationChallengeExpiresAfter = System.currentTimeMillis() + (identificationChallengeResponseTimeoutSecs * 1000);
						if (logger.isDebugEnabled()) {
							logger.debug(logPrefix + "onIdentification: identificationChallengeExpiresAfter=" + new Date(controllerState.identificationChallengeExpiresAfter));
						}
						// Sends the challenge and commits any newly stored key. The controller is
						// not published into controllerState on this pass.
						writeIdentification(controllerState);
						DbFacade.flushAndCommit(session);
						return;
					}
				} else {
					// A redelivered copy of the challenged identification leaves the pending nonce
					// in place, so the real response can still be verified.
					if (isRedeliveredChallengedIdentification(
							controllerState.identificationChallengedIdentification,
							controllerState.identificationChallengeExpiresAfter,
							identification,
							messageMillis != null ? messageMillis : System.currentTimeMillis()
							)) {
						logger.info(logPrefix + "onIdentification: ignoring a duplicate of the identification already challenged; still awaiting identificationChallengeResponse until " + new Date(controllerState.identificationChallengeExpiresAfter));
						DbFacade.flushAndCommit(session);
						return;
					}
					// The nonce is cleared before any check can throw. Each challenge is therefore
					// consumed once, and a failed attempt needs a new identification to get a new
					// nonce.
					byte[] identificationChallenge = controllerState.identificationChallenge;
					controllerState.identificationChallenge = null;
					controllerState.identificationChallengedIdentification = null;
					if (identificationChallenge.length < 16) {
						throw new SpCoreIdentificationRejectedException("identificationChallenge too short");
					}
					String crtString = getCrtString(controllerState, controller, session);
					if (crtString == null) {
						throw new SpCoreIdentificationRejectedException("No PublicKey");
					}
					if (identification.getIdentificationChallengeResponsePresenceCase() != SpCoreProto.Identification.IdentificationChallengeResponsePresenceCase.IDENTIFICATIONCHALLENGERESPONSE) {
						throw new SpCoreIdentificationRejectedException("No identificationChallengeResponse");
					}
					final byte[] identificationChallengeResponse = identification.getIdentificationChallengeResponse().toByteArray();
					if (identificationChallengeResponse.length == 0) {
						throw new SpCoreIdentificationRejectedException("Empty identificationChallengeResponse");
					}
					final long now = System.currentTimeMillis();
					// Without a message timestamp, expiry is judged against the local receive
					// time.
					if (messageMillis == null) {
						logger.warn(logPrefix + "onIdentification: messageMillis is null, using current time");
						messageMillis = now;
					}
					// Expiry is judged by when the message was sent. A response sent in time but
					// processed late is only logged.
					if (messageMillis > controllerState.identificationChallengeExpiresAfter) {
						throw new SpCoreIdentificationRejectedException("identificationChallengeResponse received after expiration=" + new Date(controllerState.identificationChallengeExpiresAfter));
					} else if (now > controllerState.identificationChallengeExpiresAfter) {
						logger.warn(logPrefix + "onIdentification: identificationChallengeResponse received before expiration=" + new Date(controllerState.identificationChallengeExpiresAfter) + ", but processing after expiration");
					}
					// createTempFile supplies unique paths, and each file is removed at once. The
					// files exist only after they are written below; the finally block deletes
					// whichever ones do exist.
					File crtFile = File.createTempFile("controller", ".crt");
					crtFile.delete();
					File publicKeyPemFile = File.createTempFile("controller", ".public");
					publicKeyPemFile.delete();
					File identificationChallengeFile = File.createTempFile("identificationChallenge", ".dat");
					identificationChallengeFile.delete();
					File identificationChallengeResponseFile = File.createTempFile("identificationChallengeResponse", ".sig");					
					identificationChallengeResponseFile.delete();
					try {
						Streams.writeToFile(crtFile, crtString.getBytes());
						Streams.writeToFile(identificationChallengeFile, identificationChallenge);
						Streams.writeToFile(identificationChallengeResponseFile, identificationChallengeResponse);						
						// openssl extracts the PEM public key from the stored certificate, because
						// dgst -verify below takes a public key file, not a certificate.
						String publicKeyPemString = Processes.executeProcessStringResult(new String[]{z9.util.KeystoreUtil.OPENSSL_EXE, "x509", "-in", crtFile.getPath(), "-pubkey", "-noout"}, logger, "extract public key: ");
						Streams.writeToFile(publicKeyPemFile, publicKeyPemString.getBytes());
						if (!publicKeyPemFile.exists()) {
							throw new SpCoreIdentificationRejectedException("Does not exist after extract public key: " + publicKeyPemFile.getPath());
						}
						if (publicKeyPemFile.length() == 0) {
							throw new SpCoreIdentificationRejectedException("Empty after extract public key: " + publicKeyPemFile.getPath());
						}
						try {
							// The signature is a SHA-256 signature over the raw nonce bytes. A
							// non-zero openssl exit becomes a rejection; other exceptions
							// propagate unchanged.
							Processes.executeProcess(new String[]{z9.util.KeystoreUtil.OPENSSL_EXE, "dgst", "-sha256", "-verify", publicKeyPemFile.getPath(), "-signature", identificationChallengeResponseFile.getPath(), identificationChallengeFile.getPath()}, logger, Level.DEBUG, Level.INFO, logPrefix + "onIdentification: verify challenge response: ");
						} catch (Processes.ExitCodeException e) {
							throw new SpCoreIdentificationRejectedException("Failed to verify challenge response: " + e);
						}
						if (logger.isDebugEnabled()) {
							logger.debug(logPrefix + "onIdentification: Verified identificationChallengeResponse");
						}
						identificationChallengeResponsePresentAndVerified = true;
					} finally {
						if (crtFile.exists()) {
							crtFile.delete();
						}
						if (publicKeyPemFile.exists()) {
							publicKeyPemFile.delete();
						}
						if (identificationChallengeFile.exists()) {
							identificationChallengeFile.delete();
						}
						if (identificationChallengeResponseFile.exists()) {
							identificationChallengeResponseFile.delete();
						}
					}
				}
			}
			// The password is checked only for incoming connections. A wrong password is always
			// rejected. A missing one is rejected unless strictFirmwareVersionSecurity is
			// explicitly false.
			if (!controllerState.outgoing) {
				String receivedPassword = identification.getPassword();
				String expectPassword = controller.getControllerConfig().getPassword();
				if (!NullSafe.isNullOrBlank(expectPassword)) {
					if (NullSafe.isNullOrBlank(receivedPassword)) {
						if (!NullSafe.equals(driverConfig.getStrictFirmwareVersionSecurity(), false)) {
							logger.warn(logPrefix + "onIdentification: Expected password=********, received none, rejecting");
							throw new SpCoreIdentificationRejectedException("Expected password=********, received none");
						} else {
							logger.warn(logPrefix + "onIdentification: Expected password=********, received none, allowing");
						}
					} else if (!NullSafe.equals(receivedPassword, expectPassword)) {
						logger.warn(logPrefix + "onIdentification: Expected password=********, received incorrect password=********");
						throw new SpCoreIdentificationRejectedException("Expected password=********, received incorrect password=********");
					} else  {
						if (logger.isDebugEnabled()) logger.debug(logPrefix + "onIdentification: Verified password=********");
					}
				} else if (controllerState.identificationChallenge == null && !identificationChallengeResponsePresentAndVerified) {
					logger.warn(logPrefix + "onIdentification: No password configured");
				} else {
					if (logger.isDebugEnabled()) {
						logger.debug(logPrefix + "onIdentification: No password configured, and identificationChallenge in use");
					}
				}
			}
			if (logger.isTraceEnabled()) {
				logger.trace(logPrefix + "onIdentification: storing identification");
			}
			controllerState.identification = identification;
			boolean updateController = false;
			// Takeover is on unless noTakeover is true or the SpCore dev-mod config sets takeover
			// to false. The stored address then follows the socket's peer address.
			if (!controllerState.outgoing && !NullSafe.equals(driverConfig.getNoTakeover(), true)) {
				SpCoreControllerDevModConfig spCoreControllerDevModConfig;
				DevModConfig devModConfig = controller.getDevModConfig();
				if (devModConfig != null && devModConfig.getType() == DevModConfigType.CONTROLLER_Z9_SPCORE) {
					spCoreControllerDevModConfig = ObjectModel.proxySafeCast(devModConfig, SpCoreControllerDevModConfig.class);
				} else {
					spCoreControllerDevModConfig = null;
				}
				boolean takeover = spCoreControllerDevModConfig == null || !NullSafe.equals(spCoreControllerDevModConfig.getTakeover(), false);
				if (takeover && controllerState.socketWorkerThread != null && controllerState.socketWorkerThread.socket != null) {
					String connectedAddress = controllerState.socketWorkerThread.socket.getInetAddress().getHostAddress();
					if (!NullSafe.equals(controller.getAddress(), connectedAddress)) {
						logger.info(logPrefix + "onIdentification: takeover=" + takeover + ": address changed from " + controller.getAddress() + " to " + connectedAddress + ", updating");
						controller.setAddress(connectedAddress);
						updateController = true;
					}
				}
			}
			// An outgoing controller without a MAC address takes it from the identification id.
			if (controllerState.outgoing && controller.getMacAddress() == null) {
				// outgoing connection without a known MAC address: take it from the identification id
				String configId = identification.getId();
				updateMacAddress(logPrefix, configId, controller, session);
				updateController = true;
			}
			final String targetArch = getArch(identification, controller.getDevMod());
			if (!NullSafe.equals(controller.getControllerConfig().getArch(), targetArch)) {
				logger.info(logPrefix + "onIdentification: ControllerConfig.arch changed from " + controller.getControllerConfig().getArch() + " to " + targetArch + ", updating");
				controller.getControllerConfig().setArch(targetArch);
				updateController = true;
			}			
			SpCoreControllerDevModConfig spCoreControllerDevModConfig;
			DevModConfig devModConfig = controller.getDevModConfig();
			if (devModConfig != null && devModConfig.getType() == DevModConfigType.CONTROLLER_Z9_SPCORE) {
				spCoreControllerDevModConfig = ObjectModel.proxySafeCast(devModConfig, SpCoreControllerDevModConfig.class);
			} else {
				spCoreControllerDevModConfig = null;
			}
			// Upload is enabled by the dev-mod config or, regardless of it, by a
			// bidirectional-integration devMod.
			upload = (spCoreControllerDevModConfig != null && NullSafe.equals(spCoreControllerDevModConfig.getUpload(), true))
					|| SpCoreSyncConfig.isBidirectionalIntegration(controller.getDevMod());
			configOnly = spCoreControllerDevModConfig != null && NullSafe.equals(spCoreControllerDevModConfig.getConfigOnly(), true);
			downloadCredHolderName = spCoreControllerDevModConfig == null ? null : spCoreControllerDevModConfig.getDownloadCredHolderName();
			syncConfig = SpCoreSyncConfig.getSyncConfig(controller.getDevMod(), controller.getDevUse(), upload, configOnly, controllerState.protocolCapabilities, daemonGlobals.daemonConfig);
			// The lookup passed in resolves a UUID to an existing Dev in this session. A true
			// result means the controller changed and needs saving.
			if (adoptIdentifiedUuid(
					logPrefix,
					upload,
					syncConfig.uploadTypes.subTypes.contains(SyncObjSubType.DEV_IO_CONTROLLER),
					controller,
					identification, 
					(String uuid) -> DbFacade.findByUuid(session, Dev.class, uuid, false))) {
				updateController = true;
			}
			// One version bump covers every change made above (address, MAC, arch, UUID).
			if (updateController) {
				controller.setVersion(controller.getVersion() == null ? 0 : controller.getVersion() + 1);
				session.update(controller);
			}			
			dbFacade.ensureDevStateRecordsExistAndClear_Recursive(session, controller);
			if (logger.isDebugEnabled()) logger.debug(logPrefix + "onIdentification: ControllerConfig: " + Logging.controllerConfigToString(controller.getControllerConfig()));
			evtDevRef = new EvtDevRef(controller);
			if (controller.getAccount() != null) {
				evtAccountRef = new EvtAccountRef(controller.getAccount());
				rebrandingCode = DbFacade.getRebrandingCode(controller.getAccount());
			}
			if (controller.getPartition() != null) {
				evtPartitionRef = new EvtPartitionRef(controller.getPartition());
			}
			intermediate = (ObjContent) dbFacade.getDbMgr().getObjectModel().toIntermediate(controller);
			controllerOnlineRunnable = new ControllerOnlineRunnable(controller.getUnid(), logPrefix);
			controllerBootId = identification.hasBootId() ? identification.getBootId() : null;
			// When the controller has rebooted since it was last seen, policyAssertionReplay is
			// armed with its bootId below.
			controllerLostPolicyAssertions = controllerRestartedSinceLastSeen(controller.getUnid(), controllerBootId, logPrefix);			
			fullyLoad(controller);
			final Cred globalAdminCred = findGlobalAdminCred(session, logPrefix);
			if (globalAdminCred != null) {
				globalAdminCredUnid = globalAdminCred.getUnid();
				// If several ADMIN app privs are bound, the last one in iteration order is kept.
				for (PrivBinding pb : globalAdminCred.getPrivBindings()) {
					if (pb.getPriv() != null && pb.getPriv().getPrivType() == PrivType.APP && NullSafe.equals(pb.getPriv().getTag(), "ADMIN")) {
						final Priv adminAppPriv = pb.getPriv();
						logger.info(logPrefix + "onIdentification: adminAppPriv=" + Logging.toRefString(adminAppPriv));
						globalAdminAppPrivUnid = pb.getPriv().getUnid();
					}
				}
				if (globalAdminAppPrivUnid == null) {
					logger.warn(logPrefix + "onIdentification: no admin app priv found for globalAdminCred=" + new CredRef(globalAdminCred));
				}
			}
			// The peer lookup runs after the commit, on the same session, and only when
			// PEER_COORDINATION is licensed for the account. Otherwise the peer set stays empty.
			DbFacade.flushAndCommit(session);
			if (z9.license.LicenseFacade.check(Quantifiable.PEER_COORDINATION, controller.getAccount())) {
				peerControllerUnids = new HashSet<>(DbFacade.findPeerControllerUnids(session, controller.getUnid()));
			} else {
				if (logger.isDebugEnabled()) {
					logger.debug(logPrefix + "onIdentification: PEER_COORDINATION not licensed; not pushing peer coordination set for controllerUnid=" + controller.getUnid());
				}
			}
		} finally {
			dbFacade.closeSession(session);
		}
		// All per-connection fields are published together under the lock, after the session is
		// closed, so other threads never see a half-updated state.
		synchronized (controllerState) {
			controllerState.controller = controller;
			controllerState.controllerUnid = controller.getUnid();
			controllerState.peerControllerUnids = peerControllerUnids;
			controllerState.evtNodeDevRef = controller.getPhysicalParent() != null && controller.getPhysicalParent().getDevType() == DevType.NODE_DEV ? new EvtDevRef(controller.getPhysicalParent()) : null;
			if (logger.isTraceEnabled()) {
				logger.trace(logPrefix + "onIdentification: set controllerUnid=" + controllerState.controllerUnid);
			}
			testHooks.recordControllerWorkThread();
			controllerState.upload = upload;
			if (logger.isTraceEnabled()) {
				logger.trace(logPrefix + "onIdentification: set upload=" + controllerState.upload);
			}
			controllerState.configOnly = configOnly;
			controllerState.downloadCredHolderName = downloadCredHolderName;
			controllerState.syncConfig = syncConfig;
			if (logger.isTraceEnabled()) {
				logger.trace(logPrefix + "onIdentification: set syncConfig=" + controllerState.syncConfig.name);
			}			
			controllerState.evtDevRef = evtDevRef;
			controllerState.evtAccountRef = evtAccountRef;
			controllerState.rebrandingCode = rebrandingCode;
			controllerState.evtPartitionRef = evtPartitionRef;
			controllerState.intermediate = intermediate;
			controllerState.syncStateTracker = new SyncStateTracker(controllerState.controller, SyncStateTracker.NO_DEV_PLATFORM_FILTER); 
			controllerState.syncStateTracker.open(dbFacade);
			// The marker combines account, partition, peer set and sync config name. Stale
			// filtered entries are dropped right after it changes.
			controllerState.filteredMarker = filteredMarker(evtAccountRef == null ? null : evtAccountRef.getUnid(), evtPartitionRef == null ? null : evtPartitionRef.getUnid(), peerControllerUnids, controllerState.syncConfig.name);
			untrackStaleFilteredElements(controllerState);
			controllerState.sendGetTime = true;
			if (controllerLostPolicyAssertions) {
				controllerState.policyAssertionReplay.pending = true;
				controllerState.policyAssertionReplay.bootId = controllerBootId;
			}
			// Every download type starts marked as changed, so a new connection gets a full
			// download.
			for (SyncObjType syncObjType : controllerState.syncConfig.downloadTypes.all) {
				controllerState.downloadChanges.add(syncObjType);
			}
			controllerState.objectFilter = new ControllerStateObjectFilter(controllerState);
 			controllerState.domain2SpCore = new Domain2SpCore(daemonGlobals, driverConfig, controllerState.syncConfig, controllerState.downloadCredHolderName, controllerState.evtDevRef, controllerState.evtNodeDevRef, identification, controllerState.protocolCapabilities, controllerState.objectFilter, globalAdminCredUnid, globalAdminAppPrivUnid, controllerState.logPrefix);
			// Events are checked for duplicates when this driver uploads events it does not
			// consume.
			if (controllerState.syncConfig.uploadEvt && !controllerState.syncConfig.consumeEvt) {
				controllerState.checkDuplicateEvts = true;
				logger.info(logPrefix + "onIdentification: Setting checkDuplicateEvts=true");
			}
			controllerState.globalAdminCredUnid = globalAdminCredUnid;
			controllerState.globalAdminAppPrivUnid = globalAdminAppPrivUnid;
		}
		// Work is queued per controller unid, so runnables for one controller run in submission
		// order.
		executor.submit(controller.getUnid(), logPrefix, controllerOnlineRunnable);
    	controllerState.remoteIdentifiedToLocal = true;
    	identificationsCompleted.incrementAndGet();
    	// Only incoming connections get an identification written at this point.
    	if (!controllerState.outgoing) {
			writeIdentification(controllerState);
			controllerState.localIdentifiedToRemote = true;
    	}    	
    	boolean sendingCrtFile = false;
    	if (!controllerState.outgoing) {
    		// The driver certificate is pushed only when the controller states explicitly that
    		// client-side certificate checking is off. An absent field means no push.
    		if (identification.getClientSideCertificateCheckingEnabledPresenceCase() == SpCoreProto.Identification.ClientSideCertificateCheckingEnabledPresenceCase.CLIENTSIDECERTIFICATECHECKINGENABLED) {
    			if (!identification.getClientSideCertificateCheckingEnabled()) {
    				if (logger.isDebugEnabled()) {
    					logger.debug(logPrefix + "onIdentification: clientSideCertificateCheckingEnabled=" + identification.getClientSideCertificateCheckingEnabled());
    				}
    			} else {
    				if (logger.isDebugEnabled()) {
    					logger.debug(logPrefix + "onIdentification: clientSideCertificateCheckingEnabled=" + identification.getClientSideCertificateCheckingEnabled());
    				}    				
    			}
    			if (!identification.getClientSideCertificateCheckingEnabled()) {
					if (this.crtFile == null) {
						logger.warn(logPrefix + "onIdentification: !clientSideCertificateCheckingEnabled: no .crt file, not sending to secondary.");
					} else if (!this.crtFile.exists()) {
						logger.warn(logPrefix + "onIdentification: !clientSideCertificateCheckingEnabled: .crt file " + this.crtFile.getPath() + "does not exist, not sending to secondary.");
					} else {
						if (logger.isDebugEnabled()) {
							logger.debug(logPrefix + "onIdentification: !clientSideCertificateCheckingEnabled: sending .crt file to secondary");
						}						
						PushFileState pushFileState = new PushFileState(SpCoreProto.FileCategory.FileCategory_KEYS, "spcore_upstream/cert.crt", null, null, this.crtFile, PushFileReason.INSTALL_PUBLIC_KEY);
						synchronized (controllerState) {
							// Only one conflicting push may be queued. A conflict throws after the
							// controller has already been marked as identified.
							if (anyConflict(controllerState.pushFiles, pushFileState)) {
								throw new Exception("Push file already in progress for devRef=" + pushFileState.devRef + " reason=" + pushFileState.reason);
							}
							controllerState.pushFiles.add(pushFileState);
						}
						sendingCrtFile = true;
						scheduleNextControllerStateRunnable_Unconditionally(controllerState, "onIdentification, sendingCrtFile=true");
					}
    			} else {
					logger.debug(logPrefix + "onIdentification: client side cert checking already enabled, not sending .crt to secondary.");
    			}
    		} else {
    			logger.warn(logPrefix + "onIdentification: clientSideCertificateCheckingEnabled unspecified, presumably older firmware version, not sending .crt to secondary.");
    		}
    	}
    	// During the certificate push no data flows: the empty sync config, null tracker and null
    	// domain2SpCore stop downloads, uploads and time sync on this connection.
    	if (sendingCrtFile) {
    		if (logger.isDebugEnabled()) {
    			logger.debug(logPrefix + "onIdentification: Sending .crt file, not initiating data flow");
    		}
    		controllerState.sendGetTime = false;
    		controllerState.downloadChanges.clear();
    		controllerState.syncConfig = SpCoreSyncConfig_EMPTY.INSTANCE;
    		if (logger.isTraceEnabled()) {
    			logger.trace(logPrefix + "onIdentification: set syncConfig=" + controllerState.syncConfig.name);
    		}
    		controllerState.syncStateTracker = null;
    		controllerState.domain2SpCore = null;
    	} else {
    		// Each flow-control request asks for one batch, so the controller sends no more events
    		// or dev-state records until asked again.
    		if (controllerState.syncConfig.uploadEvt) {
    			writeEvtFlowControl(controllerState, SpCoreProto.EvtFlowControl.EvtFlowControl_SEND_ONE_BATCH);
    		}    	
    		if (controllerState.syncConfig.uploadDevState) {
    			writeDevStateRecordFlowControl(controllerState, SpCoreProto.DevStateRecordFlowControl.DevStateRecordFlowControl_SEND_ONE_BATCH);
    		} else {
    			if (logger.isTraceEnabled()) {	
    				logger.trace(logPrefix + "onIdentification: syncConfig.uploadDevState=false, not invoking writeDevStateRecordFlowControl.  syncConfig: " + controllerState.syncConfig.name);
    			}
    		}
    		if (controllerState.upload) {
    			writeDbChangeMonitorFlowControl(controllerState, SpCoreProto.DbChangeMonitorFlowControl.DbChangeMonitorFlowControl_START_CONTINUOUS);
    			// Both unlimited and capped upload types are requested in full on connect.
    			for (SyncObjType syncObjType : controllerState.syncConfig.uploadTypes.noMax) {
    				controllerState.uploadAll.add(syncObjType);
    			}
    			for (SyncObjType syncObjType : controllerState.syncConfig.uploadTypes.withMax) {
    				controllerState.uploadAll.add(syncObjType);
    			}
    			scheduleNextControllerStateRunnable_Unconditionally(controllerState, "onIdentification, controllerState.upload=true");
    		}
    	}
		// Failure to notify the coordinator is logged only and does not undo the completed
		// identification.
		try {
			if (DbFacade.getDevInitiatesConnection(controller)) {
				daemonGlobals.driverCoordinator.onManagedControllerStateChange(new ManagedControllerState(System.currentTimeMillis(), controller, true, true, ManagedByDriver.SP_CORE));
			}
		} catch (Exception e) {
			logger.warn(logPrefix + "onIdentification: " + e, e);
		}
	}

    private Controller autoAdd(@NonNull ControllerState controllerState, @NonNull SpCoreProto.Identification identification, @NonNull Session session, @NonNull AutoAddInfo autoAddInfo, @CheckForNull AddDevClaimAction addDevClaimAction, @CheckForNull DevClaim deleteDevClaim) throws Exception {
        dbFacade.getNode(session, autoAddInfo.account);
        NodeDev parent = dbFacade.getNodeDev(session, autoAddInfo.account);
        DevUse controllerDevUse = Domain2SpCore.fromDevUse(identification.getSpCoreDevUse());
        String address = "";
        String macAddress = identification.getId();
        String serialNum = identification.getSerialNumber();
        String name;
        // Name precedence: a DevClaim add action with a non-blank name wins, then the name
        // reported by a primary IO controller, then the autoAddInfo name (only when there is no
        // add action), and finally the identification id.
        if (addDevClaimAction != null && !NullSafe.isNullOrBlank(autoAddInfo.name)) {
            logger.info(controllerState.logPrefix + "autoAdd: using name from DevClaim: " + autoAddInfo.name);
            name = autoAddInfo.name;
        } else if (controllerDevUse == DevUse.IO_CONTROLLER_PRIMARY && identification.hasEvtDevRef() &&
                identification.getEvtDevRef().getNamePresenceCase() == SpCoreProtoData.EvtDevRef.NamePresenceCase.NAME &&
                !NullSafe.isNullOrBlank(identification.getEvtDevRef().getName())) {
            name = identification.getEvtDevRef().getName();
        } else if (addDevClaimAction == null && !NullSafe.isNullOrBlank(autoAddInfo.name)) {
            name = autoAddInfo.name;
        } else {
            logger.warn(controllerState.logPrefix + "autoAdd: no name in identification or autoAddInfo, setting name from id");
            name = identification.getId();
        }
        // Template creation returns early, so none of the manual setup below (upload flag,
        // takeover, UUID, deleteDevClaim) runs on this path.
        if(addDevClaimAction != null && addDevClaimAction.getDevCreationTemplateType() != null) {
            return addNewControllerFromTemplate(controllerState, session, addDevClaimAction.getDevCreationTemplateType(),
                                                name, "", macAddress, serialNum, autoAddInfo.account, autoAddInfo.encryptionKeyRefUnid);
        }
        HeadlessValidationMgr.setHeadless(true);
        Controller controller = new Controller();
        controller.setEnabled(true);
        controller.setName(name);
        Date now = new Date();
        controller.setCreated(now);
        controller.setLastModified(now);
        controller.setAddress(address);
        controller.setMacAddress(macAddress);
        controller.setSerialNum(serialNum);
        controller.setDevMod(Domain2SpCore.fromDevMod(identification.getSpCoreDevMod()));
        controller.setDevUse(Domain2SpCore.fromDevUse(identification.getSpCoreDevUse()));

        // Guarantees a non-null config before the arch, connection and key ref are written to it.
        if (controller.getControllerConfig() == null) {
            controller.setControllerConfig(new ControllerConfig());
        }
        // DevMod must be set before this line because the architecture is derived from it.
        controller.getControllerConfig().setArch(getArch(identification, controller.getDevMod()));

        // An unmapped DevMod (null) falls back to the Z9_SECURITY platform.
        controller.setDevPlatform(controller.getDevMod() != null ? controller.getDevMod().getPlatform() : DevPlatform.Z9_SECURITY);
        controller.getControllerConfig().setDevInitiatesConnection(true);
        SpCoreControllerDevModConfig devModConfig = new SpCoreControllerDevModConfig(controller);
        devModConfig.setTakeover(false);
        controller.setDevModConfig(devModConfig);
        controller.setPhysicalParent(parent);
        // Both sides of the parent/child link are set so the in-session parent sees the new child
        // without reloading.
        parent.getPhysicalChildren().add(controller);
        controller.setNode(parent.getNode());
        controller.setAccount(autoAddInfo.account);
        if (autoAddInfo.encryptionKeyRefUnid != null) {
            // Hibernate load() returns a proxy without querying, so an unknown unid fails only
            // when the key ref is first initialized, not here.
            EncryptionKeyRef encryptionKeyRef = session.load(EncryptionKeyRef.class, autoAddInfo.encryptionKeyRefUnid);
            controller.getControllerConfig().setEncryptionKeyRef(encryptionKeyRef);
        }
        // A UUID reported by the device is kept; otherwise a random one is assigned, so a later
        // auto-add of the same device without a UUID gets a different value.
        if (identification.hasEvtDevRef() &&
                identification.getEvtDevRef().getUuidPresenceCase() == SpCoreProtoData.EvtDevRef.UuidPresenceCase.UUID &&
                !NullSafe.isNullOrBlank(identification.getEvtDevRef().getUuid())) {
            controller.setUuid(identification.getEvtDevRef().getUuid());
        } else {
            logger.warn(controllerState.logPrefix + "autoAdd: no UUID in identification, generating one");
            controller.setUuid(UUID.randomUUID().toString());
        }

        // Only primary IO controllers get upload enabled; every other use keeps the value set by
        // SpCoreControllerDevModConfig.
        if (controller.getDevUse() == DevUse.IO_CONTROLLER_PRIMARY) {
            devModConfig.setUpload(true);
        }
        logger.info(controllerState.logPrefix + "autoAdd: setting upload=" + devModConfig.getUpload() + ": " + new ControllerRef(controller));

        logger.info(controllerState.logPrefix + "autoAdd: saving: " + new ControllerRef(controller) + " account=" + (autoAddInfo.account == null ? "" : new AccountRef(autoAddInfo.account).toString()));
        session.save(controller);

        // The claim is deleted in the same session as the save, and the flush below writes both
        // together.
        if (deleteDevClaim != null) {
            logger.info(controllerState.logPrefix + "autoAdd: deleting DevClaim unid=" + deleteDevClaim.getUnid());
            session.delete(deleteDevClaim);
        }
        session.flush();
        return controller;
    }

    private Controller addNewControllerFromTemplate(@NonNull ControllerState controllerState, @NonNull Session session, @NonNull DevCreationTemplateType devCreationTemplateType, String name, String address, String macAddress, String serialNumber, Account account, Integer encryptionKeyRefUnid) throws Exception {
        final String language = null;

        logger.info(controllerState.logPrefix + String.format("addNewControllerDataFromTemplate: devCreationTemplateType=%s name=%s address=%s account=%s encryptionKeyRefUnid=%s",
                devCreationTemplateType, name, address, account == null ? "" : new AccountRef(account).toString(), encryptionKeyRefUnid));

        final Criteria c = session.createCriteria(DataLayout.class);

        // When an account is given, only that account's data layouts are offered to the template.
        DbFacade.addAccountCriteria(account, c);
        final List<DataLayout> dataLayouts = DbFacade.enabledDataLayouts(c.list());

        final DevCreationTemplateDataFactory f = DevPlatformMgr.getTemplateDataFactory(devCreationTemplateType);

        final DevCreationTemplateParams templateParams = f.createDevCreationTemplateParams(devCreationTemplateType);
        templateParams.setName(name);
        templateParams.setAddress(address);
        templateParams.setMacAddress(macAddress);
        templateParams.setSerialNum(serialNumber);
        templateParams.setAccount(account == null ? null : new EvtAccountRef(account));
        templateParams.setEncryptionKeyRefUnid(encryptionKeyRefUnid);

        Node node = dbFacade.getNode(session, account);

        // A missing node is passed on as a null node id.
        final DevCreationTemplateData template = f.createTemplateData(node == null ? null : node.getNodeId(), language, templateParams, dataLayouts);

        final DevCreationTemplateDataResult result = template.importData(session, null, daemonGlobals.dbMgr.getValidator(), null, true);

        // Of the rows the template inserted, the root device whose DevMod matches the template is
        // returned; proxySafeCast is used because it may be a Hibernate proxy.
        final Dev dev = DevCreationTemplateData.getGeneratedRootDevMatchingDevMod(result.toInsert, devCreationTemplateType.devMod);
        Controller controller = ObjectModel.proxySafeCast(dev, Controller.class);
        logger.info(controllerState.logPrefix + String.format("addNewControllerDataFromTemplate: added: %s account=%s",
                                                              new ControllerRef(controller), account == null ? "" : new AccountRef(account).toString()));
        session.flush();
        return controller;
    }

    private void redirect(@NonNull ControllerState controllerState, @NonNull Session session, @NonNull RedirectDevClaimAction redirectDevClaimAction) throws Exception {
        // Address and cert are checked before any database access or message is built.
        if (NullSafe.isNullOrBlank(redirectDevClaimAction.getAddress())) throw new IllegalArgumentException("no address");
        if (redirectDevClaimAction.getCert() == null) throw new IllegalArgumentException("no publicKey");
        final EncryptionKey cert = dbFacade.loadEncryptionKey(session, redirectDevClaimAction.getCert());
        if (cert == null) {
            throw new RuntimeException("Unable to load EncryptionKey: " + redirectDevClaimAction.getCert());
        }
        // The capability must be explicitly present and true; a controller that omits the field is
        // treated as not supporting redirect.
        if (controllerState.protocolCapabilities.getSupportsRedirectPresenceCase() != SpCoreProto.ProtocolCapabilities.SupportsRedirectPresenceCase.SUPPORTSREDIRECT || !controllerState.protocolCapabilities.getSupportsRedirect()) {
            throw new RuntimeException("Controller does not support redirect");
        }
        logger.info(controllerState.logPrefix + "Sending REDIRECT to " + redirectDevClaimAction.getAddress() + (redirectDevClaimAction.getPort() == null ? "" : ":" + redirectDevClaimAction.getPort().toString()));
        final SpCoreProto.SpCoreMessage.Builder out = SpCoreProto.SpCoreMessage.newBuilder();
        out.setType(SpCoreProto.SpCoreMessage.Type.REDIRECT);
        final SpCoreProto.Redirect.Builder redirect = SpCoreProto.Redirect.newBuilder();
        redirect.setAddress(redirectDevClaimAction.getAddress());
        if (redirectDevClaimAction.getPort() != null) redirect.setPort(redirectDevClaimAction.getPort());
        // Guarded so the hex encoding of the cert is only computed when trace logging is on.
        if (logger.isTraceEnabled()) {
            logger.trace(controllerState.logPrefix + "certBytes: " + Bytes.toHexString(cert.getBytes()));
        }
        redirect.setCertBytes(ByteString.copyFrom(cert.getBytes()));
        out.setRedirect(redirect.build());
        writeMessage(controllerState, out);
        Thread.sleep(1000);
    }

    /**
     * Compares the controller's reported clock, zone and NTP settings with the configured targets.
     * If any enabled setting differs, it queues one SET_TIME_REQ.
     */
    private void onGetTimeResp(
            @NonNull ControllerState controllerState, @NonNull SpCoreProto.SpCoreMessage in,
            @CheckForNull Long messageMillis, @NonNull SessionHolder sessionHolder
    ) {
        final SpCoreProtoData.DateTimeConfig dateTimeConfig = in.getDateTimeConfig();

        if (logger.isDebugEnabled()) {
            logger.debug(controllerState.logPrefix + "onGetTimeResp: dateTime=" +
                    dateTimeConfig.getDateTime().getMillis() +
                    " timeZone=" + dateTimeConfig.getTimeZone() +
                    " ignoreDaylightSavings=" + dateTimeConfig.getIgnoreDaylightSavings());
        }

        final long controllerMillis = dateTimeConfig.getDateTime().getMillis();
        long diff;
        boolean timeMillisMatchMaster;

        // Without a message timestamp, the node's current clock is used as the reference.
        if (messageMillis == null) {
            messageMillis = Long.valueOf(System.currentTimeMillis());
        }
        // The drift is taken as an absolute value, so a controller clock that is ahead or behind
        // is treated the same. For example, Node=1,000,000 and Controller=1,045,000 give
        // diff=45,000, which is within 60,000, so the times count as matching.
        if (messageMillis.longValue() >= controllerMillis) {
            diff = messageMillis.longValue() - controllerMillis;
        } else {
            diff = controllerMillis - messageMillis.longValue();
        }
        // Up to one minute of drift counts as a match
        timeMillisMatchMaster = diff <= 60000L;

        if (diff == 0) {
            logger.debug(controllerState.logPrefix + "Node time and Controller time match exactly: " + messageMillis.longValue());
        } else if (timeMillisMatchMaster) {
            logger.debug(controllerState.logPrefix + "Node time and Controller time differ by (<=" + Logging.formatMillisDuration(60000L) + "): " + diff + "; Node=" + messageMillis.longValue() + " Controller=" + controllerMillis);
        } else {
            logger.warn(controllerState.logPrefix + "Node time and Controller time differ by " + Logging.formatMillisDuration(diff) + "; Node=" + messageMillis.longValue() + " Controller=" + controllerMillis);
        }

        if (controllerState.syncConfig.setTimeZone || controllerState.syncConfig.setTime || controllerState.syncConfig.setNTP) {
            Controller controller;
            // The session is closed before the controller is used below. fullyLoad runs while the
            // session is still open.
            Session session = dbFacade.openSessionNoCache();

            try {
                controller = findController(
                        session,
                        controllerState.identification, controllerState.outgoing,
                        controllerState.outgoing && controllerState.controllerUnid != null ? controllerState.controllerUnid : null,
                        false
                );
                fullyLoad(controller);
            } finally {
                dbFacade.closeSession(session);
            }

            // With no controller, nothing is sent, even when the node and controller differ.
            if (controller == null) {
                logger.error(controllerState.logPrefix + "Unable to get Controller from ControllerState to determine timezone");
            } else {
                final boolean timeZoneMatchesTarget;
                final String secondaryTimeZone;
                String targetTimeZone;
                // An absent field and an explicit false both count as not ignoring daylight
                // savings.
                final boolean secondaryIgnoreDaylightSavings = NullSafe.equals(dateTimeConfig.getIgnoreDaylightSavings(), Boolean.TRUE);
                final boolean targetIgnoreDaylightSavings;
                // Whether the controller includes this field is used as its capability flag. It is
                // separate from the field's value.
                final boolean secondarySupportsIgnoreDaylightSavings = dateTimeConfig.getIgnoreDaylightSavingsPresenceCase() == SpCoreProtoData.DateTimeConfig.IgnoreDaylightSavingsPresenceCase.IGNOREDAYLIGHTSAVINGS;

                // NTP counts as on only when the field is present and true.
                final boolean secondaryNTP = dateTimeConfig.getNtpPresenceCase() == SpCoreProtoData.DateTimeConfig.NtpPresenceCase.NTP &&
                       NullSafe.equals(dateTimeConfig.getNtp(), Boolean.TRUE);
                final boolean ntpMatchesTarget;
                boolean targetNTP;

                boolean ntpServersMatchesTarget;

                SpCoreTimeSyncConfig timeSyncConfig = null;


                secondaryTimeZone = dateTimeConfig.getTimeZone();

                if (controllerState.syncConfig.setTimeZone) {
                    String resolvedTimeZone = DbFacade.getTimeZone(controller, null);
                    // A blank or missing configured zone falls back to the node's local zone id,
                    // with daylight savings not ignored.
                    if (NullSafe.isNullOrBlank(resolvedTimeZone)) {
                        targetTimeZone = getLocalTimeZoneId();
                        targetIgnoreDaylightSavings = false;
                    } else {
                        if (secondarySupportsIgnoreDaylightSavings) {
                            targetTimeZone = resolvedTimeZone;
                            targetIgnoreDaylightSavings = NullSafe.equals(controller.getIgnoreDaylightSavings(), Boolean.TRUE);
                        } else {
                            // The controller cannot take the flag, so the effective zone id is
                            // sent instead and the flag stays false. This makes the comparison
                            // below line up with what the controller reports.
                            targetTimeZone = TimeZones.getEffectiveTimeZone(resolvedTimeZone, NullSafe.equals(controller.getIgnoreDaylightSavings(), Boolean.TRUE));
                            targetIgnoreDaylightSavings = false;
                        }
                    }
                    // Mapping runs after both branches and before the comparison, so the match
                    // test uses the controller's preferred id form.
                    targetTimeZone = SpCoreDriverHelper.mapTimeZoneIdToControllerPreferred(targetTimeZone);
                    timeZoneMatchesTarget =
                            NullSafe.equals(secondaryTimeZone, targetTimeZone) &&
                            secondaryIgnoreDaylightSavings == targetIgnoreDaylightSavings;
                    if (!timeZoneMatchesTarget) {
                        if (logger.isDebugEnabled()) {
                            logger.debug(controllerState.logPrefix + "Node timezone and controller time zone differ: secondaryTimeZone="+ secondaryTimeZone + " (ignoreDaylightSavings="+ secondaryIgnoreDaylightSavings + ")  targetTimeZone=" + targetTimeZone + " (ignoreDaylightSavings=" + targetIgnoreDaylightSavings + ")");
                        }
                    } else {
                        if (logger.isDebugEnabled()) {
                            logger.debug(controllerState.logPrefix + "Node timezone and controller time zone match: " + targetTimeZone + " (ignoreDaylightSavings=" + targetIgnoreDaylightSavings + ")");
                        }
                    }
                } else {
                    targetTimeZone = secondaryTimeZone;
                    targetIgnoreDaylightSavings = secondaryIgnoreDaylightSavings;
                    timeZoneMatchesTarget = true; //Don't want to set time zone, so act like it matches in all the conditionals below

                    if (logger.isDebugEnabled()) {
                        logger.debug(controllerState.logPrefix + "Not configured to set time zone: secondaryTimeZone="+ secondaryTimeZone + " (ignoreDaylightSavings=" + secondaryIgnoreDaylightSavings + ")");
                    }
                }

                if (controllerState.syncConfig.setNTP) {
                    DevModConfig devModConfig;
                    SpCoreControllerDevModConfig spCoreControllerDevModConfig;

                    devModConfig = controller.getDevModConfig();
                    if (devModConfig != null && devModConfig.getType() == DevModConfigType.CONTROLLER_Z9_SPCORE) {
                        spCoreControllerDevModConfig = ObjectModel.proxySafeCast(devModConfig, SpCoreControllerDevModConfig.class);
                    } else {
                        spCoreControllerDevModConfig = null;
                    }
                    if (spCoreControllerDevModConfig == null) {
                        timeSyncConfig = null;
                    } else {
                        timeSyncConfig = spCoreControllerDevModConfig.getTimeSyncConfig();
                    }

                    targetNTP = timeSyncConfig != null && NullSafe.equals(timeSyncConfig.getNtp(), Boolean.TRUE);

                    // NTP that is enabled with no servers is sent as NTP off. This downgrade has
                    // to happen before ntpMatchesTarget is computed, so the controller is compared
                    // against what will actually be sent.
                    if (targetNTP && (timeSyncConfig == null || timeSyncConfig.getNtpServers() == null || timeSyncConfig.getNtpServers().isEmpty())) {
                        logger.warn(controllerState.logPrefix + "NTP is configured true, but no NTP Servers are configured. Treating NTP as false");
                        targetNTP = false;
                    }

                    ntpMatchesTarget = targetNTP == secondaryNTP;

                    if (targetNTP) {
                        if (timeSyncConfig == null || timeSyncConfig.getNtpServers() == null || timeSyncConfig.getNtpServers().isEmpty()) {
                            if (dateTimeConfig.getNtpServersCount() > 0) {
                                ntpServersMatchesTarget = false;
                            } else {
                                ntpServersMatchesTarget = true;
                            }
                        } else {
                            // The comparison depends on order. The same servers in a different
                            // order count as a mismatch and cause a resend.
                            if (dateTimeConfig.getNtpServersCount() == timeSyncConfig.getNtpServers().size()) {
                                ntpServersMatchesTarget = true;
                                for (int idx = 0; idx < dateTimeConfig.getNtpServersCount(); idx++) {
                                    if (!dateTimeConfig.getNtpServers(idx).equals(timeSyncConfig.getNtpServers().get(idx))) {
                                        ntpServersMatchesTarget = false;
                                        break;
                                    }
                                }
                            } else {
                                ntpServersMatchesTarget = false;
                            }
                        }
                        logger.debug(controllerState.logPrefix + "ntpServersMatchesTarget=" + ntpServersMatchesTarget);
                    } else {
                        // With NTP off, the server list is not compared, so stale servers on the
                        // controller do not trigger an update.
                        ntpServersMatchesTarget = true;
                    }

                    logger.debug(controllerState.logPrefix + "targetNTP=" + targetNTP + " secondaryNTP=" + secondaryNTP + " NTPmatches=" + ntpMatchesTarget);
                } else {
                    ntpMatchesTarget = true;
                    targetNTP = false;
                    ntpServersMatchesTarget = true;
                }

                // A single mismatch in any enabled area sends one SET_TIME_REQ. The time zone is
                // always included. When setTimeZone is off, it carries the controller's own
                // reported zone, copied above, so the zone stays unchanged.
                if (
                        (controllerState.syncConfig.setTimeZone && !timeZoneMatchesTarget) ||
                        (controllerState.syncConfig.setTime && !timeMillisMatchMaster) ||
                        (controllerState.syncConfig.setNTP && !ntpMatchesTarget) ||
                        (controllerState.syncConfig.setNTP && !ntpServersMatchesTarget)
                ) {
                    SpCoreProto.SpCoreMessage.Builder out;
                    SpCoreProtoData.DateTimeConfig.Builder outDateTimeConfig;

                    if (logger.isDebugEnabled()) {
                        if (controllerState.syncConfig.setTimeZone && !timeZoneMatchesTarget) {
                            logger.debug(controllerState.logPrefix + "Updating timezone and time on controller: secondaryTimeZone="+ secondaryTimeZone + " (ignoreDaylightSavings="+ secondaryIgnoreDaylightSavings + ")  targetTimeZone=" + targetTimeZone + " (ignoreDaylightSavings=" + targetIgnoreDaylightSavings + ")");
                        }
                        if (controllerState.syncConfig.setNTP) {
                            if (!ntpMatchesTarget) {
                                logger.debug(controllerState.logPrefix + "Updating ntp on controller:targetNTP=" + targetNTP + " secondaryNTP=" + secondaryNTP);
                            }
                            if (!ntpServersMatchesTarget) {
                                // ntpServersMatchesTarget is only false when targetNTP is true.
                                // After the no-servers downgrade above, that means timeSyncConfig and its server list
                                // are non-null here.
                                logger.debug(controllerState.logPrefix + "Updating ntp servers on controller:targetNTPServers=" + timeSyncConfig.getNtpServers() + " secondaryNTPServers=" + dateTimeConfig.getNtpServersList());
                            }
                        }
                        // This uses the same condition as the dateTime check below, so the log line matches
                        // whether a dateTime is actually added.
                        if (controllerState.syncConfig.setTime && (!controllerState.syncConfig.setNTP || !targetNTP)) {
                            logger.debug(controllerState.logPrefix + "Updating time on controller");
                        }
                    }

                    out = SpCoreProto.SpCoreMessage.newBuilder();

                    out.setType(SpCoreProto.SpCoreMessage.Type.SET_TIME_REQ);

                    outDateTimeConfig = SpCoreProtoData.DateTimeConfig.newBuilder();

                    outDateTimeConfig.setTimeZone(targetTimeZone);
                    // The ignoreDaylightSavings and effectiveTimeZone fields are only sent to
                    // controllers that reported the ignoreDaylightSavings field. For other
                    // controllers, the daylight-savings choice was already folded into the zone id
                    // above.
                    if (secondarySupportsIgnoreDaylightSavings) {
                        outDateTimeConfig.setIgnoreDaylightSavings(targetIgnoreDaylightSavings);
                        outDateTimeConfig.setEffectiveTimeZone(TimeZones.getEffectiveTimeZone(outDateTimeConfig.getTimeZone(), NullSafe.equals(outDateTimeConfig.getIgnoreDaylightSavings(), Boolean.TRUE)));
                    }

                    // The ntp field is only written when NTP sync is enabled. Servers are only
                    // added when NTP is on.
                    if (controllerState.syncConfig.setNTP) {
                        outDateTimeConfig.setNtp(targetNTP);
                        if (targetNTP && timeSyncConfig != null && timeSyncConfig.getNtpServers() != null && !timeSyncConfig.getNtpServers().isEmpty()) {
                            outDateTimeConfig.addAllNtpServers(timeSyncConfig.getNtpServers());
                        }
                    }
                    // The clock is only pushed when NTP is not driving it. The value is the node's
                    // current UTC time at send time, not messageMillis.
                    if ((!controllerState.syncConfig.setNTP || !targetNTP) && controllerState.syncConfig.setTime) {
                        outDateTimeConfig.setDateTime(SpCoreProtoAuto.toDateTimeData(new DateTime(DateTimeZone.UTC)));
                    }
                    out.setDateTimeConfig(outDateTimeConfig);

                    // The message is queued and the runnable is scheduled under the
                    // controllerState lock, so other code that synchronizes on it sees both steps
                    // together.
                    synchronized(controllerState) {
                        controllerState.outgoingMessages.add(out);
                        scheduleNextControllerStateRunnable_Unconditionally(controllerState, "onGetTimeResp");
                    }
                }
            }
        }
    }

    /**
     * The reply is only logged. No state changes when the controller acknowledges a set-time
     * request.
     */
    private void onSetTimeResp(
            @NonNull ControllerState controllerState, @NonNull SpCoreProto.SpCoreMessage in,
            @CheckForNull Long messageMillis, @NonNull SessionHolder sessionHolder
    ) {
        if (logger.isDebugEnabled()) {
            logger.debug(controllerState.logPrefix + "onSetTimeResp");
        }
    }

    /**
     * A null setting counts as true. Otherwise the configured value is returned as is.
     */
    static boolean evtNeedsDbEnrichment(@NonNull SpCoreDriverConfig driverConfig) {
        return driverConfig.getNoDownloadPII() == null ? true : driverConfig.getNoDownloadPII();
    }

    private Cred resolveCredByCredNum(
            @NonNull Session session, @NonNull ControllerState controllerState,
            @NonNull EvtCredRef evtCredRef
    ) {
        final Integer accountUnid;
        // With no account reference, accountUnid is passed as null.
        accountUnid = controllerState.evtAccountRef != null ? controllerState.evtAccountRef.getUnid() : null;
        return dbFacade.resolveCredByCredNum(
                session, evtCredRef.getCredNum(), evtCredRef.getFacilityCode(),
                accountUnid, controllerState.logPrefix + "onEvt: "
        );
    }

    /**
     * Saves the Evts and DirectiveEvaluations of an inbound batch, processes its chain records
     * and queues the EVT_CONTROL reply to be sent after the transaction commits.
     */
    private void onEvt(@NonNull ControllerState controllerState, @NonNull SpCoreProto.SpCoreMessage in, @NonNull SessionHolder sessionHolder, @NonNull List<Runnable> afterCommit) {
        // The early return queues no EVT_CONTROL reply, so this batch is neither acknowledged nor
        // followed by a request for the next one.
        if (controllerState.syncConfig == null || !controllerState.syncConfig.uploadEvt) {
            // Evt upload is not enabled for this controller
            return;
        }
        int evtCount = in.getEvtCount();
        if (logger.isTraceEnabled()) {
            logger.trace(controllerState.logPrefix + "onEvt: evtCount=" + evtCount);
        }
        // Every UNID goes into the consume list before conversion, so Evts skipped as unmapped,
        // filtered out, failing conversion or found to be duplicates are still consumed when
        // consumeEvt is set.
        List<Long> toConsume = new ArrayList<>();
        Session session = sessionHolder.getOrOpenSession();
        // Evts saved from this batch, handed to the backup upload
        List<Evt> savedEvts = new ArrayList<>();
        // A null upload flag counts as false.
        boolean upload = NullSafe.equals(controllerState.upload, true);
        // The resolver exists only in upload mode; fromEvt receives null otherwise.
        Upload_ObjRefResolver upload_objRefResolver = upload ? new Upload_ObjRefResolver(controllerState, session) : null;
        for (int i = 0; i < evtCount; i++) {
            SpCoreProtoData.Evt e = in.getEvt(i);
            if (logger.isTraceEnabled()) {
                logger.trace(controllerState.logPrefix + "onEvt: unid=" + e.getUnid());
            }
            toConsume.add(e.getUnid());
            EvtBuilder b = new EvtBuilder();
            // Both the device and the controller ref start as this controller. fromEvt may replace
            // them with refs from the message.
            b.evtDevRef(controllerState.evtDevRef);
            b.evtControllerRef(controllerState.evtDevRef);
            b.evtAccountRef(controllerState.evtAccountRef);
            b.evtPartitionRef(controllerState.evtPartitionRef);
            if (logger.isDebugEnabled()) {
                logger.debug(controllerState.logPrefix + String.format("onEvt: evtCode=%s%s hasEvtDevRef=%s evtDevRef.hasUnid=%s evtDevRef.unid=%s", e.getEvtCode(),
                        e.getEvtSubCodePresenceCase() != SpCoreProtoData.Evt.EvtSubCodePresenceCase.EVTSUBCODE ? "" : " evtSubCode=" + e.getEvtSubCode(),
                        e.hasEvtDevRef(),
                        e.hasEvtDevRef() ? e.getEvtDevRef().getUnidPresenceCase() == SpCoreProtoData.EvtDevRef.UnidPresenceCase.UNID : "N/A",
                        e.hasEvtDevRef() ? e.getEvtDevRef().getUnidPresenceCase() == SpCoreProtoData.EvtDevRef.UnidPresenceCase.UNID ? e.getEvtDevRef().getUnid() : "N/A" : "N/A"));
            }
            try {
                // false means the Evt has no mapping. It is skipped but stays in the consume list.
                if (!Domain2SpCore.fromEvt(e, b, upload_objRefResolver, upload, controllerState.logPrefix)) {
                    logger.info(controllerState.logPrefix + "Skipping unmapped Evt " + e.getUnid());
                    continue;
                }
                if (e.hasSeqNo()) {
                    b.seqno(e.getSeqNo());
                }
                // In upload mode, only Evts with no device type or with an IO_CONTROLLER or DOOR
                // device are kept.
                if (upload) {
                    DevType devType = b.getEvt().getEvtDevRef() != null ? b.getEvt().getEvtDevRef().getDevType() : null;
                    if (devType != null
                            && devType != DevType.IO_CONTROLLER
                            && devType != DevType.DOOR) {
                        logger.info(controllerState.logPrefix + "Skipping Evt for " + b.getEvt().getEvtDevRef());
                        continue;
                    }
                }
                // Refs pointing at the controller itself get the controller's full ref.
                if (b.getEvt().getEvtDevRef() != null && b.getEvt().getEvtDevRef().getUnid() != null && NullSafe.equals(b.getEvt().getEvtDevRef().getUnid(), controllerState.evtDevRef.getUnid())) {
                    b.evtDevRef(controllerState.evtDevRef); // Controller itself
                }
                if (b.getEvt().getEvtControllerRef() != null && b.getEvt().getEvtControllerRef().getUnid() != null && NullSafe.equals(b.getEvt().getEvtControllerRef().getUnid(), controllerState.evtDevRef.getUnid())) {
                    b.evtControllerRef(controllerState.evtDevRef); // controller itself
                }
                if (upload) {
                    // Keep the ref UNIDs of the downloaded Cred and CredHolder types.
                    Domain2SpCore.preserveDownloadedRefUnids(
                            b,
                            e,
                            controllerState.syncConfig.downloadTypes.allSet.contains(SyncObjType.CRED),
                            controllerState.syncConfig.downloadTypes.allSet.contains(SyncObjType.CRED_HOLDER));
                }
                if (!upload) {
                    // Trust device UNIDs but not names: fill in name from DB when UNID present but name absent.
                    // ----------------------------------------------------------------------------
                    // Dev ref (device)
                    // ----------------------------------------------------------------------------
                    if (b.getEvt().getEvtDevRef() != null
                            && b.getEvt().getEvtDevRef().getUnid() != null
                            && b.getEvt().getEvtDevRef().getName() == null) {
                        Dev dev = session.get(Dev.class, b.getEvt().getEvtDevRef().getUnid());
                        // The account check keeps a Dev with the same UNID from another account
                        // off the Evt.
                        if (dev != null && DbFacade.accountsMatch(dev, controllerState.evtAccountRef)) {
                            b.dev(dev);
                        }
                    }

                    // ----------------------------------------------------------------------------
                    // Loc ref
                    // ----------------------------------------------------------------------------
                    if (!controllerState.syncConfig.downloadTypes.allSet.contains(SyncObjType.LOC) && b.getEvt().getEvtDevRef() != null && b.getEvt().getEvtDevRef().getUnid() != null) {
                        Dev local = dbFacade.findByEvtDevRef(session, b.getEvt().getEvtDevRef());
                        if (local != null && DbFacade.accountsMatch(local, controllerState.evtAccountRef)) {
                            b.evtLocRef(DbFacade.buildEvtLocRef(local));
                        }
                    }

                    // ----------------------------------------------------------------------------
                    // Credential and credHolder ref resolution
                    // ----------------------------------------------------------------------------
                    boolean needsDbEnrichment = evtNeedsDbEnrichment(driverConfig);
                    // When enrichment is off, a Cred is only looked up to fill in the CredHolder,
                    // and only when CredHolders are not downloaded.
                    if (needsDbEnrichment) {
                        // Fetch cred and credHolder from DB, discarding anything that doesn't belong to this controller's account.
                        Cred cred = null;

                        if (b.getEvt().getEvtCredRef() != null && b.getEvt().getEvtCredRef().getUnid() != null) {
                            cred = session.get(Cred.class, b.getEvt().getEvtCredRef().getUnid());
                            // A Cred from another account is dropped and its UNID is cleared on
                            // the Evt, so the saved Evt does not point at it.
                            if (cred != null && !DbFacade.accountsMatch(cred, controllerState.evtAccountRef)) {
                                logger.warn(controllerState.logPrefix + "onEvt: Ignoring Cred not belonging to " + controllerState.evtAccountRef + ": " + Logging.toRefString(cred));
                                b.getEvt().getEvtCredRef().setUnid(null);
                                cred = null;
                            }
                            if (cred != null) {
                                // Rebuild EvtCredRef from the DB credential, keeping the device's format fields.
                                EvtCredRef evtCredRef = new EvtCredRef(cred);
                                BigInteger credNum = b.getEvt().getEvtCredRef().getCredNum();
                                Integer facilityCode = b.getEvt().getEvtCredRef().getFacilityCode();
                                BigInteger issueCode = b.getEvt().getEvtCredRef().getIssueCode();
                                evtCredRef.setCredNum(credNum);
                                evtCredRef.setFacilityCode(facilityCode);
                                evtCredRef.setIssueCode(issueCode);
                                b.evtCredRef(evtCredRef);
                            }
                        } else if (b.getEvt().getEvtCredRef() != null && b.getEvt().getEvtCredRef().getCredNum() != null) {
                            // UNID is absent - look up via DB using the identifying fields
                            cred = resolveCredByCredNum(session, controllerState, b.getEvt().getEvtCredRef());
                            if (cred != null) {
                                EvtCredRef evtCredRef = new EvtCredRef(cred);
                                evtCredRef.setCredNum(b.getEvt().getEvtCredRef().getCredNum());
                                evtCredRef.setFacilityCode(b.getEvt().getEvtCredRef().getFacilityCode());
                                evtCredRef.setIssueCode(b.getEvt().getEvtCredRef().getIssueCode());
                                b.evtCredRef(evtCredRef);
                            }
                        }
                        // When CredHolders are not downloaded, the holder comes from the resolved
                        // Cred. Otherwise it comes from the Evt's own CredHolder ref, with the
                        // same account check as for Creds.
                        if (!controllerState.syncConfig.downloadTypes.allSet.contains(SyncObjType.CRED_HOLDER)) {
                            if (cred != null && cred.getCredHolder() != null) {
                                b.credHolder(cred.getCredHolder());
                            }
                        } else if (b.getEvt().getEvtCredHolderRef() != null && b.getEvt().getEvtCredHolderRef().getUnid() != null) {
                            CredHolder credHolder = session.get(CredHolder.class, b.getEvt().getEvtCredHolderRef().getUnid());
                            if (credHolder != null) {
                                if (!DbFacade.accountsMatch(credHolder, controllerState.evtAccountRef)) {
                                    logger.warn(controllerState.logPrefix + "onEvt: Ignoring CredHolder not belonging to " + controllerState.evtAccountRef + ": " + Logging.toRefString(credHolder));
                                    // Clearing the UNID keeps the foreign CredHolder out of the
                                    // saved Evt.
                                    b.getEvt().getEvtCredHolderRef().setUnid(null);
                                } else {
                                    b.credHolder(credHolder);
                                }
                            }
                        }
                    } else {
                        // Without DB enrichment, only fill in the CredHolder from the Cred when CredHolders are not downloaded.
                        if (!controllerState.syncConfig.downloadTypes.allSet.contains(SyncObjType.CRED_HOLDER)) {
                            // Without enrichment the Evt's Cred ref is left as received. Only the
                            // CredHolder is filled in.
                            Cred cred = null;
                            if (b.getEvt().getEvtCredRef() != null && b.getEvt().getEvtCredRef().getUnid() != null) {
                                cred = session.get(Cred.class, b.getEvt().getEvtCredRef().getUnid());
                                if (cred != null && cred.getCredHolder() != null && DbFacade.accountsMatch(cred, controllerState.evtAccountRef)) {
                                    b.credHolder(cred.getCredHolder());
                                }
                            } else if (b.getEvt().getEvtCredRef() != null && b.getEvt().getEvtCredRef().getCredNum() != null) {
                                cred = resolveCredByCredNum(session, controllerState, b.getEvt().getEvtCredRef());
                                if (cred != null && cred.getCredHolder() != null) {
                                    b.credHolder(cred.getCredHolder());
                                }
                            }
                        }
                    }
                }
            } catch (UnconvertableDomainObjectException ex) {
                logger.warn(controllerState.logPrefix + "onEvt: " + ex); // No need for stack trace
                continue;
            } catch (Exception ex) {
                logger.error(controllerState.logPrefix + "onEvt: " + ex, ex);
                continue;
            }
            // Strip the unique destination filename prefix from software update data.
            switch (b.getEvt().getEvtCode()) {
                case SOFTWARE_UPDATE:
                case SOFTWARE_UPDATE_FAILED:
                    // Data is only rewritten when it is non-null and carries the prefix.
                    if (b.getEvt().getData() != null  && hasUniqueSoftwareUpdateDestFilenamePrefix(b.getEvt().getData())) {
                        b.getEvt().setData(removeUniqueSoftwareUpdateDestFilenamePrefix(b.getEvt().getData()));
                    }
                    break;
            }
            // Save it
            try {
                boolean isDuplicate = false;
                // Duplicate checking ends at the first Evt with no match. From then on, every Evt
                // of this and later batches for this controller is saved without a lookup.
                if (controllerState.checkDuplicateEvts) {
                    Evt duplicateOfEvt = DbFacade.findDuplicateEvt(session, b.getEvt());
                    if (duplicateOfEvt != null) {
                        isDuplicate = true;
                        logger.info(controllerState.logPrefix + "Duplicate Evt (skipping):  " + Logging.evtToString(b.getEvt()));
                        logger.info(controllerState.logPrefix + "Duplicate of existing Evt: " + Logging.evtToString(duplicateOfEvt));
                    } else {
                        // if no duplicate found for it, then set checkDuplicateEvts to false
                        logger.info(controllerState.logPrefix + "no duplicate found for Evt, setting checkDuplicateEvts to false: " + Logging.evtToString(b.getEvt()));
                        controllerState.checkDuplicateEvts = false;
                    }
                }

                // Duplicates are not saved and so never reach the backup upload.
                if (!isDuplicate) {
                    Evt evt = dbFacade.saveEvt(controllerState.logPrefix, session, b);
                    savedEvts.add(evt);
                }
            } catch (Exception ex) {
                logger.warn(controllerState.logPrefix + "Offending Evt: " + Logging.evtToString(b.getEvt()));
                // A save failure propagates out of onEvt, so the afterCommit reply is never queued
                // and no consume or next-batch request reaches the controller for this batch.
                throw ex;
            }
        }

        // ----------------------------------------------------------------------------
        // Directive evaluations: persist any DirectiveEvaluation records sent with this batch.
        // ----------------------------------------------------------------------------
        int directiveEvaluationCount = in.getDirectiveEvaluationCount();
        // A DirectiveEvaluation that fails to convert or save is logged and skipped. A null result
        // from the conversion is skipped without a log.
        if (directiveEvaluationCount > 0) {
            if (logger.isTraceEnabled()) {
                logger.trace(controllerState.logPrefix + "onEvt: directiveEvaluationCount=" + directiveEvaluationCount);
            }
            for (int i = 0; i < directiveEvaluationCount; i++) {
                try {
                    DirectiveEvaluation directiveEvaluation = Domain2SpCore.fromDirectiveEvaluation(in.getDirectiveEvaluation(i), session, controllerState.logPrefix);
                    if (directiveEvaluation != null) {
                        session.save(directiveEvaluation);
                        if (logger.isDebugEnabled()) {
                            logger.debug(controllerState.logPrefix + "onEvt: saved DirectiveEvaluation unid=" + directiveEvaluation.getUnid());
                        }
                    }
                } catch (Exception ex) {
                    logger.warn(controllerState.logPrefix + "onEvt: failed to persist DirectiveEvaluation index=" + i + ": " + ex, ex);
                }
            }
        }

        // ----------------------------------------------------------------------------
        // Hash chain verify (cache + reconcile).
        // ----------------------------------------------------------------------------
        cacheLedgerPristineContentHashes(controllerState, in);
        // Chain records are processed even when every Evt of the batch was skipped.
        onChainRecords(controllerState, in, session);

        // Acknowledge the batch, consume its Evts if configured, and ask for the next batch.
        SpCoreProto.SpCoreMessage.Builder out = SpCoreProto.SpCoreMessage.newBuilder();
        out.setType(SpCoreProto.SpCoreMessage.Type.EVT_CONTROL);
        SpCoreProto.EvtControl.Builder evtControl = SpCoreProto.EvtControl.newBuilder();
        evtControl.setEvtFlowControl(SpCoreProto.EvtFlowControl.EvtFlowControl_SEND_ONE_BATCH);
        // With consumeEvt off, no UNIDs are sent, so the controller keeps the Evts.
        if (controllerState.syncConfig.consumeEvt) {
            for (long consume : toConsume) {
                evtControl.addConsumeEvt(consume);
            }
        } else {
            if (logger.isTraceEnabled()) {
                logger.trace(controllerState.logPrefix + "consumeEvt=false");
            }
        }
        out.setEvtControl(evtControl);

        // Upload backups.
        if (controllerState.syncConfig.uploadBackups) {
            // Only Evts saved in this batch are backed up.
            onEvts_BACKUP(controllerState, session, savedEvts);
        }

        // The reply is queued only after the DB transaction has committed.
        afterCommit.add(() -> {
            // outgoingMessages is guarded by the ControllerState monitor.
            synchronized (controllerState) {
                controllerState.outgoingMessages.add(out);
            }
            scheduleNextControllerStateRunnable_Unconditionally(controllerState, "onEvt");
        });
    }

    /**
     * Caches the content hashes of the pristine inbound Evts and DirectiveEvaluations by UUID
     * so that chain records can be verified against them. Only done for controllers with an
     * enrolled ledger public key.
     */
    private void cacheLedgerPristineContentHashes(@NonNull ControllerState controllerState, @NonNull SpCoreProto.SpCoreMessage in) {
        // Controllers without an enrolled ledger key get no hash cache.
        if (controllerState.identification == null || !controllerState.identification.hasLedgerPublicKeyPem()) {
            return; // controller did not enroll for the ledger
        }
        for (int i = 0; i < in.getEvtCount(); i++) {
            SpCoreProtoData.Evt e = in.getEvt(i);
            if (e.hasUuid()) {
                // A UUID seen again replaces the earlier hash.
                controllerState.ledgerPristineContentHashByUuid.put(e.getUuid(), LedgerChainVerify.contentHashHex(e));
            }
        }
        for (int i = 0; i < in.getDirectiveEvaluationCount(); i++) {
            SpCoreProtoData.DirectiveEvaluation de = in.getDirectiveEvaluation(i);
            if (de.hasUuid()) {
                controllerState.ledgerPristineContentHashByUuid.put(de.getUuid(), LedgerChainVerify.contentHashHex(de));
            }
        }
    }

    /**
     * Passes each chain record of {@code in} to {@code processChainRecord}, together with the
     * batch's Evts and DirectiveEvaluations indexed by UUID.
     */
    private void onChainRecords(@NonNull ControllerState controllerState,
                                @NonNull SpCoreProto.SpCoreMessage in,
                                @NonNull Session session) {
        int chainRecordCount = in.getChainRecordCount();
        // A batch with no chain records skips building the UUID indexes.
        if (chainRecordCount == 0) {
            return;
        }
        if (logger.isTraceEnabled()) {
            logger.trace(controllerState.logPrefix + "onChainRecords: chainRecordCount=" + chainRecordCount);
        }
        // Index incoming messages by UUID so chain records can reconcile against them in O(1).
        Map<String, SpCoreProtoData.Evt> evtByUuid = new HashMap<>();
        for (int i = 0; i < in.getEvtCount(); i++) {
            SpCoreProtoData.Evt e = in.getEvt(i);
            if (e.hasUuid()) {
                // When a UUID repeats within a batch, the last message wins.
                evtByUuid.put(e.getUuid(), e);
            }
        }
        Map<String, SpCoreProtoData.DirectiveEvaluation> directiveEvalByUuid = new HashMap<>();
        for (int i = 0; i < in.getDirectiveEvaluationCount(); i++) {
            SpCoreProtoData.DirectiveEvaluation de = in.getDirectiveEvaluation(i);
            if (de.hasUuid()) {
                directiveEvalByUuid.put(de.getUuid(), de);
            }
        }
        for (int j = 0; j < chainRecordCount; j++) {
            SpCoreProtoData.ChainRecord record = in.getChainRecord(j);
            try {
                processChainRecord(controllerState, session, record, evtByUuid, directiveEvalByUuid);
            } catch (Exception ex) {
                // One bad record must not discard the rest of the inbound batch; log and continue.
                logger.error(controllerState.logPrefix + "onChainRecords: failed to process ChainRecord recordUuid="
                        + (record.hasRecordUuid() ? record.getRecordUuid() : "?") + ": " + ex, ex);
            }
        }
    }

    /**
     * Returns the test-hooks object of this driver instance.
     */
    @NonNull
    public SpCoreDriverTestHooks getTestHooks() {
        return testHooks;
    }

    /**
     * Disconnects the MQTT client with the given clientId at the embedded broker.
     * Returns {@code false} if the broker is not running or the client was not disconnected.
     */
    public boolean disconnectMqttClientForTest(@NonNull String clientId) {
        // The field is read once so the null check and the call use the same broker.
        EmbeddedSpCoreMqttBroker broker = mqttBroker;
        return broker != null && broker.disconnectClient(clientId);
    }

    // ----------------------------------------------------------------------------
    // Scheduled-executor interface
    // ----------------------------------------------------------------------------

    /**
     * Returns the name of the thread backing the {@code null}-key round-robin slot
     * of {@link #executor}.
     */
    @NonNull
    public String getNullDevUnidThreadNameForTest() {
        return executor.getNullDevUnidThreadName();
    }

    /**
     * Test-only entry point that runs {@link #onChainRecords} for the sole controller with an
     * enrolled ledger public key.
     */
    public void onChainRecordsForTest(@NonNull SpCoreProto.SpCoreMessage in, @NonNull Session session) {
        onChainRecords(soleEnrolledLedgerControllerStateForTest(), in, session);
    }

    /** Test-only accessor for {@link ControllerState#ledgerExpectedChainIndex} on the sole enrolled controller. */
    public long getLedgerExpectedChainIndexForTest() {
        return soleEnrolledLedgerControllerStateForTest().ledgerExpectedChainIndex;
    }

    /** Test-only accessor for {@link ControllerState#ledgerExpectedPrevHash} on the sole enrolled controller. */
    public String getLedgerExpectedPrevHashForTest() {
        return soleEnrolledLedgerControllerStateForTest().ledgerExpectedPrevHash;
    }

    /**
     * The first enrolled controller in list order is returned.
     */
    private ControllerState soleEnrolledLedgerControllerStateForTest() {
        // The lock covers only the search; the returned state is used after it is released.
        synchronized (controllerStates) {
            for (ControllerState cs : controllerStates) {
                if (cs.identification != null && cs.identification.hasLedgerPublicKeyPem()) {
                    return cs;
                }
            }
        }
        // No controller with a ledger public key is registered.
        throw new IllegalStateException("soleEnrolledLedgerControllerStateForTest: no live ControllerState with an enrolled ledger public key");
    }

	private void processChainRecord( @NonNull final ControllerState controllerState,
			@NonNull final Session session,
			@NonNull final SpCoreProtoData.ChainRecord record,
			@NonNull final java.util.Map<String, SpCoreProtoData.Evt> evtByUuid,
			@NonNull final java.util.Map<String, SpCoreProtoData.DirectiveEvaluation> directiveEvalByUuid )
	{
		// -1 marks an absent chain index. Such records are never skipped by the check below and
		// are stored with index -1.
		final long chainIndex = record.hasChainIndex() ? record.getChainIndex() : -1L;

		// Seed the per-controller chain-verification state once (lazily).
		if (!controllerState.ledgerChainStateLoaded)
			seedLedgerChainState(controllerState, session,
					record.hasControllerUuid() ? record.getControllerUuid() : null);

		// Skip records already stored (by chain_index).
		if (record.hasChainIndex() && chainIndex <= controllerState.ledgerLastStoredIndex) {
			if (logger.isDebugEnabled()) logger.debug(controllerState.logPrefix
					+ "onChainRecords: skipping already-stored ChainRecord chainIndex=" + chainIndex
					+ " (lastStored " + controllerState.ledgerLastStoredIndex + ")");
			return;
		}

		// Resolve the expected content hash of the target record:
		//   1. a matching Evt / DirectiveEvaluation in this batch -> hash computed from it;
		//   2. else the cached pristine content hash for the record uuid, if any;
		//   3. else null.
		final String recordUuid = record.hasRecordUuid() ? record.getRecordUuid() : null;
		final LedgerRecordType recordType = fromWireLedgerRecordType(record);
		String contentLabel;
		String expectedContentHash;
		if (recordType == LedgerRecordType.DIRECTIVE_EVALUATION) {
			contentLabel = "directive evaluation";
			SpCoreProtoData.DirectiveEvaluation de = (recordUuid == null) ? null : directiveEvalByUuid.get(recordUuid);
			expectedContentHash = (de != null) ? LedgerChainVerify.contentHashHex(de)
					: (recordUuid == null) ? null : controllerState.ledgerPristineContentHashByUuid.get(recordUuid);
		} else {
			contentLabel = "event";
			SpCoreProtoData.Evt evt = (recordUuid == null) ? null : evtByUuid.get(recordUuid);
			expectedContentHash = (evt != null) ? LedgerChainVerify.contentHashHex(evt)
					: (recordUuid == null) ? null : controllerState.ledgerPristineContentHashByUuid.get(recordUuid);
		}

		// Seal verdict (VERIFIED / PENDING / FAILED), delegated to LedgerVerifier.
		final LedgerVerifier.Result result = LedgerVerifier.verifyResolved(expectedContentHash, contentLabel, record,
				controllerState.ledgerPinnedPublicKeyPem, controllerState.ledgerExpectedChainIndex,
				controllerState.ledgerExpectedPrevHash);
		final LedgerVerificationStatus verificationStatus;
		final String detail;
		if (controllerState.ledgerKeyMismatch) {
			// A signing-key mismatch overrides every other verdict.
			verificationStatus = LedgerVerificationStatus.FAILED;
			detail = "ledger signing key does not match the key pinned on first use";
		} else if (result.isVerified()) {
			verificationStatus = LedgerVerificationStatus.VERIFIED;
			detail = null;
		} else if (result.isPending()) {
			verificationStatus = LedgerVerificationStatus.PENDING;
			detail = result.detail;
		} else {
			verificationStatus = LedgerVerificationStatus.FAILED;
			detail = result.detail;
		}
		final boolean verified = (verificationStatus == LedgerVerificationStatus.VERIFIED);

		// Persist the ChainRecord row, whatever the verdict.
		final ChainRecord om = new ChainRecord();
		// An absent canonical version is stored as 0. The tail rebuild in seedLedgerChainState
		// reads this column back.
		om.setCanonicalVersion(record.hasCanonicalVersion() ? record.getCanonicalVersion() : 0);
		om.setRecordType(recordType);
		om.setRecordUuid(recordUuid);
		om.setChainIndex(chainIndex);
		om.setContentHash(record.hasContentHash() ? record.getContentHash() : null);
		om.setPrevHash(record.hasPrevHash() ? record.getPrevHash() : null);
		om.setSignature(record.hasSignature() ? record.getSignature() : null);
		om.setControllerUuid(record.hasControllerUuid() ? record.getControllerUuid() : null);
		om.setVerificationStatus(verificationStatus);
		om.setVerificationDetail(detail);
		om.setReceivedTime(new java.util.Date());
		om.setAccountUnid(controllerState.evtAccountRef == null ? null : controllerState.evtAccountRef.getUnid());
		session.save(om);

		// The skip point rises with every stored record, whatever its verdict, so a FAILED or
		// PENDING record that is delivered again is skipped rather than stored twice.
		if (record.hasChainIndex() && chainIndex > controllerState.ledgerLastStoredIndex)
			controllerState.ledgerLastStoredIndex = chainIndex;
		// The high-water mark only moves on VERIFIED records and only when an anchor exists.
		// Without a controller uuid there is no anchor, so the mark is never persisted.
		if (verified) {
			if (logger.isDebugEnabled()) logger.debug(controllerState.logPrefix
					+ "onChainRecords: VERIFIED chainIndex=" + chainIndex
					+ " recordUuid=" + om.getRecordUuid());
			// Monotonic high-water mark, the baseline for rollback detection.
			if (record.hasChainIndex() && controllerState.ledgerAnchor != null &&
				(controllerState.ledgerHighWaterChainIndex == null
						|| chainIndex > controllerState.ledgerHighWaterChainIndex))
			{
				controllerState.ledgerHighWaterChainIndex = chainIndex;
				controllerState.ledgerAnchor.setHighWaterChainIndex(chainIndex);
				DbFacade.saveOrUpdateLedgerChainAnchor(session, controllerState.ledgerAnchor);
			}
		} else if (verificationStatus == LedgerVerificationStatus.PENDING) {
			// Recorded, but no alarm event is raised.
			if (logger.isDebugEnabled()) logger.debug(controllerState.logPrefix
					+ "onChainRecords: PENDING chainIndex=" + chainIndex
					+ " recordUuid=" + om.getRecordUuid()
					+ ": " + detail);
		} else {
			// FAILED: raise the LEDGER_INTEGRITY_FAILED alarm event.
			logger.error(controllerState.logPrefix
					+ "onChainRecords: LEDGER INTEGRITY FAILED chainIndex=" + chainIndex
					+ " recordUuid=" + om.getRecordUuid()
					+ ": " + detail);
			// A failure to save the alarm is only logged. The ChainRecord row saved above stays in
			// the session and the chain state still advances.
			try {
				dbFacade.saveEvt(controllerState.logPrefix, session,
					new EvtBuilder(EvtCode.LEDGER_INTEGRITY_FAILED)
						.uuid(UUID.randomUUID().toString())
						.evtDevRef(controllerState.evtDevRef)
						.evtControllerRef(controllerState.evtDevRef)
						.evtAccountRef(controllerState.evtAccountRef)
						.evtPartitionRef(controllerState.evtPartitionRef)
						.data("chainIndex=" + chainIndex + " recordUuid=" + om.getRecordUuid() + ": " + detail));
			} catch (Exception ex) {
				logger.error(controllerState.logPrefix
						+ "onChainRecords: failed to raise LEDGER_INTEGRITY_FAILED alarm event: " + ex, ex);
			}
		}

		// Advance the hash-chain expectation regardless of verdict.
		controllerState.ledgerExpectedChainIndex = chainIndex + 1;
		// The next record is checked against this record's hash as received, even when this record
		// failed, so the chain continues from the latest stored record rather than from the last
		// verified one. For a record without a chain index the expected index becomes -1 + 1 = 0.
		controllerState.ledgerExpectedPrevHash = LedgerChainVerify.recordHashHex(record);
	}

	/**
	 * Raise a ledger alarm event (rollback or key mismatch). Best-effort: a persistence failure
	 * is only logged.
	 */
	private void raiseLedgerAlarm( @NonNull final ControllerState controllerState,
			@NonNull final Session session, @NonNull final EvtCode evtCode, @NonNull final String data)
	{
		try {
			dbFacade.saveEvt(controllerState.logPrefix, session,
				new EvtBuilder(evtCode)
					.evtDevRef(controllerState.evtDevRef)
					.evtControllerRef(controllerState.evtDevRef)
					.evtAccountRef(controllerState.evtAccountRef)
					.evtPartitionRef(controllerState.evtPartitionRef)
					.data(data));
		} catch (Exception ex) {
			logger.error(controllerState.logPrefix
					+ "onChainRecords: failed to raise " + evtCode + " alarm event: " + ex, ex);
		}
	}

	/**
	 * Seed the per-controller chain-verification state:
	 *  <ul>
	 *    <li>expected hash-chain tail (from the last stored record, or the genesis hash if none);</li>
	 *    <li>high-water mark and rollback detection (stored max below the mark);</li>
	 *    <li>key pin on first use vs mismatch (persisted in the anchor for the controller uuid).</li>
	 *  </ul>
	 * Without a controller uuid only the defaults are set.
	 */
	private void seedLedgerChainState( @NonNull final ControllerState controllerState,
			@NonNull final Session session, @CheckForNull final String controllerUuid)
	{
		// This is marked loaded before any lookup, so seeding runs at most once per controller
		// state, even when the uuid is blank or a later lookup throws.
		controllerState.ledgerChainStateLoaded = true;
		controllerState.ledgerExpectedChainIndex = 0L;
		controllerState.ledgerExpectedPrevHash = LedgerChainVerify.genesisPrevHashHex();
		controllerState.ledgerKeyMismatch = false;
		controllerState.ledgerAnchor = null;
		controllerState.ledgerHighWaterChainIndex = null;
		controllerState.ledgerLastStoredIndex = -1L;

		final String presentedKey = (controllerState.identification != null
				&& controllerState.identification.hasLedgerPublicKeyPem())
				? controllerState.identification.getLedgerPublicKeyPem() : null;
		// Default (overridden below when an anchor is found).
		controllerState.ledgerPinnedPublicKeyPem = presentedKey;

		// Without a controller uuid there is no anchor and no stored tail. The presented key,
		// possibly null, is used as is, and the chain starts at index 0 from the genesis hash.
		if (NullSafe.isNullOrBlank(controllerUuid))
			return;

		LedgerChainAnchor anchor = DbFacade.findLedgerChainAnchor(session, controllerUuid);
		// A new anchor is persisted only by the PIN_NEW branch below or later when the high-water
		// mark advances. Otherwise it lives only in controllerState.
		if (anchor == null) {
			anchor = new LedgerChainAnchor();
			anchor.setControllerUuid(controllerUuid);
			anchor.setAccountUnid(controllerState.evtAccountRef == null ? null
					: controllerState.evtAccountRef.getUnid());
		}

		// Key pin-on-first-use vs mismatch (decision logic in LedgerAnchorPolicy).
		final String pinnedKey = anchor.getPinnedLedgerPublicKeyPem();
		switch (LedgerAnchorPolicy.decideKey(pinnedKey, presentedKey)) {
			case PIN_NEW:
				anchor.setPinnedLedgerPublicKeyPem(presentedKey);
				anchor.setPinnedTime(new java.util.Date());
				controllerState.ledgerPinnedPublicKeyPem = presentedKey;
				controllerState.ledgerKeyMismatch = false;
				DbFacade.saveOrUpdateLedgerChainAnchor(session, anchor);
				break;
			// The anchor keeps the originally pinned key, so every reseed reports the mismatch
			// again while the controller presents a different key. Verification also runs against
			// the pinned key.
			case MISMATCH:
				controllerState.ledgerKeyMismatch = true;
				controllerState.ledgerPinnedPublicKeyPem = pinnedKey;
				logger.error(controllerState.logPrefix
						+ "onChainRecords: LEDGER KEY MISMATCH -- controller presented a ledger "
						+ "signing key different from the one pinned on first use");
				raiseLedgerAlarm(controllerState, session, EvtCode.LEDGER_KEY_MISMATCH,
						"controller presented a ledger signing key different from the one pinned on first use");
				break;
			default:
				controllerState.ledgerPinnedPublicKeyPem = pinnedKey;
				controllerState.ledgerKeyMismatch = false;
				break;
		}

		controllerState.ledgerAnchor = anchor;
		final Long highWater = anchor.getHighWaterChainIndex();
		controllerState.ledgerHighWaterChainIndex = highWater;

		// Stored maximum: seeds both the skip point and the hash-chain expected tail.
		final ChainRecord last = DbFacade.findLastChainRecord(session, controllerUuid);
		// No stored row gives -1, so chain index 0 is processed. A stored row with a null chain
		// index counts as index 0.
		final long lastIndex = (last == null) ? -1L : (last.getChainIndex() == null ? 0L : last.getChainIndex());
		controllerState.ledgerLastStoredIndex = lastIndex;
		// This is not simply lastIndex + 1. The policy also takes the high-water mark into
		// account, which can lie above the stored maximum.
		controllerState.ledgerExpectedChainIndex = LedgerAnchorPolicy.expectedChainIndexFrom(lastIndex, highWater);
		// With no stored row the tail stays the genesis hash. The rebuilt hash must equal what
		// recordHashHex gave for the same record, or the next record fails its prev-hash check.
		if (last != null) {
			// Rebuild the tail's record hash from the fields of the persisted row.
			controllerState.ledgerExpectedPrevHash = LedgerChainVerify.recordHashHexFromFields(
					last.getCanonicalVersion(), lastIndex, toWireLedgerRecordTypeNumber(last.getRecordType()),
					last.getRecordUuid() == null ? "" : last.getRecordUuid(),
					last.getContentHash() == null ? "" : last.getContentHash(),
					last.getPrevHash() == null ? "" : last.getPrevHash());
		}

		// Rollback detection against the high-water mark (decision in LedgerAnchorPolicy).
		if (LedgerAnchorPolicy.isRollback(lastIndex, highWater)) {
			logger.error(controllerState.logPrefix
					+ "onChainRecords: LEDGER ROLLBACK DETECTED -- stored chain max "
					+ lastIndex + " is below durable high-water mark " + highWater);
			raiseLedgerAlarm(controllerState, session, EvtCode.LEDGER_ROLLBACK_DETECTED,
					"stored chain max " + lastIndex + " is below durable high-water mark " + highWater);
		}

		if (logger.isDebugEnabled()) logger.debug(controllerState.logPrefix
				+ "onChainRecords: seeded ledger chain state, expectedChainIndex="
				+ controllerState.ledgerExpectedChainIndex
				+ " highWater=" + highWater + " keyMismatch=" + controllerState.ledgerKeyMismatch);
	}

	/**
	 * Inverse of toWireLedgerRecordTypeNumber. Anything other than DIRECTIVE_EVALUATION is treated
	 * as EVT.
	 */
	private static LedgerRecordType fromWireLedgerRecordType( @NonNull final SpCoreProtoData.ChainRecord record )
	{
		if (record.hasRecordType()) {
			switch (record.getRecordType()) {
				case LedgerRecordType_EVT:
					return LedgerRecordType.EVT;
				case LedgerRecordType_DIRECTIVE_EVALUATION:
					return LedgerRecordType.DIRECTIVE_EVALUATION;
				default:
					break;
			}
		}
		// Missing or unknown wire record types count as events.
		return LedgerRecordType.EVT;
	}

	/**
	 * A null or non-directive type maps to the EVT number, matching the fallback in
	 * fromWireLedgerRecordType.
	 */
	private static int toWireLedgerRecordTypeNumber( @CheckForNull final LedgerRecordType recordType )
	{
		if (recordType == null)
			return SpCoreProtoEnums.LedgerRecordType.LedgerRecordType_EVT.getNumber();
		switch (recordType) {
			case DIRECTIVE_EVALUATION:
				return SpCoreProtoEnums.LedgerRecordType.LedgerRecordType_DIRECTIVE_EVALUATION.getNumber();
			default:
				return SpCoreProtoEnums.LedgerRecordType.LedgerRecordType_EVT.getNumber();
		}
	}

	//------------------------------------------------------------------
	// PRIVATE onDataPoint
	//
	//------------------------------------------------------------------

	private void onDataPoint( @NonNull final ControllerState controllerState,
			@NonNull final SpCoreProto.SpCoreMessage in,
			@NonNull final SessionHolder sessionHolder,
			@NonNull final List<Runnable> afterCommit )
	{
		// Only handled while event upload is enabled in the sync config.
		if (controllerState.syncConfig == null || !controllerState.syncConfig.uploadEvt) return;
		final int dataPointCount = in.getDataPointCount();
		// An empty message sends no DataPointControl at all.
		if (dataPointCount==0) return;

		if (logger.isTraceEnabled()) logger.trace(controllerState.logPrefix+"onDataPoint: dataPointCount="+dataPointCount);

		Session session = sessionHolder.getOrOpenSession();

		// DevAspect of each sensor, from the message's Acquisitions
		final java.util.Map<java.lang.Integer, DevAspect> aspectBySensorUnid =
				new java.util.HashMap<Integer, DevAspect>();
		for (int i=0; i<in.getAcquisitionCount(); ++i) {
			final SpCoreProtoData.Acquisition wireAcq = in.getAcquisition(i);
			// Acquisitions without a unid are ignored. For a repeated unid, the last entry wins.
			if (wireAcq.hasUnid())
				aspectBySensorUnid.put(wireAcq.getUnid(),
						wireAcq.hasDevAspect()
						? Domain2SpCore.fromDevAspect(wireAcq.getDevAspect()) : DevAspect.PRIMARY);
		}

		// Every received DataPoint is consumed, whether it could be persisted or not.
		final List<java.lang.Long> toConsume = new ArrayList<Long>();
		dataPoints: for (int i=0; i<dataPointCount; ++i) {
			final SpCoreProtoData.DataPoint dp = in.getDataPoint(i);
			toConsume.add(dp.getUnid());
			try {
				final int sensorUnid = dp.getAcquisitionUnid();
				// The acquisition unid is used directly as the Dev key. An unknown one skips the
				// point but still consumes it.
				final Dev dev = session.get(Dev.class, sensorUnid);
				if (dev == null) {
					logger.warn(controllerState.logPrefix+"onDataPoint: unknown sensor unid="+sensorUnid+", skipping DataPoint unid="+dp.getUnid());
					continue dataPoints;
				}
				final DevAspect devAspect = aspectBySensorUnid.containsKey(sensorUnid)
						? aspectBySensorUnid.get(sensorUnid) : DevAspect.PRIMARY;
				final DateTime hwDateTime = EvtBuilder.correctFutureHwTimeToNow(
						SpCoreProtoUtil.fromDateTimeDataAndMillis(
								dp.hasHwTime() ? dp.getHwTime() : null, null, false),
						System.currentTimeMillis());
				final BigDecimal rawValue    = dp.hasRawValue()    ? BigDecimal.valueOf(dp.getRawValue())    : null;
				final BigDecimal cookedValue = dp.hasCookedValue() ? BigDecimal.valueOf(dp.getCookedValue()) : null;
				final ActivityState activityState = dp.hasActivityState()
						? Domain2SpCore.fromActivityState(dp.getActivityState()) : null;
				dbFacade.saveDataPoint(controllerState.logPrefix, dev, devAspect, session,
						hwDateTime, rawValue, cookedValue, activityState);
			} catch (Exception ex) {
				// A failure on one point is logged and the loop goes on. The point stays in
				// toConsume.
				logger.warn(controllerState.logPrefix+"onDataPoint: failed to persist DataPoint index="+i+": "+ex, ex);
			}
		}

		// This is sent even when every DataPoint failed, because each received unid was added to
		// toConsume before its try block.
		final SpCoreProto.SpCoreMessage.Builder out = SpCoreProto.SpCoreMessage.newBuilder();
		out.setType(SpCoreProto.SpCoreMessage.Type.DATA_POINT_CONTROL);
		final SpCoreProto.DataPointControl.Builder dataPointControl = SpCoreProto.DataPointControl.newBuilder();
		for (final java.lang.Long l: toConsume) {
			dataPointControl.addConsumeDataPoint(l);
		}
		out.setDataPointControl(dataPointControl);

		// Queue the outgoing message after commit and schedule TX.
		afterCommit.add(() -> {
			synchronized (controllerState) {
				controllerState.outgoingMessages.add(out);
			}
			scheduleNextControllerStateRunnable_Unconditionally(controllerState, "onDataPoint");
		});
	}

	//------------------------------------------------------------------
	// PRIVATE onTerminate
	//
	//------------------------------------------------------------------

	private void onTerminate( @NonNull final ControllerState controllerState,
			@NonNull final SpCoreProto.SpCoreMessage in,
			@NonNull final SessionHolder sessionHolder ) throws Exception
	{
		// An absent termination reason is reported as TerminationReason_NONE.
		final SpCoreProto.TerminationReason reason = (
				in.getTerminationReasonPresenceCase() == SpCoreProto.SpCoreMessage.TerminationReasonPresenceCase.TERMINATIONREASON
				? in.getTerminationReason()
				: SpCoreProto.TerminationReason.TerminationReason_NONE
		);
		logger.info(controllerState.logPrefix+"onTerminate: reason="+reason);
		// This always throws. Termination is signalled to the caller only through this exception.
		throw new ReceivedTerminateMessageException(reason, "TERMINATE message received, reason="+reason);
	}

	//------------------------------------------------------------------
	// PRIVATE onEvts_BACKUP
	//
	//------------------------------------------------------------------


	/**
	 * Create PullFile requests for all BACKUP events in a given list of events.
	 *
	 * @return true if any PullFile requests were created; false otherwise (in case of error,
	 * no BACKUP events, ...)
	 */
	private boolean onEvts_BACKUP(ControllerState controllerState, Session session, List<Evt> evts) {
		boolean anyPullFilesAdded=false;
		List<PullFileState> pullFileStates=new ArrayList<PullFileState>();
		for (Evt evt : evts) {
			PullBackupFileCompletionRunnable pullBackupFileCompletionRunnable=null;
			try {
				if (evt.getEvtCode()!=EvtCode.BACKUP) continue;

				logger.info(controllerState.logPrefix+"onEvts_BACKUP: processing: "+Logging.evtToString(evt));

				String sourcePath = evt.getData();
				if (NullSafe.isNullOrBlank(sourcePath) ) throw new Exception("no sourcePath, not uploading backup: "+Logging.evtToString(evt));

				// A missing Controller aborts the whole batch with false. Pull requests already
				// collected for earlier events are dropped.
				final Controller controller = session.get(Controller.class, controllerState.controllerUnid);
				if (controller==null) {
					logger.warn(controllerState.logPrefix+"Controller not in database");
					return false;
				}
				// The runnable is created before the capability check so every later failure can
				// report completion with its exception. Failures raised before this line get no
				// completion call.
				pullBackupFileCompletionRunnable=new PullBackupFileCompletionRunnable(new EvtDevRef(controller), sourcePath);
				if (controllerState.protocolCapabilities==null ||
						!NullSafe.equals(controllerState.protocolCapabilities.getSupportsPullBackup(), true)) {
					throw new ControllerCapabilitiesException(
							"Controller does not support pull backup, not uploading backup: "+Logging.evtToString(evt));
				}
				final String controllerUuid = controller.getUuid();
				if (NullSafe.isNullOrBlank(controllerUuid)) throw new Exception("no Controller UUID, not uploading backup: "+sourcePath);
				final File destFile=getControllerBackupUploadDestFile(controller, sourcePath);
				if (destFile==null) throw new Exception("cannot determine destination path to upload to, not uploading backup: "+sourcePath);
				logger.info(controllerState.logPrefix+"onEvts_BACKUP: sourcePath="+sourcePath+" destFile="+destFile.getAbsolutePath());
				// The path is checked before any delete or mkdirs touches the file system.
				HTTP.checkNoBacktracking(destFile.getPath());
				if (destFile.exists()) {
					logger.warn(controllerState.logPrefix+"onEvts_BACKUP: destFile already exists, overwriting: "+destFile.getAbsolutePath());
					// A leftover file from an earlier pull is removed so the new pull starts from
					// an empty destination.
					destFile.delete();
				} else {
					destFile.getParentFile().mkdirs();
				}

				PullFileState pullFileState = new PullFileState(SpCoreProto.FileCategory.FileCategory_BACKUP, sourcePath, destFile, pullBackupFileCompletionRunnable);
				pullFileStates.add(pullFileState);
			} catch (ControllerCapabilitiesException e) {
				logger.info(controllerState.logPrefix+"onEvts_BACKUP: "+e);
				if (pullBackupFileCompletionRunnable!=null) {
					pullBackupFileCompletionRunnable.onPullFileComplete(new SessionHolder(dbFacade,session), e);
				}
			} catch (Exception e) {
				logger.warn(controllerState.logPrefix+"onEvts_BACKUP: "+e, e);
				if (pullBackupFileCompletionRunnable!=null) {
					pullBackupFileCompletionRunnable.onPullFileComplete(new SessionHolder(dbFacade,session), e);
				}
			}
		}
		if (!pullFileStates.isEmpty()) {
			// Locks are taken in the order controllerState, then pullFiles.
			synchronized(controllerState) {
				synchronized(controllerState.pullFiles) {
					controllerState.pullFiles.addAll(pullFileStates);
				}
				anyPullFilesAdded=true;
			}
		}
		return anyPullFilesAdded;
	}

	@CheckForNull
	private File getControllerBackupUploadDestFile(@NonNull Controller controller, @NonNull String sourcePath) {
		File controllerBackupUploadDir = SpCoreDriverHelper.getControllerBackupUploadDir(controller, driverConfig);
		if (controllerBackupUploadDir == null)
			return null;

		File destFile = new File(controllerBackupUploadDir, sourcePath);
		Path basePath = controllerBackupUploadDir.toPath().toAbsolutePath().normalize();
		Path destPath = destFile.toPath().toAbsolutePath().normalize();
		// Both paths are made absolute and normalized, so ".." segments are resolved before the
		// prefix test. A sourcePath of "../x" under base /b becomes /x and is rejected. A
		// sourcePath of "" or "." resolves to the directory itself and is also rejected, because a
		// file target is needed.
		if (!destPath.startsWith(basePath) || destPath.equals(basePath)) {
			logger.warn("getControllerBackupUploadDestFile: " + new ControllerRef(controller) + ": path outside backup upload directory: " + sourcePath);
			return null;
		}
		return destFile;
	}

	/**
	 * Records the outcome of a pulled backup file as an Evt, saved on the controller
	 * if it supports pull backup, otherwise saved locally.
	 */
	class PullBackupFileCompletionRunnable implements PullFileCompletionRunnable {
		private final EvtDevRef evtDevRef;
		private final String sourcePath;

		public PullBackupFileCompletionRunnable(EvtDevRef evtDevRef, @NonNull String sourcePath) {
			this.evtDevRef = evtDevRef;
			this.sourcePath = sourcePath;
		}

		@Override
		public void onPullFileComplete(SessionHolder sessionHolder, Exception exception) {
			if (exception != null)
				logger.warn(String.format("PullBackupFileCompletionRunnable: %s: %s: completed with Exception: %s", evtDevRef, sourcePath, exception));

			ControllerState controllerState;
			try {
				// If the controller is not online, the outcome is dropped after logging; no Evt is
				// saved anywhere.
				controllerState = findOnlineControllerStateForControllerUnid(evtDevRef.getUnid());
			} catch (Exception e) {
				logger.warn("PullBackupFileCompletionRunnable: " + evtDevRef + ": " + e);
				return;
			}
			EvtBuilder evtBuilder = new EvtBuilder(exception == null
					? EvtCode.MIRROR_BACKUP_CLOUD
							: EvtCode.MIRROR_BACKUP_CLOUD_FAILED)
							.data(sourcePath);
			// Only a successful pull updates the last backup check and the LAST_DB_BACKUP aspect.
			// A failure records only the failed Evt.
			if (exception == null) {
				controllerState.lastDbBackupCheck = new Date();
				dbFacade.changeDevAspectState(controllerState.logPrefix, sessionHolder.getOrOpenSession(), controllerState.controller, new DevAspectStateDelta[] {
						new DataDelta(DevAspect.LAST_DB_BACKUP, sourcePath),
						new ActivityStateDelta(DevAspect.LAST_DB_BACKUP, isBackupOutOfDate(sourcePath))
						});
			}

			// NullSafe.equals(..., true) treats missing capabilities or a null flag as
			// unsupported.
			if (controllerState.protocolCapabilities != null && NullSafe.equals(controllerState.protocolCapabilities.getSupportsPullBackup(), true)) {
				if (logger.isDebugEnabled())
					logger.debug(controllerState.logPrefix + "Controller supports pull backup, saving Evt on Controller: " + Logging.evtToString(evtBuilder.getEvt()));

				SpCoreProto.SpCoreMessage.Builder out = SpCoreProto.SpCoreMessage.newBuilder();
				out.setType(Type.SAVE_EVT);
				try {
					// No refs allowed to record, as it exists only in memory
					SpCoreProtoData.Evt.Builder eb = controllerState.domain2SpCore.toEvt(evtBuilder.getEvt(), new AlwaysUnresolvable_ObjRefResolver());
					SaveEvtReq.Builder saveEvtReq = SaveEvtReq.newBuilder();
					// Each saved Evt gets a fresh request id from the controller's counter.
					saveEvtReq.setRequestId(controllerState.nextSaveEvtRequestId.getAndIncrement());
					saveEvtReq.addEvt(eb.build());
					out.setSaveEvtReq(saveEvtReq.build());
				} catch (Exception e) {
					logger.warn(controllerState.logPrefix + "PullBackupFileCompletionRunnable: " + evtDevRef + ": " + e);
					return;
				}
				// The queue update and the scheduling happen under the controllerState lock, like
				// the other producers of outgoingMessages.
				synchronized (controllerState) {
					controllerState.outgoingMessages.add(out);
					scheduleNextControllerStateRunnable_Unconditionally(controllerState, "PullBackupFileCompletionRunnable");
				}
			} else {
				// The dev is set only on the locally saved Evt; the Evt sent to the controller
				// carries no dev.
				evtBuilder.dev(controllerState.controller);
				logger.info(controllerState.logPrefix + "Controller does not support pull backup, saving Evt locally: " + Logging.evtToString(evtBuilder.getEvt()));
				dbFacade.saveEvt(controllerState.logPrefix, sessionHolder.getOrOpenSession(), evtBuilder);
			}
		}
	}

	/**
	 * Matching is exact and case-sensitive: "get" throws IllegalArgumentException.
	 */
	static StreamCategory toStreamCategory(@NonNull String httpMethod) {
		if (httpMethod.equals("GET"))
			return StreamCategory.StreamCategory_HTTP_GET;
		else if (httpMethod.equals("PUT"))
			return StreamCategory.StreamCategory_HTTP_PUT;
		else if (httpMethod.equals("POST"))
			return StreamCategory.StreamCategory_HTTP_POST;
		else if (httpMethod.equals("DELETE"))
			return StreamCategory.StreamCategory_HTTP_DELETE;
		else
			throw new IllegalArgumentException("Unknown/unsupported HTTP method: " + httpMethod);
	}

	/**
	 * True exactly for the four categories that toStreamCategory can return.
	 */
	static boolean isHttpStreamCategory(@NonNull StreamCategory category) {
		switch (category) {
		case StreamCategory_HTTP_GET:
		case StreamCategory_HTTP_PUT:
		case StreamCategory_HTTP_POST:
		case StreamCategory_HTTP_DELETE:
			return true;
		default:
			return false;
		}
	}

	/**
	 *
	 * @param controller target controller
	 * @param httpMethod HTTP request method
	 * @param sourcePath URI path and query string, eg "/v1.0/get-current-user"
	 * @param headers HTTP request headers
	 * @throws Exception
	 */
	public void pullHttpStream(@NonNull Controller controller, @NonNull String httpMethod, @NonNull String sourcePath, @CheckForNull Map<String, List<String>> headers, @CheckForNull byte[] requestBodyBytes, @NonNull final PullStreamDestination destination) throws Exception {
		ControllerState controllerState = findOnlineControllerStateFor(controller);
		// Missing capabilities count as no reverse proxy support, and the call fails before any
		// stream id is allocated.
		if (controllerState.protocolCapabilities == null || !NullSafe.equals(controllerState.protocolCapabilities.getSupportsReverseProxy(), true))
			throw new ControllerCapabilitiesException(String.format("%s: !supportsReverseProxy", new ControllerRef(controller)));

		long pullStreamId = controllerState.nextPullStreamId.getAndIncrement();
		Long pushStreamId;
		// An empty body counts as no body: no push stream id is consumed and the pull stream
		// starts at once.
		if (requestBodyBytes != null && requestBodyBytes.length > 0)
			pushStreamId = controllerState.nextPushStreamId.getAndIncrement();
		else
			pushStreamId = null;
		PullStreamState pullStreamState = new PullStreamState(
				toStreamCategory(httpMethod),
				sourcePath,
				headers,
				new SpCoreAsyncPullDestination.Stream(destination, pullDeliveryExecutor, newPullDeliveryStateChange(controllerState), controllerState.logPrefix + "pullStreamId=" + pullStreamId + ": "),
				pullStreamId,
				pushStreamId);
		PushStreamState pushStreamState;
		if (pushStreamId != null) {
			pushStreamState = new PushStreamState(
					toStreamCategory(httpMethod),
					sourcePath,
					headers,
					new ByteArrayInputStream(requestBodyBytes),
					pushStreamId,
					pullStreamId);
			// With a request body, nextFlowControl stays null, so the pull stream does not start
			// until the push stream reaches eof.
			logger.info(controllerState.logPrefix + "pullHttpStream: pushStreamId=" + pushStreamId + ": deferring start of pullStreamId=" + pullStreamId + " until eof of push stream");
		} else {
			pushStreamState = null;
			pullStreamState.nextFlowControl = StreamFlowControl.StreamFlowControl_START_CONTINUOUS;
		}
		// Both streams are added under one lock, so the scheduled runnable never sees a pull
		// stream without its paired push stream.
		synchronized (controllerState) {
			controllerState.pullStreams.add(pullStreamState);
			if (pushStreamState != null)
				controllerState.pushStreams.add(pushStreamState);
		}
		scheduleNextControllerStateRunnable_Unconditionally(controllerState, "pullHttpStream");
	}

	@NonNull
	private Runnable newPullDeliveryStateChange(final @NonNull ControllerState controllerState) {
		return new Runnable() {

			@Override
			public void run() {
				scheduleNextControllerStateRunnable_Unconditionally(controllerState, "pull delivery");
			}
		};
	}

	/**
	 * Fails early for diagnostics or backup pulls the controller does not support. Other
	 * categories pass without a check.
	 */
	public void prePullFile(@NonNull Controller controller, @NonNull FileCategory fileCategory) throws Exception {
		ControllerState controllerState = findOnlineControllerStateFor(controller);
		if (fileCategory == FileCategory.FileCategory_DIAGNOSTICS) {
			if (controllerState.protocolCapabilities == null || !NullSafe.equals(controllerState.protocolCapabilities.getSupportsPullDiagnostics(), true))
				throw new ControllerCapabilitiesException(String.format("%s: !supportsPullDiagnostics", new ControllerRef(controller)));
		} else if (fileCategory == FileCategory.FileCategory_BACKUP) {
			if (controllerState.protocolCapabilities == null || !NullSafe.equals(controllerState.protocolCapabilities.getSupportsPullBackup(), true))
				throw new ControllerCapabilitiesException(String.format("%s: !supportsPullBackup", new ControllerRef(controller)));
		}
	}

	/**
	 *
	 * @param controller
	 * @param fileCategory category
	 * @param filename e.g. "some-file.txt"
	 * @param destination receives the file contents
	 * @throws Exception
	 */
	public void pullFile(@NonNull Controller controller, @NonNull FileCategory fileCategory, @NonNull String filename, @NonNull final PullFileDestination destination) throws Exception {
		ControllerState controllerState = findOnlineControllerStateFor(controller);
		PullFileState pullFileState = new PullFileState(
				fileCategory,
				filename,
				new SpCoreAsyncPullDestination.File(destination, pullDeliveryExecutor, newPullDeliveryStateChange(controllerState), controllerState.logPrefix + "pull file " + filename + ": "),
				null);
		// Both locks are held, controllerState outer and pullFiles inner. Any other code that
		// takes both must use the same order to avoid deadlock.
		synchronized (controllerState) {
			synchronized (controllerState.pullFiles) {
				controllerState.pullFiles.add(pullFileState);
			}
		}
		scheduleNextControllerStateRunnable_Unconditionally(controllerState, "pullFile");
	}

	private void onDevStateRecord(@NonNull ControllerState controllerState, @NonNull SpCoreMessage in, @NonNull SessionHolder sessionHolder, @NonNull List<Runnable> afterCommit) {
		// With no syncConfig or uploadDevState off, nothing is saved and no SEND_ONE_BATCH control
		// is queued.
		if (controllerState.syncConfig == null || !controllerState.syncConfig.uploadDevState)
			return;
		int devStateRecordCount = in.getDevStateRecordCount();
		if (logger.isDebugEnabled())
			logger.debug(controllerState.logPrefix + "onDevStateRecord: devStateRecordCount=" + devStateRecordCount);
		Session session = sessionHolder.getOrOpenSession();
		boolean upload = NullSafe.equals(controllerState.upload, true);
		// A resolver is built only when uploading; otherwise devs are loaded directly from the
		// session.
		Upload_ObjRefResolver upload_objRefResolver = upload ? new Upload_ObjRefResolver(controllerState, session) : null;
		for (int i = 0; i < devStateRecordCount; i++) {
			Integer devUnid = null;
			Dev dev = null;
			DevStateRecord devStateRecord;
			try {
				SpCoreProtoData.DevStateRecord r = in.getDevStateRecord(i);
				devUnid = r.getDevUnid();
				if (upload && upload_objRefResolver != null) {
					dev = (Dev)upload_objRefResolver.resolve(null, new ObjRef(Dev.class, devUnid));
				} else
					dev = session.get(Dev.class, devUnid);
				// Unknown devs are skipped: traced while uploading, warned otherwise.
				if (dev == null) {
					if (NullSafe.equals(controllerState.upload, true)) {
						if (logger.isTraceEnabled())
							logger.trace(controllerState.logPrefix + "onDevStateRecord: Ignoring unknown Dev: " + r.getDevUnid());
					} else
						logger.warn(controllerState.logPrefix + "onDevStateRecord: Ignoring unknown/unresolvable Dev: " + r.getDevUnid());
					continue;
				}
				devStateRecord = dbFacade.getOrCreateDevStateRecord(session, dev);
				// With no DevStateRecord, the record is skipped and nothing is saved.
				if (devStateRecord == null) {
					continue;
				}
				// For the controller's own record, the driver-managed controller state is kept and
				// not overwritten from the message.
				boolean excludeDriverManagedControllerState = NullSafe.equals(dev.getUnid(), controllerState.controllerUnid);
				Domain2SpCore.fromDevStateRecord(r, devStateRecord, excludeDriverManagedControllerState);
				if (logger.isDebugEnabled())
					logger.debug(controllerState.logPrefix + "onDevStateRecord: " + Logging.devStateRecordToString(devStateRecord));
			} catch (Exception e) {
				if (dev != null)
					logger.warn(controllerState.logPrefix + "Offending DevStateRecord is for: " + String.valueOf(new DevRef(dev)));
				else if (devUnid != null)
					logger.warn(controllerState.logPrefix + "Offending DevStateRecord is for: Dev unid=" + devUnid);
				logger.error(controllerState.logPrefix + "onDevStateRecord: " + e, e);
				continue;
			}
			session.saveOrUpdate(devStateRecord);
		}
		SpCoreMessage.Builder out = SpCoreMessage.newBuilder();
		out.setType(Type.DEV_STATE_RECORD_CONTROL);
		DevStateRecordControl.Builder devStateRecordControl = DevStateRecordControl.newBuilder();
		devStateRecordControl.setDevStateRecordFlowControl(DevStateRecordFlowControl.DevStateRecordFlowControl_SEND_ONE_BATCH);
		out.setDevStateRecordControl(devStateRecordControl);
		// The next batch is requested only after the commit, so the controller never sends more
		// device state until this batch is persisted. The request is sent even if every record in
		// the batch was skipped.
		afterCommit.add(() -> {
			synchronized (controllerState) {
				controllerState.outgoingMessages.add(out);
				scheduleNextControllerStateRunnable_Unconditionally(controllerState, "onDevStateRecord");
			}
		});
	}

	private void onDbChangeMonitor(@NonNull ControllerState controllerState, @NonNull SpCoreMessage in, @NonNull SessionHolder sessionHolder) throws Exception {
		if (!in.hasDbChangeMonitor())
			return;
		DbChangeMonitor m = in.getDbChangeMonitor();
		if (logger.isDebugEnabled())
			logger.debug(controllerState.logPrefix + "onDbChangeMonitor");
		SpCoreMessage.Builder out = SpCoreMessage.newBuilder();
		out.setType(SpCoreMessage.Type.DB_QUERY);
		DbQuery.Builder dbQuery = DbQuery.newBuilder();
		// The request id is consumed even when no query is sent, so ids seen by the controller may
		// skip values.
		dbQuery.setRequestId(controllerState.nextDbQueryRequestId.getAndIncrement());
		Set<SyncObjType> dbQuerySyncObjTypes = new HashSet<SyncObjType>();
		Session session = sessionHolder.getOrOpenSession();
		// The transaction is opened before any local deletes below, so they join one transaction
		// in this session.
		DbFacade.beginTransactionIfNotActive(session);
		// This relies on syncConfig being non-null; unlike onDevStateRecord, it is not checked
		// here.
		for (SyncObjType syncObjType : controllerState.syncConfig.uploadTypes.allSet) {
			Class domainClass = syncObjType.domainClass;
			if (Domain2SpCore.getDbChangeMonitorAll(m, domainClass))
				logger.info(controllerState.logPrefix + " " + domainClass.getSimpleName() + " all=true");
			int deleteCount = Domain2SpCore.getDbChangeMonitorDeleteCount(m, domainClass);
			for (int i = 0; i < deleteCount; i++) {
				Integer remoteUnid = Domain2SpCore.getDbChangeMonitorDelete(m, domainClass, i);
				logger.info(controllerState.logPrefix + " " + domainClass.getSimpleName() + " delete unid=" + remoteUnid);
				String externalId = buildExternalId(controllerState, remoteUnid);
				// Deletes are matched by the external id built from the remote unid. A row already
				// missing locally is only logged.
				Object local = findLocal(session, controllerState.controller, domainClass, externalId);
				if (local == null)
					logger.info("  " + syncObjType + ": not found in db: externalId=" + externalId);
				else {
					logger.info("  " + syncObjType + ": found in db: externalId=" + externalId);
					session.delete(local);
				}
			}
			int unidsCount = Domain2SpCore.getDbChangeMonitorUnidsCount(m, domainClass);
			for (int i = 0; i < unidsCount; i++) {
				Integer remoteUnid = Domain2SpCore.getDbChangeMonitorUnids(m, domainClass, i);
				logger.info(controllerState.logPrefix + " " + domainClass.getSimpleName() + " unid=" + remoteUnid);
				Domain2SpCore.addDbQueryUnids(dbQuery, domainClass, remoteUnid);
				// The set removes duplicates: many unids of one type add that type once.
				dbQuerySyncObjTypes.add(syncObjType);
			}
		}
		if (!dbQuerySyncObjTypes.isEmpty()) {
			out.setDbQuery(dbQuery);
			// Keep the sync types in the configured upload order
			List<SyncObjType> syncObjTypes_List = new ArrayList<SyncObjType>();
			for (SyncObjType t : controllerState.syncConfig.uploadTypes.allSet)
				if (dbQuerySyncObjTypes.contains(t))
					syncObjTypes_List.add(t);
			if (!syncObjTypes_List.isEmpty()) {
				if (logger.isDebugEnabled())
					logger.debug(controllerState.logPrefix + String.format("onDbChangeMonitor writing DbQuery (requestId=%s)", dbQuery.getRequestId()));
				// The query is written before it is registered. Replies are matched to the pending
				// entry by requestId.
				writeMessage(controllerState, out);
				PendingDbQuery pendingDbQuery = new PendingDbQuery(
						PendingDbQueryReason.UPLOAD_SOME,
						System.currentTimeMillis(),
						dbQuery.getRequestId(),
						syncObjTypes_List.toArray(new SyncObjType[syncObjTypes_List.size()]));
				synchronized (controllerState.pendingDbQueries) {
					controllerState.pendingDbQueries.put(pendingDbQuery.requestId, pendingDbQuery);
				}
			}
		}
	}

    /**
     * Stores cred state uploaded by a controller. Each record is skipped with a warning when its
     * Cred is unknown, belongs to another account, lacks lastModified, or is older than the stored
     * record. An exception while handling one record is logged and skips only that record.
     */
    private void onCredStateRecord(
        ControllerState controllerState,
        @NonNull SpCoreProto.SpCoreMessage in, 
        @NonNull SessionHolder sessionHolder) 
    {
        // Skip unless uploading cred state is configured.
        if (controllerState.syncConfig == null || !controllerState.syncConfig.uploadCredState) {
            return;
        }

        final int credStateRecordCount = in.getCredStateRecordCount();
        if (logger.isDebugEnabled()) {
            logger.debug(controllerState.logPrefix + 
                    "onCredStateRecord: credStateRecordCount=" + credStateRecordCount);
        }

        Session session = sessionHolder.getOrOpenSession();
        // Joins a transaction already open on the session or starts one. Nothing in this method
        // commits, so the writes below last only once that transaction is committed.
        DbFacade.beginTransactionIfNotActive(session);

        for (int i = 0; i < credStateRecordCount; ++i) {
            // Declared outside the try so the save after it can use it. Every path that leaves the
            // try without assigning it ends in continue.
            CredStateRecord rDst;
            try {
                SpCoreProtoData.CredStateRecord rSrc = in.getCredStateRecord(i);
                Cred cred = session.get(Cred.class, rSrc.getCredUnid());
                if (cred == null) {
                    logger.warn(controllerState.logPrefix + 
                            "onCredStateRecord: Ignoring unknown Cred: " + rSrc.getCredUnid());
                    continue;
                }
                // The unid alone is not enough. A controller may only write state for creds in its
                // own event account.
                if (!DbFacade.accountsMatch(cred, controllerState.evtAccountRef)) {
                    logger.warn(controllerState.logPrefix + 
                            "onCredStateRecord: Ignoring CredStateRecord for Cred not belonging to " + 
                            controllerState.evtAccountRef + ": " + Logging.toRefString(cred));
                    continue;
                }
                DateTime rLastModified = 
                        Domain2SpCore.fromDateTimeData(rSrc.getCredState().getLastModified(), false);
                if (rLastModified == null) {
                    logger.warn(controllerState.logPrefix + 
                            "onCredStateRecord: Ignoring CredStateRecord without lastModified set");
                    continue;
                }
                rDst = dbFacade.getOrCreateCredStateRecord(session, cred);
                // A record is rejected only when it is strictly older than the stored one. An
                // equal lastModified overwrites the stored state, and a freshly created record
                // with no lastModified accepts any upload.
                if (rDst.getCredState().getLastModified() != null && rLastModified.isBefore(rDst.getCredState().getLastModified().getTime())) {
                    logger.warn(controllerState.logPrefix + 
                            "onCredStateRecord: Ignoring CredStateRecord with lastModified older than corresponding record in db");
                    continue;
                }

                Domain2SpCore.fromCredStateRecord(session, rSrc, rDst);
                if (logger.isDebugEnabled()) {
                    logger.debug(controllerState.logPrefix + 
                            "credStateRecord: " + Logging.credStateRecordToString(rDst));
                }
            } catch (Exception ex) {
                logger.error(controllerState.logPrefix + "onCredStateRecord: " + ex, ex);
                continue;
            }
            // This runs outside the try, so only records that passed every check reach it. An
            // exception thrown here is not caught per record; it ends the loop and leaves the
            // later records unprocessed.
            session.saveOrUpdate(rDst);
        }
    }

    /**
     * Same rules as onCredStateRecord, applied to cred holder state: unknown holder, wrong
     * account, missing lastModified and older-than-stored records are each skipped per record.
     */
    private void onCredHolderStateRecord(
        ControllerState controllerState,
        @NonNull SpCoreProto.SpCoreMessage in, 
        @NonNull SessionHolder sessionHolder) 
    {
        // Skip unless uploading cred holder state is configured.
        if (controllerState.syncConfig == null || !controllerState.syncConfig.uploadCredHolderState) {
            return;
        }

        final int credHolderStateRecordCount = in.getCredHolderStateRecordCount();
        if (logger.isDebugEnabled()) {
            logger.debug(controllerState.logPrefix + 
                    "onCredHolderStateRecord: credHolderStateRecordCount=" + credHolderStateRecordCount);
        }
        
        Session session = sessionHolder.getOrOpenSession();
        DbFacade.beginTransactionIfNotActive(session);

        for (int i = 0; i < credHolderStateRecordCount; ++i) {
            CredHolderStateRecord rDst;
            try {
                SpCoreProtoData.CredHolderStateRecord rSrc = in.getCredHolderStateRecord(i);
                CredHolder credHolder = session.get(CredHolder.class, rSrc.getCredHolderUnid());
                if (credHolder == null) {
                    logger.warn(controllerState.logPrefix + 
                            "onCredHolderStateRecord: Ignoring unknown CredHolder: " + rSrc.getCredHolderUnid());
                    continue;
                }
                if (!DbFacade.accountsMatch(credHolder, controllerState.evtAccountRef)) {
                    logger.warn(controllerState.logPrefix + 
                            "onCredHolderStateRecord: Ignoring CredHolderStateRecord for CredHolder not belonging to " + 
                            controllerState.evtAccountRef + ": " + Logging.toRefString(credHolder));
                    continue;
                }
                DateTime rLastModified = 
                        Domain2SpCore.fromDateTimeData(rSrc.getCredHolderState().getLastModified(), false);
                if (rLastModified == null) {
                    logger.warn(controllerState.logPrefix + 
                            "onCredHolderStateRecord: Ignoring CredHolderStateRecord without lastModified set");
                    continue;
                }
                rDst = dbFacade.getOrCreateCredHolderStateRecord(session, credHolder);
                if (rDst.getCredHolderState().getLastModified() != null && rLastModified.isBefore(rDst.getCredHolderState().getLastModified().getTime())) {
                    logger.warn(controllerState.logPrefix + 
                            "onCredHolderStateRecord: Ignoring CredHolderStateRecord with lastModified older than corresponding record in db");
                    continue;
                }

                Domain2SpCore.fromCredHolderStateRecord(session, rSrc, rDst);
                if (logger.isDebugEnabled()) {
                    logger.debug(controllerState.logPrefix + 
                            "credHolderStateRecord: " + Logging.credHolderStateRecordToString(rDst));
                }
            } catch (Exception ex) {
                logger.error(controllerState.logPrefix + "onCredHolderStateRecord: " + ex, ex);
                continue;
            }
            session.saveOrUpdate(rDst);
        }
    }

    /**
     * Stores controlled area state. Instead of an account check, an area is accepted only when its
     * physical parent is this controller, so one controller cannot overwrite state for areas under
     * another.
     */
    private void onControlledAreaStateRecord(
        ControllerState controllerState,
        @NonNull SpCoreProto.SpCoreMessage in, 
        @NonNull SessionHolder sessionHolder) 
    {
        // Skip unless uploading controlled area state is configured.
        if (controllerState.syncConfig == null || !controllerState.syncConfig.uploadControlledAreaState) {
            return;
        }
        
        final int controlledAreaStateRecordCount = in.getControlledAreaStateRecordCount();
        if (logger.isDebugEnabled()) {
            logger.debug(controllerState.logPrefix + 
                    "onControlledAreaStateRecord: controlledAreaStateRecordCount=" + controlledAreaStateRecordCount);
        }
        
        Session session = sessionHolder.getOrOpenSession();

        for (int i = 0; i < controlledAreaStateRecordCount; ++i) {
            ControlledAreaStateRecord rDst;
            try {
                SpCoreProtoData.ControlledAreaStateRecord rSrc = in.getControlledAreaStateRecord(i);
                ControlledArea controlledArea = session.get(ControlledArea.class, rSrc.getControlledAreaUnid());
                if (controlledArea == null) {
                    logger.warn(controllerState.logPrefix + 
                            "onControlledAreaStateRecord: Ignoring unknown ControlledArea: " + rSrc.getControlledAreaUnid());
                    continue;
                }
                Dev physicalParent = controlledArea.getPhysicalParent();
                // An area with no physical parent has no owning controller and is never updated
                // from an upload.
                if (physicalParent == null) {
                    logger.info(controllerState.logPrefix + 
                            "onControlledAreaStateRecord: Ignoring " + new ControlledAreaRef(controlledArea) + 
                            " without physicalParent set: " + rSrc.getControlledAreaUnid());
                    continue;
                }
                if (!NullSafe.equals(physicalParent.getUnid(), controllerState.controllerUnid)) {
                    logger.info(controllerState.logPrefix + 
                            "onControlledAreaStateRecord: Ignoring " + new ControlledAreaRef(controlledArea) + 
                            " with physicalParent set to another controller: " + new DevRef(physicalParent));
                    continue;
                }
                // This is logged before the lastModified checks, so it can appear for a record
                // that is then skipped.
                logger.info(controllerState.logPrefix + 
                            "onControlledAreaStateRecord: Updating ControlledAreaState for " + new ControlledAreaRef(controlledArea));
                DateTime rLastModified = 
                        Domain2SpCore.fromDateTimeData(rSrc.getControlledAreaState().getLastModified(), false);
                if (rLastModified == null) {
                    logger.warn(controllerState.logPrefix + 
                            "onControlledAreaStateRecord: Ignoring ControlledAreaStateRecord without lastModified set");
                    continue;
                }
                rDst = dbFacade.getOrCreateControlledAreaStateRecord(session, controlledArea);
                // Same strict-older rule as for cred state: an equal timestamp overwrites.
                if (rDst.getControlledAreaState().getLastModified() != null && rLastModified.isBefore(rDst.getControlledAreaState().getLastModified().getTime())) {
                    logger.warn(controllerState.logPrefix + 
                            "onControlledAreaStateRecord: Ignoring ControlledAreaStateRecord with lastModified older than corresponding record in db");
                    continue;
                }
                Domain2SpCore.fromControlledAreaStateRecord(session, rSrc, rDst);
                logger.info(controllerState.logPrefix + 
                        "controlledAreaStateRecord: " + Logging.controlledAreaStateRecordToString(rDst));
            } catch (Exception ex) {
                logger.error(controllerState.logPrefix + "onControlledAreaStateRecord: " + ex, ex);
                continue;
            }
            session.saveOrUpdate(rDst);
        }
    }

    /** Handle incoming HostGrantReq. */
    private void onHostGrantReq(
        ControllerState controllerState,
        @NonNull SpCoreProto.SpCoreMessage in, 
        @NonNull SessionHolder sessionHolder) 
    {
        // Every failure below, including missing fields, unknown devices and an unknown request
        // type, is thrown and answered with a HostGrantResp carrying the exception text. The
        // controller therefore gets a response for the request id even when nothing was evaluated.
        final SpCoreProto.HostGrantReq req = in.getHostGrantReq();
        logger.info(controllerState.logPrefix + "onHostGrantReq: " + req);

        Session session = sessionHolder.getOrOpenSession();
        
        try {
            if (!req.hasTransactionSequence()) {
                throw new Exception("onHostGrantReq: null transactionSequence");
            }
            DoorAccessTransactionSequence s = new DoorAccessTransactionSequence();
            SerializableDoorAccessTransactionSequence transactionSequence = 
                    Domain2SpCore.fromSerializableDoorAccessTransactionSequence(req.getTransactionSequence());
            // The transaction t read back from s starts from the controller's serialized state, so
            // door mode, privacy, threat level and time below come from the controller, not from
            // the database.
            s.applySerializableDoorAccessTransactionSequence(transactionSequence, false);
            DoorAccessTransaction t = s.getDoorAccessTransaction();
            // The event device must be a Door; everything evaluated below is evaluated against it.
            if (t.getEvtDevRef() == null) {
                throw new Exception("onHostGrantReq: null evtDevRef");
            }
            Dev dev = session.get(Dev.class, t.getEvtDevRef().getUnid());
            if (dev == null) {
                throw new Exception("onHostGrantReq: Dev not found by unid: " + t.getEvtDevRef().getUnid());
            }
            if (dev.getDevType() != DevType.DOOR) {
                throw new Exception("onHostGrantReq: Dev not is not a Door: " + t.getEvtDevRef().getUnid());
            }
            Door door = ObjectModel.proxySafeCast(dev, Door.class);
            // Schedules are evaluated in the deciding controller's time zone, or the door's if there is none.
            Dev decidingController = DbFacade.getControllerAncestor_NonSub(door);
            SchedRestrictionEvaluator schedRestrictionEvaluator =
                    getSchedRestrictionEvaluator(DbFacade.getSchedEvaluationTimeZone(
                            decidingController != null ? decidingController : door));
            
            DoorMode doorMode = t.getDoorMode();
            SerializableDoorPersistentState doorPersistentState = t.getDoorPersistentState();
            Boolean privacy = t.getPrivacy();
            ThreatLvl threatLvl = t.getThreatLvl();
            ConfigState controlledAreaAccessControlConfigState = t.getControlledAreaAccessControlConfigState();
            DateTime dateTime = t.getDateTime();
            
            // Null unless the request carries a cred presentation. It is passed on unchanged to
            // both remote and local processing.
            CredPresentation credPresentation = 
                    req.getCredPresentationPresenceCase() == SpCoreProto.HostGrantReq.CredPresentationPresenceCase.CREDPRESENTATION ?
                    Domain2SpCore.fromCredPresentation(req.getCredPresentation()) :
                    null;

            // May be null. Together with a disabled host grant config, that leaves only local
            // evaluation.
            RemoteDoorAccessTransactionProcessor remoteProcessor = 
                    daemonGlobals.driverCoordinator.getRemoteDoorAccessTransactionProcessor(
                            driverConfig.getHostGrantConfig());
            boolean hostGrant = false;

            if (req.getType() == SpCoreProtoEnums.HostGrantReqType.HostGrantReqType_CRED_READ) {
                if (!req.hasCredNum()) {
                    throw new Exception("onHostGrantReq: null credNum");
                }
                if (t.getDataLayoutRef() == null) {
                    throw new Exception("onHostGrantReq: null dataLayoutRef");
                }
                DataLayout dataLayout = session.get(DataLayout.class, t.getDataLayoutRef().getUnid());
                if (dataLayout == null) {
                    throw new Exception("onHostGrantReq: DataLayout not found by unid: " + t.getDataLayoutRef().getUnid());
                }
                // Raw bits are optional for CRED_READ. This is null when none were sent or the bit
                // count is zero; otherwise it wraps numRawBits bits of the sent bytes.
                BitBuffer bb = 
                        (req.getRawBits() != null && req.getNumRawBits() > 0) ? 
                        new BitBuffer(req.getRawBits().toByteArray(), req.getNumRawBits()) : 
                        null;
                if (driverConfig.getHostGrantConfig().isEnabled()
                    && remoteProcessor != null)
                {
                    // Falls back to 1000 when the config leaves the timeout unset. The same
                    // default is used in all three request types.
                    int timeout = (driverConfig.getHostGrantConfig().getTimeout() != null) ?
                            driverConfig.getHostGrantConfig().getTimeout() :
                            DEFAULT_HOST_GRANT_TIMEOUT;
                    // The credential number is required. The facility code stays null unless its
                    // field is set, and the issue code stays null unless present. The local call
                    // below builds the same tuple.
                    hostGrant = remoteProcessor.processCredRead(
                            timeout,
                            s, 
                            bb,
                            new DecodedReadFields_Tuple(
                                    Domain2SpCore.fromBigIntegerData(req.getCredNum()),
                                    (req.getFacilityCodePresenceCase() != SpCoreProto.HostGrantReq.FacilityCodePresenceCase.FACILITYCODE) ? null : Integer.valueOf(req.getFacilityCode()),
                                    ((!req.hasIssueCode()) ? null : Domain2SpCore.fromBigIntegerData(req.getIssueCode()))),  
                            dataLayout,
                            credPresentation,
                            door,
                            doorMode,
                            doorPersistentState,
                            privacy,
                            threatLvl,
                            controlledAreaAccessControlConfigState,
                            dateTime);
                }
                // A remote grant only marks the event as host-granted and skips local evaluation.
                // A false result, including when the remote processor was not consulted, falls
                // through to the local decision on the same transaction.
                if (hostGrant) {
                    t.getEvtModifiers().setHostGrant(true);
                } else {
                    t.processCredRead(
                        dbFacade,
                        session,
                        schedRestrictionEvaluator,
                        bb,
                        new DecodedReadFields_Tuple(
                        Domain2SpCore.fromBigIntegerData(req.getCredNum()),
                        (req.getFacilityCodePresenceCase() != SpCoreProto.HostGrantReq.FacilityCodePresenceCase.FACILITYCODE) ? null : Integer.valueOf(req.getFacilityCode()),
                        ((!req.hasIssueCode()) ? null : Domain2SpCore.fromBigIntegerData(req.getIssueCode()))),
                        dataLayout,
                        credPresentation,
                        door, 
                        doorMode,
                        doorPersistentState,
                        privacy,
                        threatLvl,
                        controlledAreaAccessControlConfigState,
                        dateTime);
                }
            } else if (req.getType() == SpCoreProtoEnums.HostGrantReqType.HostGrantReqType_KEY) {
                // The key must be present and exactly one character long; only that character is
                // evaluated.
                if (req.getKeyPresenceCase() != SpCoreProto.HostGrantReq.KeyPresenceCase.KEY || req.getKey().length() != 1) {
                    throw new Exception("onHostGrantReq: null or not-1-length key");
                }
                char key = req.getKey().charAt(0);
                if (driverConfig.getHostGrantConfig().isEnabled()
                    && remoteProcessor != null)
                {
                    int timeout = (driverConfig.getHostGrantConfig().getTimeout() != null) ?
                                      driverConfig.getHostGrantConfig().getTimeout() :
                                      DEFAULT_HOST_GRANT_TIMEOUT;
                    hostGrant = remoteProcessor.processKey(
                                timeout,
                                s, 
                                key,
                                door,
                                doorMode,
                                doorPersistentState,
                                privacy,
                                threatLvl,
                                controlledAreaAccessControlConfigState,
                                dateTime);
                }
                if (hostGrant) {
                    t.getEvtModifiers().setHostGrant(true);
                } else {
                    t.processKey(
                        dbFacade,
                        session,
                        schedRestrictionEvaluator,
                        key,
                        door,
                        doorMode,
                        doorPersistentState,
                        privacy,
                        threatLvl,
                        controlledAreaAccessControlConfigState,
                        dateTime);	
                }
            } else if (req.getType() == SpCoreProtoEnums.HostGrantReqType.HostGrantReqType_RAW_BITS) {
                // Unlike CRED_READ, this path requires raw bits and a positive bit count, since
                // the bits are the only input for decoding.
                if (req.getRawBitsPresenceCase() != SpCoreProto.HostGrantReq.RawBitsPresenceCase.RAWBITS || req.getRawBits().isEmpty()) {
                    throw new Exception("onHostGrantReq: null/empty rawBits");
                }
                if ((req.getNumRawBitsPresenceCase() != SpCoreProto.HostGrantReq.NumRawBitsPresenceCase.NUMRAWBITS) || (req.getNumRawBits() <= 0)) {
                    throw new Exception("onHostGrantReq: null/zero numRawBits");
                }
                if (!req.hasCredReaderRef()) {
                    throw new Exception("onHostGrantReq: null credReaderRef");
                }
                EvtDevRef credReaderRef = Domain2SpCore.fromEvtDevRef(req.getCredReaderRef());
                // A reference without a unid cannot be looked up, so it is rejected before the
                // database lookup.
                if (credReaderRef.getUnid() == null) {
                    throw new Exception("onHostGrantReq: null credReaderRef unid");
                }
                Dev credReaderDev = session.get(Dev.class, credReaderRef.getUnid());
                if (credReaderDev == null) {
                    throw new Exception("onHostGrantReq: credReaderDev not found by unid: " + credReaderRef.getUnid());
                }
                // The reader's data layouts drive decoding below, so the device must really be a
                // CredReader.
                if (credReaderDev.getDevType() != DevType.CRED_READER) {
                    throw new Exception("onHostGrantReq: credReaderDev not is not a CredReader: " + credReaderRef.getUnid());
                }
                CredReader credReader = ObjectModel.proxySafeCast(credReaderDev, CredReader.class);
                BitBuffer bb = new BitBuffer(req.getRawBits().toByteArray(), req.getNumRawBits());

                if (driverConfig.getHostGrantConfig().isEnabled()
                    && remoteProcessor != null)
                {
                    int timeout = (driverConfig.getHostGrantConfig().getTimeout() != null) ?
                            driverConfig.getHostGrantConfig().getTimeout() :
                            DEFAULT_HOST_GRANT_TIMEOUT;
                    hostGrant = remoteProcessor.processCardReadUnknownFormat(
                            timeout,
                            s, 
                            bb,
                            credReader, 
                            door,
                            doorMode,
                            doorPersistentState,
                            privacy,
                            threatLvl,
                            controlledAreaAccessControlConfigState,
                            dateTime);
                }
                if (hostGrant) {
                    t.getEvtModifiers().setHostGrant(true);
                } else {
                    // The reader's data layouts decide how the bits are decoded. When no layout
                    // yields a decoded read, the transaction is evaluated as an unknown-format
                    // card read instead.
                    DecodedRead_DataLayout_Tuple tuple = 
                            DoorAccessTransaction.decode(credReader, bb, controllerState.logPrefix + "onHostGrantReq: ", session);
                    DecodedReadFields_Tuple fieldsTuple = DoorAccessTransaction.extractDecodedReadFields_Tuple(tuple.decodedRead);
                    logger.info(controllerState.logPrefix + 
                            String.format("DecodedReadFields_Tuple: %s", fieldsTuple));

                    // The fields tuple is logged before this check, so the log line appears even
                    // when decoding failed.
                    if (tuple.decodedRead != null) {
                        t.processCredRead(
                            dbFacade,
                            session,
                            schedRestrictionEvaluator,
                            bb,
                            fieldsTuple,
                            tuple.dataLayout,
                            credPresentation,
                            door,
                            doorMode,
                            doorPersistentState,
                            privacy,
                            threatLvl,
                            controlledAreaAccessControlConfigState,
                            dateTime);
                    } else {
                        t.processCardReadUnknownFormat(
                            dbFacade,
                            session,
                            schedRestrictionEvaluator,
                            bb,
                            door, 
                            doorMode,
                            doorPersistentState,
                            privacy,
                            threatLvl,
                            controlledAreaAccessControlConfigState,
                            dateTime);
                    }
                }
            } else {
                // An unrecognised type is answered through the failure path like any other error.
                throw new Exception("onHostGrantReq: unknown type: " + req.getType());
            }

            // Fill in HostGrantResp.
            SpCoreProto.HostGrantResp.Builder resp = SpCoreProto.HostGrantResp.newBuilder();
            // Echoing the request id lets the controller pair this response with its pending
            // request. Both the success path and the failure path set it.
            resp.setRequestId(req.getRequestId());
            SerializableDoorAccessTransactionSequence serializableDoorAccessTransactionSequence =
                s.toSerializableDoorAccessTransactionSequence(false);
            resp.setTransactionSequence(
                    controllerState.domain2SpCore.toSerializableDoorAccessTransactionSequence(
                            serializableDoorAccessTransactionSequence));
            logger.info(controllerState.logPrefix + "onHostGrantReq: resp: " + resp);
            logger.info(controllerState.logPrefix + "onHostGrantReq: transactionSequence: " + 
                    Logging.serializableDoorAccessTransactionSequenceToString(serializableDoorAccessTransactionSequence));

            // Send HostGrantResp.
            SpCoreProto.SpCoreMessage.Builder out = SpCoreProto.SpCoreMessage.newBuilder();
            out.setType(SpCoreProto.SpCoreMessage.Type.HOST_GRANT_RESP);
            out.setHostGrantResp(resp);
            // Enqueueing the message and scheduling the next run happen under the controllerState
            // lock. Other code synchronizing on the same object sees both steps together or
            // neither.
            synchronized (controllerState) {
                controllerState.outgoingMessages.add(out);
                this.scheduleNextControllerStateRunnable_Unconditionally(controllerState, "onHostGrantReq");
            }
        } catch (Exception e) {
            logger.error(controllerState.logPrefix + "onHostGrantReq: " + e, e);
            
            // Fill in HostGrantResp.
            SpCoreProto.HostGrantResp.Builder resp = SpCoreProto.HostGrantResp.newBuilder();
            resp.setRequestId(req.getRequestId());
            // String.valueOf gives the exception's toString, its class name followed by any
            // message. That text is the only error detail the controller receives.
            resp.setException(String.valueOf(e));
            logger.warn(controllerState.logPrefix + "onHostGrantReq: resp: " + resp);

            // Send HostGrantResp.
            SpCoreProto.SpCoreMessage.Builder out = SpCoreProto.SpCoreMessage.newBuilder();
            out.setType(SpCoreProto.SpCoreMessage.Type.HOST_GRANT_RESP);
            out.setHostGrantResp(resp);
            synchronized (controllerState) {
                controllerState.outgoingMessages.add(out);
                this.scheduleNextControllerStateRunnable_Unconditionally(controllerState, "onHostGrantReq");
            }
        }
    }

    /**
     * Only logs the outcome. A null or empty exception string means the action succeeded.
     */
    private void onDevActionResp(
        ControllerState controllerState,
        @NonNull SpCoreProto.SpCoreMessage in,
        @NonNull SessionHolder sessionHolder) {
        SpCoreProto.DevActionResp resp = in.getDevActionResp();
        if (resp.getException() == null || resp.getException().isEmpty()) {
            logger.debug(controllerState.logPrefix + String.format(
                "onDevActionResp: requestId=%d, OK",
                resp.getRequestId()));
        } else {
            logger.warn(controllerState.logPrefix + String.format(
                "onDevActionResp: requestId=%d, exception=%s",
                resp.getRequestId(),
                resp.getException()));
        }
    }

    private void onDbChangeResp(
        ControllerState controllerState,
        @NonNull SpCoreProto.SpCoreMessage in,
        @NonNull SessionHolder sessionHolder) {
        SpCoreProto.DbChangeResp resp = in.getDbChangeResp();
        if (logger.isTraceEnabled()) {
            logger.trace(controllerState.logPrefix + String.format(
                "onDbChangeResp: requestId=%d",
                resp.getRequestId()));
        }

        PendingDbChange pendingDbChange;
        // The entry is removed under the lock, so each requestId is handled at most once. A
        // duplicate or late response finds nothing and returns.
        synchronized (controllerState.pendingDbChanges) {
            if (logger.isTraceEnabled()) {
                logger.trace(controllerState.logPrefix + String.format(
                    "onDbChangeResp (requestId=%s): removing from pendingDbChanges",
                    resp.getRequestId()));
            }
            pendingDbChange = controllerState.pendingDbChanges.remove(resp.getRequestId());
        }

        if (pendingDbChange == null) {
            if (logger.isDebugEnabled()) {
                logger.debug(controllerState.logPrefix + String.format(
                    "onDbChangeResp: requestId=%d, no matching PendingDbChange",
                    resp.getRequestId()));
            }
            return;
        }

        // On failure the syncUpdateSpecs are never executed and no next runnable is scheduled.
        // Only the pending sync events are recorded as failed, with the controller's message as
        // the reason.
        if (resp.getException() != null && !resp.getException().isEmpty()) {
            logger.warn(controllerState.logPrefix + String.format(
                "onDbChangeResp: requestId=%d, exception=%s",
                resp.getRequestId(),
                resp.getException()));
            if (pendingDbChange.pendingSyncEvts != null && !pendingDbChange.pendingSyncEvts.isEmpty()) {
                Session session = sessionHolder.getOrOpenSession();
                DbFacade.beginTransactionIfNotActive(session);
                for (SyncEvt syncEvt : pendingDbChange.pendingSyncEvts) {
                    // An UNSYNC event becomes UNSYNC_FAILED. Every other code becomes SYNC_FAILED.
                    if (syncEvt.getSyncEvtCode() == SyncEvtCode.UNSYNC) {
                        syncEvt.setSyncEvtCode(SyncEvtCode.UNSYNC_FAILED);
                    } else {
                        syncEvt.setSyncEvtCode(SyncEvtCode.SYNC_FAILED);
                    }
                    syncEvt.setFailureReason(resp.getException());
                    dbFacade.saveSyncEvt(
                        controllerState.logPrefix,
                        session,
                        syncEvt);
                }
            }
            return;
        }

        Session session = sessionHolder.getOrOpenSession();
        DbFacade.beginTransactionIfNotActive(session);
        if (logger.isDebugEnabled()) {
            for (SyncUpdateSpec syncUpdateSpec : pendingDbChange.syncUpdateSpecs) {
                logger.debug(controllerState.logPrefix + String.format(
                    "onDbChangeResp: requestId=%d, executing: %s",
                    resp.getRequestId(),
                    syncUpdateSpec));
            }
        }
        // The specs are applied before the sync events are saved, and the next controller runnable
        // is scheduled only after both. Everything uses the session held by sessionHolder.
        controllerState.syncStateTracker.execute(
            session,
            pendingDbChange.syncUpdateSpecs);
        if (pendingDbChange.pendingSyncEvts != null) {
            for (SyncEvt syncEvt : pendingDbChange.pendingSyncEvts) {
                dbFacade.saveSyncEvt(controllerState.logPrefix, session, syncEvt);
            }
        }
        scheduleNextControllerStateRunnable_Unconditionally(controllerState, "onDbChangeResp");
    }

    protected void onDbQueryResp(
        @NonNull ControllerState controllerState,
        @NonNull SpCoreProto.SpCoreMessage in,
        @NonNull SessionHolder sessionHolder) throws Exception {
        SpCoreProto.DbQueryResp resp = in.getDbQueryResp();
        if (logger.isDebugEnabled()) {
            logger.debug(controllerState.logPrefix + String.format(
                "onDbQueryResp: requestId=%d",
                resp.getRequestId()));
        }

        PendingDbQuery pendingDbQuery;
        // As with DB changes, removal under the lock means one response per requestId is
        // processed. A controller-reported exception drops the query with only a warning.
        synchronized (controllerState.pendingDbQueries) {
            pendingDbQuery = controllerState.pendingDbQueries.remove(resp.getRequestId());
        }
        if (pendingDbQuery == null) {
            logger.warn(controllerState.logPrefix + String.format(
                "onDbQueryResp: requestId=%d, no matching PendingDbQuery",
                resp.getRequestId()));
            return;
        }

        if (resp.getException() != null && !resp.getException().isEmpty()) {
            logger.warn(controllerState.logPrefix + String.format(
                "onDbQueryResp: requestId=%d, exception=%s",
                resp.getRequestId(),
                resp.getException()));
            return;
        }

        switch (pendingDbQuery.reason) {
            // A SELECTIVE_DELETE query is answered by the download handler, which compares the
            // controller's records with the local database.
            case SELECTIVE_DELETE:
                onDbQueryResp_Download(
                    controllerState,
                    in,
                    pendingDbQuery,
                    sessionHolder);
                break;
            case UPLOAD_ALL:
            case UPLOAD_SOME:
                onDbQueryResp_Upload(
                    controllerState,
                    in,
                    pendingDbQuery,
                    sessionHolder);
                break;
            case INSTALL_PUBLIC_KEY:
                onDbQueryResp_InstallPublicKey(
                    controllerState,
                    in,
                    pendingDbQuery,
                    sessionHolder);
                break;
            default:
                logger.warn(controllerState.logPrefix + String.format(
                    "onDbQueryResp: requestId=%d: unknown reason=%s",
                    resp.getRequestId(),
                    pendingDbQuery.reason));
                break;
        }
    }

    /**
     * Returns null, not an empty list, when parentDev is not a Controller, when it has no state,
     * or when it is offline. Throws on a 30000 ms timeout or on a controller-reported exception. A
     * response without results yields an empty list.
     */
    public List<DevDiscoveryResult> discover(
        @NonNull SessionHolder sessionHolder,
        @NonNull Dev parentDev,
        @NonNull DevDiscoveryParams params) throws Exception {
        if (!(parentDev instanceof Controller controller)) {
            return null;
        }

        ControllerState controllerState = getControllerState(controller.getUnid());
        if (controllerState == null || !controllerState.isOnline()) {
            return null;
        }

        long requestId = controllerState.nextDiscoveryRequestId.getAndIncrement();

        SpCoreProto.DiscoveryReq.Builder discoveryReq = SpCoreProto.DiscoveryReq.newBuilder();
        discoveryReq.setRequestId(requestId);
        if (params != null && controllerState.domain2SpCore != null) {
            discoveryReq.setParams(controllerState.domain2SpCore.toDevDiscoveryParams(params));
        }

        SpCoreProto.SpCoreMessage.Builder out = SpCoreProto.SpCoreMessage.newBuilder();
        out.setType(SpCoreProto.SpCoreMessage.Type.DISCOVERY_REQ);
        out.setDiscoveryReq(discoveryReq);

        // The request is registered before writeMessage so that a response arriving right away
        // still finds its PendingDiscovery.
        PendingDiscovery pendingDiscovery =
            new PendingDiscovery(requestId, System.currentTimeMillis());
        synchronized (controllerState.pendingDiscoveries) {
            controllerState.pendingDiscoveries.put(requestId, pendingDiscovery);
        }

        if (logger.isDebugEnabled()) {
            logger.debug(controllerState.logPrefix + String.format(
                "discover (requestId=%d, timeoutMillis=%d)",
                requestId, DISCOVERY_TIMEOUT_MILLIS));
        }

        writeMessage(controllerState, out);

        boolean completed = pendingDiscovery.latch.await(
            DISCOVERY_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);

        // This caller owns removal, in both the timeout and the completed case; onDiscoveryResp
        // only reads the map. A response arriving after removal is logged as unmatched and
        // dropped.
        synchronized (controllerState.pendingDiscoveries) {
            controllerState.pendingDiscoveries.remove(requestId);
        }

        if (!completed) {
            throw new Exception(
                "discover: timed out after 30000ms waiting for DISCOVERY_RESP from "
                    + new ControllerRef(controller));
        }

        if (pendingDiscovery.exception != null && !pendingDiscovery.exception.isEmpty()) {
            throw new Exception(
                "discover: controller reported: " + pendingDiscovery.exception);
        }

        return pendingDiscovery.result != null
            ? pendingDiscovery.result
            : new ArrayList<>();
    }

    protected void onDiscoveryResp(
        @NonNull ControllerState controllerState,
        @NonNull SpCoreProto.SpCoreMessage in) {
        SpCoreProto.DiscoveryResp resp = in.getDiscoveryResp();
        if (logger.isDebugEnabled()) {
            logger.debug(controllerState.logPrefix + String.format(
                "onDiscoveryResp: requestId=%d, results=%d",
                resp.getRequestId(), resp.getResultCount()));
        }

        PendingDiscovery pendingDiscovery;
        synchronized (controllerState.pendingDiscoveries) {
            // This is get, not remove: the thread waiting in discover removes the entry after
            // await() returns.
            pendingDiscovery = controllerState.pendingDiscoveries.get(resp.getRequestId());
        }
        if (pendingDiscovery == null) {
            logger.warn(controllerState.logPrefix + String.format(
                "onDiscoveryResp: requestId=%d, no matching PendingDiscovery",
                resp.getRequestId()));
            return;
        }

        // The response counts as an error only when the exception field is present and non-empty.
        // Otherwise the result list is converted, even if it is empty.
        if (resp.getExceptionPresenceCase() == SpCoreProto.DiscoveryResp.ExceptionPresenceCase.EXCEPTION
            && resp.getException() != null
            && !resp.getException().isEmpty()) {
            pendingDiscovery.exception = resp.getException();
        } else {
            List<DevDiscoveryResult> results = new ArrayList<>();
            for (SpCoreProtoData.DevDiscoveryResult protoResult : resp.getResultList()) {
                results.add(Domain2SpCore.fromDevDiscoveryResult(protoResult));
            }
            pendingDiscovery.result = results;
        }
        pendingDiscovery.latch.countDown();
    }

    /**
     * A null subtype is always a candidate. Otherwise the subtype must be downloaded and not
     * uploaded. For example, a subtype in both downloadTypes and uploadTypes is never deleted
     * here.
     */
    static boolean isSelectiveDeleteCandidate(
        @NonNull SpCoreSyncConfig syncConfig,
        @CheckForNull SyncObjSubType syncObjSubType) {
        if (syncObjSubType == null) {
            return true;
        }
        return syncConfig.downloadTypes.subTypes.contains(syncObjSubType)
            && !syncConfig.uploadTypes.subTypes.contains(syncObjSubType);
    }

    /**
     * Builds one DB_CHANGE that deletes, from the controller, records that are candidates but
     * absent locally. Types whose result may have been truncated are then queried again.
     */
    private void onDbQueryResp_Download(
        @NonNull ControllerState controllerState,
        @NonNull SpCoreProto.SpCoreMessage in,
        @NonNull PendingDbQuery pendingDbQuery,
        @NonNull SessionHolder sessionHolder) throws Exception {
        SpCoreProto.DbQueryResp resp = in.getDbQueryResp();

        SpCoreProto.SpCoreMessage.Builder out = SpCoreProto.SpCoreMessage.newBuilder();
        out.setType(SpCoreProto.SpCoreMessage.Type.DB_CHANGE);
        SpCoreProto.DbChange.Builder dbChange = createDbChangeBuilder(controllerState);

        Session session = sessionHolder.getOrOpenSession();
        DbFacade.beginTransactionIfNotActive(session);
        Map<SyncObjType, Integer> requeryAboveUnidBySyncObjType = new HashMap<>();
        int countToDelete = 0;
        for (SyncObjType syncObjType : pendingDbQuery.syncObjTypes) {
            Integer requeryAboveUnid = null;
            int count = Domain2SpCore.getDbQueryRespCount(resp, syncObjType.domainClass);
            for (int i = 0; i < count; i++) {
                Integer unid = Domain2SpCore.getDbQueryRespUnid(resp, syncObjType.domainClass, i);
                if (unid == null) {
                    logger.warn(controllerState.logPrefix
                        + "onDbQueryResp_Download: requestId=" + resp.getRequestId()
                        + ": missing unid: " + syncObjType);
                    continue;
                }
                // The highest unid is taken before any filtering. Rows later skipped as
                // non-candidates or for a missing tag still move the requery point forward, so
                // they are not fetched again.
                if (requeryAboveUnid == null || unid > requeryAboveUnid) {
                    requeryAboveUnid = unid;
                }
                Object remote =
                    Domain2SpCore.getDbQueryRespObj(resp, syncObjType.domainClass, i);
                SyncObjSubType syncObjSubType = Domain2SpCore.getSyncObjSubType(remote);
                if (logger.isTraceEnabled()) {
                    logger.trace(controllerState.logPrefix
                        + "class=" + remote.getClass().getName()
                        + " syncObjSubType=" + syncObjSubType
                        + " unid=" + unid);
                }
                if (!isSelectiveDeleteCandidate(controllerState.syncConfig, syncObjSubType)) {
                    continue;
                }
                // Cred rows are matched by tag only when credByTag equals Boolean.TRUE. A null
                // credByTag falls through to plain unid matching.
                if (syncObjType.domainClass == Cred.class
                    && NullSafe.equals(controllerState.syncConfig.credByTag, Boolean.valueOf(true))) {
                    String tag = Domain2SpCore.getDbQueryRespTag(resp, syncObjType.domainClass, i);
                    if (NullSafe.isNullOrBlank(tag)) {
                        logger.warn(controllerState.logPrefix
                            + "onDbQueryResp_Download: requestId=" + resp.getRequestId()
                            + ": missing tag: " + syncObjType);
                        continue;
                    }
                    // A tag that encodes a unid is looked up by that unid and deleted by unid. Any
                    // other tag is looked up by tag and deleted through addCredDeleteTag.
                    Integer unidFromPseudoTag = extractUnidFromPseudoTag(tag);
                    if (unidFromPseudoTag != null) {
                        Object local = session.get(syncObjType.domainClass, unidFromPseudoTag);
                        if (local == null) {
                            logger.info(controllerState.logPrefix
                                + "onDbQueryResp_Download: requestId=" + resp.getRequestId()
                                + ": type=" + syncObjType
                                + " unidFromPseudoTag=" + unidFromPseudoTag
                                + ": not present in local db, will delete from Controller");
                            Domain2SpCore.addDeleteToDbChange(
                                dbChange,
                                syncObjType.domainClass,
                                unidFromPseudoTag);
                            countToDelete++;
                        } else {
                            if (logger.isTraceEnabled()) {
                                logger.trace(controllerState.logPrefix
                                    + "onDbQueryResp_Download: requestId=" + resp.getRequestId()
                                    + ": type=" + syncObjType
                                    + " unidFromPseudoTag=" + unidFromPseudoTag
                                    + ": present in local db");
                            }
                        }
                    } else {
                        Object local = DbFacade.findCredByTag(session, tag);
                        if (local == null) {
                            logger.info(controllerState.logPrefix
                                + "onDbQueryResp_Download: requestId=" + resp.getRequestId()
                                + ": type=" + syncObjType
                                + " tag=" + tag
                                + ": not present in local db, will delete from Controller");
                            dbChange.addCredDeleteTag(tag);
                            countToDelete++;
                        } else {
                            if (logger.isTraceEnabled()) {
                                logger.trace(controllerState.logPrefix
                                    + "onDbQueryResp_Download: requestId=" + resp.getRequestId()
                                    + ": type=" + syncObjType
                                    + " tag=" + tag
                                    + ": present in local db");
                            }
                        }
                    }
                } else {
                    Object local = session.get(syncObjType.domainClass, unid);
                    if (local == null) {
                        logger.info(controllerState.logPrefix
                            + "onDbQueryResp_Download: requestId=" + resp.getRequestId()
                            + ": type=" + syncObjType
                            + " unid=" + unid
                            + ": not present in local db, will delete from Controller");
                        Domain2SpCore.addDeleteToDbChange(
                            dbChange,
                            syncObjType.domainClass,
                            unid);
                        countToDelete++;
                    } else {
                        if (logger.isTraceEnabled()) {
                            logger.trace(controllerState.logPrefix
                                + "onDbQueryResp_Download: requestId=" + resp.getRequestId()
                                + ": type=" + syncObjType
                                + " unid=" + unid
                                + ": present in local db");
                        }
                    }
                }
            }
            // A result of 100 or more may be incomplete: query again above the highest unid seen.
            if (count >= DELETE_SELECTIVE_PAGE_SIZE && requeryAboveUnid != null) {
                logger.info(controllerState.logPrefix
                    + "onDbQueryResp_Download: requestId=" + resp.getRequestId()
                    + ": type=" + syncObjType
                    + " requeryAboveUnid=" + requeryAboveUnid);
                // For example, a Cred result of 150 rows whose highest unid is 9120 maps Cred to
                // 9120. The next query then starts above 9120.
                requeryAboveUnidBySyncObjType.put(syncObjType, requeryAboveUnid);
            }
        }

        // The DB_CHANGE is written only when at least one delete was added. It goes out before any
        // requery is sent.
        if (countToDelete > 0) {
            logger.info(controllerState.logPrefix
                + "onDbQueryResp_Download: requestId=" + resp.getRequestId()
                + ": countToDelete=" + countToDelete);
            out.setDbChange(dbChange);
            writeMessage(controllerState, out);
        }
        if (!requeryAboveUnidBySyncObjType.isEmpty()) {
            logger.info(controllerState.logPrefix
                + "onDbQueryResp_Download: requestId=" + resp.getRequestId()
                + ": requerying (writeDbQueryForDeleteSelective)");
            // Types dropped from downloadTypes since the query was sent are left out by the
            // intersection.
            writeDbQueryForDeleteSelective(
                controllerState,
                intersection(
                    controllerState.syncConfig.downloadTypes.all,
                    requeryAboveUnidBySyncObjType.keySet()),
                requeryAboveUnidBySyncObjType);
        }
    }

    /**
     * Mutable per-object working state used while comparing a remote record with its local
     * counterpart during an upload.
     */
    private static class UploadState {
        public SyncObjType syncObjType;
        public SyncObjSubType syncObjSubType;
        public Class domainClass;
        public Integer remoteUnid;
        public Object remote;
        public String externalId;
        public Taggable local;
        public boolean update;
        public boolean skip;

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("UploadState [");
            if (syncObjType != null) {
                builder.append("type=");
                builder.append(syncObjType);
                builder.append(", ");
            }
            if (syncObjSubType != null) {
                builder.append("subType=");
                builder.append(syncObjSubType);
                builder.append(", ");
            }
            if (domainClass != null) {
                builder.append("domainClass=");
                builder.append(domainClass.getSimpleName());
                builder.append(", ");
            }
            if (remoteUnid != null) {
                builder.append("unid=");
                builder.append(remoteUnid);
                builder.append(", ");
            }
            if (externalId != null) {
                builder.append("externalId=");
                builder.append(externalId);
            }
            builder.append("]");
            return builder.toString();
        }
    }

   /**
    * Handles one upload response. For each returned object it finds or creates the local object
    * and resolves its references. It then writes all the objects, and it may send a query for the
    * next page or for missing references.
    */
   private void onDbQueryResp_Upload(
      @NonNull ControllerState controllerState, @NonNull SpCoreProto.SpCoreMessage in,
      @NonNull PendingDbQuery pendingDbQuery, @NonNull SessionHolder sessionHolder) throws Exception
   {
      SpCoreProto.DbQueryResp resp = in.getDbQueryResp();
      logger.info(controllerState.logPrefix + String.format("onDbQueryResp_Upload: requestId=%d reason=%s", resp.getRequestId(), pendingDbQuery.reason));

      Session session = sessionHolder.getOrOpenSession();

      DbFacade.beginTransactionIfNotActive(session);

      // For each type, the lowest unid bound (exclusive) for the next UPLOAD_ALL page.
      Map<SyncObjType, Integer> requeryAboveUnidBySyncObjType = new HashMap<>();
      List<UploadState> uploadStates = new ArrayList<>();

      for (SyncObjType syncObjType : pendingDbQuery.syncObjTypes) {
         Integer requeryAboveUnid = null;

         int count = Domain2SpCore.getDbQueryRespCount(resp, syncObjType.domainClass);
         if (logger.isTraceEnabled()) logger.trace(controllerState.logPrefix + String.format("onDbQueryResp_Upload: requestId=%d syncObjType=%s: count=%d", resp.getRequestId(), syncObjType, count));

         for (int i = 0 ; i < count ; i++) {
            UploadState uploadState = new UploadState();
            uploadState.syncObjType = syncObjType;
            uploadState.remoteUnid = Domain2SpCore.getDbQueryRespUnid(resp, syncObjType.domainClass, i);
            if (uploadState.remoteUnid == null) {
               logger.warn(controllerState.logPrefix + "onDbQueryResp_Upload: requestId="+ resp.getRequestId() +": missing unid: " + syncObjType);
               continue;
            }

            // This tracks the highest remote unid per type. For unids 5, 120 and 40 it keeps 120.
            // Rows with a missing unid never move it.
            if (requeryAboveUnid == null || uploadState.remoteUnid > requeryAboveUnid) {
               requeryAboveUnid = uploadState.remoteUnid;
            }

            uploadState.externalId = buildExternalId(controllerState, uploadState.remoteUnid);
            uploadState.remote = Domain2SpCore.getDbQueryRespObj(resp, syncObjType.domainClass, i);

            uploadState.syncObjSubType = Domain2SpCore.getSyncObjSubType(uploadState.remote);
            uploadState.domainClass = uploadState.syncObjSubType != null
               ? uploadState.syncObjSubType.domainClass
               : uploadState.syncObjType.domainClass;

            // Subtypes that are not configured for upload are dropped. They never reach
            // uploadStates, so references to them are looked up in the db instead.
            if (uploadState.syncObjSubType == null || controllerState.syncConfig.uploadTypes.subTypes.contains(uploadState.syncObjSubType)) {
               logger.info(controllerState.logPrefix + "onDbQueryResp_Upload: requestId=" + resp.getRequestId() +" "+ uploadState);

               // Objects refused by preUpload are not added to uploadStates.
               if (!preUpload(controllerState, session, uploadState, resp.getRequestId())) {
                  uploadState.skip = true;
               } else {
                  uploadStates.add(uploadState);
               }
            }
         } // for count


         if (pendingDbQuery.reason == PendingDbQueryReason.UPLOAD_ALL) {
            // A full page of 100 or more rows is taken to mean more may follow, so the next
            // UPLOAD_ALL page asks only for unids above the highest one seen. The count includes
            // rows that had no unid.
            if (count >= UPLOAD_ALL_PAGE_SIZE && requeryAboveUnid != null) {
               logger.info(controllerState.logPrefix + "onDbQueryResp_Upload: requestId="+ resp.getRequestId() +": type="+ syncObjType +" requeryAboveUnid="+ requeryAboveUnid);
               requeryAboveUnidBySyncObjType.put(syncObjType, requeryAboveUnid);
            }
         }
      }

      SpCoreProto.SpCoreMessage.Builder out = SpCoreProto.SpCoreMessage.newBuilder();

      out.setType(SpCoreProto.SpCoreMessage.Type.DB_QUERY);
      SpCoreProto.DbQuery.Builder dbQuery = SpCoreProto.DbQuery.newBuilder();
      // A request id is taken even when no follow-up query ends up being sent.
      dbQuery.setRequestId(controllerState.nextDbQueryRequestId.getAndIncrement());
      Set<SyncObjType> dbQuerySyncObjTypes = new HashSet<>();

      Map<ObjRef, UploadState> uploadStatesByObjRef = new HashMap<>();
      for (UploadState uploadState : uploadStates) {
         // The key uses the sync type's domain class, not the subtype class.
         ObjRef objRef = new ObjRef(uploadState.syncObjType.domainClass, uploadState.remoteUnid);
         uploadStatesByObjRef.put(objRef, uploadState);
      }

      Upload_ObjRefResolver objRefResolver = new Upload_ObjRefResolver(controllerState, uploadStatesByObjRef, session);

      ObjectModel om = dbFacade.getDbMgr().getObjectModel();

      // The resolver is shared across objects. Its unresolvable set is cleared here so that it
      // holds only the references of the current object.
      for (UploadState uploadState : uploadStates) {
         objRefResolver.getUnresolvable().clear();

         if (!upload_PreDb(controllerState, session, uploadState, resp.getRequestId(), objRefResolver)) {
            uploadState.skip = true;
         } else {
            // A reference that could not be resolved sends the referenced objects and this object
            // itself into one follow-up query. The object is then fetched again once its
            // references can exist locally.
            if (!objRefResolver.getUnresolvable().isEmpty()) {
               logger.info(controllerState.logPrefix + "onDbQueryResp_Upload: requestId="+ resp.getRequestId() +" requerying due to unresolvable references: "+ uploadState);
               for (ObjRef ref : objRefResolver.getUnresolvable()) {
                  Class domainClass = ref.clazz;
                  Integer remoteUnid = (Integer) ref.id;
                  SyncObjType syncObjType = SyncObjType.forDomainClass(domainClass);
                  logger.info(controllerState.logPrefix + " "+ domainClass.getSimpleName() +" unid="+ remoteUnid);
                  Domain2SpCore.addDbQueryUnids(dbQuery, domainClass, remoteUnid);
                  dbQuerySyncObjTypes.add(syncObjType);
               }

               {
                  // The query is keyed by top-level class, so a subtype's own class is mapped back
                  // to it.
                  Class domainClass = om.getTopLevelClass(uploadState.domainClass);
                  Integer remoteUnid = uploadState.remoteUnid;
                  SyncObjType syncObjType = uploadState.syncObjType;
                  logger.info(controllerState.logPrefix + " "+ domainClass.getSimpleName() +" unid="+ remoteUnid);
                  Domain2SpCore.addDbQueryUnids(dbQuery, domainClass, remoteUnid);
                  dbQuerySyncObjTypes.add(syncObjType);
               }

            }
         }
      }


      // This runs as a separate pass after every upload_PreDb call. By then each UploadState in
      // the batch already holds its local instance for the resolver to return.
      for (UploadState uploadState : uploadStates) {
         upload_Db(controllerState, session, uploadState, resp.getRequestId());
      }




      if (pendingDbQuery.reason == PendingDbQueryReason.UPLOAD_ALL) {
         if (!requeryAboveUnidBySyncObjType.isEmpty()) {
            logger.info(controllerState.logPrefix + "onDbQueryResp_Upload: requestId="+ resp.getRequestId() +": requerying (writeDbQueryForUploadAll)");
            // Paging continues only for types still listed in uploadTypes.all.
            writeDbQueryForUploadAll(controllerState, intersection(controllerState.syncConfig.uploadTypes.all, requeryAboveUnidBySyncObjType.keySet()), requeryAboveUnidBySyncObjType);
         }
      }

      if (!dbQuerySyncObjTypes.isEmpty()) {
         out.setDbQuery(dbQuery);
         List<SyncObjType> syncObjTypes_List = new ArrayList<>();
         // Types are sent in the iteration order of allSet, and only configured types are sent. If
         // none remain, nothing is written and the request id taken above is consumed.
         for (SyncObjType t : controllerState.syncConfig.uploadTypes.allSet) {
            if (dbQuerySyncObjTypes.contains(t)) {
               syncObjTypes_List.add(t);
            }
         }
         if (!syncObjTypes_List.isEmpty()) {
            if (logger.isDebugEnabled()) logger.debug(controllerState.logPrefix + String.format("onDbQueryResp_Upload writing DbQuery (requestId=%s)", dbQuery.getRequestId()));
            writeMessage(controllerState, out);

            // The follow-up is registered as UPLOAD_SOME, so its response never triggers paging.
            PendingDbQuery pendingDbQuery2 = new PendingDbQuery(PendingDbQueryReason.UPLOAD_SOME,
               System.currentTimeMillis(), dbQuery.getRequestId(),
               syncObjTypes_List.toArray(new SyncObjType[syncObjTypes_List.size()]));

            // pendingDbQueries is shared, so it is only touched under its own lock.
            synchronized (controllerState.pendingDbQueries) {
               controllerState.pendingDbQueries.put(pendingDbQuery2.requestId, pendingDbQuery2);
            }
         }
      }
   }

   /**
    * Reads the controller's DbMetadata and forces config.hostDriverValidateCert to true. It then
    * writes the whole set back in one MULTI message that also restarts the controller.
    */
   private void onDbQueryResp_InstallPublicKey(
      @NonNull ControllerState controllerState, @NonNull SpCoreProto.SpCoreMessage in,
      @NonNull PendingDbQuery pendingDbQuery, @NonNull SessionHolder sessionHolder) throws Exception
   {
      SpCoreProto.DbQueryResp resp = in.getDbQueryResp();
      if (logger.isDebugEnabled()) logger.debug(controllerState.logPrefix + String.format("onDbQueryResp_InstallPublicKey: requestId=%d reason=%s", resp.getRequestId(), pendingDbQuery.reason));

      // The TreeMap sends pairs in key order. Values put later replace the controller's own
      // values.
      Map<String, String> dbMetadataKeyValuePairsAsMap = new TreeMap<>(); // sorted by key
      // Unid 1 is used when the controller has no DbMetadata or sends it without a unid.
      int dbMetadataUnid = 1;

      if (resp.getDbMetadataCount() == 0) {
         // no DbMetadata on the controller
         logger.warn(controllerState.logPrefix + "no DbMetadata");

      } else if (resp.getDbMetadataCount() > 0) {
         // Only the first DbMetadata entry is read.
         SpCoreProtoData.DbMetadata dbMetadata = resp.getDbMetadata(0);
         if (dbMetadata.getUnidPresenceCase() == SpCoreProtoData.DbMetadata.UnidPresenceCase.UNID) {
            dbMetadataUnid = dbMetadata.getUnid();
         }
         for (SpCoreProtoData.KeyValuePair kvp : dbMetadata.getKeyValuePairsList()) {
            dbMetadataKeyValuePairsAsMap.put(kvp.getKeyStr(), kvp.getValueStr());
            // Values of keys matched by censorDbMetadata are masked in the log.
            if (logger.isDebugEnabled()) logger.debug(controllerState.logPrefix + "DbMetadata: "+ kvp.getKeyStr() +"="+ (censorDbMetadata(kvp.getKeyStr()) ? "********" : kvp.getValueStr()));
         }
      }



      dbMetadataKeyValuePairsAsMap.put("config.hostDriverValidateCert", "true");



      // This runs before the map is copied into the builder, so anything it puts into the map is
      // sent.
      enableMqttSwitchForController(controllerState, dbMetadataKeyValuePairsAsMap);



      SpCoreProtoData.DbMetadata.Builder dbMetadataBuilder = SpCoreProtoData.DbMetadata.newBuilder();

      dbMetadataBuilder.setUnid(dbMetadataUnid);

      for (Map.Entry<String,String> e : dbMetadataKeyValuePairsAsMap.entrySet()) {
         SpCoreProtoData.KeyValuePair.Builder kvpBuilder = SpCoreProtoData.KeyValuePair.newBuilder();
         kvpBuilder.setKeyStr(e.getKey());
         kvpBuilder.setValueStr(e.getValue());
         dbMetadataBuilder.addKeyValuePairs(kvpBuilder);
      }

      SpCoreProto.SpCoreMessage.Builder out = SpCoreProto.SpCoreMessage.newBuilder();
      out.setType(SpCoreProto.SpCoreMessage.Type.MULTI);
      SpCoreProto.DbChange.Builder dbChange = SpCoreProto.DbChange.newBuilder();
      dbChange.setRequestId(controllerState.nextDbChangeRequestId.getAndIncrement());
      dbChange.addDbMetadata(dbMetadataBuilder);
      out.setDbChange(dbChange);
      out.setRestart(true);

      logger.info(controllerState.logPrefix + "onDbQueryResp_InstallPublicKey: updating DbMetadata with config.hostDriverValidateCert=true, restarting controller");

      // Set before the write, so the flag is already in place for whatever the write triggers.
      if (controllerState.transport instanceof SpCoreMqttTransport) {
         controllerState.mqttRestartPending = true;
      }

      writeMessage(controllerState, out);
   }

   /**
    * Resolution order: the CARD_PIN cred template fallback, the controller itself, the current
    * batch, then a db lookup by externalId. A miss is recorded in unresolvable and null is
    * returned instead of throwing.
    */
   static final class Upload_ObjRefResolver implements ObjRefResolver {
      private final ControllerState controllerState;
      @CheckForNull private final Map<ObjRef, UploadState> uploadStatesByObjRef;
      private final Session session;

      private final Set<ObjRef> unresolvable = new HashSet<>();

      /**
       * A Dev reference with this remote unid means the controller itself.
       */
      static final int CONTROLLER_SELF_UNID = 1;

      public Upload_ObjRefResolver(
         ControllerState controllerState, @CheckForNull Map<ObjRef, UploadState> uploadStatesByObjRef, Session session)
      {
         this.controllerState = controllerState;
         this.uploadStatesByObjRef = uploadStatesByObjRef;
         this.session = session;
      }

      /**
       * With no batch map, references resolve only through the fallbacks and the db.
       */
      public Upload_ObjRefResolver(ControllerState controllerState, Session session) {
         this.controllerState = controllerState;
         this.uploadStatesByObjRef = null;
         this.session = session;
      }

      public Set<ObjRef> getUnresolvable() {
         return unresolvable;
      }

      @Override public Object resolve(ObjectModel om, ObjRef ref) throws UnresolvableObjRefException {
         if (logger.isTraceEnabled()) logger.trace(controllerState.logPrefix + "resolve: "+ ref);

         // If no local CARD_PIN template is found, resolution carries on with the later steps.
         if (ref.clazz == CredTemplate.class
            && !controllerState.syncConfig.uploadTypes.allSet.contains(SyncObjType.CRED_TEMPLATE))
         {
            // cred templates are not uploaded: fall back to the local one tagged CARD_PIN
            String tag = "CARD_PIN";
            CredTemplate local;
            // The lookup is account-scoped only when the controller has a saved account.
            if (controllerState.controller.getAccount() == null || controllerState.controller.getAccount().getUnid() == null) {
               local = (CredTemplate) DbFacade.findByTag(session, CredTemplate.class, tag);
            } else {
               local = (CredTemplate) DbFacade.findByTagAndAccount(session, CredTemplate.class, tag, controllerState.controller.getAccount().getUnid());
            }
            if (local != null) {
               if (logger.isTraceEnabled()) logger.trace(controllerState.logPrefix + "resolve: "+ ref +": found in db: tag="+ tag +": "+ new CredTemplateRef(local));
               return local;
            }
            if (logger.isTraceEnabled()) logger.trace(controllerState.logPrefix + "resolve: "+ ref +": not found in db: tag="+ tag);
         }

         if (ref.clazz == Dev.class && NullSafe.equals((Integer) ref.id, CONTROLLER_SELF_UNID)) {
            // The reference is to 'this' controller.
            if (logger.isTraceEnabled()) logger.trace(controllerState.logPrefix + "resolve: "+ ref +": returning 'this' Controller");

            // map the remote 'self' unid to the local Controller row
            return session.load(Controller.class, controllerState.controllerUnid);
         }


         if (uploadStatesByObjRef != null) {
            boolean resolveUsingUploadState = true;
            UploadState uploadState = uploadStatesByObjRef.get(ref);
            if (uploadState == null) {
               logger.info(controllerState.logPrefix + "resolve: "+ ref +": no UploadState");
               resolveUsingUploadState = false;
            } else {
               // A skipped batch entry is not returned. The lookup falls back to the db.
               if (uploadState.skip) {
                  logger.warn(controllerState.logPrefix + "resolve: "+ ref +": skip: "+ uploadState);
                  resolveUsingUploadState = false;
               }
            }
            if (resolveUsingUploadState) {
               logger.info(controllerState.logPrefix + "resolve: "+ ref +": returning: "+ uploadState);
               // This may be a new, unsaved instance created in preUpload.
               return uploadState.local;
            }
         }


         String externalId = buildExternalId(controllerState, (Integer) ref.id);
         Object local = findLocal(session, controllerState.controller, ref.clazz, externalId);
         if (local == null) {
            if (logger.isTraceEnabled()) logger.trace(controllerState.logPrefix + "resolve: "+ ref +": not found in db: externalId="+ externalId);
            unresolvable.add(ref);
            if (logger.isTraceEnabled()) logger.trace(controllerState.logPrefix + "resolve: "+ ref +": unresolvable, returning null");

            return null;
         }

         if (logger.isTraceEnabled()) logger.trace(controllerState.logPrefix + "resolve: "+ ref +": found in db: externalId="+ externalId);
         return local;
      }
   }

    /**
     * Enqueues a task on the given controller's lane.
     */
    @FunctionalInterface
    interface ControllerLane {
        void submit(int controllerUnid, @NonNull String logPrefix, @NonNull Runnable task);
    }

   /**
    * Controller unid 12 and remote unid 345 give "12.345". A null remoteUnid gives "12.null".
    */
   static String buildExternalId(ControllerState controllerState, Integer remoteUnid) {
      return controllerState.controller.getUnid() +"."+ remoteUnid;
   }

   /**
    * This splits at the first dot. "12.345" gives 345. "12", "12.x" and null give null.
    */
   static Integer extractRemoteUnid(String externalId) {
      if (externalId == null) {
         return null;
      }

      // externalId format: <controller unid>.<remote unid>
      int dotIndex = externalId.indexOf('.');
      if (dotIndex == -1) {
         return null;
      }

      String remoteUnid = externalId.substring(dotIndex + 1).trim();
      try {
         return Integer.parseInt(remoteUnid);
      } catch (NumberFormatException e) {
         return null;
      }
   }

   static Taggable findLocal(@NonNull Session session, @NonNull Controller controller, @NonNull Class domainClass, @NonNull String externalId) {
      // Account scoping applies only to AccountLinked classes whose controller has a saved
      // account.
      if (AccountLinked.class.isAssignableFrom(domainClass) && controller.getAccount() != null && controller.getAccount().getUnid() != null) {
         return DbFacade.findByTagAndAccount(session, domainClass, externalId, controller.getAccount().getUnid());
      } else {
         // otherwise search without account
         return DbFacade.findByTag(session, domainClass, externalId);
      }
   }

   static void setExternalId(@NonNull Taggable local, String externalId) {
      local.setTag(externalId);
   }

   /**
    * Sets local and update on the state. It returns false if the state is already skipped or on
    * any exception. A new object gets an unsaved instance tagged with its externalId.
    */
   protected boolean preUpload(@NonNull ControllerState controllerState, @NonNull Session session, @NonNull UploadState uploadState, @NonNull Object requestId) {
      try {
         if (uploadState.skip) {
            // already marked to skip
            return false;
         }

         if (uploadState.syncObjType == SyncObjType.DEV) {
            SpCoreProtoData.Dev remoteDev = (SpCoreProtoData.Dev) uploadState.remote;
            // The controller's own Dev is matched by UUID only when the remote sends one.
            if (remoteDev.getUuidPresenceCase() == SpCoreProtoData.Dev.UuidPresenceCase.UUID
                  && NullSafe.equals(remoteDev.getUuid(), controllerState.controller.getUuid()))
            {
               // It's the 'self' controller: update the local Controller.
               uploadState.local = session.load(Controller.class, controllerState.controller.getUnid());
               uploadState.update = true;
               logger.info(controllerState.logPrefix + "preUpload: requestId="+ requestId +" "+ uploadState +": 'self' controller in local db");
               return true;
            }
         }

         uploadState.local = findLocal(session, controllerState.controller, uploadState.domainClass, uploadState.externalId);
         uploadState.update = uploadState.local != null;

         if (!uploadState.update) {
            logger.info(controllerState.logPrefix + "preUpload: requestId="+ requestId +" "+ uploadState +": not present in local db");
         } else {
            logger.info(controllerState.logPrefix + "preUpload: requestId="+ requestId +" "+ uploadState +": present in local db");
         }

         if (!uploadState.update) {
            // This needs an accessible no-arg constructor. Any failure here makes preUpload return
            // false.
            uploadState.local = (Taggable) uploadState.domainClass.getDeclaredConstructor().newInstance();
            setExternalId(uploadState.local, uploadState.externalId);
         }

         return true;

      } catch (Exception e) {
         logger.warn(controllerState.logPrefix + "preUpload: requestId="+ requestId +" "+ uploadState +": "+ e, e);
         return false;
      }
   }

    /**
     * Prepares an uploaded object for persisting: converts it from protobuf, stamps change tracking and links it to the
     * controller's node, account and partition.
     *
     * @return whether the object should be persisted.
     */
    protected boolean upload_PreDb(@NonNull ControllerState controllerState, @NonNull Session session,
            @NonNull UploadState uploadState, @NonNull Object requestId, @NonNull ObjRefResolver objRefResolver) {
        // Every exception ends in false here, so none leaves this method and one bad object only
        // skips itself.
        try {
            if (uploadState.skip) {
                return false;
            }
            if (uploadState.local instanceof Dev) {
                Dev dev = (Dev) uploadState.local;
                // The controller's own Dev: only a name change is taken from the upload.
                if (dev.getUuid() != null && NullSafe.equals(dev.getUuid(), controllerState.controller.getUuid())) {
                    logger.info(controllerState.logPrefix + "upload: requestId=" + requestId + " " + uploadState
                            + ": 'self' Controller'");
                    // A 'self' Controller is never inserted from an upload; only an update to an
                    // existing one goes on.
                    if (!uploadState.update) {
                        logger.info(controllerState.logPrefix + "upload: requestId=" + requestId + " " + uploadState
                                + ": 'self' Controller: skipping: !update");
                        return false;
                    }
                    SpCoreProtoData.Dev remoteDev = (SpCoreProtoData.Dev) uploadState.remote;
                    // The name is taken only when the protobuf field is present and differs, so an
                    // absent name never clears it and an equal one causes no write.
                    if (remoteDev.getNamePresenceCase() == SpCoreProtoData.Dev.NamePresenceCase.NAME
                            && !NullSafe.equals(dev.getName(), remoteDev.getName())) {
                        logger.info(controllerState.logPrefix + "upload: requestId=" + requestId + " " + uploadState
                                + ": 'self' Controller: name changed to: " + remoteDev.getName());
                        dev.setName(remoteDev.getName());
                        dbFacade.fullyLoad(uploadState.local);
                        if (uploadState.local instanceof ChangeTracked) {
                            ChangeTracked changeTracked = (ChangeTracked) uploadState.local;
                            Date now = new Date();
                            if (!uploadState.update) {
                                DbFacade.setCreated(changeTracked, now, null);
                            }
                            DbFacade.setLastModified(changeTracked, now, null);
                        }
                        // Returning here skips conversion and the node, account and partition
                        // links, so the name is the only field of the self Dev that an upload
                        // changes.
                        return true;
                    }
                    return false;
                }
            }
            // Copies the protobuf fields into the local object; changed reports whether any field
            // differed.
            boolean changed = Domain2SpCore.fromProtobufObj(uploadState.remote, uploadState.local, objRefResolver);
            // Updates with no change are not persisted; inserts go on even when nothing changed.
            if (uploadState.update && !changed) {
                logger.info(controllerState.logPrefix + "upload: requestId=" + requestId + " " + uploadState
                        + ": no change, not updating");
                return false;
            }
            dbFacade.fullyLoad(uploadState.local);
            if (uploadState.local instanceof ChangeTracked) {
                ChangeTracked changeTracked = (ChangeTracked) uploadState.local;
                Date now = new Date();
                // Created is stamped only on insert, last-modified on both; they share one
                // timestamp, so a new row has equal values.
                if (!uploadState.update) {
                    DbFacade.setCreated(changeTracked, now, null);
                }
                DbFacade.setLastModified(changeTracked, now, null);
            }
            // When the controller has no node or the object is not NodeLinked, the node is left as
            // the conversion set it; only the log says null.
            if (controllerState.controller.getNode() != null && uploadState.local instanceof NodeLinked) {
                // Loaded by unid so the link points at an entity of this session, not at the
                // controller object held in the state.
                Node node = session.load(Node.class, controllerState.controller.getNode().getUnid());
                ((NodeLinked) uploadState.local).setNode(node);
                if (logger.isDebugEnabled()) {
                    logger.debug(controllerState.logPrefix + "upload: requestId=" + requestId + " " + uploadState
                            + ": setting node to " + new NodeRef(node));
                }
            } else if (logger.isDebugEnabled()) {
                logger.debug(controllerState.logPrefix + "upload: requestId=" + requestId + " " + uploadState
                        + ": setting node to null: controller.node=" + controllerState.controller.getNode());
            }
            // Same rule as the node: no account on the controller leaves the object's account
            // untouched.
            if (controllerState.controller.getAccount() != null && uploadState.local instanceof AccountLinked) {
                Account account = session.load(Account.class,
                        controllerState.controller.getAccount().getUnid());
                ((AccountLinked) uploadState.local).setAccount(account);
                if (logger.isDebugEnabled()) {
                    logger.debug(controllerState.logPrefix + "upload: requestId=" + requestId + " " + uploadState
                            + ": setting account to " + new AccountRef(account));
                }
            } else if (logger.isDebugEnabled()) {
                logger.debug(controllerState.logPrefix + "upload: requestId=" + requestId + " " + uploadState
                        + ": setting account to null: controller.account=" + controllerState.controller.getAccount());
            }
            // Same rule for the partition, logged at trace level.
            if (controllerState.controller.getPartition() != null && uploadState.local instanceof Partitioned) {
                Partition partition = session.load(Partition.class,
                        controllerState.controller.getPartition().getUnid());
                ((Partitioned) uploadState.local).setPartition(partition);
                if (logger.isTraceEnabled()) {
                    logger.trace(controllerState.logPrefix + "upload: requestId=" + requestId + " " + uploadState
                            + ": setting partition to " + new PartitionRef(partition));
                }
            } else if (logger.isTraceEnabled()) {
                logger.trace(controllerState.logPrefix + "upload: requestId=" + requestId + " " + uploadState
                        + ": setting partition to null: controller.partition="
                        + controllerState.controller.getPartition());
            }
            if (uploadState.local instanceof Dev) {
                Dev dev = (Dev) uploadState.local;
                logger.info(controllerState.logPrefix + "upload_PreDb: " + new DevRef(dev));
                boolean subTypeMatched = false;
                // A Dev whose type is not among the sync config's upload subtypes is skipped
                // through the SkipDomainObjectException caught below.
                for (SyncObjSubType t : controllerState.syncConfig.uploadTypes.subTypes) {
                    if (dev.getDevType() == t.discriminator) {
                        subTypeMatched = true;
                    }
                }
                if (!subTypeMatched) {
                    logger.info(controllerState.logPrefix + "upload: skipping: " + new DevRef(dev)
                            + ": devType=" + dev.getDevType() + " not in upload subTypes");
                    throw new SkipDomainObjectException("devType=" + dev.getDevType());
                }
                // An IO controller becomes a physical child of this controller; the
                // IO_CONTROLLER_SUB subtype is accepted only from a Z9_NIAGARA controller.
                if (dev.getDevType() != DevType.DOOR && dev.getDevType() == DevType.IO_CONTROLLER) {
                    if (dev.getDevSubType() == DevSubType.IO_CONTROLLER_SUB
                            && controllerState.controller.getDevPlatform() != DevPlatform.Z9_NIAGARA) {
                        throw new SkipDomainObjectException("devSubType=" + dev.getDevSubType());
                    }
                    Controller controller = session.load(Controller.class,
                            controllerState.controller.getUnid());
                    dev.setPhysicalParent(controller);
                    fullyLoad(controller);
                }
            }
            return true;
        } catch (SkipDomainObjectException e) {
            logger.info(controllerState.logPrefix + "upload: requestId=" + requestId + " " + uploadState + ": " + e);
            return false;
        } catch (UnconvertableDomainObjectException e) {
            logger.warn(controllerState.logPrefix + "upload: requestId=" + requestId + " " + uploadState + ": " + e);
            return false;
        } catch (Exception e) {
            logger.warn(controllerState.logPrefix + "upload: requestId=" + requestId + " " + uploadState + ": " + e, e);
            return false;
        }
    }

    /**
     * Validates and saves or updates an uploaded object.
     *
     * @return whether the object was persisted.
     */
    protected boolean upload_Db(@NonNull ControllerState controllerState, @NonNull Session session,
            @NonNull UploadState uploadState, @NonNull Object requestId) {
        try {
            if (uploadState.skip) {
                return false;
            }
            // Only Dev objects add an object reference to the log lines below.
            Object ref = uploadState.local instanceof Dev ? new DevRef((Dev) uploadState.local) : null;
            String refStr = ref == null ? "" : " object=" + ref;
            HeadlessValidationMgr.setHeadless(true);
            Validator validator = dbFacade.getDbMgr().getValidator();
            // On any violation each one is logged and nothing touches the session.
            Set<ConstraintViolation<Object>> violations = validator.validate(uploadState.local);
            if (!violations.isEmpty()) {
                logger.warn(controllerState.logPrefix + "upload: requestId=" + requestId + " " + uploadState
                        + ": unable to " + (uploadState.update ? "update" : "insert")
                        + " due to validation errors, tag=" + uploadState.externalId + refStr);
                for (ConstraintViolation<Object> violation : violations) {
                    logger.warn(String.format("%s: %s: %s%n", uploadState.local.getClass().getSimpleName(),
                            violation.getPropertyPath(), violation.getMessage()));
                }
                return false;
            }
            // Update or insert follows uploadState.update; a failure in either is caught below and
            // returns false.
            if (uploadState.update) {
                logger.info(controllerState.logPrefix + "upload: requestId=" + requestId + " " + uploadState
                        + ": updating, tag=" + uploadState.externalId + refStr);
                session.update(uploadState.local);
            } else {
                logger.info(controllerState.logPrefix + "upload: requestId=" + requestId + " " + uploadState
                        + ": saving, tag=" + uploadState.externalId + refStr);
                session.save(uploadState.local);
            }
            return true;
        } catch (Exception e) {
            logger.warn(controllerState.logPrefix + "upload: requestId=" + requestId + " " + uploadState + ": " + e, e);
            return false;
        }
    }

    /**
     * Answers a DbChangeValidationReq with a response carrying the same request id.
     */
    protected void onDbChangeValidationReq(ControllerState controllerState, @NonNull SpCoreProto.SpCoreMessage in,
            @NonNull SessionHolder sessionHolder) throws IOException {
        // The response echoes the request id so the controller can match it; no other field is
        // set.
        SpCoreProto.DbChangeValidationReq req = in.getDbChangeValidationReq();
        logger.debug(controllerState.logPrefix
                + String.format("onDbChangeValidationReq: requestId=%d", req.getRequestId()));
        SpCoreProto.DbChangeValidationResp.Builder resp = SpCoreProto.DbChangeValidationResp.newBuilder();
        resp.setRequestId(req.getRequestId());
        SpCoreProto.SpCoreMessage.Builder out = SpCoreProto.SpCoreMessage.newBuilder();
        out.setType(SpCoreProto.SpCoreMessage.Type.DB_CHANGE_VALIDATION_RESP);
        out.setDbChangeValidationResp(resp);
        writeMessage(controllerState, out);
    }

    /**
     * Copied under the lock so callers can iterate without holding it or racing concurrent
     * changes.
     */
    private List<ControllerState> getControllerStatesCopy() {
        synchronized (controllerStates) {
            return new ArrayList<>(controllerStates);
        }
    }

    /**
     * The unids of every active session's controller.
     */
    private List<Integer> getControllerUnids() {
        List<Integer> result = new ArrayList<>();
        synchronized (controllerStates) {
            for (ControllerState controllerState : controllerStates) {
                if(controllerState.stopping || controllerState.controllerUnid == null) continue;
                result.add(controllerState.controllerUnid);
            }
        }
        return result;
    }

    /**
     * The unids of the controllers of every active, online session.
     */
    @NonNull
    public List<Integer> getCurrentOwnerClaimUnids() {
        // Same filter as getControllerUnids, plus the session must be online.
        List<Integer> result = new ArrayList<>();
        synchronized (controllerStates) {
            for (ControllerState controllerState : controllerStates) {
                if (controllerState.stopping || controllerState.controllerUnid == null || !controllerState.isOnline()) continue;
                result.add(controllerState.controllerUnid);
            }
        }
        return result;
    }

    /**
     * The {@link ClaimKeeper} that holds the claims of the controllers connected to this instance.
     */
    @NonNull
    ClaimKeeper<?> newClaimKeeper(@NonNull ControllerLane lane) {
        // The stopping flag is passed as a supplier so the keeper sees a shutdown that happens
        // later.
        return new ClaimKeeper<>(driverManagedStateDistributor, new ClaimKeeperControllers(lane),
                () -> stopping,
                0L,
                CLAIM_RENEWAL_INTERVAL_SECONDS);
    }

    /**
     * The {@link ClaimKeeper.Devices} adapter for this driver's {@link ControllerState}s.
     */
    private final class ClaimKeeperControllers implements ClaimKeeper.Devices<ControllerState> {
        private final ControllerLane lane;

        ClaimKeeperControllers(@NonNull ControllerLane lane) {
            this.lane = lane;
        }

        @Override
        @NonNull
        public Collection<ControllerState> states() {
            synchronized (controllerStates) {
                return new ArrayList<>(controllerStates);
            }
        }

        @Override
        @NonNull
        public EvtDevRef claimRef(@NonNull ControllerState state) {
            return state.evtDevRef;
        }

        @Override
        @NonNull
        public String logPrefix(@NonNull ControllerState state) {
            return state.logPrefix;
        }

        /**
         * Outgoing sessions never keep a claim.
         */
        @Override
        public boolean keepsClaim(@NonNull ControllerState state) {
            // Online incoming sessions keep their claim while heard from recently; a stopping one keeps it too.
            return !state.outgoing && state.controllerUnid != null && state.evtDevRef != null && state.isOnline()
                    && (state.stopping || heardFromRecently(state));
        }

        @Override
        public boolean current(@NonNull ControllerState state) {
            // Membership is checked under the list lock; a removed state is no longer current.
            synchronized (controllerStates) {
                return controllerStates.contains(state);
            }
        }

        @Override
        public boolean connectionOpen(@NonNull ControllerState state) {
            return !connectionClosed(state);
        }

        @Override
        public boolean settles(@NonNull ControllerState state) {
            // Unlike keepsClaim, a stopping session never settles, and neither direction nor
            // silence is checked.
            return !state.stopping && state.controllerUnid != null && state.evtDevRef != null && state.isOnline();
        }

        @Override
        public void onLane(@NonNull ControllerState state, @NonNull Runnable task) {
            // Read once so the null check and the submit use the same value.
            Integer controllerUnid = state.controllerUnid;
            // A session with no controller unid gets no task; the task is dropped.
            if (controllerUnid != null)
                lane.submit(controllerUnid, state.logPrefix, task);
        }

        @Override
        public void dropConnection(@NonNull ControllerState state) {
            SocketWorkerThread socketWorkerThread;
            SpCoreTransport transport;
            // Read both fields together under the state's lock.
            synchronized (state) {
                socketWorkerThread = state.socketWorkerThread;
                transport = state.transport;
            }
            // Only a socket session is shut down; an MQTT session is left open, and a state with
            // neither is left as is.
            if (transport instanceof SpCoreMqttTransport) {
                logger.warn(state.logPrefix + "dropConnection: leaving the MQTT connection open; the controller is "
                    + "connected to another instance's broker");
                return;
            }
            if (socketWorkerThread != null) {
                socketWorkerThread.shutdown();
            }
        }

        @Override
        public boolean recordOnline(@NonNull ControllerState state) {
            Integer controllerUnid = state.controllerUnid;
            // An empty delta set counts as not recorded.
            return controllerUnid != null && !writeControllerOnline(state.logPrefix, controllerUnid).isEmpty();
        }

        @Override
        public void notifyOnline(@NonNull ControllerState state) {
            Controller controller;
            // Read under the state's lock, as in dropConnection.
            synchronized (state) {
                controller = state.controller;
            }
            if (controller != null)
                notifyControllerOnline(controller);
        }
    }

    /**
     * Tells the driver coordinator that a controller that initiates its own connection is online.
     *
     * @param controller The newly-onlined controller.
     */
    void notifyControllerOnline(@NonNull Controller controller) {
        // Controllers that do not initiate their own connection are not reported to the
        // coordinator.
        if (DbFacade.getDevInitiatesConnection(controller))
            daemonGlobals.driverCoordinator.onManagedControllerStateChange(new ManagedControllerState(
                    System.currentTimeMillis(), controller, true, true, ManagedByDriver.SP_CORE));
    }

    /**
     * Writes the controller's comm state as ONLINE.
     *
     * @param controllerUnid The controller.
     * @return the state changes that took effect.
     */
    @NonNull
    Set<DevAspectStateDelta> writeControllerOnline(@NonNull String logPrefix, int controllerUnid) {
        return dbFacade.changeDevAspectState(logPrefix, controllerUnid, new DevAspectStateDelta[] {
                new CommStateDelta(CommState.ONLINE,
                        new EvtBuilder(EvtCode.CONTROLLER_ONLINE))
        });
    }

    /**
     * The cluster-wide lead for work on controllers that no instance holds a claim for.
     */
    @NonNull
    static DriverSingletonManager newUnownedControllerWorkLead(
            @NonNull DistributedCache cache, int ttlSeconds, int renewSeconds) {
        // This key must match the one read in controllerWorkResponsible.
        return new DriverSingletonManager(NAME + " unowned-controller work lead", cache,
                UNOWNED_CONTROLLER_WORK_LEAD_KEY, ttlSeconds, renewSeconds);
    }

	/**
	 * Last boot id seen per controller, used when no distributed cache is configured.
	 * Key: controllerUnid; value: bootId.
	 */
    private final Map<Integer, Long> lastBootIdByControllerUnid = new ConcurrentHashMap<>();

    /**
     * 60000 ms = 60 s of silence before an incoming session stops renewing its claim.
     */
    static final long CLAIM_RENEWAL_MAX_SILENCE_MILLIS = 60000L;

    static final int PRIMARY_CONTROLLER_SELF_UNID = 1;

    /**
     * The instance responsible for work on the given controller: its claim holder, else the unowned-controller work
     * lead. This instance when not distributed.
     */
    @CheckForNull
    String controllerWorkResponsible(@CheckForNull Integer controllerUnid) {
        // Read once so the null check and the use below see the same cache.
        DistributedCache cache = distributedCache;
        // Not distributed: returns this instance's own task id, which handlesControllerWork
        // compares against.
        if (cache == null)
            return LoggingTaskIdUtil.getTaskId();
        if (controllerUnid != null) {
            String holder = driverManagedStateDistributor.holder(controllerUnid);
            if (holder != null)
                return holder;
        }
        // May be null when no instance leads; handlesControllerWork then returns false.
        return cache.readOwner(UNOWNED_CONTROLLER_WORK_LEAD_KEY);
    }

    /**
     * @return whether this instance should handle work for the given controller.
     */
    boolean handlesControllerWork(@CheckForNull Integer controllerUnid) {
        // A null responsible instance never equals the task id, so such work is not handled here.
        return LoggingTaskIdUtil.getTaskId().equals(controllerWorkResponsible(controllerUnid));
    }

    private static boolean heardFromRecently(@NonNull ControllerState controllerState) {
        // Inclusive bound: at now=100000, a last receive at 40000 is recent and one at 39999 is
        // not.
        return controllerState.lastReceivedMillis >= System.currentTimeMillis() - CLAIM_RENEWAL_MAX_SILENCE_MILLIS;
    }

    private boolean connectionClosed(@NonNull ControllerState controllerState) {
        // A stopping session counts as closed even while still in the list.
        if (controllerState.stopping) {
            return true;
        }
        synchronized (controllerStates) {
            return !controllerStates.contains(controllerState);
        }
    }

    /**
     * @return whether closing this session should report the controller OFFLINE; not when another instance holds
     *     the controller's claim.
     */
    boolean reportOfflineOnClose(@NonNull String logPrefix, @CheckForNull Controller controller, boolean outgoing) {
        // A session that never identified its controller has nothing to report offline.
        if (controller == null) {
            return false;
        }
        // Outgoing sessions always report offline, whoever holds the claim.
        if (outgoing) {
            return true;
        }
        String claimHolder;
        try {
            claimHolder = driverManagedStateDistributor.holder(controller.getUnid());
        } catch (Exception e) {
            logger.warn(logPrefix + "Unable to read the controller's claim holder, reporting OFFLINE: " + e);
            return true;
        }
        // No holder, or this instance as holder, still reports offline.
        if (claimHolder != null && !claimHolder.equals(LoggingTaskIdUtil.getTaskId())) {
            logger.info(logPrefix + "not reporting OFFLINE: the controller is claimed by another instance ("
                    + claimHolder + ")");
            return false;
        }
        return true;
    }

    /**
     * Queues an offline check for every active secondary incoming state on its controller's lane.
     */
    void runOfflineSweep() {
        // No sweep is queued once the driver is stopping.
        if (stopping) {
            return;
        }
        List<SecondaryIncomingState> states = getSecondaryIncomingStatesCopy();
        if (logger.isTraceEnabled()) {
            logger.trace("runOfflineSweep: " + states.size() + " SecondaryIncomingState(s)");
        }
        for (SecondaryIncomingState s : states) {
            // Stopping or unidentified states are skipped; each check runs on its controller's
            // lane.
            if (s.stopping || s.controllerUnid == null) {
                continue;
            }
            executor.submit(s.controllerUnid, s.logPrefix,
                    new SecondaryIncomingStateCheckOfflineRunnable(s.controllerUnid, s.logPrefix));
        }
    }

    @NonNull
    public Map<String, Object> getDriverStats() {
        Map<String, Object> stats = new LinkedHashMap<>();
        // Both counts come from one lock hold, so stopping never exceeds the total.
        int controllerStateCount, stoppingCount = 0;
        synchronized (controllerStates) {
            controllerStateCount = controllerStates.size();
            for (ControllerState cs : controllerStates) {
                if (cs.stopping) stoppingCount++;
            }
        }
        stats.put("spcore.controllerStates.count", controllerStateCount);
        stats.put("spcore.controllerStates.stopping", stoppingCount);
        int secondaryCount;
        // Taken under a separate lock, so this count is not a snapshot taken together with the
        // controller counts.
        synchronized (secondaryIncomingStates) { secondaryCount = secondaryIncomingStates.size(); }
        stats.put("spcore.secondaryIncomingStates.count", secondaryCount);
        stats.put("spcore.identifications.completed", identificationsCompleted.get());
        syncPassStats.putInto(stats);
        return stats;
    }

    @CheckForNull
    private ControllerState getControllerState(@CheckForNull Integer controllerUnid) {
        if (controllerUnid == null) {
            return null;
        }
        synchronized (controllerStates) {
            for (ControllerState controllerState : controllerStates) {
                // Returns the first match; states without a unid are skipped.
                if (controllerState.controllerUnid != null && controllerUnid.equals(controllerState.controllerUnid)) {
                    return controllerState;
                }
            }
            return null;
        }
    }

    private boolean shouldScheduleNextControllerStateRunnable(ControllerState controllerState, boolean checkIncomingMessageObjects) {
        synchronized (controllerState) {
            if (checkIncomingMessageObjects) {
                synchronized (controllerState.incomingMessages) {
                    if (!controllerState.incomingMessages.isEmpty())
                        return true;
                }
            }

            boolean anyPendingDbChanges;
            synchronized (controllerState.pendingDbChanges) {
                anyPendingDbChanges = !controllerState.pendingDbChanges.isEmpty();
            }
            // NOTE: When adding new data types that can be downloaded, add them to this list as well
            if (controllerState.sendGetTime ||
                !controllerState.deleteAll.isEmpty() ||
                !controllerState.deleteSelective.isEmpty() ||
                !controllerState.downloadAll.isEmpty() ||
                (!controllerState.downloadChanges.isEmpty() && !anyPendingDbChanges
                        && downloadChangesDueInMillis(controllerState) <= 0) ||
                !controllerState.uploadAll.isEmpty() ||
                !controllerState.outgoingMessages.isEmpty() ||
                needPullFileWork(controllerState) ||
                !controllerState.pushFiles.isEmpty() ||
                (!controllerState.pullStreams.isEmpty() && (anyNeedPullStreamControl(controllerState) ||
                        anyFailedPullStreamDelivery(controllerState) || (anyPullStreamFlowChange(controllerState)))) ||
                (!controllerState.pushStreams.isEmpty() && (anyNeedPushStreamControl(controllerState))) ||
                !controllerState.upgrades.isEmpty())
                    return true;
            if (controllerState.syncConfig != null && controllerState.syncConfig.uploadBackups && needDbBackupCheck(controllerState, null)) {
                return true;
            }

            return false;
        }
    }

    // Incoming connections may not know their controller unid yet, so fall back to the unverified unid from identification.
    @CheckForNull
    private static Integer controllerUnidForExecutor(@NonNull final ControllerState controllerState) {
        final Integer controllerUnid = controllerState.controllerUnid;
        return controllerUnid != null ? controllerUnid : controllerState.unverifiedControllerUnidFromIdentification;
    }

    // Incoming sockets connect before it is known which configured controller they represent.
    // If the identification's MAC maps to an enabled controller, remember that unid as unverified
    // and queue the identification message first.
    private boolean routeIdentificationToControllerThread(@NonNull final ControllerState controllerState,
                                                          @NonNull final SpCoreProto.SpCoreMessage incomingMessage,
                                                          @CheckForNull final Long incomingMessageReceivedAtMillis) {
        if (controllerState.outgoing || controllerUnidForExecutor(controllerState) != null)
            return false;
        if (incomingMessage.getType() != SpCoreProto.SpCoreMessage.Type.IDENTIFICATION)
            return false;
        final Integer mappedControllerUnid = findEnabledControllerUnidByMacAddress(incomingMessage.getIdentification().getId());
        if (mappedControllerUnid == null)
            return false;
        controllerState.unverifiedControllerUnidFromIdentification = mappedControllerUnid;
        synchronized (controllerState.incomingMessages) {
            controllerState.incomingMessages.add(0, incomingMessage);
            if (incomingMessageReceivedAtMillis != null)
                controllerState.incomingMessageReceivedMillis.put(incomingMessage, incomingMessageReceivedAtMillis);
        }
        if (logger.isDebugEnabled())
            logger.debug(controllerState.logPrefix + "routeIdentificationToControllerThread: unverifiedControllerUnidFromIdentification=" + mappedControllerUnid);
        return true;
    }

    // Returns the unid of the single enabled controller with the given MAC address, or null.
    @CheckForNull
    private Integer findEnabledControllerUnidByMacAddress(@CheckForNull final String macAddress) {
        if (NullSafe.isNullOrBlank(macAddress))
            return null;
        final String mappedMacAddress = DbFacade.AUTO_LOWERCASE_MAC_ADDRESS ? macAddress.toLowerCase() : macAddress;
        final Session session = dbFacade.openSessionNoCache();
        try {
            final Criteria criteria = session.createCriteria(Controller.class);
            DbFacade.devPlatformCriteria(criteria, PLATFORMS);
            criteria.add(Restrictions.eq(ObjPropertyAuto.Controller.macAddress.propertyName, mappedMacAddress));
            criteria.add(Restrictions.eq(ObjPropertyAuto.Controller.enabled.propertyName, true));
            criteria.setProjection(Projections.id());
            final List<?> controllerUnids = criteria.list();
            return controllerUnids.size() == 1 ? (Integer) controllerUnids.get(0) : null;
        } finally {
            dbFacade.closeSession(session);
        }
    }

    private void scheduleNextControllerStateRunnable_Unconditionally(@NonNull ControllerState controllerState, String reason) {
        final Integer controllerUnid = controllerUnidForExecutor(controllerState);
        if (controllerUnid == null) {
            if (logger.isDebugEnabled()) logger.debug(controllerState.logPrefix + "scheduleNextControllerStateRunnable_Unconditionally, controllerUnid=" + controllerUnid + ", reason=" + reason);
        } else {
            if (logger.isTraceEnabled()) logger.trace(controllerState.logPrefix + "scheduleNextControllerStateRunnable_Unconditionally, controllerUnid=" + controllerUnid + ", reason=" + reason);
        }
        if (!controllerState.controllerStateRunnableQueued.compareAndSet(false, true)) {
            syncPassStats.controllerStateRunnableCoalesced.incrementAndGet();
            if (logger.isTraceEnabled()) logger.trace(controllerState.logPrefix + "scheduleNextControllerStateRunnable_Unconditionally: already queued, coalescing, reason=" + reason);
            return;
        }
        syncPassStats.controllerStateRunnableSubmitted.incrementAndGet();
        executor.submit(controllerUnid, controllerState.logPrefix, new ControllerStateRunnable(controllerState, controllerUnid));
    }

    private static long downloadChangesDueInMillis(@NonNull ControllerState controllerState) {
        return downloadChangesDueInMillis(controllerState.downloadChangesHeld, controllerState.downloadChangesNotBeforeNanos, System.nanoTime());
    }

    static long downloadChangesDueInMillis(boolean downloadChangesHeld, long downloadChangesNotBeforeNanos, long nowNanos) {
        if (!downloadChangesHeld)
            return 0;
        long remainingNanos = downloadChangesNotBeforeNanos - nowNanos;
        if (remainingNanos <= 0)
            return 0;
        return (remainingNanos + TimeUnit.MILLISECONDS.toNanos(1) - 1) / TimeUnit.MILLISECONDS.toNanos(1);
    }

    private void scheduleDownloadChangesWake(@NonNull final ControllerState controllerState, long delayMillis) {
        if (!controllerState.downloadChangesWakeScheduled.compareAndSet(false, true))
            return;
        syncPassStats.downloadChangesDeferred.incrementAndGet();
        if (logger.isTraceEnabled()) logger.trace(controllerState.logPrefix + "scheduleDownloadChangesWake: holding download-changes pass for " + delayMillis + "ms");
        executor.schedule(controllerState.controllerUnid, controllerState.logPrefix, new Runnable() {
            @Override
            public void run() {
                controllerState.downloadChangesWakeScheduled.set(false);
                scheduleNextControllerStateRunnable_Unconditionally(controllerState, "downloadChanges hold wake");
            }
        }, (int) Math.max(1, delayMillis), TimeUnit.MILLISECONDS);
    }

    /**
     * Returns a copy of {@link #secondaryIncomingStates} taken under its lock.
     */
    private List<SecondaryIncomingState> getSecondaryIncomingStatesCopy() {
        synchronized (secondaryIncomingStates) {
            return new ArrayList<>(secondaryIncomingStates);
        }
    }

    /**
     * Returns the secondary incoming state for the given {@code controllerUnid}, or null if there is none.
     */
    @CheckForNull
    private SecondaryIncomingState getSecondaryIncomingState(@CheckForNull final Integer controllerUnid) {
        if (controllerUnid == null)
            return null;
        synchronized (secondaryIncomingStates) {
            for (SecondaryIncomingState secondaryIncomingState : secondaryIncomingStates) {
                if (secondaryIncomingState.controllerUnid != null && controllerUnid.equals(secondaryIncomingState.controllerUnid))
                    return secondaryIncomingState;
            }
            return null;
        }
    }

    private class ServerSocketThread extends Thread {

        private final ServerSocket serverSocket;
        private final String logPrefix;

        public ServerSocketThread(ThreadGroup threadGroup, ServerSocket serverSocket) {
            super(threadGroup, String.format("ServerSocketThread[%s]", serverSocket.getInetAddress()));
            this.serverSocket = serverSocket;
            this.logPrefix = this.getName() + " ";
        }

        private volatile boolean shuttingDown = false;

        public void shutdown() {
            if (logger.isDebugEnabled())
                logger.debug(logPrefix + "Stopping");
            shuttingDown = true;
        }

        @Override
        public void run() {
            try {
                if (logger.isDebugEnabled())
                    logger.debug(logPrefix + "Started");
                while (!shuttingDown) {
                    Socket s = null;
                    SocketWorkerThread socketWorkerThread = null;
                    try {

                        s = serverSocket.accept();

                        if (logger.isDebugEnabled())
                            logger.debug(logPrefix + String.format("Accepted connection from %s", s.getInetAddress()));

                        final ControllerState controllerState = new ControllerState(s.getInetAddress());

                        synchronized (controllerState) {
                            socketWorkerThread = new SocketWorkerThread(SpCoreDriver.this.threadGroup, s, controllerState, true);
                            controllerState.socketWorkerThread = socketWorkerThread;
                            controllerState.socketWorkerThreadSocketAddress = s.getInetAddress();
                            controllerState.connectedSince = new Date();
                        }
                        synchronized (controllerStates) {
                            controllerStates.add(controllerState);
                        }

                        socketWorkerThread.start();

                    } catch (Exception e) {
                        if (shuttingDown)
                            logger.info(logPrefix + e);
                        else
                            logger.warn(logPrefix + e, e);
                        try {
                            if (s != null) {
                                s.close();
                                s = null;
                            }
                        } catch (Exception ex) {
                            logger.warn(logPrefix + ex, ex);
                        }
                        try {
                            if (socketWorkerThread != null && socketWorkerThread.isAlive()) {
                                if (logger.isDebugEnabled())
                                    logger.debug(logPrefix + String.format("Closing socket worker thread %s", socketWorkerThread.getName()));
                                socketWorkerThread.shutdown();
                            }
                        } catch (Exception ex) {
                            logger.warn(logPrefix + ex, ex);
                        }
                    }
                }
            } finally {
                if (logger.isDebugEnabled())
                    logger.debug(logPrefix + "Stopped.");
            }
        }
    }

    class ConnectionThread extends Thread {

        private final ControllerState controllerState;
        private final boolean removeControllerStateOnTermination;
        private final String logPrefix;

        public ConnectionThread(ThreadGroup threadGroup, ControllerState controllerState, boolean removeControllerStateOnTermination) {
            super(threadGroup, String.format("%s for %s", ConnectionThread.class.getSimpleName(), controllerState.stateName));
            this.controllerState = controllerState;
            this.removeControllerStateOnTermination = removeControllerStateOnTermination;
            this.logPrefix = this.getName() + ": ";
        }

        private volatile boolean shuttingDown = false;

        private Socket s;

        public void shutdown() {
            if (logger.isDebugEnabled())
                logger.debug(logPrefix + "Stopping");
            shuttingDown = true;
            if (s != null) {
                try {
                    s.close();
                } catch (Exception e) {
                    logger.warn(logPrefix + e, e);
                }
            }
        }

        @Override
        public void run() {
            try {
                String lastConnectionErrorMessage = null;
                boolean connectionErrorMessageUnchanged = false;
                while (!shuttingDown) { // for each connection attempt
                    boolean sleepBeforeReconnect = true;
                    long millisBeforeConnect = System.currentTimeMillis();
                    try {
                        String address = controllerState.controller.getAddress();
                        int port = controllerState.controller.getPort() == null ? DEFAULT_OUTGOING_PORT : controllerState.controller.getPort();
                        InetAddress inetAddress = InetAddress.getByName(address);
                        boolean useSSL = driverConfig.getUseSSL() == null ? DEFAULT_USE_SSL : driverConfig.getUseSSL();

                        if (lastConnectionErrorMessage != null) {
                            if (logger.isDebugEnabled())
                                logger.debug(logPrefix + "Connecting to " + inetAddress + ":" + port + " useSSL=" + useSSL);
                        } else {
                            logger.info(logPrefix + "Connecting to " + inetAddress + ":" + port + " useSSL=" + useSSL);
                        }

                        if (!useSSL) {
                            s = new Socket(inetAddress, port);
                        } else {
                            SSLContext clientSSLContext = SSLUtil.createSSLContext(driverConfig.getKeystoreConfig().getKeystore(), driverConfig.getKeystoreConfig().getKeystorePassword(), SKIP_CERTIFICATE_CHECKING);
                            s = clientSSLContext.getSocketFactory().createSocket(inetAddress, port);
                        }

                        SocketWorkerThread socketWorkerThread = null;
                        synchronized (controllerState) {
                            if (!shuttingDown && !stopping && controllerState.stopping) {
                                logger.info(logPrefix + "Clearing stopping flag left by the previous session before starting a new one");
                                controllerState.stopping = false;
                            }
                            socketWorkerThread = new SocketWorkerThread(SpCoreDriver.this.threadGroup, s, controllerState, false);
                            controllerState.socketWorkerThread = socketWorkerThread;
                            controllerState.socketWorkerThreadSocketAddress = s.getInetAddress();
                            controllerState.connectedSince = new Date();
                        }

                        logger.info(logPrefix + "Connected to " + inetAddress + ":" + port);
                        lastConnectionErrorMessage = null;
                        connectionErrorMessageUnchanged = false;

                        socketWorkerThread.start();
                        socketWorkerThread.join();

                        // If the connection stayed up longer than the reconnect interval, reconnect without sleeping first.
                        if (System.currentTimeMillis() > millisBeforeConnect + OUTGOING_RECONNECT_INTERVAL)
                            sleepBeforeReconnect = false;

                    } catch (Exception e) {
                        String connectionErrorMessage = "" + e;
                        connectionErrorMessageUnchanged = (lastConnectionErrorMessage != null && NullSafe.equals(connectionErrorMessage, lastConnectionErrorMessage));
                        lastConnectionErrorMessage = connectionErrorMessage;
                        if (shuttingDown)
                            logger.info(logPrefix + e);
                        else {
                            if (connectionErrorMessageUnchanged) {
                                if (logger.isDebugEnabled()) logger.debug(logPrefix + e);
                            }
                            else
                                logger.info(logPrefix + e);
                            try {
                                dbFacade.changeDevAspectState(logPrefix, controllerState.controller.getUnid().intValue(), new DevAspectStateDelta[]{new CommStateDelta(CommState.OFFLINE, new EvtBuilder(EvtCode.CONTROLLER_OFFLINE))});
                            } catch (Exception ex) {
                                logger.warn(logPrefix + "Unable to change state to OFFLINE: " + ex);
                            }
                        }
                    }

                    if (!shuttingDown && sleepBeforeReconnect) // do not need to pause if we'll be exiting the loop
                        Thread.sleep(OUTGOING_RECONNECT_INTERVAL);
                }
            } catch (Exception e) {
                if (shuttingDown)
                    logger.info(logPrefix + e);
                else
                    logger.warn(logPrefix + e, e);
            } finally {
                if (removeControllerStateOnTermination) {
                    // Mark the state as stopping and stop tracking it.
                    controllerState.stopping = true;
                    synchronized (controllerStates) {
                        controllerStates.remove(controllerState);
                    }
                }
                if (logger.isDebugEnabled())
                    logger.debug(logPrefix + "Stopped.");
            }
        }
    }

    class SocketWorkerThread extends Thread {

        private final Socket socket;
        /**
         * A transport injected through the constructor, used instead of a socket.
         */
        private final SpCoreTransport injectedTransport;

        @NonNull                                                                      // set before start, constant thereafter
        private final ControllerState controllerState;

        private final boolean removeControllerStateOnTermination;
        private final LogPrefixProvider logPrefixProvider;

        public SocketWorkerThread(ThreadGroup threadGroup, @NonNull Socket socket, @NonNull ControllerState controllerState, boolean removeControllerStateOnTermination) {
            super(threadGroup, String.format("%s for %s", SocketWorkerThread.class.getSimpleName(), controllerState.stateName));
            this.socket = socket;
            this.injectedTransport = null;
            this.controllerState = controllerState;
            this.removeControllerStateOnTermination = removeControllerStateOnTermination;
            this.logPrefixProvider = controllerState;
        }

        public SocketWorkerThread(ThreadGroup threadGroup, @NonNull SpCoreTransport injectedTransport, @NonNull ControllerState controllerState, boolean removeControllerStateOnTermination) {
            super(threadGroup, String.format("%s for %s", SocketWorkerThread.class.getSimpleName(), controllerState.stateName));
            this.socket = null;
            this.injectedTransport = injectedTransport;
            this.controllerState = controllerState;
            this.removeControllerStateOnTermination = removeControllerStateOnTermination;
            this.logPrefixProvider = controllerState;
        }

        /**
         * Volatile because shutdown can be requested from other threads, such as the writer's
         * observer.
         */
        private volatile boolean shuttingDown = false;
        private volatile boolean eof = false;

        public void shutdown() {
            if (logger.isDebugEnabled())
                logger.debug(logPrefixProvider.getLogPrefix() + "Stopping");
            shuttingDown = true;
            try {
                if (socket != null) {
                    if (logger.isDebugEnabled())
                        logger.debug(logPrefixProvider.getLogPrefix() + "Closing socket");
                    socket.close();
                }
                if (injectedTransport != null) {
                    if (logger.isDebugEnabled())
                        logger.debug(logPrefixProvider.getLogPrefix() + "Closing transport");
                    injectedTransport.close();
                }
            } catch (Exception e) {
                logger.warn(logPrefixProvider.getLogPrefix() + e, e);
            }
        }

        /**
         *   The SocketWorkerThread uses an SpCoreMessageWriterThread to write messages to the socket.
         * We use this functionality here to initiate shutdown when writing to the socket fails.
         */
        class WorkerThreadWriterThreadObserver implements SpCoreMessageWriterThreadObserver {

            @Override
            public void onException(Exception e) {
                // Writer errors during shutdown are expected and only logged at debug. Otherwise
                // an IOException is logged without a trace, anything else with one, and the reader
                // is shut down.
                if (SocketWorkerThread.this.shuttingDown) {
                    if (logger.isDebugEnabled())
                        logger.debug(SocketWorkerThread.this.logPrefixProvider.getLogPrefix() + "WriterThread: " + e, e);
                } else {
                    if (e instanceof IOException) // usually a dropped connection, log it without a stack trace
                        logger.info(SocketWorkerThread.this.logPrefixProvider.getLogPrefix() + "WriterThread: " + e);
                    else
                        logger.warn(SocketWorkerThread.this.logPrefixProvider.getLogPrefix() + "WriterThread: " + e, e);
                    SocketWorkerThread.this.shutdown();
                }
            }
        }

        @Override
        public void run() {
            SpCoreTransport transport = null;
            SpCoreMessageWriterThread writerThread = null;
            try {
                if (logger.isDebugEnabled()) { logger.debug(logPrefixProvider.getLogPrefix() + "Started"); }

                if (logger.isDebugEnabled()) { logger.debug(logPrefixProvider.getLogPrefix() + "Setting socketReadTimeout: " + driverConfig.getSocketReadTimeout()); }
                if (socket != null) { socket.setSoTimeout(driverConfig.getSocketReadTimeout()); }

                if (controllerState.outgoing
                && controllerState.syncConfig != null && controllerState.syncConfig.autoSetPassword
                && controllerState.controller.getControllerConfig() != null
                && NullSafe.isNullOrBlank(controllerState.controller.getControllerConfig().getPassword())) {
                    // use a short transaction
                    logger.info(logPrefixProvider.getLogPrefix() + "No password, generating one");
                    String newPassword = UUID.randomUUID().toString();
                    Controller controllerReloaded;
                    Session session = dbFacade.openSessionNoCache();
                    try {
                        DbFacade.beginTransactionIfNotActive(session);

                        controllerReloaded = session.get(Controller.class, controllerState.controller.getUnid());
                        if (controllerReloaded == null) {
                            logger.warn(logPrefixProvider.getLogPrefix() + "Controller not found in db: " + controllerState.controller.getUnid());
                            // Returning here still runs the finally block; transport and
                            // writerThread are null then, so only the state reset, offline report
                            // and releases take effect.
                            return;
                        }
                        fullyLoad(controllerReloaded);
                        ControllerConfig reloadedCc = controllerReloaded.getControllerConfig();
                        if (reloadedCc == null) {
                            logger.warn(logPrefixProvider.getLogPrefix() + "SocketWorkerThread.run: " + "Controller has no ControllerConfig, skipping config-dependent work: " + new ControllerRef(controllerReloaded));
                        } else if (NullSafe.isNullOrBlank(reloadedCc.getPassword())) {
                            reloadedCc.setPassword(newPassword);
                            // A null version becomes 0; otherwise it increases by one, e.g. 4
                            // becomes 5.
                            controllerReloaded.setVersion(controllerReloaded.getVersion() == null
                                                        ? 0
                                                        : controllerReloaded.getVersion() + 1);
                            session.update(controllerReloaded);
                            DbFacade.flushAndCommit(session);
                        } else {
                            logger.warn(logPrefixProvider.getLogPrefix() + "Password already set for " + new ControllerRef(controllerReloaded) + " to " + "********");
                        }
                    } finally {
                        dbFacade.closeSession(session);
                    }
                    // The reloaded controller replaces the cached one even when no password was
                    // written.
                    synchronized (controllerState) {
                        controllerState.controller = controllerReloaded;
                    }
                }

                if (logger.isDebugEnabled()) { logger.debug(logPrefixProvider.getLogPrefix() + "Opening SpCoreTransport"); }
                // The transport and writer are created, the per-connection queues cleared and a
                // run scheduled under one lock. The writer starts only after the lock is released.
                synchronized (controllerState) {
                    controllerState.transport = transport = (injectedTransport != null)
                        ? injectedTransport
                        : new SpCoreTcpTransport(socket, controllerState, controllerState);
                    controllerState.writerThread = writerThread = new SpCoreMessageWriterThread(threadGroup, controllerState.logPrefix + "Writer Thread", controllerState, transport, new WorkerThreadWriterThreadObserver());
                    controllerState.deleteAll.clear();
                    controllerState.deleteSelective.clear();
                    controllerState.downloadAll.clear();
                    controllerState.downloadChanges.clear();
                    controllerState.uploadAll.clear();
                    scheduleNextControllerStateRunnable_Unconditionally(controllerState, "SocketWorkerThread connected");
                }
                writerThread.start();
                // For outgoing connections we identify first, and localIdentifiedToRemote is set
                // only after the identification has been queued.
                if (controllerState.outgoing) {
                    // we initiated the connection, so we identify ourselves first
                    writeIdentification(controllerState);
                    controllerState.localIdentifiedToRemote = true;
                }

                if (logger.isDebugEnabled()) { logger.debug(logPrefixProvider.getLogPrefix() + "Entering read loop"); }
                // The loop ends when shuttingDown is set or read throws; for a socket, read blocks
                // for at most the configured read timeout.
                while (!shuttingDown) {
                    SpCoreProto.SpCoreMessage o = transport.read();
                    controllerState.lastReceivedMillis = System.currentTimeMillis();
                    if (o.getType() == SpCoreProto.SpCoreMessage.Type.IDENTIFICATION) {
                        if (logger.isDebugEnabled()) { logger.debug(logPrefixProvider.getLogPrefix() + String.format("Read: %s", messageToString(o))); }
                    } else {
                        if (logger.isTraceEnabled()) { logger.trace(logPrefixProvider.getLogPrefix() + String.format("Read: %s", messageToString(o))); }
                    }
                    // incomingMessages has its own lock, separate from the controllerState lock.
                    synchronized (controllerState.incomingMessages) {
                        controllerState.incomingMessages.add(o);
                        // remember when messages carrying a time or an identification arrived
                        if ((o.hasDateTimeConfig() && o.getDateTimeConfig().hasDateTime())
                        || o.getType() == SpCoreProto.SpCoreMessage.Type.IDENTIFICATION) {
                            // Receive times are keyed by the message object itself.
                            controllerState.incomingMessageReceivedMillis.put(o, System.currentTimeMillis());
                        }

                        // if a test hook is active, queue the message twice
                        if (testHooks.takeDuplicateIncomingIdentification(o)) {
                            logger.info(logPrefixProvider.getLogPrefix() + "testHooks: " + "queuing the IDENTIFICATION a second time");
                            // The same object is queued twice, so both copies share one
                            // receive-time entry.
                            controllerState.incomingMessages.add(o);
                        }
                    }

                    // Scheduled after the incomingMessages lock is released.
                    scheduleNextControllerStateRunnable_Unconditionally(controllerState, "Incoming Message of type " + o.getType());
                }
            } catch (SSLHandshakeException e) {
                if (logger.isDebugEnabled()) { logger.debug(logPrefixProvider.getLogPrefix() + e); }
                // A handshake that fails because the stream ended counts as EOF, the same as a
                // plain EOFException.
                if (e.getCause() != null && e.getCause() instanceof EOFException) {
                    eof = true;
                }
            } catch (EOFException e) {
                if (logger.isDebugEnabled()) { logger.debug(logPrefixProvider.getLogPrefix() + e); }
                eof = true;
            } catch (SocketException e) {
                logger.info(logPrefixProvider.getLogPrefix() + e);
            } catch (IOException e) {
                logger.info(logPrefixProvider.getLogPrefix() + e);
            } catch (Exception e) {
                // Failures after shutdown was requested are expected and logged without a stack
                // trace.
                if (shuttingDown) {
                    logger.info(logPrefixProvider.getLogPrefix() + e);
                } else {
                    logger.warn(logPrefixProvider.getLogPrefix() + e, e);
                }
            } finally {
                // Only a thread that owns the ControllerState's lifecycle marks it stopping and
                // removes it from controllerStates; otherwise the state survives for the next
                // connection.
                if (removeControllerStateOnTermination) {
                    // this thread controls the lifecycle of the ControllerState,
                    // so mark it as stopping
                    controllerState.stopping = true;
                }

                AbandonedPulls abandonedPulls;
                Controller controller;
                // Pending work is reset and the transport and writer links are cleared under the
                // controllerState lock, so other threads see either a connected or a cleared
                // state, never a mix. The captured pulls are failed later, outside the lock.
                synchronized (controllerState) {
                    // clears pending work, etc.
                    abandonedPulls = resetControllerStateConnectionScoped(controllerState);

                    controllerState.socketWorkerThread = null;
                    controllerState.transport = null;
                    controllerState.writerThread = null;
                    controller = controllerState.controller;
                }

                if (removeControllerStateOnTermination) {
                    synchronized(controllerStates) {
                        controllerStates.remove(controllerState);
                    }
                }

                // Exceptions are caught here so the remaining cleanup still runs.
                if (reportOfflineOnClose(logPrefixProvider.getLogPrefix(), controller, controllerState.outgoing)) {
                    try {
                        dbFacade.changeDevAspectState(logPrefixProvider.getLogPrefix(), controller.getUnid(), new DevAspectStateDelta[]{new CommStateDelta(CommState.OFFLINE, new EvtBuilder(EvtCode.CONTROLLER_OFFLINE))});
                    } catch (Exception e) {
                        logger.warn(logPrefixProvider.getLogPrefix() + "Unable to change state to OFFLINE: " + e);
                    }
                }

                abandonedPulls.fail();

                // Terminate the writer before closing the transport, and close the transport
                // before the socket. Each close has its own try, so one failure does not skip the
                // others.
                try { if (writerThread != null) { if (logger.isDebugEnabled()) { logger.debug(logPrefixProvider.getLogPrefix() + "Closing SpCoreMessageWriterThread"); } writerThread.terminate(); } } catch (Exception e) { logger.warn(logPrefixProvider.getLogPrefix() + e, e); }
                try { if (transport != null) { if (logger.isDebugEnabled()) { logger.debug(logPrefixProvider.getLogPrefix() + "Closing SpCoreTransport"); } transport.close(); } } catch (Exception e) { logger.warn(logPrefixProvider.getLogPrefix() + e, e); }
                try { if (socket != null && !socket.isClosed()) { if (logger.isDebugEnabled()) { logger.debug(logPrefixProvider.getLogPrefix() + "Closing socket"); } socket.close(); } } catch (Exception e) { logger.warn(logPrefixProvider.getLogPrefix() + e, e); }

                try {
                    if (controller != null) {
                        // Only for devices that initiate the connection is the driver coordinator
                        // told the controller is no longer managed.
                        if (DbFacade.getDevInitiatesConnection(controller)) {
                            daemonGlobals.driverCoordinator.onManagedControllerStateChange(new ManagedControllerState(System.currentTimeMillis(), controller, false, false, ManagedByDriver.SP_CORE));
                        }
                    }
                } catch (Exception e) {
                    logger.warn(logPrefixProvider.getLogPrefix() + e, e);
                }

                try {
                    // Release is attempted only for incoming connections that have an evtDevRef; a
                    // false result is logged, not retried.
                    if (!controllerState.outgoing && controllerState.evtDevRef != null) {
                        if (driverManagedStateDistributor.release(controllerState.evtDevRef, "SocketWorkerThread")) {
                            logger.info(controllerState.logPrefix + "released from driverManagedStateDistributor: " + controllerState.evtDevRef);
                        } else {
                            logger.info(controllerState.logPrefix + "release from driverManagedStateDistributor returned false: " + controllerState.evtDevRef);
                        }
                    }
                } catch (Exception e) {
                    logger.warn(logPrefixProvider.getLogPrefix() + e, e);
                }

                String mqttUnid = controllerState.mqttUnid;
                // The MQTT worker is released only when the injected transport is an MQTT
                // transport.
                if (mqttUnid != null && injectedTransport instanceof SpCoreMqttTransport) {
                    releaseMqttControllerWorker(mqttUnid, (SpCoreMqttTransport)injectedTransport);
                }

                if (logger.isDebugEnabled()) { logger.debug(logPrefixProvider.getLogPrefix() + "Stopped."); }
            }
        }
    }

    // asks for the controller's time again in five minutes
    private void scheduleGetTimeRunnable(ControllerState controllerState) {
        executor.schedule(controllerState.controllerUnid, controllerState.logPrefix,
                new GetTimeRunnable(controllerState), 300000, TimeUnit.MILLISECONDS);
    }

    private class GetTimeRunnable implements Runnable {
        private final ControllerState controllerState;

        public GetTimeRunnable(ControllerState controllerState) {
            this.controllerState = controllerState;
        }

        @Override
        public void run() {
            // A stopping state neither sets sendGetTime nor schedules further work.
            if (controllerState.stopping) {
                return;
            }
            try {
                synchronized (controllerState) {
                    if (logger.isTraceEnabled()) { logger.trace(controllerState.logPrefix + "GetTimeRunnable.run"); }
                    controllerState.sendGetTime = true;
                    scheduleNextControllerStateRunnable_Unconditionally(controllerState, "sendGetTime=true");
                }
            } catch (RuntimeException e) {
                logger.error(controllerState.logPrefix + "GetTimeRunnable: " + e, e);
                throw e;
            } catch (Error e) {
                logger.error(controllerState.logPrefix + "GetTimeRunnable: " + e, e);
                throw e;
            }
        }
    }

    private SpCoreProto.DbChange.Builder createDbChangeBuilder(@NonNull ControllerState controllerState) {
        SpCoreProto.DbChange.Builder dbChange = SpCoreProto.DbChange.newBuilder();
        // Every builder consumes a request id, whether or not it is ever sent.
        dbChange.setRequestId(controllerState.nextDbChangeRequestId.getAndIncrement());
        // syncConfig must not be null here. Optional flags are set only when configured, so
        // otherwise the message leaves them unset.
        if (controllerState.syncConfig.credPreserveBioSamples != null) {
            dbChange.setCredPreserveBioSamples(controllerState.syncConfig.credPreserveBioSamples);
        }
        if (controllerState.syncConfig.credCascadeDeleteBioSamples != null) {
            dbChange.setCredCascadeDeleteBioSamples(controllerState.syncConfig.credCascadeDeleteBioSamples);
        }
        if (controllerState.syncConfig.credAutoVersion != null) {
            dbChange.setCredAutoVersion(controllerState.syncConfig.credAutoVersion);
        }
        if (controllerState.syncConfig.credByTag != null) {
            dbChange.setCredByTag(controllerState.syncConfig.credByTag);
        }
        return dbChange;
    }

    // this method is a convenient place to record what sorts of messages have been sent.  it mutates the message object.
    private void writeMessage(ControllerState controllerState, SpCoreProto.SpCoreMessage.Builder m) throws IOException {
        testHooks.recordDbChangeDevs(m);
        synchronized(controllerState) {
            // SET_TIME_REQ is rebuilt with only the time zone, the NTP settings when present and,
            // if a time was requested, the current UTC time at queueing. All other fields are
            // dropped.
            if (m.getType() == SpCoreProto.SpCoreMessage.Type.SET_TIME_REQ) {
                SpCoreProtoData.DateTimeConfig config = m.getDateTimeConfig();
                SpCoreProtoData.DateTimeConfig.Builder outDateTimeConfig =
                    SpCoreProtoData.DateTimeConfig.newBuilder();
                outDateTimeConfig.setTimeZone(config.getTimeZone());
                if (config.getNtpPresenceCase() == SpCoreProtoData.DateTimeConfig.NtpPresenceCase.NTP) {
                    outDateTimeConfig.setNtp(config.getNtp());
                    outDateTimeConfig.addAllNtpServers(config.getNtpServersList());
                }
                if (config.hasDateTime()) {
                    outDateTimeConfig.setDateTime(SpCoreProtoAuto.toDateTimeData(new DateTime(DateTimeZone.UTC)));
                }
                m.setDateTimeConfig(outDateTimeConfig);
            }
            // Without a writer thread the message is dropped without error.
            if (controllerState.writerThread != null) controllerState.writerThread.queueOutgoingMessage(m);
        }
    }

    /**
     * Only the type is logged, never the message contents.
     */
    private static String messageToString(SpCoreProto.SpCoreMessage.Builder m) {
        StringBuilder b = new StringBuilder();
        b.append("[SpCoreMessage ");
        b.append("type=" + m.getType());
        b.append("]");
        return b.toString();
    }

    private static String messageToString(SpCoreProto.SpCoreMessage m) {
        StringBuilder b = new StringBuilder();
        b.append("[SpCoreMessage ");
        b.append("type=" + m.getType());
        b.append("]");
        return b.toString();
    }

    /**
     * Carries changes for one controller unid to the single-controller handler. Any Exception is
     * logged here rather than left to the executor.
     */
    private final class DbChangesRunnable_SingleController implements Runnable
    {
        final List<DbChange> changes;
        final int controllerUnid;

        public DbChangesRunnable_SingleController( List<DbChange> changes, int controllerUnid )
        {
            this.changes = changes;
            this.controllerUnid = controllerUnid;
        }

        @Override
        public void run()
        {
            try
            {
                // The list passed in is used as given and is not copied.
                onDbChanges_SingleController_CorrectThread( changes, controllerUnid );
            }
            catch( Exception e )
            {
                logger.error( "onDbChanges_SingleController_CorrectThread: " + e, e );
            }
        }
    }

   /**
    * Same error handling as the single-controller runnable, for changes that affect the driver as
    * a whole.
    */
   private final class DbChangesRunnable_Global implements Runnable {

      final List<DbChange> changes;

      public DbChangesRunnable_Global(List<DbChange> changes) {
         this.changes = changes;
      }

      @Override
      public void run() {
         try {
            onDbChanges_Global_CorrectThread(changes);
         } catch (Exception e) {
            logger.error("DbChangesRunnable_Global: " + e, e);
         }
      }
   } // DbChangesRunnable_Global

   /**
    * The cached controller and its intermediate form are replaced together under the state's
    * monitor, so code locking the same monitor never sees one without the other. With no cached
    * controller yet, the old tracking value is null, and any non-null new value is logged as a
    * change.
    */
   private void refreshCachedController(@NonNull ControllerState controllerState,
                                        @NonNull Controller current,
                                        @NonNull ObjectModel om) {
      synchronized (controllerState) {
         // log a change of the syncEvtTracking flag, then replace the cached controller and its intermediate
         ControllerConfig oldCc = controllerState.controller == null
                 ? null
                 : controllerState.controller.getControllerConfig();
         ControllerConfig newCc = current.getControllerConfig();
         Boolean oldTracking = (oldCc == null) ? null : oldCc.getSyncEvtTracking();
         Boolean newTracking = (newCc == null) ? null : newCc.getSyncEvtTracking();
         if (!NullSafe.equals(oldTracking, newTracking)) {
            logger.info(controllerState.logPrefix
                    + "refreshCachedController: syncEvtTracking " + oldTracking
                    + " -> " + newTracking + " on cached controller unid="
                    + controllerState.controllerUnid);
         }
         controllerState.controller = current;
         controllerState.intermediate = (ObjContent)om.toIntermediate(current);
      }
   }

   /**
    * The base class handles an action only if both conditions hold. The dev must be a SpCore I/O
    * controller or the action must be a software update or file transfer, and the action must be
    * in the second list. For example, CONTROLLER_RESYNC on a non-SpCore dev and CONTROLLER_BACKUP
    * on any dev are both handled locally below.
    */
   @Override
   public void executeDevAction(@NonNull SessionHolder sessionHolder,
                                DevActionType devActionType,
                                Dev dev, @CheckForNull DevActionParams args)
      throws Exception
   {
      // actions handled by the base class: controller-level actions on SpCore controllers,
      // and software update / file transfer actions
      if ((
         (dev.getDevType() == DevType.IO_CONTROLLER && SpCoreDriverHelper.isSpCoreDevMod(dev.getDevMod()))
                 || ((devActionType == DevActionType.CONTROLLER_SOFTWARE_UPDATE)
                         || (devActionType == DevActionType.CRED_READER_SOFTWARE_UPDATE)
                         || (devActionType == DevActionType.DOOR_SOFTWARE_UPDATE)
                         || (devActionType == DevActionType.CRED_READER_DEVICE_FILE_TRANSFER)
                         || (devActionType == DevActionType.CONTROLLER_DEVICE_FILE_TRANSFER))
         )
         && (
                   (devActionType == DevActionType.CONTROLLER_RESYNC)
                 ||(devActionType == DevActionType.CONTROLLER_FORGET)
                 ||(devActionType == DevActionType.CONTROLLER_SOFTWARE_UPDATE)
                 ||(devActionType == DevActionType.CRED_READER_SOFTWARE_UPDATE)
                 ||(devActionType == DevActionType.DOOR_SOFTWARE_UPDATE)
                 ||(devActionType == DevActionType.CONTROLLER_TRANSFER_ENCRYPTION_KEYS)
                 ||(devActionType == DevActionType.CONTROLLER_RESTORE_BACKUP)
                 ||(devActionType == DevActionType.CRED_READER_DEVICE_FILE_TRANSFER)
                 ||(devActionType == DevActionType.CONTROLLER_DEVICE_FILE_TRANSFER)
              )
         ) {
         super.executeDevAction(sessionHolder, devActionType, dev, args);
      }
      else {
         logger.info(Logging.logPrefix(dev) + String.format("executeDevAction: devActionType=%s dev=%s",
               devActionType, new DevRef(dev))
            );
         // Groups, controlled areas and node devs are not tied to one controller, so the action
         // goes to every known controller.
         boolean fanOut = (dev.getDevType() == DevType.DEV_GROUP)
             || (dev.getDevType() == DevType.CONTROLLED_AREA)
             || (dev.getDevType() == DevType.NODE_DEV);
         List<ControllerState> controllerStates;
         if (fanOut) {
            controllerStates = getControllerStatesCopy();
         } else {
            ControllerState controllerState = findControllerStateFor(sessionHolder, dev);
            // When no state is found, the dev itself or its direct physical parent being a SpCore
            // controller means the controller is offline. Anything else is treated as a bad
            // request.
            if (controllerState == null) {
               if ((dev.getDevType() == DevType.IO_CONTROLLER) && SpCoreDriverHelper.isSpCoreDevMod(dev.getDevMod())) {
                  throw new ControllerOfflineException(String.format("Offline controller %s", new DevRef(dev)));
               } else if ((dev.getPhysicalParent() != null)
                       && (dev.getPhysicalParent().getDevType() == DevType.IO_CONTROLLER)
                       && SpCoreDriverHelper.isSpCoreDevMod(dev.getPhysicalParent().getDevMod())) {
                  throw new ControllerOfflineException(String.format("Offline controller %s for %s",
                          new DevRef(dev.getPhysicalParent()), new DevRef(dev)));
               } else {
                  throw new DevActionBadRequestException(String.format("Unknown controller for %s", new DevRef(dev)));
               }
            }
            controllerStates = new ArrayList<>();
            controllerStates.add(controllerState);
         }
         if (logger.isTraceEnabled()) {
            logger.trace(Logging.logPrefix(dev) + "executeDevAction: controllerStates size: " + controllerStates.size());
         }
         int numControllersWrittenTo = 0;
         int numControllersOffline = 0;
         Exception firstFanOutFailure = null;
         for (ControllerState controllerState : controllerStates) {
            if (!controllerState.isOnline()) {
               logger.warn(controllerState.logPrefix + String.format("executeDevAction: devActionType=%s dev=%s",
                  devActionType, new DevRef(dev)) + ": controller is offline"
                  );
               numControllersOffline++;
               continue;
            }
            // Read the field once, so the null check and the call below use the same value.
            Domain2SpCore domain2SpCore = controllerState.domain2SpCore;
            if (domain2SpCore == null) {
               logger.warn(controllerState.logPrefix + String.format("executeDevAction: devActionType=%s dev=%s",
                  devActionType, new DevRef(dev)) + ": controller is not identified, skipping"
                  );
               numControllersOffline++;
               continue;
            }
            // A single target lets its exception propagate to the caller unchanged.
            if (!fanOut) {
               if (executeDevActionOnController(controllerState, domain2SpCore, devActionType, dev, args)) {
                  numControllersWrittenTo++;
               }
            } else {
               try {
                  if (executeDevActionOnController(controllerState, domain2SpCore, devActionType, dev, args)) {
                     numControllersWrittenTo++;
                  }
               } catch (Exception e) {
                  // fanout: a failure on one controller must not abort the action for the others
                  logger.error(controllerState.logPrefix + String.format("executeDevAction: devActionType=%s dev=%s",
                     devActionType, new DevRef(dev)) + ": " + e, e);
                  if (firstFanOutFailure == null) firstFanOutFailure = e;
               }
            }
         }
         // fanout: propagate the first per-controller failure only if no controller succeeded
         if (firstFanOutFailure != null && numControllersWrittenTo == 0) {
            throw firstFanOutFailure;
         }
         // if no message was sent at all because all (target) controllers were offline, report this as well
         if ((numControllersWrittenTo == 0) && !controllerStates.isEmpty() && (numControllersOffline == controllerStates.size())) {
            throw new ControllerOfflineException("all");
         }
      }
   }

   /**
    * Returns true only after the message has been written. It returns false, without throwing,
    * when the dev cannot be mapped to a unid the controller knows. Backup and other actions draw
    * request ids from separate per-controller counters, so each sequence only increases within its
    * own kind.
    */
   private boolean executeDevActionOnController(
      @NonNull ControllerState controllerState,
      @NonNull Domain2SpCore domain2SpCore,
      DevActionType devActionType,
      Dev dev, @CheckForNull DevActionParams args)
      throws Exception
   {
      SpCoreProto.SpCoreMessage.Builder out = SpCoreProto.SpCoreMessage.newBuilder();
      if (devActionType == DevActionType.CONTROLLER_BACKUP) {
         out.setType(SpCoreProto.SpCoreMessage.Type.BACKUP_NOW_REQ);
         SpCoreProto.BackupNowReq.Builder backupNowReq = SpCoreProto.BackupNowReq.newBuilder();
         backupNowReq.setRequestId(controllerState.nextBackupRequestId.getAndIncrement());
         out.setBackupNowReq(backupNowReq.build());
         logger.info(controllerState.logPrefix + "translating " + devActionType
                 + " into BACKUP_NOW_REQ with requestId=" + backupNowReq.getRequestId());
      } else {
         out.setType(SpCoreProto.SpCoreMessage.Type.DEV_ACTION_REQ);
         SpCoreProto.DevActionReq.Builder devActionReq = SpCoreProto.DevActionReq.newBuilder();
         devActionReq.setRequestId(controllerState.nextDevActionRequestId.getAndIncrement());
         devActionReq.setDevActionType(domain2SpCore.toDevActionType(devActionType));
         // translate dev to the unid known by the controller
         int devUnid;
         // In upload mode the controller uses its own unids. The controller itself and a NODE_DEV
         // are sent as 1, and any other dev needs a tag from which the remote unid is extracted.
         // Otherwise the dev's own unid is sent and a NODE_DEV cannot be addressed.
         if (controllerState.upload) {
            if (NullSafe.equals(dev.getUnid(), controllerState.controllerUnid)
                    || (dev.getDevType() == DevType.NODE_DEV)) {
               // the controller itself (or a NODE_DEV) is addressed as unid 1
               devUnid = PRIMARY_CONTROLLER_SELF_UNID;
            } else {
               if (NullSafe.isNullOrBlank(dev.getTag())) {
                  logger.warn(controllerState.logPrefix + "executeDevAction(" + devActionType
                          + "): Cannot determine Dev unid from upload, without tag: " + new DevRef(dev));
                  return false;
               }
               Integer extractedRemoteUnid = extractRemoteUnid(dev.getTag());
               if (extractedRemoteUnid == null) {
                  logger.warn(controllerState.logPrefix + "executeDevAction(" + devActionType
                          + "): Cannot determine Dev unid from upload, extractRemoteUnid returned null: "
                          + new DevRef(dev));
                  return false;
               } else {
                  devUnid = extractedRemoteUnid;
               }
            }
         } else {
            if (dev.getDevType() == DevType.NODE_DEV) {
               logger.info(controllerState.logPrefix + "executeDevAction(" + devActionType
                       + "): NODE_DEV, skipping");
               return false;
            } else {
               devUnid = dev.getUnid();
            }
         }
         devActionReq.setDevUnid(devUnid);
         if (args != null) {
            devActionReq.setDevActionParams(
                  domain2SpCore.toDevActionParams(args));
         }
         out.setDevActionReq(devActionReq);
      }
      writeMessage(controllerState, out);
      logger.info(controllerState.logPrefix + String.format("executeDevAction: devActionType=%s dev=%s",
         devActionType, new DevRef(dev)) + ": sent to controller");
      return true;
   }

   /**
    * A missing state and an offline state produce the same exception, so a non-null result is
    * always online at lookup time.
    */
   @NonNull
   ControllerState findOnlineControllerStateForControllerUnid(int controllerUnid)
   throws ControllerOfflineException
   {
      ControllerState result = findControllerStateForControllerUnid(controllerUnid);
      // if we have an existing ControllerState instance, but it is in an offline state, we fail since we can't do anything with it
      if (result == null) {
         throw new ControllerOfflineException(String
               .format("Offline controller unid=%d", controllerUnid)
            );
      } else if (!result.isOnline()) {
         throw new ControllerOfflineException(String
               .format("Offline controller unid=%d", controllerUnid)
            );
      }
      return result;
   }

   /**
    * Linear scan over a snapshot; returns the first state with that unid, or null.
    */
   @CheckForNull
   ControllerState findControllerStateForControllerUnid(int controllerUnid)
   {
      List<ControllerState> controllerStates = getControllerStatesCopy();
      if (controllerStates.isEmpty()) {
         logger.warn(String.format("findControllerStateForControllerUnid(%s): no controllerStates",
               controllerUnid));
         return null;
      }
      // iterate over copy, so we don't have to synchronize
      for (ControllerState controllerState : controllerStates) {
         if (NullSafe.equals(controllerState.controllerUnid, controllerUnid)) {
            return controllerState;
         }
      }
      return null;
   }

   @NonNull
   ControllerState findOnlineControllerStateFor(
      @NonNull SessionHolder sessionHolder,
      @NonNull Dev dev
   )
   throws ControllerOfflineException
   {
      ControllerState result = findControllerStateFor(sessionHolder, dev);
      // if we have an existing ControllerState instance, but it is in an offline state, we fail since we can't do anything with it
      if (result == null) {
         throw new ControllerOfflineException(String
                 .format("Offline controller %s", new DevRef(dev)));
      } else if (!result.isOnline()) {
         throw new ControllerOfflineException(String
                 .format("Offline controller %s", new DevRef(dev)));
      }
      return result;
   }

   /**
    * Unlike the dev variant, this needs no hierarchy walk. It never returns null and throws
    * instead.
    */
   ControllerState findOnlineControllerStateFor(
      @NonNull Controller controller)
   throws ControllerOfflineException
   {
      ControllerState result = findControllerStateFor(controller.getUnid());
      // if we have an existing ControllerState instance, but it is in an offline state, we fail since we can't do anything with it
      if (result == null) {
         throw new ControllerOfflineException(String
                 .format("Offline controller %s", new ControllerRef(controller)));
      } else if (!result.isOnline()) {
         throw new ControllerOfflineException(String
                 .format("Offline controller %s", new ControllerRef(controller)));
      }
      return result;
   }

   /**
    * @param dev the controller itself, or any dev below the controller
    * @return a ControllerState on which a method can be invoked,
    *         or null if the ControllerState is not (yet) available
    */
   @CheckForNull
   ControllerState findControllerStateFor(
         @NonNull SessionHolder sessionHolder,
         @NonNull Dev dev
   )
   {
      int devUnid = dev.getUnid();
      List<ControllerState> controllerStates = getControllerStatesCopy();
      if (controllerStates.isEmpty()) {
         logger.warn(String.format("findControllerStateFor(%s): no controllerStates",
            new DevRef(dev)));
         return null;
      }
      Integer foundControllerUnid = null;
      // take care of special cases first (those where the to-be-found controllerUnid has a direct relation to the given dev),
      // like when the controller itself is given
      if ((dev.getDevType() == DevType.IO_CONTROLLER) && SpCoreDriverHelper.isSpCoreDevMod(dev.getDevMod())) {
         // GROUP_MODE: I/O-Controller (Primary Panel or Secondary Panel)
         if (SpCoreDriverHelper.isReachedThroughParentPanel(dev)) {
            foundControllerUnid = dev.getPhysicalParent().getUnid();
         } else {
            foundControllerUnid = devUnid;
         }
      } else if (dev.getDevType() == DevType.CAMERA) {
         // a camera below a VMS is reached through the VMS
         if ((dev.getPhysicalParent() != null)
             && (dev.getPhysicalParent().getDevType() == DevType.VMS)
         ) {
            return findControllerStateFor(sessionHolder, dev.getPhysicalParent());
         }
      } else if (dev.getDevType() == DevType.VMS) {
         // a VMS below a controller is reached through that controller
         if ((dev.getPhysicalParent() != null)
             && (dev.getPhysicalParent().getDevType() == DevType.IO_CONTROLLER)
         ) {
            return findControllerStateFor(sessionHolder, dev.getPhysicalParent());
         }
      } else {
         // Take the nearest I/O controller ancestor. If it is not SpCore, walk up through
         // consecutive non-SpCore I/O controllers. The walk stops at the first non-controller
         // parent, which then fails the SpCore check below.
         Dev controllerAncestor = DbFacade.getAncestorWithType(
               sessionHolder, dev, DevType.IO_CONTROLLER
            );
         if (controllerAncestor != null) {
            if (SpCoreDriverHelper.isSpCoreDevMod(controllerAncestor.getDevMod())) {
               // found (supposed) controller!
               // GROUP_MODE: if controllerAncestor is secondary controller, we want the primary one instead!
               if ((controllerAncestor.getDevUse() == DevUse.IO_CONTROLLER_SECONDARY)
                   && (controllerAncestor.getPhysicalParent() != null)
                   && (controllerAncestor.getPhysicalParent().getDevType() == DevType.IO_CONTROLLER)
                   && SpCoreDriverHelper.isSpCoreDevMod(controllerAncestor.getPhysicalParent().getDevMod())
               ) {
                  foundControllerUnid = controllerAncestor.getPhysicalParent().getUnid();
               } else {
                  foundControllerUnid = controllerAncestor.getUnid();
               }
            } else {
               // continue to search for a SpCore controller further up
               Dev spCoreControllerAncestor = controllerAncestor.getPhysicalParent();
               while ((spCoreControllerAncestor != null)
                   && (spCoreControllerAncestor.getDevType() == DevType.IO_CONTROLLER)
                   && !SpCoreDriverHelper.isSpCoreDevMod(spCoreControllerAncestor.getDevMod())
               ) {
                   // maybe the next one will fit?
                   spCoreControllerAncestor = spCoreControllerAncestor.getPhysicalParent();
               }
               if ((spCoreControllerAncestor != null)
                   && SpCoreDriverHelper.isSpCoreDevMod(spCoreControllerAncestor.getDevMod())
               ) {
                  // found (supposed) controller!
                  // GROUP_MODE: if controllerAncestor is secondary controller, we want the primary one instead!
                  if ((spCoreControllerAncestor.getDevUse() == DevUse.IO_CONTROLLER_SECONDARY)
                      && (spCoreControllerAncestor.getPhysicalParent() != null)
                      && (spCoreControllerAncestor.getPhysicalParent().getDevType() == DevType.IO_CONTROLLER)
                      && SpCoreDriverHelper.isSpCoreDevMod(spCoreControllerAncestor.getPhysicalParent().getDevMod())
                  ) {
                     foundControllerUnid = spCoreControllerAncestor.getPhysicalParent().getUnid();
                  } else {
                     foundControllerUnid = spCoreControllerAncestor.getUnid();
                  }
               }
            }
         }
      }
      // no matching ancestor
      if (foundControllerUnid == null) {
         logger.warn(String.format("findControllerStateFor(%s): no ancestor with appropriate DevMod",
            new DevRef(dev)));
         return null;
      }
      // now get matching ControllerState for the controller's unid
      if (logger.isTraceEnabled()) {
         logger.trace("foundControllerUnid: " + foundControllerUnid);
      }
      // iterate over copy, so we don't have to synchronize
      for (ControllerState controllerState : controllerStates) {
         if (NullSafe.equals(foundControllerUnid, controllerState.controllerUnid)) {
            return controllerState;
         }
      }
      logger.warn(String.format("findControllerStateFor(%s): no matching ControllerState",
         new DevRef(dev)));
      return null;
   }

   @CheckForNull
   ControllerState findControllerStateFor(
         @NonNull int controllerUnid
   )
   {
      List<ControllerState> controllerStates = getControllerStatesCopy();
      if (controllerStates.isEmpty()) {
         logger.warn(String.format("findControllerStateFor(%s): no controllerStates",
            controllerUnid));
         return null;
      }
      // iterate over copy, so we don't have to synchronize
      for (ControllerState controllerState : controllerStates) {
         if (NullSafe.equals(controllerUnid, controllerState.controllerUnid)) {
            return controllerState;
         }
      }
      logger.warn(String.format("findControllerStateFor(%s): no matching ControllerState",
         controllerUnid));
      return null;
   }

   /**
    * Changes arriving after stop has begun are dropped.
    */
   public void onDbChanges(List<DbChange> changes) {
      if (stopping) {
         return;
      }
      if (logger.isDebugEnabled()) {
         logger.debug("onDbChanges: " + Logging.dbChangesToString(changes));
      }

      // there are changes that are not specific to a single controller
      if (anyGlobalRelevant(changes)) {
         syncPassStats.dbChangesGlobalSubmitted.incrementAndGet();
         // The global task is submitted without a controller key.
         executor.submit(null, new DbChangesRunnable_Global(changes));
      } else {
         syncPassStats.dbChangesGlobalSkipped.incrementAndGet();
      }
      // there are changes that are controller-specific
      boolean match = false;
      for (DbChange change : changes) {
         for (SyncObjType syncObjType : SpCoreSyncConfig_FULL.SYNC_OBJ_TYPES) {
            if (!syncObjType.domainClass.isAssignableFrom(change.clazz)) {
               continue;
            }
            if (logger.isTraceEnabled()) {
               logger.trace("onDbChanges: match: " + syncObjType);
            }
            match = true;
            break;
         }
         if (match) {
            break;
         }
      }
      if (logger.isTraceEnabled()) {
         logger.trace("onDbChanges: " + changes.size() + " match=" + match);
      }
      if (!match) {
         return;
      }
      // create a task per (known) controller, filtering by account reachability
      // controllerStates is not locked here - we operate on copy
      List<ControllerState> controllerStates = getControllerStatesCopy();
      if (logger.isTraceEnabled()) {
         logger.trace("onDbChanges: " + controllerStates.size() + " controllerStates");
      }
      for (ControllerState controllerState : controllerStates) {
         // A state without a unid cannot be keyed or filtered yet, so it receives nothing from
         // this batch.
         if (controllerState.controllerUnid == null) {
            // ControllerState may be in the list while the controller identification is not done, yet
            logger.warn(controllerState.logPrefix + "onDbChanges: null controllerUnid - controller identification in progress?");
            continue;
         }
         // Without an event account, accountUnid is null and the controller receives every change
         // unfiltered.
         Integer accountUnid = controllerState.evtAccountRef == null ? null : controllerState.evtAccountRef.getUnid();
         List<DbChange> reaching = changesReaching(changes, accountUnid);
         if (reaching.isEmpty()) {
            if (logger.isTraceEnabled()) {
               logger.trace(controllerState.logPrefix +
                     "onDbChanges: no change reaches account " + accountUnid + ", not submitting");
            }
            continue;
         }
         if (logger.isTraceEnabled()) {
            logger.trace(controllerState.logPrefix +
                    "onDbChanges: submitting DbChangesRunnable_SingleController for "
               + reaching.size() + " of " + changes.size() + " changes");
         }
         // Each controller gets its own task, keyed by its unid, holding only the changes that
         // reach its account.
         executor.submit(controllerState.controllerUnid, controllerState.logPrefix,
            new DbChangesRunnable_SingleController(reaching, controllerState.controllerUnid));
      }
   } // onDbChanges()

   /**
    * Matches exact classes only; a subclass of Controller or Account does not count as global.
    */
   static boolean anyGlobalRelevant(@NonNull List<DbChange> changes) {
      for (DbChange change : changes) {
         if ((change.clazz == SpCoreDriverConfig.class)
               || (change.clazz == Controller.class)
               || (change.clazz == Account.class)
         ) {
            return true;
         }
      }
      return false;
   }

   /**
    * Returns the changes that are of interest for a controller in the given account: Loc-changes are always
    * kept, other changes are kept if they can reach the given account.
    *
    * Semantics of controllerAccountUnid:
    *    null - no account-specific filtering, all changes are returned
    */
   @NonNull
   static List<DbChange> changesReaching(@NonNull List<DbChange> changes, @CheckForNull Integer controllerAccountUnid) {
      // The input list itself is returned, not a copy, so neither caller nor runnable may modify
      // it.
      if (controllerAccountUnid == null) {
         return changes;
      }
      List<DbChange> result = new ArrayList<DbChange>(changes.size());
      for (DbChange change : changes) {
         // Loc changes pass regardless of account. A change with a null class is left to
         // SyncStateTracker.canReach.
         if (((change.clazz != null) && Loc.class.isAssignableFrom(change.clazz))
               || SyncStateTracker.canReach(change, controllerAccountUnid)) {
            result.add(change);
         }
      }
      return result;
   }

    /**
     * Applies one batch of global DB changes. Pass 1 decides which ControllerStates to stop or
     * start, and pass 2 does the same for SecondaryIncomingStates. New states are then built and
     * registered in one session, old ones are stopped, and the work is committed. Threads and
     * scheduled tasks start last, after the session is closed.
     */
    private void onDbChanges_Global_CorrectThread( List<DbChange> changes )
    {
        if( logger.isTraceEnabled() )
        {
            logger.trace( "onDbChanges_Global_CorrectThread: " + Logging.dbChangesToString( changes ) );
        }

        // Any number of SpCoreDriverConfig changes in the batch leads to a single config-changed
        // call.
        boolean spCoreDriverConfigChanged = false;
        for( DbChange change : changes )
        {
            if( change.clazz == SpCoreDriverConfig.class )
            {
                spCoreDriverConfigChanged = true;
            }
        }

        if( spCoreDriverConfigChanged )
        {
            logger.info( "spCoreDriverConfigChanged" );

            // When the config handler returns true, the rest of this batch is dropped: no
            // Controller or Account change below is acted on in this call.
            if( onSpCoreDriverConfigChanged_CorrectThread() )
            {
                return;
            }
        }

        // The snapshot is taken once, so the Account loop walks it without holding the
        // controllerStates lock. States added later in this call are not in it.
        final List<ControllerState> controllerStatesCopy = getControllerStatesCopy();

        final Session session = dbFacade.openSessionNoCache();
        // Sets collapse repeated adds of the same object, for example when a controller and its
        // account both change in one batch.
        final Set<ControllerState> stopControllerStates = new HashSet<>();
        final Set<ControllerState> startControllerStates = new HashSet<>();
        final Set<SecondaryIncomingState> stopSecondaryIncomingStates = new HashSet<>();
        final Set<SecondaryIncomingState> startSecondaryIncomingStates = new HashSet<>();

        try // finally
        {
            // Controllers collected here are read again with session.load before their state is
            // built.
            final Set<Controller> startControllers = new HashSet<>();
            // PASS 1 --  checking what to stop & start (ControllerState)
            for( DbChange change : changes )
            {
                if( logger.isTraceEnabled() )
                {
                    logger.trace( "onDbChanges_Global_CorrectThread: " + change );
                }

                if( change.clazz == Controller.class )
                {
                    final Controller current = session.get( Controller.class, change.unid );
                    final ControllerState controllerState = getControllerState( change.unid );

                    // A null from session.get means the row is gone, so an existing state is
                    // stopped and a missing one is ignored.
                    if( current == null )
                    {
                        if( controllerState == null )
                        {
                            if( logger.isDebugEnabled() )
                            {
                                logger.debug( "onDbChanges_Global_CorrectThread: controller deleted, " +
                                        "no ControllerState, ignoring: " + change );
                            }
                        }
                        else
                        {
                            if( logger.isDebugEnabled() )
                            {
                                logger.debug( "onDbChanges_Global_CorrectThread: has ControllerState, " +
                                        "controller deleted: " + change );
                            }
                            stopControllerStates.add( controllerState );
                        }
                    }
                    else if( controllerState == null )
                    {
                        // A new ControllerState is queued only for an enabled controller that this
                        // driver services.
                        if( servicedByThisDriver( current ) == false )
                        {
                            if( logger.isDebugEnabled() )
                            {
                                logger.debug( logPrefix( current ) + "onDbChanges_Global_CorrectThread: " +
                                        Logging.toRefString( current ) + " inserted/updated, not serviced by this driver, " +
                                        "no ControllerState, ignoring: " + change );
                            }
                        }
                        else if( current.getEnabled() == false )
                        {
                            if( logger.isDebugEnabled() )
                            {
                                logger.debug( logPrefix( current ) + "onDbChanges_Global_CorrectThread: " +
                                        Logging.toRefString( current ) + " inserted/updated, not enabled, " +
                                        "no ControllerState, ignoring: " + change );
                            }
                        }
                        else
                        {
                            if( logger.isDebugEnabled() )
                            {
                                logger.debug( logPrefix( current ) + "onDbChanges_Global_CorrectThread: " +
                                        Logging.toRefString( current ) + " inserted: " + change );
                            }
                            startControllers.add( current );
                        }
                    }
                    else // controllerState != null
                    {
                        // A state that exists for a controller no longer serviced here is only
                        // warned about. The delta check below still decides whether it is stopped.
                        if( servicedByThisDriver( current ) == false )
                        {
                            logger.warn( logPrefix( current ) + "onDbChanges_Global_CorrectThread: " +
                                    Logging.toRefString( current ) + " updated, " +
                                    "not serviced by this driver, but has ControllerState: " + change );
                        }

                        final ObjectModel om = dbFacade.getDbMgr().getObjectModel();
                        // The delta compares the state's cached intermediate with the current row.
                        // A null result means no property differs.
                        final ObjContentDelta delta = (ObjContentDelta) om.compareIntermediates(
                                controllerState.intermediate, om.toIntermediate( current ) );

                        if( delta == null )
                        {
                            if( logger.isDebugEnabled() )
                            {
                                logger.debug( logPrefix( current ) + "onDbChanges_Global_CorrectThread: " +
                                        Logging.toRefString( current ) + " updated, but no change: " +
                                        change );
                            }

                            // Even without a delta, ask for an incremental DEV download on the next cycle.
                            controllerState.downloadChanges.add( SyncObjType.DEV );
                            // A touched controller with no property delta still queues an
                            // incremental DEV download and reschedules its runnable
                            // unconditionally.
                            scheduleNextControllerStateRunnable_Unconditionally( controllerState,
                                    "EN-339 reparent prune: incremental DEV download on controller touch" );

                            refreshCachedController( controllerState, current, om );
                        }
                        else // delta != null
                        {
                            if( logger.isDebugEnabled() )
                            {
                                logger.debug( logPrefix( current ) + "onDbChanges_Global_CorrectThread: " +
                                        Logging.toRefString( current ) + " delta: " +
                                        om.xml().deltaToXmlString( delta, true, false, ObjectModel.NO_NAMESPACE_URI ) );
                            }

                            // Only these Controller properties force a stop and restart. Any other
                            // changed top-level property just refreshes the cached copy while the
                            // connection stays up.
                            boolean changeRequiresDisconnect = false;
                            for( Map.Entry<String, Delta> e : delta.properties.entrySet() )
                            {
                                final String key = e.getKey();
                                if( key.equals( ObjPropertyAuto.Controller.enabled.propertyName ) ||
                                        key.equals( ObjPropertyAuto.Controller.address.propertyName ) ||
                                        key.equals( ObjPropertyAuto.Controller.macAddress.propertyName ) ||
                                        key.equals( ObjPropertyAuto.Controller.port.propertyName ) ||
                                        key.equals( ObjPropertyAuto.Controller.speed.propertyName ) ||
                                        key.equals( ObjPropertyAuto.Controller.devMod.propertyName ) )
                                {
                                    changeRequiresDisconnect = true;
                                    if( logger.isDebugEnabled() )
                                    {
                                        logger.debug( logPrefix( current ) + "onDbChanges_Global_CorrectThread: " +
                                                "change requires disconnect: " + key );
                                    }
                                }
                                else if( key.equals( ObjPropertyAuto.Controller.devModConfig.propertyName ) )
                                {
                                    // Only some devModConfig sub-properties require a disconnect; check each one.
                                    if( logger.isDebugEnabled() )
                                    {
                                        logger.debug( logPrefix( current ) + "onDbChanges_Global_CorrectThread: " +
                                                "change requires further analysis: " + key );
                                    }
                                    // A devModConfig delta that is not an ObjContentDelta can't be
                                    // split into sub-properties, so it is treated as needing a
                                    // disconnect.
                                    if( e.getValue() instanceof ObjContentDelta )
                                    {
                                        ObjContentDelta devModConfigDelta = (ObjContentDelta) e.getValue();
                                        for( Map.Entry<String, Delta> e1 : devModConfigDelta.properties.entrySet() )
                                        {
                                            String key1 = e1.getKey();
                                            // These four devModConfig sub-properties are the only
                                            // ones that don't force a disconnect. Any other
                                            // changed sub-property sets the flag.
                                            if( key1.equals( ObjPropertyAuto.SpCoreControllerDevModConfig.spCoreSshConfig.propertyName ) ||
                                                    key1.equals( ObjPropertyAuto.SpCoreControllerDevModConfig.webAppEnableConfig.propertyName ) ||
                                                    key1.equals( ObjPropertyAuto.SpCoreControllerDevModConfig.authenticationConfig.propertyName ) ||
                                                    key1.equals( ObjPropertyAuto.SpCoreControllerDevModConfig.version.propertyName ) )
                                            {
                                                if( logger.isDebugEnabled() )
                                                {
                                                    logger.debug( logPrefix( current ) + "onDbChanges_Global_CorrectThread: " +
                                                            "change does not require disconnect: " + key + "." + key1 );
                                                }
                                            }
                                            else
                                            {
                                                changeRequiresDisconnect = true;
                                                if( logger.isDebugEnabled() )
                                                {
                                                    logger.debug( logPrefix( current ) + "onDbChanges_Global_CorrectThread: " +
                                                            "change requires disconnect: " + key + "." + key1 );
                                                }
                                            }
                                        }
                                    }
                                    else
                                    {
                                        changeRequiresDisconnect = true;
                                        logger.warn( logPrefix( current ) + "onDbChanges_Global_CorrectThread: " +
                                                "delta is: " + e.getValue() + ", assuming this requires disconnect" );
                                    }
                                }
                                else
                                {
                                    if( logger.isTraceEnabled() )
                                    {
                                        logger.trace( logPrefix( current ) + "onDbChanges_Global_CorrectThread: " +
                                                "change does not require disconnect: " + key );
                                    }
                                }
                            }
                            if( changeRequiresDisconnect == false )
                            {
                                if( logger.isDebugEnabled() )
                                {
                                    logger.debug( logPrefix( current ) + "onDbChanges_Global_CorrectThread: " +
                                            "controller updated, but no need to disconnect: " + change );
                                }
                                // The connection stays up and only the cached controller and
                                // intermediate are replaced.
                                refreshCachedController( controllerState, current, om );
                            }
                            else
                            {
                                // Disabled means stop only. Enabled means stop the old state and
                                // queue the controller so a new state is built from the fresh row.
                                if( current.getEnabled() == false )
                                {
                                    if( logger.isDebugEnabled() )
                                    {
                                        logger.debug( logPrefix( current ) + "onDbChanges_Global_CorrectThread: " +
                                                "controller disabled: " + change );
                                    }
                                    stopControllerStates.add( controllerState );
                                }
                                else
                                {
                                    if( logger.isDebugEnabled() )
                                    {
                                        logger.debug( logPrefix( current ) + "onDbChanges_Global_CorrectThread: " +
                                                "disconnecting controller updated: " + change );
                                    }
                                    stopControllerStates.add( controllerState );
                                    startControllers.add( current );
                                }
                            }
                        }
                    }
                }
                else if( change.clazz == Account.class )
                {
                    final Account current = session.get( Account.class, change.unid );
                    // Stops happen only when the account is deleted or its enabled flag is exactly
                    // FALSE. A null flag leaves the ControllerState running.
                    if( ( current == null ) || NullSafe.equals( current.getEnabled(), Boolean.FALSE ) )
                    {
                        for( ControllerState controllerState : controllerStatesCopy )
                        {
                            // A ControllerState with no event account reference is never stopped
                            // by an Account change.
                            if( controllerState.evtAccountRef != null &&
                                NullSafe.equals( change.unid, controllerState.evtAccountRef.getUnid() ) )
                            {
                                logger.info( controllerState.logPrefix + controllerState.evtAccountRef + "is " +
                                        ( ( current == null ) ? "deleted" : "disabled" ) + ", will stop ControllerState" );
                                stopControllerStates.add( controllerState );
                            }
                        }
                    }
                }
            }

            // PASS 2 --  checking what to stop & start, checked against secondaryIncomingStates (SecondaryIncomingState)
            final Set<Controller> startSecondaryIncomingControllers = new HashSet<>();
            // Pass 2 walks the same changes again, against secondaryIncomingStates only. It keeps
            // its own start set, separate from pass 1.
            for( DbChange change : changes )
            {
                if( logger.isDebugEnabled() )
                {
                    logger.debug( "onDbChanges_Global_CorrectThread: " + change );
                }

                if( change.clazz == Controller.class )
                {
                    final Controller current = session.get( Controller.class, change.unid );
                    final SecondaryIncomingState secondaryIncomingState =
                            getSecondaryIncomingState( change.unid );

                    // Pass 2 deletes follow pass 1: an existing secondary state is stopped and a
                    // missing one is ignored.
                    if( current == null )
                    {
                        if( secondaryIncomingState == null )
                        {
                            if( logger.isDebugEnabled() )
                            {
                                logger.debug( "onDbChanges_Global_CorrectThread: controller deleted, " +
                                        "no SecondaryIncomingState, ignoring: " + change );
                            }
                        }
                        else
                        {
                            if( logger.isDebugEnabled() )
                            {
                                logger.debug( "onDbChanges_Global_CorrectThread: has SecondaryIncomingState, " +
                                        "controller deleted: " + change );
                            }
                            stopSecondaryIncomingStates.add( secondaryIncomingState );
                        }
                    }
                    else if( secondaryIncomingState == null )
                    {
                        // Same filter as pass 1: only an enabled controller that this driver
                        // services gets a new secondary state.
                        if( servicedByThisDriver( current ) == false )
                        {
                            if( logger.isDebugEnabled() )
                            {
                                logger.debug( "onDbChanges_Global_CorrectThread: controller inserted/updated, " +
                                        "not serviced by this driver, no SecondaryIncomingState, ignoring: " + change );
                            }
                        }
                        else if( current.getEnabled() == false )
                        {
                            if( logger.isDebugEnabled() )
                            {
                                logger.debug( "onDbChanges_Global_CorrectThread: controller inserted/updated, " +
                                        "not enabled, no SecondaryIncomingState, ignoring: " + change );
                            }
                        }
                        else
                        {
                            if( logger.isDebugEnabled() )
                            {
                                logger.debug( "onDbChanges_Global_CorrectThread: controller inserted: " + change );
                            }
                            startSecondaryIncomingControllers.add( current );
                        }
                    }
                    else // secondaryIncomingState != null
                    {
                        if( servicedByThisDriver( current ) == false )
                        {
                            logger.warn( "onDbChanges_Global_CorrectThread: controller updated, not serviced by this driver, but has SecondaryIncomingState: " +
                                    change );
                        }

                        final ObjectModel om = dbFacade.getDbMgr().getObjectModel();
                        final ObjContentDelta delta = (ObjContentDelta) om.compareIntermediates(
                                secondaryIncomingState.intermediate, om.toIntermediate( current ) );

                        // With no delta, the cached intermediate of the secondary state is left as
                        // it is. Pass 1 refreshes the ControllerState copy in the same case.
                        if( delta == null )
                        {
                            if( logger.isDebugEnabled() )
                            {
                                logger.debug( "onDbChanges_Global_CorrectThread: controller updated, but no change: " + change );
                            }
                        }
                        else // delta != null
                        {
                            if( logger.isDebugEnabled() )
                            {
                                logger.debug( "onDbChanges_Global_CorrectThread: controller delta: " +
                                        om.xml().deltaToXmlString( delta, true, false, ObjectModel.NO_NAMESPACE_URI ) );
                            }

                            // This mirrors the pass 1 disconnect test, with the extra
                            // controllerConfig key. Any relevant key leads to stop, or to stop
                            // plus restart.
                            boolean changeRelevant = false;
                            for( Map.Entry<String, Delta> e : delta.properties.entrySet() )
                            {
                                final String key = e.getKey();
                                // Unlike pass 1, a controllerConfig change also counts here. A
                                // secondary incoming state is restarted for it.
                                if( key.equals( ObjPropertyAuto.Controller.enabled.propertyName ) ||
                                        key.equals( ObjPropertyAuto.Controller.address.propertyName ) ||
                                        key.equals( ObjPropertyAuto.Controller.macAddress.propertyName ) ||
                                        key.equals( ObjPropertyAuto.Controller.port.propertyName ) ||
                                        key.equals( ObjPropertyAuto.Controller.speed.propertyName ) ||
                                        key.equals( ObjPropertyAuto.Controller.devMod.propertyName ) ||
                                        key.equals( ObjPropertyAuto.Controller.controllerConfig.propertyName ) )
                                {
                                    changeRelevant = true;
                                    if( logger.isDebugEnabled() )
                                    {
                                        logger.debug( "onDbChanges_Global_CorrectThread: changeRelevant: " + key );
                                    }
                                }
                                else if( key.equals( ObjPropertyAuto.Controller.devModConfig.propertyName ) )
                                {
                                    // Only some devModConfig sub-properties are relevant; check each one.
                                    logger.info( logPrefix( current ) + "onDbChanges_Global_CorrectThread: " +
                                            "change requires further analysis: " + key );
                                    if( e.getValue() instanceof ObjContentDelta )
                                    {
                                        ObjContentDelta devModConfigDelta = (ObjContentDelta) e.getValue();
                                        for( Map.Entry<String, Delta> e1 : devModConfigDelta.properties.entrySet() )
                                        {
                                            String key1 = e1.getKey();
                                            if( key1.equals( ObjPropertyAuto.SpCoreControllerDevModConfig.spCoreSshConfig.propertyName ) ||
                                                    key1.equals( ObjPropertyAuto.SpCoreControllerDevModConfig.webAppEnableConfig.propertyName ) ||
                                                    key1.equals( ObjPropertyAuto.SpCoreControllerDevModConfig.authenticationConfig.propertyName ) ||
                                                    key1.equals( ObjPropertyAuto.SpCoreControllerDevModConfig.version.propertyName ) )
                                            {
                                                logger.info( logPrefix( current ) + "onDbChanges_Global_CorrectThread: " +
                                                        "change does not require disconnect: " + key + "." + key1 );
                                            }
                                            else
                                            {
                                                changeRelevant = true;
                                                logger.info( logPrefix( current ) + "onDbChanges_Global_CorrectThread: " +
                                                        "change requires disconnect: " + key + "." + key1 );
                                            }
                                        }
                                    }
                                    else
                                    {
                                        changeRelevant = true;
                                        logger.warn( logPrefix( current ) + "onDbChanges_Global_CorrectThread: " +
                                                "delta is: " + e.getValue() + ", assuming this requires disconnect" );
                                    }
                                }
                                else
                                {
                                    if( logger.isTraceEnabled() )
                                    {
                                        logger.trace( "onDbChanges_Global_CorrectThread: not changeRelevant: " + key );
                                    }
                                }
                            }
                            if( changeRelevant == false )
                            {
                                if( logger.isDebugEnabled() )
                                {
                                    logger.debug( "onDbChanges_Global_CorrectThread: controller updated, but no relevant change: " + change );
                                }
                            }
                            else
                            {
                                if( current.getEnabled() == false )
                                {
                                    if( logger.isDebugEnabled() )
                                    {
                                        logger.debug( "onDbChanges_Global_CorrectThread: controller disabled: " + change );
                                    }
                                    stopSecondaryIncomingStates.add( secondaryIncomingState );
                                }
                                else
                                {
                                    if( logger.isDebugEnabled() )
                                    {
                                        logger.debug( "onDbChanges_Global_CorrectThread: controller updated: " + change );
                                    }
                                    stopSecondaryIncomingStates.add( secondaryIncomingState );
                                    startSecondaryIncomingControllers.add( current );
                                }
                            }
                        }
                    }
                }
            }

            // Start!
            for( Controller controller : startControllers )
            {
                // A transaction is opened only when a state has to be built. A batch that starts
                // and stops nothing leaves none to commit.
                DbFacade.beginTransactionIfNotActive( session );
                final Controller controllerReloaded = session.load( Controller.class, controller.getUnid() );
                validateAndLogWithPhysicalChildren( controllerReloaded, session );

                final ControllerState controllerState;
                // ControllerState is only built when this driver opens the connection. The same
                // property gates SecondaryIncomingState the other way round, so a controller
                // queued by both passes gets at most one kind of state.
                if( DbFacade.getDevInitiatesConnection( controllerReloaded ) == false )
                {
                    // Only an explicit TRUE blocks outbound connections. Null or FALSE lets the
                    // state be built.
                    if( NullSafe.equals( driverConfig.getNoOutboundConnections(), Boolean.TRUE ) )
                    {
                        logger.warn( "Not initiating connections to " + new ControllerRef( controllerReloaded ) +
                                ": driver configured for no outbound connections" );
                        controllerState = null;
                    }
                    else
                    {
                        controllerState = new ControllerState( controllerReloaded, dbFacade.getDbMgr().getObjectModel() );
                        // connectionThread is set under the state's own lock. The thread is
                        // created here but started only after the session is closed.
                        synchronized( controllerState )
                        {
                            controllerState.connectionThread = new ConnectionThread( threadGroup, controllerState, true );
                        }
                    }
                }
                else
                {
                    // The controller initiates the connection itself; no outbound connection is made.
                    controllerState = null;
                }
                if( controllerState != null )
                {
                    startControllerStates.add( controllerState );
                    // The new state is registered under the list lock before any old state is
                    // stopped.
                    synchronized( controllerStates )
                    {
                        controllerStates.add( controllerState );
                    }
                }
            }
            for( Controller controller : startSecondaryIncomingControllers )
            {
                DbFacade.beginTransactionIfNotActive( session );
                final Controller controllerReloaded = session.load( Controller.class, controller.getUnid() );
                validateAndLogWithPhysicalChildren( controllerReloaded, session );

                final SecondaryIncomingState secondaryIncomingState;
                // A SecondaryIncomingState needs both secondary IO use and a device that opens the
                // connection. Otherwise the controller is dropped without a state.
                if( ( controller.getDevUse() == DevUse.IO_CONTROLLER_SECONDARY ) &&
                    DbFacade.getDevInitiatesConnection( controllerReloaded ) )
                {
                    secondaryIncomingState = new SecondaryIncomingState( controllerReloaded,
                            dbFacade.getDbMgr().getObjectModel(), daemonGlobals.daemonConfig );
                }
                else
                {
                    secondaryIncomingState = null;
                }
                if( secondaryIncomingState != null )
                {
                    startSecondaryIncomingStates.add( secondaryIncomingState );
                    synchronized( secondaryIncomingStates )
                    {
                        secondaryIncomingStates.add( secondaryIncomingState );
                    }
                }
            } // (startSecondaryIncomingControllers)

            // Stops run inside the still-open session, before the commit. The sets are copied into
            // lists for the call.
            if( stopControllerStates.isEmpty() == false || stopSecondaryIncomingStates.isEmpty() == false )
            {
                if( stopControllerStates.isEmpty() == false )
                {
                    logger.info( "onDbChanges_Global_CorrectThread: stopping " + stopControllerStates.size() +
                            " ControllerState" );
                }
                if( stopSecondaryIncomingStates.isEmpty() == false )
                {
                    logger.info( "onDbChanges_Global_CorrectThread: stopping " + stopSecondaryIncomingStates.size() +
                            " SecondaryIncomingState" );
                }
                stopControllerStates( new ArrayList<>( stopControllerStates ),
                        new ArrayList<>( stopSecondaryIncomingStates ), session );
            }

            // Commit only if some step above opened a transaction.
            if( DbFacade.transactionActive( session ) )
            {
                DbFacade.flushAndCommit( session );
            }
        }
        finally
        {
            // The session is closed even when a step above throws. The start loops below then
            // don't run, because the exception leaves the method.
            dbFacade.closeSession( session );
        }

        if( startControllerStates.isEmpty() == false )
        {
            for( ControllerState controllerState : startControllerStates )
            {
                // Connection threads start only after the new states are in controllerStates, the
                // stops are done and the session is closed. A thread never runs while this method
                // still holds the session.
                controllerState.connectionThread.start();
            }
            for( ControllerState controllerState : startControllerStates )
            {
                // Embedded SpCore is started per state only when the singleton flag is off and the
                // config asks for an embedded run. A failure is logged and the loop goes on with
                // the next state.
                if( USE_SPCORE_EMBEDDED_SINGLETON == false && this.driverConfig.isEmbeddedRun() )
                {
                    try
                    {
                        startSpCoreEmbedded( controllerState );
                    }
                    catch( Exception e )
                    {
                        logger.error( controllerState.logPrefix + "startSpCoreEmbedded failed: " + e, e );
                    }
                }
            }

            logger.info( "Servicing " + startControllerStates.size() + " additional Controller(s)" );
        }

        if( startSecondaryIncomingStates.isEmpty() == false )
        {
            for( SecondaryIncomingState secondaryIncomingState : startSecondaryIncomingStates )
            {
                // Takeover work goes to its own executor, separate from the round-robin one used
                // for the offline check.
                if( secondaryIncomingState.takeover )
                {
                    // Only an explicit TRUE suppresses takeover. The check-offline run below is
                    // scheduled either way.
                    if( NullSafe.equals( driverConfig.getNoTakeover(), Boolean.TRUE ) )
                    {
                        logger.warn( secondaryIncomingState.logPrefix + "takeover=true, but driver configured for no " +
                                "takeover, ignoring: " + secondaryIncomingState.evtDevRef );
                    }
                    else
                    {
                        executor_Takeover.submit( new SecondaryIncomingStateTakeoverRunnable(
                                secondaryIncomingState.controllerUnid, secondaryIncomingState.logPrefix ) );
                    }
                }
                // The first offline check runs 10000 ms (10 s) after the state is started, for
                // every new secondary incoming state.
                executor.schedule( secondaryIncomingState.controllerUnid, secondaryIncomingState.logPrefix,
                        new SecondaryIncomingStateCheckOfflineRunnable( secondaryIncomingState.controllerUnid,
                                secondaryIncomingState.logPrefix ), OFFLINE_TIMEOUT, TimeUnit.MILLISECONDS );
            }
            logger.info( "Servicing " + startSecondaryIncomingStates.size() + " additional (secondary incoming) " +
                    "Controller(s)" );
        }
    }

    /**
     * Maps each changed class to the download types it affects, directly or through a linked type,
     * and can also force a resync of the admin cred or the controller's DEV. One sync task is
     * submitted for the whole set; nothing is submitted when nothing matched.
     */
    private void onDbChanges_SingleController_CorrectThread(List<DbChange> changes, int controllerUnid)
    {
        if (logger.isDebugEnabled())
            logger.debug("onDbChanges_SingleController_CorrectThread: " + Logging.dbChangesToString(changes));
        
        ControllerState controllerState = getControllerState(controllerUnid);
        if (controllerState == null)
        {
            if (logger.isTraceEnabled())
                logger.trace("onDbChanges_SingleController_CorrectThread: no ControllerState for controllerUnid=" + controllerUnid);
            return;
        }
        
        if (controllerState.stopping)
            return;
        
        if (logger.isDebugEnabled())
            logger.debug(controllerState.logPrefix + "onDbChanges_SingleController_CorrectThread: checking");
        
        // The lock keeps syncStateTracker and syncConfig from changing between these checks and
        // the submit at the end.
        synchronized (controllerState)
        {
            if (controllerState.syncStateTracker == null)
            {
                if (logger.isDebugEnabled())
                    logger.debug(controllerState.logPrefix + "onDbChanges_SingleController_CorrectThread: No syncStateTracker");
                return;
            }
            
            if (controllerState.syncConfig == null)
            {
                logger.info(controllerState.logPrefix + "onDbChanges_SingleController_CorrectThread: No syncConfig");
                return;
            }
            
            // A set, so a type hit by many changes is submitted only once.
            Set<SyncObjType> matched = new HashSet<SyncObjType>();
            for (DbChange change : changes)
            {
                for (SyncObjType syncObjType : controllerState.syncConfig.downloadTypes.all)
                {
                    // isAssignableFrom also matches subclasses, so a change to a subclass of the
                    // type's domainClass counts as a change to that type.
                    if (syncObjType.domainClass.isAssignableFrom(change.clazz))
                    {
                        if (!matched.contains(syncObjType))
                        {
                            if (logger.isTraceEnabled())
                                logger.trace(controllerState.logPrefix + "onDbChanges_SingleController_CorrectThread: match: " + syncObjType);
                            matched.add(syncObjType);
                        }
                    }
                    else
                    {
                        // a change to a linked type also makes the type it is linked to need a sync
                        Set<SyncObjType> linkedSyncObjTypes = controllerState.syncConfig.downloadTypes.linkedTypes.get(syncObjType);
                        if (linkedSyncObjTypes != null)
                        {
                            for (SyncObjType linkedSyncObjType : linkedSyncObjTypes)
                            {
                                if (linkedSyncObjType.domainClass.isAssignableFrom(change.clazz))
                                {
                                    // The owning type is the one recorded, not the linked type; a
                                    // linked type is matched on its own only if it is itself in
                                    // the download types.
                                    if (!matched.contains(syncObjType))
                                    {
                                        if (logger.isTraceEnabled())
                                            logger.trace(controllerState.logPrefix + "onDbChanges_SingleController_CorrectThread: match: " + linkedSyncObjType + " linked to " + syncObjType);
                                        matched.add(syncObjType);
                                    }
                                }
                            }
                        }
                    }
                    
                    // This sits inside the loop over download types, so it fires only when DEV is
                    // one of them, and once for each change carrying this controller's unid.
                    if ((syncObjType == SyncObjType.DEV) && (change.unid != null) && NullSafe.equals(change.unid, controllerState.controllerUnid))
                    {
                        // our controller changed: force the admin cred to be synced again
                        if (controllerState.globalAdminCredUnid != null)
                        {
                            logger.info(controllerState.logPrefix + "onDbChanges_SingleController_CorrectThread: will force sync of Admin Cred with unid=" + controllerState.globalAdminCredUnid);
                            // Rewinding the stored version makes the cred look changed. CRED is
                            // added to matched even when CRED is not a download type.
                            rewindObjVersionToForceSync(controllerState, SyncObjType.CRED, Set.of(controllerState.globalAdminCredUnid));
                            matched.add(SyncObjType.CRED);
                        }
                    }
                }

                // Outside the type loop, so this is checked once per change whatever the download
                // types are. It applies only while the controller's own timezone is blank.
                if ((change.clazz != null) && (change.unid != null) && Loc.class.isAssignableFrom(change.clazz))
                {
                    if ((controllerState.controller != null)
                            && NullSafe.isNullOrBlank(controllerState.controller.getTimeZone())
                            && (controllerState.controller.getLoc() != null)
                            && NullSafe.equals(controllerState.controller.getLoc().getUnid(), change.unid))
                    {
                        // the controller has no timezone of its own and takes it from this Loc,
                        // so its DEV is pushed again to carry the current effective timezone
                        logger.info(controllerState.logPrefix + "onDbChanges: Loc unid=" + change.unid
                                + " changed and this controller inherits its timezone from it"
                                + " -- rewinding DEV to re-push the controller definition with the"
                                + " current effective timezone");
                        rewindObjVersionToForceSync(controllerState, SyncObjType.DEV, Set.of(controllerState.controllerUnid));
                        matched.add(SyncObjType.DEV);
                    }
                }
            }
            
            if (logger.isTraceEnabled()) logger.trace(controllerState.logPrefix + "onDbChanges_SingleController_CorrectThread: changes=" + changes.size() + " matched=" + matched);
            
            if (matched.isEmpty())
                return;
            
            submitSyncStateTaskForControllerState(controllerState, matched);
        }
    }

    /**
     * Not final: true resyncs only each controller's DEV record; false runs the full
     * per-controller resync.
     */
    static boolean RESYNC_ONLY_TOP_CONTROLLERS_ON_DRIVER_CONFIG_CHANGE = true;

    static final int TAKEOVER_POLL_INTERVAL = 60000;
    static final int DEFAULT_PORT_HTTP = 80;
    static final int DEFAULT_PORT_HTTPS = 443;

    /**
     * If true, SPCM takeover will use https.
     */
    static final boolean DEFAULT_SECONDARY_TAKEOVER_USE_HTTPS = true;

    /**
     * If true, SPCM takeover https secondary connection will validate server
     * certificate.
     */
    static final boolean DEFAULT_SECONDARY_TAKEOVER_VALIDATE_CERT = false;

    static final boolean USE_NATIVE_TIME_ZONE_ETC_LOCAL_TIME_ON_LINUX = true;

    /**
     * Number of milliseconds between checks of when the db was last backed up
     * (24 * 60 * 60 * 1000).
     */
    static final int CHECK_LAST_DB_BACKUP_INTERVAL = 1000 * 60 * 60 * 24;

    /**
     * A SimpleDateFormat pattern. The quoted part is literal, so names end in ".dbbackup". The
     * fixed-width fields run from year down to second, with 24-hour HH, so names sort by time as
     * plain strings.
     */
    static final String SP_CORE_DB_BACKUP_FILENAME_FORMAT = "yyyy-MM-dd-HHmmss'.dbbackup'";

    /**
     * Returns true if restarting.
     */
    boolean onSpCoreDriverConfigChanged_CorrectThread()
    {
        boolean needToRestart = false;
        Session session = dbFacade.openSessionNoCache();
        try
        {
            logger.info("Reloading SpCoreDriverConfig from db");
            // The old config is kept only for the comparisons below and is dereferenced there, so
            // it must not be null.
            SpCoreDriverConfig oldDriverConfig = driverConfig;
            driverConfig = Z9DaemonConfigIO.getDriverConfig(daemonGlobals.daemonConfig, daemonGlobals.commandLine, dbFacade.getDbMgr().getObjectModel(), session, SpCoreDriverConfig.class);
            if (driverConfig == null)
                throw new NullPointerException("No SpCoreDriverConfig");
            
            // Each controller's copy of the config is swapped under that controller's lock,
            // working over a copy of the states.
            for (ControllerState controllerState : getControllerStatesCopy())
            {
                synchronized (controllerState)
                {
                    if (controllerState.domain2SpCore != null)
                        controllerState.domain2SpCore.setDriverConfig(driverConfig);
                }
            }
            
            if (logger.isDebugEnabled())
                logger.debug("HostGrantConfig: " + Logging.hostGrantConfigToString(driverConfig.getHostGrantConfig()));
            
            // Only a change of SSL use or listen port needs a restart. The restart is requested
            // after the session is closed.
            if (   (!NullSafe.equals(driverConfig.getUseSSL(), oldDriverConfig.getUseSSL()))
                || (!NullSafe.equals(driverConfig.getListenPort(), oldDriverConfig.getListenPort())))
            {
                logger.info("SpCoreDriverConfigChangedRunnable: useSSL/listenPort changed, need to restart");
                needToRestart = true;
            }
            
            boolean needToResync = false;
            
            // A resync is needed only when the default controller config or the default dev mod
            // config is no longer equivalent.
            if (   (!DefaultControllerConfig.equivalent(driverConfig.getDefaultControllerConfig(), oldDriverConfig.getDefaultControllerConfig()))
                || (!DefaultSpCoreControllerDevModConfig.equivalent(driverConfig.getDefaultDevModConfig(), oldDriverConfig.getDefaultDevModConfig())))
            {
                needToResync = true;
            }
            
            if (needToResync)
            {
                if (RESYNC_ONLY_TOP_CONTROLLERS_ON_DRIVER_CONFIG_CHANGE)
                    logger.info("SpCoreDriverConfigChangedRunnable: resyncing top controllers");
                else
                    logger.info("SpCoreDriverConfigChangedRunnable: resyncing all");
                
                // The sync-tracker delete below needs a transaction. The commit at the end also
                // covers any transaction that doOfflineResyncWork begins on this same session in
                // the other mode.
                if (RESYNC_ONLY_TOP_CONTROLLERS_ON_DRIVER_CONFIG_CHANGE)
                    DbFacade.beginTransactionIfNotActive(session);
                Criteria criteria = session.createCriteria(Controller.class);
                DbFacade.devPlatformCriteria(criteria, PLATFORMS);
                List list = criteria.list();
                for (Object o : list)
                {
                    Controller controller = (Controller) o;
                    // The platform criteria alone can still return controllers whose dev mod is
                    // not an SpCore one.
                    if (!SpCoreDriverHelper.isSpCoreDevMod(controller.getDevMod()))
                    {
                        continue;
                    }
                    
                    if (!controller.getEnabled())
                    {
                        logger.info(logPrefix(controller) + "Not enabled, skipping: " + controller.getName());
                        continue;
                    }

                    String logPrefix = logPrefix(controller.getAccount()) + String.format("[%s] ", controller.getAddress());
                    if (RESYNC_ONLY_TOP_CONTROLLERS_ON_DRIVER_CONFIG_CHANGE)
                    {
                        try
                        {
                            // Any exception here, for example for a controller that is not online,
                            // is only logged at the catch below, and the loop goes on to the next
                            // controller.
                            ControllerState controllerState = findOnlineControllerStateFor(new SessionHolder(dbFacade, session), controller);
                            synchronized (controllerState)
                            {
                                // Controllers in upload mode are skipped. For the rest, the DEV
                                // record is removed from the sync tracker so the next download
                                // sends the controller definition again.
                                if (!NullSafe.equals(controllerState.upload, Boolean.TRUE))
                                {
                                    if (controllerState.syncStateTracker != null)
                                        controllerState.syncStateTracker.execute(session, SyncUpdateSpec.buildDelete(Dev.class, controller.getUnid()));
                                    controllerState.downloadChanges.add(SyncObjType.DEV);
                                    scheduleNextControllerStateRunnable_Unconditionally(controllerState, "resync top controller on config change");
                                }
                            }
                        }
                        catch (Exception e)
                        {
                            logger.warn(logPrefix + "SpCoreDriverConfigChangedRunnable: resync top controller failed: " + e, e);
                        }
                    }
                    else
                    {
                        try
                        {
                            controllerResync_singleDev(new SessionHolder(dbFacade, session), controller);
                        }
                        catch (Exception e)
                        {
                            // Unlike the branch above, this logs without the stack trace.
                            logger.warn(logPrefix + "SpCoreDriverConfigChangedRunnable: controllerResync_singleDev failed: " + e);
                        }
                    }
                }
            }
            
            if (DbFacade.transactionActive(session))
                DbFacade.flushAndCommit(session);
        }
        finally
        {
            dbFacade.closeSession(session);
        }
        
        if (needToRestart)
        {
            requestRestart("SpCoreDriverConfig changed");
            return true;
        }
        
        return false;
    }

    /**
     * Resyncs the controller if this instance is responsible for it: a
     * download resync when it was heard from recently here, otherwise the
     * offline resync work.
     */
    protected void controllerResync_singleDev(@NonNull SessionHolder sessionHolder, Controller controller) throws Exception
    {
        String logPrefix = logPrefix(controller);
        logger.info(logPrefix + "controllerResync_singleDev");

        // Only the instance whose task id matches resyncs. A null result never equals the task id,
        // so it ends up in the warning branch.
        String responsible = controllerWorkResponsible(controller.getUnid());
        if (!LoggingTaskIdUtil.getTaskId().equals(responsible))
        {
            if (responsible != null)
                logger.info(logPrefix + "controllerResync_singleDev: leaving it to the instance responsible for the controller (" + responsible + ")");
            else
                logger.warn(logPrefix + "controllerResync_singleDev: no instance is responsible for the controller yet (no unowned-work lead); not resyncing it");
            return;
        }

        boolean offline = false;
        try
        {
            ControllerState controllerState = findOnlineControllerStateFor(sessionHolder, controller);
            logPrefix = controllerState.logPrefix;

            // Heard from recently: the reset runs asynchronously on the controller's executor.
            // Otherwise the controller is handled as not connected here.
            if (heardFromRecently(controllerState))
            {
                submitResyncDownload(controllerState.controllerUnid, logPrefix);
            }
            else
            {
                logger.warn(logPrefix + "controllerResync_singleDev: nothing heard from the controller here for over 60s; treating it as not connected here");
                offline = true;
            }
        }
        catch (ControllerOfflineException e)
        {
            logger.warn(logPrefix + "controllerResync_singleDev: " + e);
            offline = true;
        }
        catch (Exception e)
        {
            logger.warn(logPrefix + "controllerResync_singleDev: " + e, e);
        }

        if (offline)
            doOfflineResyncWork(sessionHolder, controller, logPrefix);
    }

    void submitResyncDownload(int controllerUnid, @NonNull String logPrefix)
    {
        executor.submit(controllerUnid, logPrefix, new ControllerResync_singleDevRunnable(controllerUnid));
    }

    /**
     * Resync work for a controller not connected here: records the resync
     * event and clears the controller's sync state.
     */
    void doOfflineResyncWork(@NonNull SessionHolder sessionHolder, @NonNull Controller controller, @NonNull String logPrefix) throws Exception
    {
        // No commit here; the caller's session owner has to commit.
        Session session = sessionHolder.getOrOpenSession();
        DbFacade.beginTransactionIfNotActive(session);
        dbFacade.saveEvt(logPrefix, session, new EvtBuilder(EvtCode.CONTROLLER_RESYNC).dev(controller));
        DbFacade.clearSyncState(session, controller);
    }

    /**
     * Resets the sync state of a connected controller and schedules it to
     * sync again.
     */
    class ControllerResync_singleDevRunnable implements Runnable
    {
        final int controllerUnid;

        public ControllerResync_singleDevRunnable(int controllerUnid)
        {
            this.controllerUnid = controllerUnid;
        }

        @Override
        public void run()
        {
            Session session = null;
            try
            {
                // A missing state throws and is logged by the catch below.
                ControllerState controllerState = findOnlineControllerStateForControllerUnid(controllerUnid);
                if (controllerState.stopping)
                    return;
                session = dbFacade.openSessionNoCache();
                synchronized (controllerState)
                {
                    // reset the syncStateTracker
                    if (!NullSafe.equals(controllerState.upload, true)
                        || (!controllerState.syncConfig.downloadTypes.allSet.isEmpty()))
                    {
                        Controller controller = session.get(Controller.class, controllerState.controllerUnid);
                        if (controller == null)
                        {
                            logger.warn(controllerState.logPrefix + "Controller not in database");
                            return;
                        }
                        
                        // The new tracker is assigned before the database work, so it is in place
                        // even if the commit below throws.
                        controllerState.syncStateTracker = new SyncStateTracker(controller, SyncStateTracker.NO_DEV_PLATFORM_FILTER);
                        DbFacade.beginTransactionIfNotActive(session);
                        DbFacade.clearSyncState(session, controller);
        
                        dbFacade.saveEvt(controllerState.logPrefix, session, new EvtBuilder(EvtCode.CONTROLLER_RESYNC).dev(controller));
                        controllerState.syncStateTracker.open(session);
                        DbFacade.flushAndCommit(session); // session will be closed in finally
                        
                        // Queued changes and queries are dropped because the cleared sync state
                        // and the schedule below already cover every type.
                        synchronized (controllerState.pendingDbChanges)
                        {
                            controllerState.pendingDbChanges.clear();
                        }
                        synchronized (controllerState.pendingDbQueries)
                        {
                            controllerState.pendingDbQueries.clear();
                        }
                    
                        controllerState.deleteAll.clear();
                        controllerState.deleteSelective.clear();
                        controllerState.downloadAll.clear();
                        controllerState.downloadChanges.clear();
                        controllerState.uploadAll.clear();
                    
                        boolean useSelectiveDelete = controllerState.syncConfig.useSelectiveDelete;
                        // Example: selective delete off, noMax {A}, withMax {B} gives downloadAll
                        // {A}, deleteAll {B}, downloadChanges {B}. With selective delete on, both
                        // A and B go to deleteSelective and downloadChanges.
                        for (SyncObjType syncObjType : controllerState.syncConfig.downloadTypes.noMax)
                        {
                            if (useSelectiveDelete)
                            {
                                controllerState.deleteSelective.add(syncObjType);
                                controllerState.downloadChanges.add(syncObjType);
                            }
                            else
                                controllerState.downloadAll.add(syncObjType);
                        }
                        for (SyncObjType syncObjType : controllerState.syncConfig.downloadTypes.withMax)
                        {
                            if (useSelectiveDelete)
                                controllerState.deleteSelective.add(syncObjType);
                            else
                                controllerState.deleteAll.add(syncObjType);
                            controllerState.downloadChanges.add(syncObjType);
                        }
                    }

                    // In upload mode every upload type is queued for a full upload, whether or not
                    // the reset above ran.
                    if (NullSafe.equals(controllerState.upload, true))
                    {
                        for (SyncObjType syncObjType : controllerState.syncConfig.uploadTypes.noMax)
                            controllerState.uploadAll.add(syncObjType);
                        for (SyncObjType syncObjType : controllerState.syncConfig.uploadTypes.withMax)
                            controllerState.uploadAll.add(syncObjType);
                    }

                    // Set on every run, including when the reset was skipped.
                    controllerState.policyAssertionReplay.pending = true;
                }
                // Scheduled after the lock is released.
                scheduleNextControllerStateRunnable_Unconditionally(controllerState, "ControllerResync_singleDevRunnable");
            }
            catch (Exception e)
            {
                logger.warn(e, e);
            }
            finally
            {
                dbFacade.closeSession(session);
            }
        }        
    }

    protected void controllerForget_singleDev(@NonNull SessionHolder sessionHolder, Controller controller) throws Exception
    {
        String responsible;
        try
        {
            responsible = controllerWorkResponsible(controller.getUnid());
        }
        catch (Exception e)
        {
            // With no known responsible instance, no database changes are made here, but the
            // states here are still stopped.
            logger.warn(logPrefix(controller) + "controllerForget_singleDev: unable to read who is responsible for the controller, not making the database changes here: " + e);
            responsible = null;
        }
        forgetController(sessionHolder, controller, responsible);
    }

    /**
     * Forgets the controller: optionally tells it to stop talking, makes the
     * database changes if this instance is responsible for it, stops its
     * states here and, for a controller that initiates the connection, sets
     * up a new SecondaryIncomingState.
     */
    void forgetController(@NonNull SessionHolder sessionHolder, @NonNull Controller controller, @CheckForNull String responsible) throws Exception
    {
        String logPrefix = logPrefix(controller);
        logger.info(logPrefix + "controllerForget_singleDev: " + String.valueOf(new ControllerRef(controller)));
        
        ControllerState controllerState = findControllerStateFor(sessionHolder, controller);
        
        // STFU goes only to a controller with a state here. The sleep blocks this thread for 1000
        // ms before the states are stopped, and an interrupt ends the whole forget with an
        // exception.
        boolean sendStfuOnUnknownController = SEND_STFU_ON_UNKNOWN_CONTROLLER(controller.getDevMod(), controller.getDevUse());
        if (sendStfuOnUnknownController && (controllerState != null))
        {
            logger.warn(controllerState.logPrefix + "Sending STFU");
            SpCoreProto.SpCoreMessage.Builder out = SpCoreProto.SpCoreMessage.newBuilder();
            out.setType(SpCoreProto.SpCoreMessage.Type.STFU);
            writeMessage(controllerState, out);
            Thread.sleep(1000);
        }
        
        Session session = sessionHolder.getOrOpenSession();
        DbFacade.beginTransactionIfNotActive(session);
        // load may return an uninitialized proxy; a missing row shows up only when the object is
        // first accessed.
        Controller controllerReloaded = session.load(Controller.class, controller.getUnid());
        SecondaryIncomingState newSecondaryIncomingState;
        // The replacement state is built from the reloaded controller and handed to the database
        // step before the old states are stopped.
        if (DbFacade.getDevInitiatesConnection(controller))
            newSecondaryIncomingState = new SecondaryIncomingState(controllerReloaded, dbFacade.getDbMgr().getObjectModel(), daemonGlobals.daemonConfig);
        else
            newSecondaryIncomingState = null;

        forgetDbChangesIfResponsible(logPrefix, session, controller, controllerReloaded, newSecondaryIncomingState, responsible);
        
        // now stop them
        SecondaryIncomingState secondaryIncomingState = getSecondaryIncomingState(controller.getUnid());
        if ((controllerState != null) || (secondaryIncomingState != null))
        {
            List<ControllerState> controllerStateInList = new ArrayList<ControllerState>();
            if (controllerState != null)
                controllerStateInList.add(controllerState);
            List<SecondaryIncomingState> secondaryIncomingStateInList = new ArrayList<SecondaryIncomingState>();
            if (secondaryIncomingState != null)
                secondaryIncomingStateInList.add(secondaryIncomingState);
            
            if (!controllerStateInList.isEmpty())
                logger.info(logPrefix + "controllerForget_singleDev: stopping " + controllerStateInList.size() + " ControllerState");
            if (!secondaryIncomingStateInList.isEmpty())
                logger.info(logPrefix + "controllerForget_singleDev: stopping " + secondaryIncomingStateInList.size() + " SecondaryIncomingState");
            
            stopControllerStates(controllerStateInList, secondaryIncomingStateInList, session);
        }
        
        // Registered only after the old states are stopped, so stopping never reaches the new one.
        if (newSecondaryIncomingState != null)
        {
            synchronized (secondaryIncomingStates)
            {
                secondaryIncomingStates.add(newSecondaryIncomingState);
            }
            
            if (newSecondaryIncomingState.takeover)
            {
                if (NullSafe.equals(driverConfig.getNoTakeover(), true))
                {
                    logger.warn(newSecondaryIncomingState.logPrefix + "takeover=true, but driver configured for no takeover, ignoring: " + newSecondaryIncomingState.evtDevRef);
                }
                else
                {
                    // 1 ms normally. After an STFU it is 5000 ms, on top of the 1000 ms already
                    // slept.
                    int delay = 1;
                    if (sendStfuOnUnknownController && (controllerState != null))
                        delay = 5000; // give the controller time to act on the STFU
                    logger.info(logPrefix + "controllerForget_singleDev: scheduling SecondaryIncomingStateTakeoverRunnable with delay: " + delay);
                    
                    executor_Takeover.schedule(new SecondaryIncomingStateTakeoverRunnable(newSecondaryIncomingState.controllerUnid, newSecondaryIncomingState.logPrefix), delay, TimeUnit.MILLISECONDS);
                }
            }
        }
    }

    /**
     * Makes the database changes for forgetting the controller only when this
     * instance is the one responsible for it.
     */
    void forgetDbChangesIfResponsible (
            @NonNull String logPrefix,
            @NonNull Session session,
            @NonNull Controller controller,
            @NonNull Controller controllerReloaded,
            @CheckForNull SecondaryIncomingState newSecondaryIncomingState,
            @CheckForNull String responsible)
                throws Exception
    {
        // A null responsible never equals the task id, so it falls through to the warning.
        if (LoggingTaskIdUtil.getTaskId().equals(responsible))
        {
            forgetControllerInDb(logPrefix, session, controller, controllerReloaded, newSecondaryIncomingState);
        }
        else if (responsible != null)
        {
            logger.info(logPrefix + "controllerForget_singleDev: leaving the database changes to the instance responsible for the controller (" + responsible + ")");
        }
        else
        {
            logger.warn(logPrefix + "controllerForget_singleDev: no instance is responsible for the controller yet (no unowned-work lead); not making the database changes");
        }
    }

    void forgetControllerInDb(@NonNull String logPrefix, @NonNull Session session, @NonNull Controller controller, @NonNull Controller controllerReloaded, @CheckForNull SecondaryIncomingState newSecondaryIncomingState) throws Exception {
        final DevModConfig devModConfig = controllerReloaded.getDevModConfig();
        final SpCoreControllerDevModConfig spCoreControllerDevModConfig;
        if (devModConfig != null && devModConfig.getType() == DevModConfigType.CONTROLLER_Z9_SPCORE)
            spCoreControllerDevModConfig = ObjectModel.proxySafeCast(devModConfig, SpCoreControllerDevModConfig.class);
        else
            spCoreControllerDevModConfig = null;
        // Takeover applies unless the SpCore config explicitly disables it
        final boolean takeover = spCoreControllerDevModConfig == null
                || !NullSafe.equals(spCoreControllerDevModConfig.getTakeover(), Boolean.FALSE);
        final ControllerConfig reloadedCc = controllerReloaded.getControllerConfig();
        if (reloadedCc == null)
            logger.warn(logPrefix + "controllerForget_singleDev: Controller has no ControllerConfig, "
                    + "skipping config-dependent work: " + new ControllerRef(controller));
        if (controllerReloaded.getMacAddress() != null || (reloadedCc != null && reloadedCc.getEncryptionKeyRef() != null)) {
            boolean controllerReloadedUpdated = false;
            if (controllerReloaded.getMacAddress() != null) {
                if (takeover) {
                    logger.info(logPrefix + "controllerForget_singleDev: takeover=true, clearing macAddress: " + new ControllerRef(controller) + ", was: " + controllerReloaded.getMacAddress());
                    controllerReloaded.setMacAddress(null);
                    controllerReloadedUpdated = true;
                } else {
                    logger.info(logPrefix + "controllerForget_singleDev: takeover=false, not clearing macAddress: " + new ControllerRef(controller));
                }
            }
            if (reloadedCc != null && reloadedCc.getArch() != null) {
                logger.info(logPrefix + "controllerForget_singleDev: clearing arch: " + new ControllerRef(controller) + ", was: " + reloadedCc.getArch());
                reloadedCc.setArch(null);
                controllerReloadedUpdated = true;
            }
            if (reloadedCc != null && reloadedCc.getEncryptionKeyRef() != null) {
                EncryptionKeyRef encryptionKeyRefReloaded = session.load(EncryptionKeyRef.class, reloadedCc.getEncryptionKeyRef().getUnid());
                EncryptionKey encryptionKey = null;
                if (NullSafe.equals(encryptionKeyRefReloaded.getKeystoreIdentifier(), "DB")) {
                    encryptionKey = dbFacade.loadEncryptionKey(session, encryptionKeyRefReloaded);
                }
                logger.info(logPrefix + "controllerForget_singleDev: clearing identityKey (ref): " + new ControllerRef(controller));
                reloadedCc.setEncryptionKeyRef(null);
                controllerReloadedUpdated = true;
                logger.info(logPrefix + "controllerForget_singleDev: deleting: " + new EncryptionKeyRefRef(encryptionKeyRefReloaded));
                session.delete(encryptionKeyRefReloaded);
                if (encryptionKey != null) {
                    logger.info(logPrefix + "controllerForget_singleDev: deleting: " + new z9.xml.EncryptionKeyRef(encryptionKey));
                    session.delete(encryptionKey);
                }
            }
            if (newSecondaryIncomingState != null && newSecondaryIncomingState.syncConfig != null && newSecondaryIncomingState.syncConfig.autoSetPassword) {
                if (reloadedCc != null && reloadedCc.getPassword() != null) {
                    logger.info(logPrefix + "controllerForget_singleDev: clearing password: " + new ControllerRef(controller) + ", was: ********");
                    reloadedCc.setPassword(null);
                    controllerReloadedUpdated = true;
                }
            }
            if (controllerReloadedUpdated)
                session.update(controllerReloaded);
        }
        DbFacade.clearSyncState(session, controller);
    }

    /**
     * If {@code softwareUpdate} carries a non-blank {@link SoftwareUpdate#getContentHash() contentHash},
     * verify that {@code file}'s SHA-256 matches it; throw if it does not. If contentHash is
     * null/blank, do nothing.
     */
    static void verifySoftwareUpdateContentHash(@NonNull SoftwareUpdate softwareUpdate, @NonNull File file) throws Exception {
        final String expected = softwareUpdate.getContentHash();
        if (NullSafe.isNullOrBlank(expected))
            return;
        final String actual = sha256Hex(file);
        if (!expected.equalsIgnoreCase(actual))
            throw new Exception("SoftwareUpdate content hash mismatch for " + file.getName()
                + ": expected " + expected + " but the on-disk file hashes to " + actual
                + " -- refusing to push (the file may be corrupt or altered on disk)");
    }

    /** Lowercase-hex SHA-256 of the file's bytes. */
    static String sha256Hex(@NonNull File file) throws Exception {
        final MessageDigest md = MessageDigest.getInstance("SHA-256");
        final byte[] buf = new byte[65536];
        final InputStream in = new BufferedInputStream(new FileInputStream(file));
        try {
            int n;
            while ((n = in.read(buf)) != -1)
                md.update(buf, 0, n);
        } finally {
            in.close();
        }
        final byte[] digest = md.digest();
        final StringBuilder sb = new StringBuilder(digest.length * 2);
        for (byte b : digest)
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        return sb.toString();
    }

    /** Throws if {@code file} does not resolve to a location inside {@code folder}. */
    private static void checkInsideFolder(@NonNull File folder, @NonNull File file) throws Exception {
        final String folderPath = folder.getCanonicalPath();
        final String prefix = folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator;
        if (!file.getCanonicalPath().startsWith(prefix))
            throw new DevActionBadRequestException("SoftwareUpdate file is outside the software update folder: " + file.getPath());
    }

    @Override
    protected void controllerSoftwareUpdate_singleDev(@NonNull SessionHolder sessionHolder, Controller controller, @NonNull SoftwareUpdateDevActionParams params) throws Exception {
        if (params.getSoftwareUpdate() == null)
            throw new IllegalArgumentException("Missing SoftwareUpdate");
        final SoftwareUpdate softwareUpdate = params.getSoftwareUpdate();
        if (softwareUpdate.getFilename() == null)
            throw new IllegalArgumentException("Missing SoftwareUpdate filename");
        // TODO: check devMod and firmwareType versus current controller
        // TODO: if supersedingSoftwareUpdate, check for compatible state and delete it

        // The PushFile command to be generated below has two file path/names:
        // the path/filename of the file on the appliance running this daemon,
        // and the destination path/filename on the controller filesystem.
        // Before checking if the file exists, it is necessary to determine its
        // fullPathAndFilename.
        // TODO: we allow the path of the SoftwareUpdate entity to override the
        // default, should folderMgmt allow this?  If a path can be set by the
        // user, it needs security checks.
        final String softwareUpdatePath = NullSafe.isNullOrBlank(softwareUpdate.getPath()) ? SoftwareUpdate.getDefaultPath(softwareUpdate) : softwareUpdate.getPath();
        final File softwareUpdateFolder = new File(daemonGlobals.daemonConfig.getSoftwareUpdateConfig().getSoftwareUpdatePath(), "");
        final File fullPathAndFilename = new File(new File(daemonGlobals.daemonConfig.getSoftwareUpdateConfig().getSoftwareUpdatePath(), softwareUpdatePath), softwareUpdate.getFilename());
        checkInsideFolder(softwareUpdateFolder, fullPathAndFilename);
        // Parse the properties:
        final String softwareUpdateVersionNumber = softwareUpdate.getVersionNumber();
        final Date softwareUpdateVersionTime = softwareUpdate.getVersionTime();
        final String softwareUpdateBuildTimestampString = softwareUpdateVersionTime != null ? Z9SoftwareUpdateFilenameParser.formatBuildTimestampString(softwareUpdateVersionTime) : null;
        if (!fullPathAndFilename.exists())
            throw new Exception("File does not exist: " + fullPathAndFilename.getAbsolutePath());
        // Refuse to push a file whose bytes don't match the expected content hash.
        verifySoftwareUpdateContentHash(softwareUpdate, fullPathAndFilename);

        final ControllerState controllerState = findOnlineControllerStateFor(sessionHolder, controller);

        logger.info(controllerState.logPrefix + "controllerSoftwareUpdate_singleDev: name=" + softwareUpdate.getName()
                + " versionNumber=" + softwareUpdateVersionNumber
                + " versionTime=" + softwareUpdate.getVersionTime()
                + " buildTimestampString=" + softwareUpdateBuildTimestampString
                + " fullPathAndFilename=" + fullPathAndFilename.getAbsolutePath()
                );

        final EvtDevRef devRef;
        if (NullSafe.equals(controller.getUnid(), controllerState.controllerUnid))
            devRef = null;
        else
            devRef = new EvtDevRef(controller);

        if (devRef != null) {
            final DevAspectState devAspectState_PRIMARY = dbFacade.getDevAspectState(sessionHolder.getOrOpenSession(), controller, DevAspect.PRIMARY, new DevAspectState());
            if (devAspectState_PRIMARY.getFreshCommState() != CommState.ONLINE)
                throw new DevActionBadRequestException("Software update request for offline devRef=" + devRef);
        }
        final DevAspectState devAspectState_SOFTWARE_UPDATE = dbFacade.getDevAspectState(sessionHolder.getOrOpenSession(), controller, DevAspect.SOFTWARE_UPDATE, new DevAspectState());
        if (devAspectState_SOFTWARE_UPDATE.getFreshActivityState() == ActivityState.ACTIVE)
            throw new DevActionBadRequestException("Software update already in progress for devRef=" + devRef);
        // TODO: add an 'estimated max completion time' field (to configure) and
        // enforce it to reset SOFTWARE_UPDATE=>INACTIVE after a timeout.

        // If applicable, satisfy SoftwareUpdate (firmware) downgrade prevention:
        // Parse the versions of the controller and the SoftwareUpdate
        String softwareVersionSingleStringFromIdentification = null;
        String softwareVersionFromIdentification = null;
        Date softwareVersionDateFromIdentification = null;
        final DevAspectState devAspectState_SOFTWARE_VERSION = dbFacade.getDevAspectState(sessionHolder.getOrOpenSession(), controller, DevAspect.SOFTWARE_VERSION, new DevAspectState());
        if (devAspectState_SOFTWARE_VERSION != null && !NullSafe.isNullOrBlank(devAspectState_SOFTWARE_VERSION.getData())) {
            softwareVersionSingleStringFromIdentification = devAspectState_SOFTWARE_VERSION.getData();
            logger.info(controllerState.logPrefix + "controllerSoftwareUpdate_singleDev: SOFTWARE_VERSION: " + devAspectState_SOFTWARE_VERSION.getData());
            // SOFTWARE_VERSION is expected in the format "<version> <timestamp>"
            final String[] softwareVersionComponents = softwareVersionSingleStringFromIdentification.split(" ");
            if (softwareVersionComponents.length != 2) {
                logger.warn(controllerState.logPrefix + "controllerSoftwareUpdate_singleDev: unable to parse SOFTWARE_VERSION: " + devAspectState_SOFTWARE_VERSION.getData());
            } else {
                softwareVersionFromIdentification = softwareVersionComponents[0];
                // Parse its timestamp:
                final String softwareVersionTimestampFromIdentification = softwareVersionComponents[1];
                try {
                    softwareVersionDateFromIdentification = Z9SoftwareUpdateFilenameParser.parseBuildTimestamp(softwareVersionTimestampFromIdentification);
                } catch (Exception e) {
                    logger.warn(controllerState.logPrefix + "controllerSoftwareUpdate_singleDev: unable to parse build timestamp: " + softwareVersionTimestampFromIdentification);
                }
            }
        } else {
            logger.warn(controllerState.logPrefix + "controllerSoftwareUpdate_singleDev: SOFTWARE_VERSION unknown");
        }
        // If the controller's SOFTWARE_VERSION, and the SoftwareUpdate's versionNumber and versionTime, were successfully parsed, compare them
        if (softwareVersionFromIdentification != null && softwareVersionDateFromIdentification != null) {
            if (softwareUpdateVersionNumber != null && softwareUpdateVersionTime != null) {
                // If the SoftwareUpdate IS allowed to update this controller, then ok:
                if (SoftwareUpdateCompatibility.isAllowed(
                        softwareVersionFromIdentification,
                        softwareVersionDateFromIdentification,
                        softwareUpdateVersionNumber,
                        softwareUpdateVersionTime
                        )) {
                    logger.info(controllerState.logPrefix + "controllerSoftwareUpdate_singleDev: Controller has software version "
                            + softwareVersionSingleStringFromIdentification
                            + " vs requested SoftwareUpdate versionNumber=" + softwareUpdateVersionNumber
                            + " versionTime=" + softwareUpdateBuildTimestampString
                            + ", OK");
                } else {
                    logger.warn(controllerState.logPrefix + "controllerSoftwareUpdate_singleDev: Controller has software version "
                            + softwareVersionSingleStringFromIdentification
                            + " which is newer than requested SoftwareUpdate versionNumber=" + softwareUpdateVersionNumber
                            + " versionTime=" + softwareUpdateBuildTimestampString
                            + ", disallowing");
                    throw new SoftwareUpdateDowngradeException();
                }
            } else {
                logger.warn(controllerState.logPrefix + "controllerSoftwareUpdate_singleDev: Controller has software version "
                        + softwareVersionSingleStringFromIdentification
                        + " which cannot be compared to requested SoftwareUpdate versionNumber=" + softwareUpdateVersionNumber
                        + " versionTime=" + softwareUpdateBuildTimestampString
                        + ", allowing");
                // TODO: disallow this if softwareUpdate.filterByDeviceModel=true
            }
        } else {
            logger.warn(controllerState.logPrefix + "controllerSoftwareUpdate_singleDev: Controller has software version "
                    + softwareVersionSingleStringFromIdentification
                    + " which cannot be compared to requested SoftwareUpdate versionNumber=" + softwareUpdateVersionNumber
                    + " versionTime=" + softwareUpdateBuildTimestampString
                    + ", allowing");
            // TODO: disallow this if softwareUpdate.filterByDeviceModel=true
        }

        // Add PushFile states for copying the file to the controller:
        final PushFileState pushFileState = new PushFileState(SpCoreProto.FileCategory.FileCategory_SOFTWARE_UPDATE, softwareUpdate.getFilename(), generateUniqueSoftwareUpdateDestFilename(softwareUpdate.getFilename()), devRef, fullPathAndFilename, PushFileReason.UPGRADE);
        pushFileState.contentHash = softwareUpdate.getContentHash();
        synchronized (controllerState) {
            if (anyConflict(controllerState.pushFiles, pushFileState))
                throw new DevActionBadRequestException("Push file already in progress for devRef=" + pushFileState.devRef + " reason=" + pushFileState.reason);
            controllerState.pushFiles.add(pushFileState);
        }

        scheduleNextControllerStateRunnable_Unconditionally(controllerState, "controllerSoftwareUpdate_singleDev");
        // Mark SOFTWARE_UPDATE active only when the target is this state's own controller
        if (devRef == null)
            dbFacade.changeDevAspectState(controllerState.logPrefix, sessionHolder.getOrOpenSession(), controller, new DevAspectStateDelta[]{new ActivityStateDelta(DevAspect.SOFTWARE_UPDATE, ActivityState.ACTIVE)});
    }

    protected void credReaderSoftwareUpdate_singleDev(@NonNull SessionHolder sessionHolder, CredReader credReader, @NonNull SoftwareUpdateDevActionParams params) throws Exception {
        if (params.getSoftwareUpdate() == null)
            throw new IllegalArgumentException("Missing SoftwareUpdate");
        final SoftwareUpdate softwareUpdate = params.getSoftwareUpdate();
        if (softwareUpdate.getFilename() == null)
            throw new IllegalArgumentException("Missing SoftwareUpdate filename");
        // TODO: check devMod and firmwareType versus current controller
        // TODO: if supersedingSoftwareUpdate, check for compatible state and delete it

        // TODO: we allow the path of the SoftwareUpdate entity to override the
        // default, should folderMgmt allow this?  If a path can be set by the
        // user, it needs security checks.
        final String softwareUpdatePath = NullSafe.isNullOrBlank(softwareUpdate.getPath()) ? SoftwareUpdate.getDefaultPath(softwareUpdate) : softwareUpdate.getPath();
        final File softwareUpdateFolder = new File(daemonGlobals.daemonConfig.getSoftwareUpdateConfig().getSoftwareUpdatePath(), "");
        final File fullPathAndFilename = new File(new File(daemonGlobals.daemonConfig.getSoftwareUpdateConfig().getSoftwareUpdatePath(), softwareUpdatePath), softwareUpdate.getFilename());
        checkInsideFolder(softwareUpdateFolder, fullPathAndFilename);
        if (!fullPathAndFilename.exists())
            throw new Exception("File does not exist: " + fullPathAndFilename.getAbsolutePath());
        // Refuse to push a file whose bytes don't match the expected content hash.
        verifySoftwareUpdateContentHash(softwareUpdate, fullPathAndFilename);

        final ControllerState controllerState = findOnlineControllerStateFor(sessionHolder, credReader);

        logger.info(controllerState.logPrefix + "credReaderSoftwareUpdate_singleDev: name=" + softwareUpdate.getName()
                + " versionNumber=" + softwareUpdate.getVersionNumber()
                + " fullPathAndFilename=" + fullPathAndFilename.getAbsolutePath()
                );

        // This is for CredReaders only, so devRef is guaranteed non-null.
        final EvtDevRef devRef = new EvtDevRef(credReader);

        final DevAspectState devAspectState_PRIMARY = dbFacade.getDevAspectState(sessionHolder.getOrOpenSession(), credReader, DevAspect.PRIMARY, new DevAspectState());
        if (devAspectState_PRIMARY.getFreshCommState() != CommState.ONLINE)
            throw new DevActionBadRequestException("Software update request for offline devRef=" + devRef);
        final DevAspectState devAspectState_SOFTWARE_UPDATE = dbFacade.getDevAspectState(sessionHolder.getOrOpenSession(), credReader, DevAspect.SOFTWARE_UPDATE, new DevAspectState());
        if (devAspectState_SOFTWARE_UPDATE.getFreshActivityState() == ActivityState.ACTIVE)
            throw new DevActionBadRequestException("Software update already in progress for devRef=" + devRef);
        // TODO: add an 'estimated max completion time' field (to configure) and
        // enforce it to reset SOFTWARE_UPDATE=>INACTIVE after a timeout.

        final PushFileState pushFileState = new PushFileState(SpCoreProto.FileCategory.FileCategory_SOFTWARE_UPDATE, softwareUpdate.getFilename(), generateUniqueSoftwareUpdateDestFilename(softwareUpdate.getFilename()), devRef, fullPathAndFilename, PushFileReason.UPGRADE);
        pushFileState.contentHash = softwareUpdate.getContentHash();
        synchronized (controllerState) {
            if (anyConflict(controllerState.pushFiles, pushFileState))
                throw new DevActionBadRequestException("Push file already in progress for devRef=" + pushFileState.devRef + " reason=" + pushFileState.reason);
            controllerState.pushFiles.add(pushFileState);
        }

        scheduleNextControllerStateRunnable_Unconditionally(controllerState, "credReaderSoftwareUpdate_singleDev");
    }

    protected void doorSoftwareUpdate_singleDev(@NonNull SessionHolder sessionHolder, Door door, @NonNull SoftwareUpdateDevActionParams params) throws Exception {
        if (params.getSoftwareUpdate() == null)
            throw new IllegalArgumentException("Missing SoftwareUpdate");
        final SoftwareUpdate softwareUpdate = params.getSoftwareUpdate();
        if (softwareUpdate.getFilename() == null)
            throw new IllegalArgumentException("Missing SoftwareUpdate filename");
        // Refuse a bundle whose model does not match this door's model.
        // A bundle or door without a model is allowed.
        if (softwareUpdate.getDevMod() != null && door.getDevMod() != null
                && !NullSafe.equals(softwareUpdate.getDevMod(), door.getDevMod())) {
            throw new IllegalArgumentException("SoftwareUpdate model " + softwareUpdate.getDevMod()
                    + " (bundle '" + softwareUpdate.getFilename() + "') does not match door model "
                    + door.getDevMod() + " for " + new DevRef(door));
        }
        // TODO: if supersedingSoftwareUpdate, check for compatible state and delete it

        // TODO: we allow the path of the SoftwareUpdate entity to override the
        // default, should folderMgmt allow this?  If a path can be set by the
        // user, it needs security checks.
        final String softwareUpdatePath = NullSafe.isNullOrBlank(softwareUpdate.getPath()) ? SoftwareUpdate.getDefaultPath(softwareUpdate) : softwareUpdate.getPath();
        final File softwareUpdateFolder = new File(daemonGlobals.daemonConfig.getSoftwareUpdateConfig().getSoftwareUpdatePath(), "");
        final File fullPathAndFilename = new File(new File(daemonGlobals.daemonConfig.getSoftwareUpdateConfig().getSoftwareUpdatePath(), softwareUpdatePath), softwareUpdate.getFilename());
        checkInsideFolder(softwareUpdateFolder, fullPathAndFilename);
        if (!fullPathAndFilename.exists())
            throw new Exception("File does not exist: " + fullPathAndFilename.getAbsolutePath());
        // Refuse to push a file whose bytes don't match the expected content hash.
        verifySoftwareUpdateContentHash(softwareUpdate, fullPathAndFilename);

        final ControllerState controllerState = findOnlineControllerStateFor(sessionHolder, door);

        logger.info(controllerState.logPrefix + "doorSoftwareUpdate_singleDev: name=" + softwareUpdate.getName()
                + " versionNumber=" + softwareUpdate.getVersionNumber()
                + " fullPathAndFilename=" + fullPathAndFilename.getAbsolutePath()
                );

        // This is for Doors only, so devRef is guaranteed non-null.
        final EvtDevRef devRef = new EvtDevRef(door);

        final DevAspectState devAspectState_PRIMARY = dbFacade.getDevAspectState(sessionHolder.getOrOpenSession(), door, DevAspect.PRIMARY, new DevAspectState());
        if (devAspectState_PRIMARY.getFreshCommState() != CommState.ONLINE)
            throw new DevActionBadRequestException("Software update request for offline devRef=" + devRef);
        final DevAspectState devAspectState_SOFTWARE_UPDATE = dbFacade.getDevAspectState(sessionHolder.getOrOpenSession(), door, DevAspect.SOFTWARE_UPDATE, new DevAspectState());
        if (devAspectState_SOFTWARE_UPDATE.getFreshActivityState() == ActivityState.ACTIVE)
            throw new DevActionBadRequestException("Software update already in progress for devRef=" + devRef);
        // TODO: add an 'estimated max completion time' field (to configure) and
        // enforce it to reset SOFTWARE_UPDATE=>INACTIVE after a timeout.

        final PushFileState pushFileState = new PushFileState(SpCoreProto.FileCategory.FileCategory_SOFTWARE_UPDATE, softwareUpdate.getFilename(), generateUniqueSoftwareUpdateDestFilename(softwareUpdate.getFilename()), devRef, fullPathAndFilename, PushFileReason.UPGRADE);
        pushFileState.contentHash = softwareUpdate.getContentHash();
        synchronized (controllerState) {
            if (anyConflict(controllerState.pushFiles, pushFileState))
                throw new DevActionBadRequestException("Push file already in progress for devRef=" + pushFileState.devRef + " reason=" + pushFileState.reason);
            controllerState.pushFiles.add(pushFileState);
        }

        scheduleNextControllerStateRunnable_Unconditionally(controllerState, "doorSoftwareUpdate_singleDev");
    }

    @Override
    public boolean supportsCredReaderDeviceFileTransfer() {
        return true;
    }

    @Override
    public boolean supportsCredReaderSoftwareUpdate() {
        return true;
    }

	protected void credReaderDeviceFileTransfer_singleDev(final @NonNull SessionHolder sessionHolder, CredReader credReader, final @NonNull DeviceFileTransferDevActionParams params) throws Exception {
		if (params.getDeviceFile()==null) throw new IllegalArgumentException("Missing DeviceFile");
		DeviceFile deviceFile = params.getDeviceFile();
		if (deviceFile.getFilename()==null) throw new IllegalArgumentException("Missing DeviceFile filename");
		File fullPathAndFilename = new File(new File(daemonGlobals.daemonConfig.getSoftwareUpdateConfig().getSoftwareUpdatePath(), DeviceFile.getDefaultPath(deviceFile)), deviceFile.getFilename());
		// A missing file fails the request before any controller lookup or queuing.
		if (!fullPathAndFilename.exists()) throw new Exception("File does not exist: " + fullPathAndFilename.getAbsolutePath());
		ControllerState controllerState = this.findOnlineControllerStateFor(sessionHolder, credReader);
		logger.info(controllerState.logPrefix + "credReaderDeviceFileTransfer_singleDev: name=" + deviceFile.getName() + " fullPathAndFilename=" + fullPathAndFilename.getAbsolutePath());
		EvtDevRef devRef = new EvtDevRef(credReader);
		DevAspectState devAspectState = this.dbFacade.getDevAspectState(sessionHolder.getOrOpenSession(), credReader, DevAspect.PRIMARY, new DevAspectState());
		if (devAspectState.getFreshCommState() != CommState.ONLINE) throw new DevActionBadRequestException("Device file transfer request for offline devRef=" + devRef);
		DevAspectState devAspectState_DEVICE_FILE_TRANSFER = this.dbFacade.getDevAspectState(sessionHolder.getOrOpenSession(), credReader, DevAspect.DEVICE_FILE_TRANSFER, new DevAspectState());
		// A second transfer is refused while this device's transfer aspect is still ACTIVE.
		if (devAspectState_DEVICE_FILE_TRANSFER.getFreshActivityState() == ActivityState.ACTIVE) throw new DevActionBadRequestException("Device file transfer already in progress for devRef=" + devRef);
		// The device file unid prefixes the name, e.g. unid 42 and "fw.bin" give "42_fw.bin", so
		// files that share a name stay distinct on the device.
		String destFilename = deviceFile.getUnid() + "_" + deviceFile.getFilename();
		PushFileState pushFileState = new PushFileState(SpCoreProto.FileCategory.FileCategory_DEVICE_FILE, deviceFile.getFilename(), destFilename, devRef, fullPathAndFilename, PushFileReason.DEVICE_FILE_TRANSFER);
		pushFileState.externalFileType = deviceFile.getExternalFileType();
		// The conflict check and the add share one lock on controllerState, so two concurrent
		// requests cannot both pass the check and queue clashing pushes.
		synchronized (controllerState) {
			if (anyConflict(controllerState.pushFiles, pushFileState)) throw new DevActionBadRequestException("Push file already in progress for devRef=" + pushFileState.devRef + " reason=" + pushFileState.reason);
			controllerState.pushFiles.add(pushFileState);
		}
		// Scheduling happens outside the lock, once the push is already in the list.
		this.scheduleNextControllerStateRunnable_Unconditionally(controllerState, "credReaderDeviceFileTransfer_singleDev");
	}

	protected void controllerDeviceFileTransfer_singleDev(final @NonNull SessionHolder sessionHolder, Controller controller, final @NonNull DeviceFileTransferDevActionParams params) throws Exception {
		if (params.getDeviceFile()==null) throw new IllegalArgumentException("Missing DeviceFile");
		DeviceFile deviceFile = params.getDeviceFile();
		if (deviceFile.getFilename()==null) throw new IllegalArgumentException("Missing DeviceFile filename");
		File fullPathAndFilename = new File(new File(daemonGlobals.daemonConfig.getSoftwareUpdateConfig().getSoftwareUpdatePath(), DeviceFile.getDefaultPath(deviceFile)), deviceFile.getFilename());
		if (!fullPathAndFilename.exists()) throw new Exception("File does not exist: " + fullPathAndFilename.getAbsolutePath());
		ControllerState controllerState = this.findOnlineControllerStateFor(sessionHolder, controller);
		logger.info(controllerState.logPrefix + "controllerDeviceFileTransfer_singleDev: name=" + deviceFile.getName() + " fullPathAndFilename=" + fullPathAndFilename.getAbsolutePath());
		// devRef stays null when the target is the connected controller itself
		boolean local = NullSafe.equals(controller.getUnid(), controllerState.controllerUnid);
		EvtDevRef devRef;
		if (local) {
			devRef = null;
		} else {
			devRef = new EvtDevRef(controller);
		}
		// The local controller skips the PRIMARY comm-state check; only a remote device must
		// report ONLINE.
		if (devRef != null) {
			DevAspectState devAspectState = this.dbFacade.getDevAspectState(sessionHolder.getOrOpenSession(), controller, DevAspect.PRIMARY, new DevAspectState());
			if (devAspectState.getFreshCommState() != CommState.ONLINE) throw new DevActionBadRequestException("Device file transfer request for offline devRef=" + devRef);
		}
		DevAspectState devAspectState_DEVICE_FILE_TRANSFER = this.dbFacade.getDevAspectState(sessionHolder.getOrOpenSession(), controller, DevAspect.DEVICE_FILE_TRANSFER, new DevAspectState());
		if (devAspectState_DEVICE_FILE_TRANSFER.getFreshActivityState() == ActivityState.ACTIVE) throw new DevActionBadRequestException("Device file transfer already in progress for devRef=" + devRef);
		String destFilename = deviceFile.getUnid() + "_" + deviceFile.getFilename();
		PushFileState pushFileState = new PushFileState(SpCoreProto.FileCategory.FileCategory_DEVICE_FILE, deviceFile.getFilename(), destFilename, devRef, fullPathAndFilename, PushFileReason.DEVICE_FILE_TRANSFER);
		pushFileState.externalFileType = deviceFile.getExternalFileType();
		// The conflict check and the add share one lock on controllerState, so two concurrent
		// requests cannot both pass the check and queue clashing pushes.
		synchronized (controllerState) {
			if (anyConflict(controllerState.pushFiles, pushFileState)) throw new DevActionBadRequestException("Push file already in progress for devRef=" + pushFileState.devRef + " reason=" + pushFileState.reason);
			controllerState.pushFiles.add(pushFileState);
		}
		this.scheduleNextControllerStateRunnable_Unconditionally(controllerState, "controllerDeviceFileTransfer_singleDev");
		// Only a transfer to the connected controller itself marks its DEVICE_FILE_TRANSFER aspect
		// ACTIVE here, after the push is queued. A remote device gets no such mark in this method,
		// so its in-progress check above relies on state set elsewhere.
		if (devRef == null) {
			this.dbFacade.changeDevAspectState(controllerState.logPrefix, sessionHolder.getOrOpenSession(), controller, new DevAspectStateDelta[] {new ActivityStateDelta(DevAspect.DEVICE_FILE_TRANSFER, ActivityState.ACTIVE)});
		}
	}

	protected void controllerRestoreBackup_singleDev(final @NonNull SessionHolder sessionHolder, Controller controller, RestoreBackupDevActionParams args) throws Exception {
		String path = args.getPath();
		if (NullSafe.isNullOrBlank(path)) throw new DevActionBadRequestException("no path");
		// Paths that backtrack are rejected before being resolved against the backup upload
		// directory.
		if (HTTP.backtracking(path)) throw new DevActionBadRequestException("Backtracking: " + path);
		File f = this.getControllerBackupUploadDestFile(controller, path);
		if (!f.exists()) throw new Exception("Does not exist: " + f.getPath());
		// A backup restore carries no destination filename and no devRef.
		PushFileState pushFileState = new PushFileState(SpCoreProto.FileCategory.FileCategory_BACKUP, path, /* destFilename */ null, /* devRef */ null, f, PushFileReason.RESTORE_BACKUP);
		ControllerState controllerState = this.findOnlineControllerStateFor(sessionHolder, controller);
		// The conflict check and the add share one lock on controllerState, so two concurrent
		// requests cannot both pass the check and queue clashing pushes.
		synchronized (controllerState) {
			if (anyConflict(controllerState.pushFiles, pushFileState)) throw new DevActionBadRequestException("Push file already in progress for devRef=" + pushFileState.devRef + " reason=" + pushFileState.reason);
			controllerState.pushFiles.add(pushFileState);
		}
		this.scheduleNextControllerStateRunnable_Unconditionally(controllerState, "controllerRestoreBackup_singleDev");
	}

	/**
	 * Runs a takeover for one controller, identified by controllerUnid.
	 */
	class SecondaryIncomingStateTakeoverRunnable implements Runnable {

		private final int controllerUnid;

		private final String logPrefix;

		/**
		 * Connection timeout of 20 s and socket timeout of 10 s.
		 */
		static final int CONNECTION_TIMEOUT_MILLIS = 20000;
		static final int SOCKET_TIMEOUT_MILLIS = 10000;

		public SecondaryIncomingStateTakeoverRunnable(int controllerUnid, String logPrefix) {
			this.controllerUnid = controllerUnid;
			this.logPrefix = logPrefix;
		}

		@Override
		public void run() {
			try {
				// Once stopping is set, the run returns without doing any work.
				if (stopping) return;
				runSafe();
			} catch (Exception e) {
				logger.error(this.logPrefix + "SecondaryIncomingStateTakeoverRunnable: " + e, e);
			}
		}

		void runSafe() {
			SecondaryIncomingState secondaryIncomingState = getSecondaryIncomingState(controllerUnid);

			// if null, may have been identified by another thread
			if (secondaryIncomingState == null) {
				return;
			}

			if (!secondaryIncomingState.takeover) {
				// already identified by another thread
				return;
			}

			// if configured for secure connection
			boolean https;
			if (driverConfig.getSecondaryTakeoverUseHTTPS() == null) {
				https = DEFAULT_SECONDARY_TAKEOVER_USE_HTTPS;
			} else {
				https = driverConfig.getSecondaryTakeoverUseHTTPS().booleanValue();
			}

			// if configured to verify certificate
			boolean validateCert;
			if (!https) {
				// not applicable
				validateCert = false;
			} else if (driverConfig.getSecondaryTakeoverValidateCert() == null) {
				// not configured, use default
				if (logger.isDebugEnabled()) {
					logger.debug(secondaryIncomingState.logPrefix + "driverConfig.getSecondaryTakeoverValidateCert() == null; using default=false");
				}
				validateCert = DEFAULT_SECONDARY_TAKEOVER_VALIDATE_CERT;
			} else {
				// configured, so use value
				if (logger.isDebugEnabled()) {
					logger.debug(secondaryIncomingState.logPrefix + "Using driverConfig.getSecondaryTakeoverValidateCert().booleanValue()=" + driverConfig.getSecondaryTakeoverValidateCert());
				}
				validateCert = driverConfig.getSecondaryTakeoverValidateCert();
			}

			if (https) {
				if (logger.isDebugEnabled()) {
					logger.debug(secondaryIncomingState.logPrefix + "validateCert is " + validateCert);
				}
			} else {
				if (logger.isDebugEnabled()) {
					logger.debug(secondaryIncomingState.logPrefix + "https is " + https);
				}
			}

			int port;

			if (secondaryIncomingState.getPort() != null) {
				port = secondaryIncomingState.getPort().intValue();
			} else {
				if (https) {
					port = DEFAULT_PORT_HTTPS;
				} else {
					port = DEFAULT_PORT_HTTP;
				}
			}

			String address = secondaryIncomingState.getAddress();

			if (NullSafe.isNullOrBlank(address)) {
				if (logger.isDebugEnabled()) {
					logger.debug(secondaryIncomingState.logPrefix + "SecondaryIncomingStateTakeoverRunnable.run: no address, skipping");
				}
				return;
			} else if (logger.isDebugEnabled()) {
				logger.debug(secondaryIncomingState.logPrefix + "SecondaryIncomingStateTakeoverRunnable.run: " + address + ":" + port + " https=" + https);
			}

			// default to rescheduling the takeover attempt
			boolean reschedule = true;

			try {
				do {
					// if secondary state or driver stopping
					if (secondaryIncomingState.stopping || stopping) {
						logger.info(secondaryIncomingState.logPrefix + "SecondaryIncomingStateTakeoverRunnable.run: stopping=true, returning");
						return;
					}

					// already fully connected
					if (getControllerState(controllerUnid) != null) {
						if (logger.isDebugEnabled()) {
							logger.debug(secondaryIncomingState.logPrefix + "already fully connected, not rescheduling");
						}

						// already associated with driver, is fully accessible for read/write
						return;
					}

					// we determine the appropriate IP Address to connect on
					InetAddress secondaryIncomingConnectionAddress = LocalAddressFinder.getBestLocalAddress(address, driverConfig.getSecondaryConnectToAddress());

					// configured secondary address
					String secondaryConnectToAddress_Secondary = driverConfig.getSecondaryConnectToAddress_Secondary();

					String username = "primary";

					String password = "PLACEHOLDER_PASSWORD";

					// Niagara variant serves the API under a base path
					String takeoverBasePath;
					if (secondaryIncomingState.getDevMod() == DevMod.IO_CONTROLLER_Z9_SPCORE_NIAGARA) {
						takeoverBasePath = "z9open";
					} else {
						takeoverBasePath = null;
					}

					HttpClient httpClient = createHttpClient(https, validateCert, port);

					// no sessionToken yet
					JsonApi_SpCore api = new JsonApi_SpCore(address, port, https, null, null, takeoverBasePath);

					// bind the client
					api.bind(httpClient);

					boolean authenticated = false;
					String sessionToken = null;

					String timeZone;
					boolean ignoreDaylightSavings;
					boolean supportsIgnoreDaylightSavings;
					Long controllerDateTimeMillis;

					String authenticateUrl = null;
					String authenticateResponseRaw = null;

					// we now need to obtain the sessionToken
					try {
						Map<String, String> params = new HashMap<>();
						params.put("username", "primary");
						params.put("password", "PLACEHOLDER_PASSWORD");

						params.put("apiClientType", "" + ApiClientType.API.ordinal());

						authenticateUrl = api.buildUrl("authenticate", params);

						authenticateResponseRaw = api.invoke(authenticateUrl);

						JSONObject authenticationResult = new JSONObject(authenticateResponseRaw);
						// the response as logged, here or on a later failure, carries no token
						if (authenticationResult.has("sessionToken")) {
							authenticateResponseRaw = new JSONObject(authenticateResponseRaw).put("sessionToken", "********").toString();
						}
						if (logger.isDebugEnabled()) {
							logger.debug(secondaryIncomingState.logPrefix + "result of authenticate: " + authenticateResponseRaw);
						}

						// do not accept empty or null response as authenticated
						authenticated = authenticationResult.getBoolean("authenticated");
						if (!authenticated) {
							throw new Exception("not authenticated");
						}

						// controller provides sessionToken
						sessionToken = authenticationResult.getString("sessionToken");
						if (sessionToken == null) {
							throw new Exception("no sessionToken");
						}

						if (logger.isDebugEnabled()) {
							logger.debug(secondaryIncomingState.logPrefix + "authenticated, sessionToken: " + "********");
						}

						timeZone = authenticationResult.getString("timeZone");
						if (logger.isDebugEnabled()) {
							logger.debug(secondaryIncomingState.logPrefix + "authenticated, timeZone: " + timeZone);
						}

						if (authenticationResult.has("ignoreDaylightSavings")) {
							ignoreDaylightSavings = authenticationResult.getBoolean("ignoreDaylightSavings");
							supportsIgnoreDaylightSavings = true;
						} else {
							ignoreDaylightSavings = false;
							supportsIgnoreDaylightSavings = false;
						}

						String dateTime = authenticationResult.getString("dateTime");
						controllerDateTimeMillis = Dates.parseIsoDateTime(dateTime).getTime();
						if (logger.isDebugEnabled()) {
							logger.debug(secondaryIncomingState.logPrefix + "authenticated, timeZone=" + timeZone + " dateTime=" + dateTime);
						}

						// for controller; avoid requiring sessionToken for each request
						Map<String, String> additionalHeaderProperties = new HashMap<>();
						additionalHeaderProperties.put("sessionToken", sessionToken);
						sessionToken = null;
						api.getAdditionalHeaderProperties().putAll(additionalHeaderProperties);

						if (secondaryIncomingState.getDevMod() == null) {
							throw new Exception("Cannot takeover secondary controller without DevMod");
						}

						if (secondaryIncomingState.getDevUse() == null) {
							throw new Exception("Cannot takeover secondary controller without DevUse");
						}

						if (!authenticationResult.has("evtDevRef")) {
							throw new Exception("AuthenticationResult missing: evtDevRef");
						}

						JSONObject evtDevRef = authenticationResult.getJSONObject("evtDevRef");

						if (!evtDevRef.has("devMod")) {
							throw new Exception("EvtDevRef missing: devMod");
						}

						int devModOrdinal = evtDevRef.getInt("devMod");

						// if the controller does not report the expected DevMod
						if (devModOrdinal != secondaryIncomingState.getDevMod().ordinal()) {
							throw new Exception("Expected DevMod: " + secondaryIncomingState.getDevMod().ordinal() + " received: " + devModOrdinal);
						}

						if (!evtDevRef.has("devUse")) {
							throw new Exception("EvtDevRef missing: devUse");
						}
						int devUseOrdinal = evtDevRef.getInt("devUse");

						if (devUseOrdinal != DevUse.IO_CONTROLLER_SECONDARY.ordinal()) {
							throw new Exception("Expected DevUse: " + DevUse.IO_CONTROLLER_SECONDARY.ordinal() + " received: " + devUseOrdinal);
						}
					} catch (Exception e) {

						String urlStr;
						if (authenticateUrl != null) {
							urlStr = HTTP.censorUrl(authenticateUrl);
						} else {
							urlStr = "<url not built>";
						}

						String responseStr;
						if (authenticateResponseRaw != null) {
							responseStr = "; response[" + authenticateResponseRaw.length() + " chars]: " + Strings.truncate(authenticateResponseRaw, 500);
						} else {
							responseStr = "";
						}

						String exceptionStr = "" + e;

						boolean logFailureDetailsAtWarn;

						if (!NullSafe.equals(exceptionStr, secondaryIncomingState.lastAuthenticateExceptionStr)) {
							logFailureDetailsAtWarn = true;

							secondaryIncomingState.lastAuthenticateExceptionStr = "" + e;
						} else {
							logFailureDetailsAtWarn = false;
						}

						if (logFailureDetailsAtWarn) {
							logger.warn(secondaryIncomingState.logPrefix + "Failed to authenticate at " + urlStr + ": " + exceptionStr + responseStr);
						} else {
							if (logger.isDebugEnabled()) {
								logger.debug(secondaryIncomingState.logPrefix + "Failed to authenticate at " + urlStr + ": " + exceptionStr + responseStr);
							}
						}

						// we did not authenticate
						break;
					}

					// successfully connected, so if this exception occurs again, we will treat it as a new issue
					secondaryIncomingState.lastAuthenticateExceptionStr = null;

					Map<String, String> sessionTokenParams = new HashMap<>();
					if (sessionToken != null) {
						sessionTokenParams.put("sessionToken", sessionToken);
					}

					if (secondaryIncomingState.stopping || stopping) {
						logger.info(secondaryIncomingState.logPrefix + "SecondaryIncomingStateTakeoverRunnable.run: stopping=true, returning");
						break;
					}

					DbMetadata dbMetadata = new DbMetadata();

					do {
						Map<String, String> params = new HashMap<>();
						if (sessionToken != null) {
							params.put("sessionToken", sessionToken);
						}

						String dbMetadataUrl = api.buildUrl("dbMetadata/list", params);

						JSONObject dbMetadataListResult = api.invoke_ReturnJSONObject(dbMetadataUrl);

						JSONArray instanceList = dbMetadataListResult.getJSONArray("instanceList");
						if (instanceList.isEmpty()) {
							// not found
							break;
						}

						JSONObject instance = instanceList.getJSONObject(0);

						if (instance.has("unid")) {
							dbMetadata.setUnid(instance.getInt("unid"));
						}

						if (!instance.has("keyValuePairs")) {
							// has no keyValuePairs
							break;
						}

						JSONArray keyValuePairs = instance.getJSONArray("keyValuePairs");

						for (int j = 0; j < keyValuePairs.length(); j++) {
							JSONObject kvpJson = keyValuePairs.getJSONObject(j);

							KeyValuePair kvp = new KeyValuePair();

							if (kvpJson.has("keyStr")) {
								kvp.setKeyStr(kvpJson.getString("keyStr"));
							}
							if (kvpJson.has("valueStr")) {
								kvp.setValueStr(kvpJson.getString("valueStr"));
							}

							dbMetadata.getKeyValuePairs().add(kvp);
						}
					} while (false);

					for (KeyValuePair kvp : dbMetadata.getKeyValuePairs()) {
						if (logger.isDebugEnabled()) {
							logger.debug(secondaryIncomingState.logPrefix + "DbMetadata: " + kvp.getKeyStr() + "=" + (censorDbMetadata(kvp.getKeyStr()) ? "********" : kvp.getValueStr()));
						}
					}

					Map<String, String> dbMetadataKeyValuePairsAsMap = new HashMap<>();
					for (KeyValuePair kvp : dbMetadata.getKeyValuePairs()) {
						dbMetadataKeyValuePairsAsMap.put(kvp.getKeyStr(), kvp.getValueStr());
					}

					if (secondaryIncomingState.stopping || stopping) {
						logger.info(secondaryIncomingState.logPrefix + "SecondaryIncomingStateTakeoverRunnable.run: stopping=true, returning");
						break;
					}

					do {
						String key = "config.id";
						String configId = dbMetadataKeyValuePairsAsMap.get(key);
						if (configId == null) {
							throw new Exception("missing: " + key);
						}

						String brand = dbMetadataKeyValuePairsAsMap.get(DbMetadataKey.BUILD_BRAND.value);

						if (LicenseFacade.isBlacklisted(brand, configId)) {
							logger.warn(secondaryIncomingState.logPrefix + "onIdentification: blacklisted: " + "brand=" + brand + " configId=" + configId);

							throw new BlacklistLicenseException("Blacklisted: " + configId);
						}

						// if we have not discovered macaddress yet
						if (NullSafe.isNullOrBlank(secondaryIncomingState.getMacAddress())) {
							if (logger.isDebugEnabled()) {
								logger.debug(secondaryIncomingState.logPrefix + "!secondaryIncomingState.controller.has_macaddress(), configId: " + configId);
							}

							secondaryIncomingState.setController(updateMacAddress(secondaryIncomingState.logPrefix, configId, secondaryIncomingState.controllerUnid));
						} else {
							// retrieved macaddress and configId
							if (NullSafe.equals(configId, secondaryIncomingState.getMacAddress())) {
								// the secondary config.id is correct
								if (logger.isDebugEnabled()) {
									logger.debug(secondaryIncomingState.logPrefix + "configId matches secondaryIncomingState.controller.macaddress(): " + configId);
								}
							} else {
								logger.warn(secondaryIncomingState.logPrefix + "configId != secondaryIncomingState.controller.macaddress(), configId=" + configId + " macAddress=" + secondaryIncomingState.getMacAddress());
								throw new Exception("configId != secondaryIncomingState.controller.macaddress()");
							}
						}

						// how controller was flashed
						key = "config.spCoreDevUse";
						String spCoreDevUse = dbMetadataKeyValuePairsAsMap.get(key);
						if (spCoreDevUse == null) {
							throw new Exception("missing: " + key);
						} else if (NullSafe.equals(spCoreDevUse, "" + DevUse.IO_CONTROLLER_SECONDARY)) {
							if (logger.isDebugEnabled()) {
								logger.debug(secondaryIncomingState.logPrefix + "spCoreDevUse matches " + DevUse.IO_CONTROLLER_SECONDARY);
							}
						} else if (NullSafe.equals(spCoreDevUse, "IO_CONTROLLER_SLAVE")) {
							// legacy name, accepted as well
							if (logger.isDebugEnabled()) {
								logger.debug(secondaryIncomingState.logPrefix + "spCoreDevUse matches " + DevUse.IO_CONTROLLER_SECONDARY);
							}
						} else {
							throw new Exception("spCoreDevUse != " + DevUse.IO_CONTROLLER_SECONDARY + ": " + spCoreDevUse);
						}

						break;
					} while (false);

					// if secondary should have password
					if (secondaryIncomingState.syncConfig != null && secondaryIncomingState.syncConfig.autoSetPassword) {
						// if the secondary does not have a password set
						if (NullSafe.isNullOrBlank(secondaryIncomingState.getPassword())) {
							logger.info(secondaryIncomingState.logPrefix + "No password, generating one");

							String newPassword = UUID.randomUUID().toString();

							Session session = dbFacade.openSessionNoCache();
							try {
								DbFacade.beginTransactionIfNotActive(session);

								Controller controllerReloaded = session.get(Controller.class, secondaryIncomingState.controllerUnid);

								if (controllerReloaded == null) {
									// controller not found, should never happen
									logger.warn(secondaryIncomingState.logPrefix + "SecondaryIncomingStateTakeoverRunnable.run: Controller not found in db, cannot set password: " + secondaryIncomingState.controllerUnid);
									break;
								}

								ControllerConfig reloadedCc = controllerReloaded.getControllerConfig();

								if (reloadedCc == null) {
									logger.warn(secondaryIncomingState.logPrefix
										+ "SecondaryIncomingStateTakeoverRunnable.run: Controller has no ControllerConfig, skipping config-dependent work: "
										+ new ControllerRef(controllerReloaded));
								} else if (!NullSafe.isNullOrBlank(reloadedCc.getPassword())) {
									// already set
									logger.warn(secondaryIncomingState.logPrefix + "Password already set for " + new ControllerRef(controllerReloaded) + " to " + "********");
								} else {
									fullyLoad(controllerReloaded);

									reloadedCc.setPassword(newPassword);

									if (logger.isDebugEnabled()) {
										logger.debug(secondaryIncomingState.logPrefix + "SecondaryIncomingStateTakeoverRunnable.run: updating password to random: " + "********");
									}

									controllerReloaded.setVersion(controllerReloaded.getVersion() == null ? 0 : controllerReloaded.getVersion().intValue() + 1);

									session.update(controllerReloaded);

									DbFacade.flushAndCommit(session);
								}

								secondaryIncomingState.setController(controllerReloaded);
							} finally {
								dbFacade.closeSession(session);
							}
						}
					}

					boolean alreadySet = false;

					String key = "config.hostAddress";
					String value = secondaryIncomingConnectionAddress.getHostAddress();
					if (!DbFacade.addToOrUpdateDbMetadata(key, value, dbMetadataKeyValuePairsAsMap, dbMetadata, secondaryIncomingState.logPrefix)) {
						alreadySet = true;
					}

					// configuration in driver
					if (!NullSafe.isNullOrBlank(secondaryConnectToAddress_Secondary)) {
						key = "config.hostAddress_Secondary";
						value = secondaryConnectToAddress_Secondary;
						if (!DbFacade.addToOrUpdateDbMetadata(key, value, dbMetadataKeyValuePairsAsMap, dbMetadata, secondaryIncomingState.logPrefix)) {
							alreadySet = true;
						}
					}

					key = DbMetadataKey.SETUP_WIZARD_RUN.value;
					value = "true";
					DbFacade.addToOrUpdateDbMetadata(key, value, dbMetadataKeyValuePairsAsMap, dbMetadata, secondaryIncomingState.logPrefix);

					if (!NullSafe.isNullOrBlank(secondaryIncomingState.getPassword())) {
						key = "config.hostDriverIncomingPassword";
						value = secondaryIncomingState.getPassword();

						DbFacade.addToOrUpdateDbMetadata(key, value, dbMetadataKeyValuePairsAsMap, dbMetadata, secondaryIncomingState.logPrefix);
						logger.info(secondaryIncomingState.logPrefix + "SecondaryIncomingStateTakeoverRunnable.run: updating hostDriverIncomingPassword to: " + "********");

						key = "config.hostDriverOutgoingPassword";
						value = secondaryIncomingState.getPassword();

						DbFacade.addToOrUpdateDbMetadata(key, value, dbMetadataKeyValuePairsAsMap, dbMetadata, secondaryIncomingState.logPrefix);
						logger.info(secondaryIncomingState.logPrefix + "SecondaryIncomingStateTakeoverRunnable.run: updating hostDriverOutgoingPassword to: " + "********");
					}

					String targetTimeZone;
					boolean targetIgnoreDaylightSavings;
					boolean timeZoneMatchesTarget;
					if (secondaryIncomingState.syncConfig.setTimeZone) {
						// identify target timezone

						if (!NullSafe.isNullOrBlank(secondaryIncomingState.getTimeZone())) {
							if (supportsIgnoreDaylightSavings) {
								targetTimeZone = secondaryIncomingState.getTimeZone();
								targetIgnoreDaylightSavings = NullSafe.equals(secondaryIncomingState.getIgnoreDaylightSavings(), Boolean.TRUE);
							} else {
								// simulate ignoreDaylightSavings by changing the time zone id
								targetTimeZone = TimeZones.getEffectiveTimeZone(secondaryIncomingState.getTimeZone(), NullSafe.equals(secondaryIncomingState.getIgnoreDaylightSavings(), Boolean.TRUE));
								targetIgnoreDaylightSavings = false;
							}
						} else {
							// use this server's timezone
							targetTimeZone = getLocalTimeZoneId();
							targetIgnoreDaylightSavings = false;
						}

						targetTimeZone = SpCoreDriverHelper.mapTimeZoneIdToControllerPreferred(targetTimeZone);

						// if controller is set to expected time zone
						timeZoneMatchesTarget = NullSafe.equals(timeZone, targetTimeZone) && ignoreDaylightSavings == targetIgnoreDaylightSavings;

						if (!timeZoneMatchesTarget) {
							logger.info(secondaryIncomingState.logPrefix + "SecondaryIncomingStateTakeoverRunnable.run: target and secondary controller time zone differ: secondaryTimeZone=" + timeZone + " (ignoreDaylightSavings=" + ignoreDaylightSavings + ")" + "  targetTimeZone=" + targetTimeZone + " (ignoreDaylightSavings=" + targetIgnoreDaylightSavings + ")");
						} else if (logger.isDebugEnabled()) {
							logger.debug(secondaryIncomingState.logPrefix + "SecondaryIncomingStateTakeoverRunnable.run: target and secondary controller time zone already match: " + targetTimeZone + " (ignoreDaylightSavings=" + targetIgnoreDaylightSavings + ")");
						}
					} else {
						// not configured to set time zone; keep the secondary's

						targetTimeZone = timeZone;
						targetIgnoreDaylightSavings = ignoreDaylightSavings;
						timeZoneMatchesTarget = true;

						if (logger.isDebugEnabled()) {
							logger.debug(secondaryIncomingState.logPrefix + "Not configured to set time zone: " + "secondaryTimeZone=" + timeZone + " (ignoreDaylightSavings=" + ignoreDaylightSavings + ")");
						}
					}

					// absolute difference in milliseconds between controller and this server
					long primaryDateTimeMillis = System.currentTimeMillis();
					long diffDateTimeAbsMillis;
					if (controllerDateTimeMillis > primaryDateTimeMillis) {
						diffDateTimeAbsMillis = controllerDateTimeMillis - primaryDateTimeMillis;
					} else {
						diffDateTimeAbsMillis = primaryDateTimeMillis - controllerDateTimeMillis;
					}

					// one minute margin
					boolean timeMillisMatchPrimary = diffDateTimeAbsMillis <= SET_SECONDARY_TIME_DIFF_THRESHOLD_MILLIS;

					boolean alreadySecondaryForThisPrimary = alreadySet && timeZoneMatchesTarget;

					if (alreadySecondaryForThisPrimary) {
						if (logger.isDebugEnabled()) {
							logger.debug(secondaryIncomingState.logPrefix + "alreadySecondaryForThisPrimary=true, not updating");
						}

						// nothing to reconfigure; end the session
						api.invoke(api.buildUrl("terminate", sessionTokenParams));

						break;
					}

					// we want it to start using this secondary
					logger.info(secondaryIncomingState.logPrefix + "alreadySecondaryForThisPrimary=false, updating");

					try {
						if (logger.isDebugEnabled()) {
							logger.debug(logPrefix + "Requesting identity certificate");
						}
						byte[] bytes = api.invoke_ReturnBytes(api.buildUrl("keys/identity/download/cert.crt", sessionTokenParams));
						if (bytes == null || bytes.length == 0) {
							throw new Exception("No bytes received from download request");
						}
						String bytesAsString = new String(bytes, StandardCharsets.US_ASCII);
						if (!bytesAsString.contains("-----BEGIN CERTIFICATE-----")) {
							logger.warn(logPrefix + "identity certificate bytes as string:\n" + bytesAsString);
							throw new Exception("identity certificate not valid");
						}
					} catch (Exception e) {
						logger.warn(logPrefix + "unable to obtain identity certificate from secondary: " + e);
					}

					if (crtFile == null) {
						logger.warn(secondaryIncomingState.logPrefix + "no .crt file, not sending to secondary.");
					} else if (!crtFile.exists()) {
						logger.warn(secondaryIncomingState.logPrefix + ".crt file " + crtFile.getPath() + "does not exist, not sending to secondary.");
					} else {

						try {
							String crtContents = Streams.readAllFromFileToString(crtFile, "US-ASCII");

							MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

							ByteArrayBody fileBody = new ByteArrayBody(crtContents.getBytes(), "application/x-x509-ca-cert", "cert.crt");

							entity.addPart("file", fileBody);

							logger.info(secondaryIncomingState.logPrefix + "Sending .crt file");
							api.postEntity_ReturnJSONObject(api.buildUrl("keys/spcore_upstream/upload", sessionTokenParams), entity);

							// update dbMetadata
							DbFacade.addToOrUpdateDbMetadata("config.hostDriverValidateCert", "true", dbMetadataKeyValuePairsAsMap, dbMetadata, secondaryIncomingState.logPrefix);
						} catch (Exception e) {
							logger.warn(secondaryIncomingState.logPrefix + "unable to send .crt file to secondary: " + e, e);
						}
					}

					Map<String, String> params = new HashMap<>();
					if (sessionToken != null) {
						params.put("sessionToken", sessionToken);
					}

					int index = 0;
					for (KeyValuePair kvp : dbMetadata.getKeyValuePairs()) {
						params.put("keyValuePairs[" + index + "].keyStr", kvp.getKeyStr());
						params.put("keyValuePairs[" + index + "].valueStr", kvp.getValueStr());

						index++;
					}

					api.invoke_ReturnJSONObject(api.buildUrl("dbMetadata/update/" + dbMetadata.getUnid(), params));

					// validate config
					api.invoke_ReturnJSONObject(api.buildUrl("dbMetadata/list", sessionTokenParams));

					// set time zone and/or time if needed
					if (secondaryIncomingState.syncConfig.setTimeZone && !timeZoneMatchesTarget
							|| secondaryIncomingState.syncConfig.setTime && !timeMillisMatchPrimary) {
						DateTime localDateTime = new DateTime();

						logger.info(secondaryIncomingState.logPrefix + "SecondaryIncomingStateTakeoverRunnable.run: setting timeZone=" + targetTimeZone + " ignoreDaylightSavings=" + targetIgnoreDaylightSavings + " localDateTime=" + localDateTime);

						params = new HashMap<>();
						if (sessionToken != null) {
							params.put("sessionToken", sessionToken);
						}

						if (secondaryIncomingState.syncConfig.setTimeZone) {
							params.put("timeZone", targetTimeZone);

							// if secondary controller supports
							if (supportsIgnoreDaylightSavings) {
								params.put("ignoreDaylightSavings", targetIgnoreDaylightSavings ? "true" : "false");
							}
						}

						if (secondaryIncomingState.syncConfig.setTime) {
							params.put("dateTime_year", "" + localDateTime.getYear());
							params.put("dateTime_month", "" + localDateTime.getMonthOfYear());
							params.put("dateTime_day", "" + localDateTime.getDayOfMonth());
							params.put("dateTime_hour", "" + localDateTime.getHourOfDay());
							params.put("dateTime_minute", "" + localDateTime.getMinuteOfHour());
							params.put("dateTime_second", "" + localDateTime.getSecondOfMinute());
						}

						// restart is performed separately below
						params.put("restart", "0");

						api.invoke_ReturnJSONObject(api.buildUrl("time/update", params));
					}

					String bootIdBefore = api.invoke(api.buildUrl("bootId", sessionTokenParams));

					if (logger.isDebugEnabled()) {
						logger.debug(secondaryIncomingState.logPrefix + "bootIdBefore: " + bootIdBefore);
					}

					// sending license with restart=false; controller restarts by itself when needed
					boolean licenseUploadTriggeredRestart = false;
					List<SerializableDevLicense> devLicenses = secondaryIncomingState.getDevLicenses();
					if (devLicenses != null && !devLicenses.isEmpty()) {
						logger.info(secondaryIncomingState.logPrefix + "Sending licenses: " + devLicenses.size());

						for (SerializableDevLicense devLicense : devLicenses) {
							try {
								byte[] licenseBytes = devLicense.getRawLicenseBytes();
								String filename = licenseStringToFilename(licenseBytes);

								if (licenseUploadTriggeredRestart) {
									logger.warn(secondaryIncomingState.logPrefix + "Previous license upload triggered restart, Not sending license, filename=" + filename + " contents=" + new String(licenseBytes));
									continue;
								}

								if (logger.isDebugEnabled()) {
									logger.debug(secondaryIncomingState.logPrefix + "Sending license, filename=" + filename + " contents=" + new String(licenseBytes));
								}

								MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

								ByteArrayBody fileBody = new ByteArrayBody(licenseBytes, "application/binary", filename);

								entity.addPart("file", fileBody);

								params = new HashMap<>();
								params.putAll(sessionTokenParams);

								params.put("restart", "false");

								JSONObject licenseUploadResult = api.postEntity_ReturnJSONObject(api.buildUrl("license/upload", params), entity);

								if (logger.isDebugEnabled()) {
									logger.debug(secondaryIncomingState.logPrefix + "result of license upload: " + licenseUploadResult);
								}

								boolean restarting = licenseUploadResult.getBoolean("restarting");

								logger.info(secondaryIncomingState.logPrefix + "After sending license, restarting=" + restarting);

								// if license upload triggers restart, do not send any further licenses
								if (restarting) {
									licenseUploadTriggeredRestart = true;
								}
							} catch (Exception e) {
								logger.warn(secondaryIncomingState.logPrefix + "unable to send license to secondary: " + e, e);
							}
						}
					}

					if (licenseUploadTriggeredRestart) {
						logger.info(secondaryIncomingState.logPrefix + "Not performing explicit restart, because license upload triggered it");
					} else {
						logger.info(secondaryIncomingState.logPrefix + "Performing explicit restart");

						api.invoke(api.buildUrl("restart", sessionTokenParams));
					}

					logger.info(secondaryIncomingState.logPrefix + "Waiting for bootId to change from: " + bootIdBefore);

					// 30 seconds
					int attempts = TAKEOVER_WAIT_FOR_BOOT_ID_CHANGE_TIMEOUT_SECS;

					boolean changed = false;

					for (int i = 0; i < attempts; i++) {
						// if driver stopping
						if (secondaryIncomingState.stopping || stopping) {
							logger.info(secondaryIncomingState.logPrefix + "SecondaryIncomingStateTakeoverRunnable.run: stopping=true, returning");
							return;
						}

						Thread.sleep(1000);

						// if driver stopping
						if (secondaryIncomingState.stopping || stopping) {
							logger.info(secondaryIncomingState.logPrefix + "SecondaryIncomingStateTakeoverRunnable.run: stopping=true, returning");
							return;
						}

						try {
							String bootIdAfter = api.invoke(api.buildUrl("bootId", sessionTokenParams));

							if (logger.isDebugEnabled()) {
								logger.debug(secondaryIncomingState.logPrefix + "bootIdAfter: " + bootIdAfter);
							}

							if (NullSafe.equals(bootIdAfter, bootIdBefore)) {
								// keep waiting
								continue;
							} else {
								changed = true;
								logger.info(secondaryIncomingState.logPrefix + "bootId changed from " + bootIdBefore + " -> " + bootIdAfter);
								break;
							}
						} catch (Exception e) {
							// wait for startup; not an error here
							logger.info(secondaryIncomingState.logPrefix + e);
						}
					}

					if (!changed) {
						throw new Exception("Timeout waiting for bootId to change");
					}

					logger.info(secondaryIncomingState.logPrefix + "Takeover complete.");
				} while (false);
			} catch (IOException e) {
				logger.warn(secondaryIncomingState.logPrefix + "SecondaryIncomingStateTakeoverRunnable.run: IOException: " + e);

			} catch (Exception e) {
				logger.warn(secondaryIncomingState.logPrefix + "SecondaryIncomingStateTakeoverRunnable.run: Exception: " + e, e);

			} finally {

				if (logger.isDebugEnabled()) {
					logger.debug(secondaryIncomingState.logPrefix + "SecondaryIncomingStateTakeoverRunnable.run: " + address + ":" + port + ": complete, reschedule=" + reschedule);
				}

				if (stopping || secondaryIncomingState.stopping) {
					return;
				}

				if (reschedule) {
					if (secondaryIncomingState.takeover) {
						if (NullSafe.equals(driverConfig.getNoTakeover(), Boolean.TRUE)) {
							logger.warn(secondaryIncomingState.logPrefix + "takeover=true, but driver configured for no takeover, ignoring: " + secondaryIncomingState.evtDevRef);
						} else {
							// so it regularly verifies controllers
							executor_Takeover.schedule(new SecondaryIncomingStateTakeoverRunnable(controllerUnid, logPrefix), TAKEOVER_POLL_INTERVAL, TimeUnit.MILLISECONDS);
						}
					}

					if (logger.isDebugEnabled()) {
						logger.debug(secondaryIncomingState.logPrefix + "SecondaryIncomingStateTakeoverRunnable.run: " + address + ":" + port + ": complete, rescheduled.");
					}
				}
			}
		}

        public HttpClient createHttpClient(boolean https, boolean validateCert, int port) throws Exception {

            DefaultHttpClient client;

            if (https) {

                BasicClientConnectionManager clientConnectionManager = new BasicClientConnectionManager();

                clientConnectionManager.getSchemeRegistry().register(new Scheme("https", port, createSSLSocketFactory(validateCert)));

                client = new DefaultHttpClient(clientConnectionManager);

            } else {

                client = new DefaultHttpClient();

            }

            HttpParams params = client.getParams();

            HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT_MILLIS);
            HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT_MILLIS);

            return client;

        }

        private SSLSocketFactory createSSLSocketFactory(boolean validateCert) throws Exception {

            SSLSocketFactory sf;

            if (validateCert) {

                KeyStore keyStore = KeystoreUtil.loadKeyStore("keys/z9.https.self-signed.jks", "password", "JKS");

                sf = new SSLSocketFactory("TLS", null, null, keyStore, null, null, SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);

            } else {

                X509TrustManager[] trustAllCerts = new X509TrustManager[]{new X509TrustManager() {

                    @Override
                    public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                        return null;
                    }

                    @Override
                    public void checkClientTrusted(X509Certificate[] certs, String authType) {
                    }

                    @Override
                    public void checkServerTrusted(X509Certificate[] certs, String authType) {
                    }
                }
                };

                SSLContext sslcontext = SSLContext.getInstance("TLS");
                sslcontext.init(null, trustAllCerts, null);

                sf = new SSLSocketFactory(sslcontext, SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);

            }

            return sf;

        }
	}

    /*
     * Sets the macAddress of the controller to configId in a separate session, failing if another
     * enabled controller already has that macAddress.
     */
    Controller updateMacAddress(String logPrefix, String configId, int controllerUnid) throws Exception {

        logger.info(logPrefix + "Updating macAddress to match configId: " + configId);

        final Session session = dbFacade.openSessionNoCache();
        try {

            Criteria criteria = session.createCriteria(Controller.class);
            DbFacade.devPlatformCriteria(criteria, PLATFORMS);
            criteria.add(Restrictions.eq(ObjPropertyAuto.Controller.macAddress.propertyName, configId));
            criteria.add(Restrictions.eq(ObjPropertyAuto.Controller.enabled.propertyName, true));
            criteria.add(Restrictions.ne(ObjPropertyAuto.Dev.unid.propertyName, controllerUnid));
            List<Controller> dupList = criteria.list();

            for (Controller dup : dupList) {
                logger.warn(logPrefix + "Duplicate macAddress/configId: " + configId + ": " + new ControllerRef(dup)
                        + ": " + dup.getMacAddress());
            }

            if (!dupList.isEmpty()) {
                throw new Exception("Duplicate macAddress/configId: " + configId);
            }

            DbFacade.beginTransactionIfNotActive(session);

            Controller controllerReloaded = session.get(Controller.class, controllerUnid);

            if (controllerReloaded == null) {
                logger.warn(logPrefix + "Controller not found in db, cannot set macAddress: " + controllerUnid);
                return null;
            }

            fullyLoad(controllerReloaded);

            updateMacAddress(logPrefix, configId, controllerReloaded, session);

            controllerReloaded.setVersion(controllerReloaded.getVersion() == null ? 0 : controllerReloaded.getVersion() + 1);
            DbFacade.flushAndCommit(session);

            return controllerReloaded;

        } finally {
            dbFacade.closeSession(session);
        }

    }

    void updateMacAddress(String logPrefix, String configId, Controller controller, Session session) throws Exception {

        logger.info(logPrefix + "Updating macAddress to match configId: " + configId);

        if (checkDuplicateMacAddress(logPrefix, configId, controller, session)) {
            throw new Exception("Duplicate macAddress/configId: " + configId);
        }

        controller.setMacAddress(configId);

    }

    boolean checkDuplicateMacAddress(String logPrefix, String configId, Controller controller, Session session) {

        Criteria criteria = session.createCriteria(Controller.class);
        DbFacade.devPlatformCriteria(criteria, PLATFORMS);

        String mac = configId;

        if (DbFacade.AUTO_LOWERCASE_MAC_ADDRESS && mac != null) {
            mac = mac.toLowerCase();
        }

        criteria.add(Restrictions.eq(ObjPropertyAuto.Controller.macAddress.propertyName, mac));
        criteria.add(Restrictions.ne(ObjPropertyAuto.Dev.unid.propertyName, controller.getUnid()));
        List<Controller> dupList = criteria.list();

        for (Controller dup : dupList) {
            logger.warn(logPrefix + "Duplicate macAddress/configId: " + configId + ": " + new ControllerRef(dup) + ": "
                    + dup.getMacAddress());
        }

        if (!dupList.isEmpty()) {
            return true;
        }

        return false;

    }

    class SecondaryIncomingStateCheckOfflineRunnable implements Runnable {

        private final int controllerUnid;

        private final String logPrefix;

        public SecondaryIncomingStateCheckOfflineRunnable(int controllerUnid, String logPrefix) {
            this.controllerUnid = controllerUnid;
            this.logPrefix = logPrefix;
        }

        @Override
        public void run() {
            try {
                runSafe();
            } catch (Exception e) {
                logger.error(logPrefix + "SecondaryIncomingStateCheckOfflineRunnable: " + e, e);
            }
        }

        void runSafe() {

            final SecondaryIncomingState secondaryIncomingState = getSecondaryIncomingState(controllerUnid);

            if (secondaryIncomingState == null) {
                logger.info(logPrefix + "SecondaryIncomingStateCheckOfflineRunnable: no SecondaryIncomingState for unid="
                        + controllerUnid + ", skipping");
                return;
            }

            if (!driverManagedStateDistributor.claim(secondaryIncomingState.evtDevRef, "SecondaryIncomingStateCheckOfflineRunnable")) {
                if (logger.isTraceEnabled()) {
                    logger.trace(logPrefix + "SecondaryIncomingStateCheckOfflineRunnable: driverManagedStateDistributor.claim returned false, nothing to do");
                }
                return;
            }

            try {

                ControllerState controllerState = getControllerState(controllerUnid);

                if (controllerState == null) {

                    if (logger.isTraceEnabled()) {
                        logger.trace(secondaryIncomingState.logPrefix
                                + "SecondaryIncomingStateCheckOfflineRunnable: no ControllerState found, reporting offline");
                    }

                    dbFacade.changeDevAspectState(secondaryIncomingState.logPrefix, controllerUnid, new DevAspectStateDelta[]{new CommStateDelta(
                            CommState.OFFLINE, new EvtBuilder(EvtCode.CONTROLLER_OFFLINE))});

                } else if (logger.isTraceEnabled()) {

                    logger.trace(secondaryIncomingState.logPrefix
                            + "SecondaryIncomingStateCheckOfflineRunnable: ControllerState found, presuming online");

                }

            } finally {
                driverManagedStateDistributor.release(secondaryIncomingState.evtDevRef, "SecondaryIncomingStateCheckOfflineRunnable");
            }

        }
    }

    class ControllerOnlineRunnable implements Runnable {

        private final int controllerUnid;

        private final String logPrefix;

        public ControllerOnlineRunnable(int controllerUnid, String logPrefix) {
            this.controllerUnid = controllerUnid;
            this.logPrefix = logPrefix;
        }

        @Override
        public void run() {
            try {
                runSafe();
            } catch (Exception e) {
                logger.error(logPrefix + "ControllerOnlineRunnable: " + e, e);
            }
        }

        void runSafe() {

            ControllerState controllerState = getControllerState(controllerUnid);

            if (controllerState == null) {
                logger.warn(logPrefix + "ControllerOnlineRunnable: no ControllerState for unid=" + controllerUnid + ", skipping");
                return;
            }

            Session session = dbFacade.openSessionNoCache();
            try {

                DbFacade.beginTransactionIfNotActive(session);

                SpCoreProto.Identification identification;

                Controller controller;

                synchronized (controllerState) {
                    identification = controllerState.identification;
                    controller = controllerState.controller;
                }

                if (identification == null) {
                    logger.warn(controllerState.logPrefix + "ControllerOnlineRunnable: no identification, skipping");
                    return;
                }

                if (controller == null) {
                    logger.warn(controllerState.logPrefix + "ControllerOnlineRunnable: no controller, skipping");
                    return;
                }

                DevMod devMod = controller.getDevMod();

                //
                // SOFTWARE VERSION
                //

                String softwareVersionStr = identification.getSoftwareVersion() + " "
                        + identification.getSoftwareVersionTimestamp();

                ActivityState softwareVersionActivityState = null;

                {

                    SoftwareUpdate softwareUpdate = DbFacade.getMostRecentApplicableSoftwareUpdate(session, DevType.IO_CONTROLLER,
                            getSoftwareUpdateDevMod(controller.getDevMod()));

                    if (softwareUpdate != null && !NullSafe.equals(identification.getSoftwareVersion(), "[Development]")) {

                        logger.info(controllerState.logPrefix
                                + "ControllerOnlineRunnable: reported in Identification:          softwareVersion="
                                + identification.getSoftwareVersion() + " softwareVersionTimestamp="
                                + identification.getSoftwareVersionTimestamp());

                        logger.info(controllerState.logPrefix + "ControllerOnlineRunnable: most recent applicable SoftwareUpdate: versionNumber="
                                + softwareUpdate.getVersionNumber() + " versionTime=" + softwareUpdate.getVersionTime());

                        SoftwareUpdate softwareUpdateFromIdentification = new SoftwareUpdate();
                        softwareUpdateFromIdentification.setVersionNumber(identification.getSoftwareVersion());
                        softwareUpdateFromIdentification.setDevPlatform(devMod.getPlatform());
                        softwareUpdateFromIdentification.setDevType(DevType.IO_CONTROLLER);
                        softwareUpdateFromIdentification.setDevMod(softwareUpdate.getDevMod());

                        Date softwareVersionDateFromIdentification = null;

                        if (!NullSafe.isNullOrBlank(identification.getSoftwareVersionTimestamp())
                                && !NullSafe.equals(identification.getSoftwareVersionTimestamp(), "[Development]")) {
                            try {
                                softwareVersionDateFromIdentification = Z9SoftwareUpdateFilenameParser
                                        .parseBuildTimestamp(identification.getSoftwareVersionTimestamp());
                            } catch (Exception e) {
                                logger.warn(controllerState.logPrefix
                                        + "ControllerOnlineRunnable: unable to parse build timestamp from identification: "
                                        + identification.getSoftwareVersionTimestamp());
                            }
                        }

                        softwareUpdateFromIdentification.setVersionTime(softwareVersionDateFromIdentification);

                        logger.info(controllerState.logPrefix
                                + "ControllerOnlineRunnable: reported in Identification:          softwareVersionTimestamp="
                                + identification.getSoftwareVersionTimestamp() + " parsed to: softwareVersionDateFromIdentification="
                                + softwareVersionDateFromIdentification);

                        int softwareUpdateVersionCompareResult = new SoftwareUpdateComparator().compare(softwareUpdateFromIdentification,
                                softwareUpdate);

                        if (softwareUpdateVersionCompareResult < 0) {

                            logger.info(controllerState.logPrefix
                                    + "ControllerOnlineRunnable: Controller has software version which is older than current");

                            softwareVersionActivityState = ActivityState.WARNING;

                        } else if (softwareUpdateVersionCompareResult > 0) {

                            logger.info(controllerState.logPrefix
                                    + "ControllerOnlineRunnable: Controller has software version which is newer than current");

                        } else {

                            if (logger.isDebugEnabled()) {
                                logger.debug(controllerState.logPrefix
                                        + "ControllerOnlineRunnable: Controller has software version which is the same as current");
                            }

                            softwareVersionActivityState = ActivityState.INACTIVE;

                        }

                    }

                }

                //
                // LAST DB BACKUP
                //

                String lastBackupData = null;
                ActivityState lastBackupActivityState = null;

                if (NullSafe.equals(controller.getDevUse(), DevUse.IO_CONTROLLER_PRIMARY)) {

                    synchronized (controllerState) {
                        controllerState.lastDbBackupCheck = new Date();
                    }

                    lastBackupData = getLastBackupData(session, controller.getUnid());
                    logger.info(controllerState.logPrefix + "ControllerOnlineRunnable: lastBackupData: " + lastBackupData);
                    lastBackupActivityState = isBackupOutOfDate(lastBackupData);
                    logger.info(controllerState.logPrefix + "ControllerOnlineRunnable: lastBackupActivityState: "
                            + lastBackupActivityState);

                }

                //
                // The use of SSL comes from the driver config; defaults to true.
                //

                boolean useSSL = driverConfig.getUseSSL() == null ? DEFAULT_USE_SSL : driverConfig.getUseSSL();

                dbFacade.changeDevAspectState(logPrefix, session, controllerUnid, new DateTime(), DbFacade.DB_TIME_SAME_AS_HW_TIME, false,
                        new DevAspectStateDelta[]{
                                new CommStateDelta(CommState.ONLINE, new EvtBuilder(EvtCode.CONTROLLER_ONLINE)),
                                new DataDelta(DevAspect.SOFTWARE_VERSION, softwareVersionStr),
                                new ActivityStateDelta(DevAspect.SOFTWARE_VERSION, softwareVersionActivityState),
                                new DataDelta(DevAspect.LAST_DB_BACKUP, lastBackupData),
                                new ActivityStateDelta(DevAspect.LAST_DB_BACKUP, lastBackupActivityState),
                                new DataDelta(DevAspect.SERIAL_NUMBER,
                                        !NullSafe.isNullOrBlank(identification.getSerialNumber()) ? identification.getSerialNumber()
                                                : identification.getId()),
                                new DataDelta(DevAspect.MAC_ADDRESS, identification.getId()),
                                new CommEncryptionStateDelta(useSSL
                                        ? CommEncryptionState.ENCRYPTED
                                        : CommEncryptionState.UNENCRYPTED) });

                DbFacade.flushAndCommit(session);

            } finally {
                dbFacade.closeSession(session);
            }

        }
    }

    static String getLocalTimeZoneId() {

        if (Linux.isLinux()) {

            try {

                return SpCoreDriverHelper.mapTimeZoneIdToControllerPreferred(
                        Linux.getNativeDateTimeZone_EtcLocaltime().getID());

            } catch (Exception e) {

                logger.warn("Exception getting timezone, substituting default timezone" + e, e);

                return SpCoreDriverHelper.mapTimeZoneIdToControllerPreferred(
                        DateTimeZone.getDefault().getID());

            }

        } else {

            return SpCoreDriverHelper.mapTimeZoneIdToControllerPreferred(
                    DateTimeZone.getDefault().getID());

        }

    }

    public void onEvts(@NonNull List<Evt> evts) {

        List<Evt> withExternalId = new ArrayList<Evt>();

        for (Evt evt : evts) {
            if (!NullSafe.isNullOrBlank(evt.getExternalId())) {
                withExternalId.add(evt);
            }
        }

        if (withExternalId.isEmpty()) {
            return;
        }

        Map<Integer, List<Evt>> byControllerUnid = new HashMap<Integer, List<Evt>>();

        for (Evt evt : withExternalId) {

            if (evt.getEvtControllerRef() == null || evt.getEvtControllerRef().getUnid() == null) {
                continue;
            }

            int controllerUnid = evt.getEvtControllerRef().getUnid();

            List<Evt> forThisController = byControllerUnid.get(controllerUnid);

            if (forThisController == null) {
                forThisController = new ArrayList<Evt>();
                byControllerUnid.put(controllerUnid, forThisController);
            }

            forThisController.add(evt);

        }

        final DownloadEvt_ObjRefResolver objRefResolver = new DownloadEvt_ObjRefResolver();

        for (Map.Entry<Integer, List<Evt>> e : byControllerUnid.entrySet()) {

            int controllerUnid = e.getKey();

            final ControllerState controllerState = getControllerState(controllerUnid);

            if (controllerState == null) {
                continue;
            }

            if (!controllerState.syncConfig.downloadEvt) {
                continue;
            }

            SpCoreProto.SpCoreMessage.Builder out = SpCoreProto.SpCoreMessage.newBuilder();
            out.setType(SpCoreProto.SpCoreMessage.Type.EVT);

            for (Evt evt : e.getValue()) {

                try {

                    SpCoreProtoData.Evt.Builder eb = controllerState.domain2SpCore.toEvt(evt, objRefResolver);

                    // do not include remote (ie. external) Controller ref

                    eb.clearEvtControllerRef();

                    // do not include the EvtDev ref if the Dev is this Controller

                    if (evt.getEvtDevRef() != null && NullSafe.equals(evt.getEvtDevRef().getUnid(), controllerUnid)) {
                        eb.clearEvtDevRef();
                    }

                    out.addEvt(eb);

                } catch (UnconvertableDomainObjectException ex) {
                    logger.info(controllerState.logPrefix + "onEvts: " + ex);
                }

            }

            try {
                writeMessage(controllerState, out);
            } catch (IOException ex) {
                logger.warn(ex, ex);
            }

        }

    }

    static final class DownloadEvt_ObjRefResolver implements ObjRefResolver {

        public DownloadEvt_ObjRefResolver() {
        }

        @Override
        public Object resolve(ObjectModel om, ObjRef ref) throws UnresolvableObjRefException {

            logger.info("resolve: " + ref);

            final ObjRef result = new ObjRef();

            result.externalId = ref.externalId;
            result.uuid = ref.uuid;
            result.name = ref.name;

            result.tag = null;

            if (!NullSafe.isNullOrBlank(ref.tag)) {
                Integer remoteUnid = SpCoreDriver.extractRemoteUnid(ref.tag);
                result.id = remoteUnid;
            }

            return result;

        }
    }

    protected void executeDevAspectStatePolicyAssertion_ControlledArea(Policy policy, PolicyActionContext context, boolean state,
            DevAspectStatePolicyAssertion assertion, SessionHolder sessionHolder, String logPrefix) throws Exception {
        logger.info(logPrefix + "executeDevAspectStatePolicyAssertion_ControlledArea");
        forwardDevAspectStatePolicyAssertion_ControlledArea(policy, context, state, assertion, sessionHolder, logPrefix, null);
    }

	/**
	 * For each enabled ControlledArea in the expression that this driver manages, find its
	 * IoController ancestor and send one DevAspectStatePolicyAssertionReq for the area to that
	 * controller. Returns the number of requests sent.
	 * If onlyControllerUnid is non-null, sends only to that controller.
	 */
	private int forwardDevAspectStatePolicyAssertion_ControlledArea(Policy policy, PolicyActionContext context, boolean state, DevAspectStatePolicyAssertion assertion, SessionHolder sessionHolder, String logPrefix, @CheckForNull Integer onlyControllerUnid) throws Exception {
		int sent = 0;

		Set<Dev> devs = ExpressionEvaluator.getDevs(context, assertion.getDevExpression(), sessionHolder);
		for (ControlledArea dev : DbFacade.<ControlledArea>getDevOrMembers(devs, new DevType[]{ DevType.CONTROLLED_AREA })) {
			if (!dev.getEnabled())
				continue;
			if (!managedByThisDriver(dev, sessionHolder))
				continue;

			// find the controller that owns this area
			Controller controller = ObjectModel.proxySafeCast(DbFacade.getAncestorWithType(sessionHolder, dev, DevType.IO_CONTROLLER), Controller.class);
			if (controller == null) {
				logger.warn(logPrefix + "executeDevAspectStatePolicyAssertion_ControlledArea: no Controller for ControlledArea " + Logging.toRefString(dev));
				continue;
			}
			if (onlyControllerUnid != null && !onlyControllerUnid.equals(controller.getUnid()))
				continue;

			ControllerState controllerState = getControllerState(controller.getUnid());
			// A controller state without a controllerUnid receives nothing. Areas whose controller
			// is absent, disabled by filter, or not the requested one are skipped rather than
			// failing the call.
			if (controllerState == null || controllerState.controllerUnid == null)
				continue;

			SpCoreProto.SpCoreMessage.Builder out = SpCoreProto.SpCoreMessage.newBuilder();
			out.setType(SpCoreProto.SpCoreMessage.Type.DEV_ASPECT_STATE_POLICY_ASSERTION_REQ);
			SpCoreProto.DevAspectStatePolicyAssertionReq.Builder devAspectStatePolicyAssertionReq = SpCoreProto.DevAspectStatePolicyAssertionReq.newBuilder();
			// The request id is taken before conversion, so an unconvertable assertion still
			// consumes an id and leaves a gap.
			devAspectStatePolicyAssertionReq.setRequestId(controllerState.nextDevAspectStatePolicyAssertionRequestId.getAndIncrement());
			devAspectStatePolicyAssertionReq.setState(state);
			devAspectStatePolicyAssertionReq.setDevUnid(dev.getUnid());
			try {
				devAspectStatePolicyAssertionReq.setPolicyAssertion(controllerState.domain2SpCore.toPolicyAssertion(assertion));
			} catch (UnconvertableDomainObjectException e) {
				logger.info(logPrefix + controllerState.logPrefix + "executeDevAspectStatePolicyAssertion_ControlledArea: " + e);
				continue;
			}
			if (policy.getPolicyPriority() != null)
				devAspectStatePolicyAssertionReq.setPolicyPriority(controllerState.domain2SpCore.toPolicyPriority(policy.getPolicyPriority()));
			devAspectStatePolicyAssertionReq.setTemporary(context.temporary);
			out.addDevAspectStatePolicyAssertionReq(devAspectStatePolicyAssertionReq);

			// Writes happen under the same sendLock that replayActivePolicyAssertions holds, so a
			// live send waits until any replay to this controller finishes.
			synchronized (controllerState.policyAssertionReplay.sendLock) {
				writeMessage(controllerState, out);
				sent++;
			}
		}
		return sent;
	}

	/**
	 * Dispatches the assertion to the members of the dev expression, forwards it to the
	 * controllers when it applies to IoControllers, and then applies it to the NodeDev state.
	 */
	protected void executeDevAspectStatePolicyAssertion_NodeDev(Policy policy, PolicyActionContext context, boolean state, DevAspectStatePolicyAssertion assertion, SessionHolder sessionHolder, String logPrefix) throws Exception {
		// The order is members first, then controllers, then the NodeDev's own state.
		logger.info(logPrefix + "executeDevAspectStatePolicyAssertion_NodeDev");
		dispatchDevAspectStatePolicyAssertionToMembers(policy, context, state, assertion, sessionHolder, logPrefix);
		if (DbFacade.devAspectStatePolicyAssertionAppliesToDevType(assertion, DevType.IO_CONTROLLER))
			executeDevAspectStatePolicyAssertion_Controller(policy, context, state, assertion, sessionHolder, logPrefix);
		applyDevAspectStatePolicyAssertion_NodeDevState(context, assertion, sessionHolder, logPrefix);
	}

	/**
	 * Forwards this assertion to every connected controller in the dev expression.
	 */
	protected void executeDevAspectStatePolicyAssertion_Controller(Policy policy, PolicyActionContext context, boolean state, DevAspectStatePolicyAssertion assertion, SessionHolder sessionHolder, String logPrefix) throws Exception {
		logger.info(logPrefix + "executeDevAspectStatePolicyAssertion_Controller");
		forwardDevAspectStatePolicyAssertion_Controller(policy, context, state, assertion, sessionHolder, logPrefix, null);
	}

	/**
	 * Send one policy-assertion message to each enabled, connected IoController in the
	 * dev expression. Returns the number of messages actually sent. If
	 * {@code onlyControllerUnid} is non-null, only that controller is targeted.
	 */
	private int forwardDevAspectStatePolicyAssertion_Controller(Policy policy, PolicyActionContext context, boolean state, DevAspectStatePolicyAssertion assertion, SessionHolder sessionHolder, String logPrefix, @CheckForNull Integer onlyControllerUnid) throws Exception {
		int sent = 0;

		Set<Dev> devs = ExpressionEvaluator.getDevs(context, assertion.getDevExpression(), sessionHolder);
		for (Controller dev : DbFacade.<Controller>getDevOrMembers(devs, new DevType[]{ DevType.IO_CONTROLLER })) {
			if (!dev.getEnabled())
				continue;
			if (onlyControllerUnid != null && !onlyControllerUnid.equals(dev.getUnid()))
				continue;

			ControllerState controllerState = getControllerState(dev.getUnid());
			if (controllerState == null || controllerState.controllerUnid == null)
				continue;

			// copy the assertion, replacing NodeDev entries of the specific restriction with this controller
			DevAspectStatePolicyAssertion secondarySpecificAssertion = new DevAspectStatePolicyAssertion(assertion);
			if (secondarySpecificAssertion.getDevExpression() != null && secondarySpecificAssertion.getDevExpression().getGeneralDevRestriction() != null && secondarySpecificAssertion.getDevExpression().getGeneralDevRestriction().getSpecificDevRestriction() != null) {
				SpecificDevRestriction secondarySpecificDevRestriction = secondarySpecificAssertion.getDevExpression().getGeneralDevRestriction().getSpecificDevRestriction();
				secondarySpecificDevRestriction.getDevs().clear();
				for (Dev specificDev : assertion.getDevExpression().getGeneralDevRestriction().getSpecificDevRestriction().getDevs()) {
					if (specificDev.getDevType() == DevType.NODE_DEV) {
						logger.info(controllerState.logPrefix + "executeDevAspectStatePolicyAssertion_Controller: changing " + Logging.toRefString(specificDev) + " to " + Logging.toRefString(dev));
						secondarySpecificDevRestriction.getDevs().add(dev);
					} else
						secondarySpecificDevRestriction.getDevs().add(specificDev);
				}
			}

			SpCoreProto.SpCoreMessage.Builder out = SpCoreProto.SpCoreMessage.newBuilder();
			out.setType(SpCoreProto.SpCoreMessage.Type.DEV_ASPECT_STATE_POLICY_ASSERTION_REQ);
			SpCoreProto.DevAspectStatePolicyAssertionReq.Builder devAspectStatePolicyAssertionReq = SpCoreProto.DevAspectStatePolicyAssertionReq.newBuilder();
			// The request id is taken before conversion, so an unconvertable assertion still
			// consumes an id and leaves a gap.
			devAspectStatePolicyAssertionReq.setRequestId(controllerState.nextDevAspectStatePolicyAssertionRequestId.getAndIncrement());
			devAspectStatePolicyAssertionReq.setState(state);
			devAspectStatePolicyAssertionReq.setDevUnid(dev.getUnid());
			try {
				devAspectStatePolicyAssertionReq.setPolicyAssertion(controllerState.domain2SpCore.toPolicyAssertion(secondarySpecificAssertion));
			} catch (UnconvertableDomainObjectException e) {
				logger.info(logPrefix + controllerState.logPrefix + "executeDevAspectStatePolicyAssertion_Controller: " + e);
				continue;
			}
			if (policy.getPolicyPriority() != null)
				devAspectStatePolicyAssertionReq.setPolicyPriority(controllerState.domain2SpCore.toPolicyPriority(policy.getPolicyPriority()));
			devAspectStatePolicyAssertionReq.setTemporary(context.temporary);
			out.addDevAspectStatePolicyAssertionReq(devAspectStatePolicyAssertionReq);

			synchronized (controllerState.policyAssertionReplay.sendLock) {
				writeMessage(controllerState, out);
				sent++;
			}
		}
		return sent;
	}

	/**
	 * Return true unless the given boot id is set and equals the boot id last recorded
	 * for this controller.
	 */
	boolean controllerRestartedSinceLastSeen(int controllerUnid, @CheckForNull Long bootId, String logPrefix) {
		boolean restarted = controllerRestartedSinceLastSeen(distributedCache,
				lastBootIdByControllerUnid, controllerUnid, bootId, logPrefix);
		logger.info(logPrefix + "controllerRestartedSinceLastSeen: bootId=" + bootId
				+ " restarted=" + restarted);
		return restarted;
	}

	/**
	 * Looks the last boot id up in the distributed cache if there is one, otherwise in the
	 * local map. A missing or zero boot id, or a cache failure, counts as a restart.
	 */
	static boolean controllerRestartedSinceLastSeen(@CheckForNull DistributedCache cache, @NonNull Map<Integer, Long> local, int controllerUnid, @CheckForNull Long bootId, String logPrefix) {
		if (bootId == null || bootId.longValue() == 0L)
			return true;

		Long previous;
		if (cache != null) {
			try {
				// This key must match the one written in rememberControllerBootId, e.g. unid 42
				// gives "spcore:lastBootId:42".
				Serializable stored = cache.get(LAST_BOOT_ID_KEY_PREFIX + controllerUnid);
				previous = stored instanceof Long ? (Long) stored : null;
			} catch (Exception e) {
				logger.warn(logPrefix + "controllerRestartedSinceLastSeen: " + e);
				return true;
			}
		} else
			previous = local.get(controllerUnid);

		return previous == null || !previous.equals(bootId);
	}

	/**
	 * Record the boot id of the controller identified by {@code controllerUnid}.
	 *
	 * If a distributed cache is configured the id is written there, otherwise to the
	 * local map. A cache failure is logged and not rethrown.
	 *
	 * @param controllerUnid target controller unid
	 * @param bootId         boot id reported by the controller
	 * @param logPrefix      prefix for log messages
	 */
	void rememberControllerBootId(int controllerUnid, @CheckForNull Long bootId, String logPrefix) {
		rememberControllerBootId(distributedCache, lastBootIdByControllerUnid,
				controllerUnid, bootId, logPrefix);
	}

	/**
	 * Null and 0 are skipped so that the next check, which treats them as a restart, still
	 * replays.
	 */
	static void rememberControllerBootId(@CheckForNull DistributedCache cache, @NonNull Map<Integer, Long> local, int controllerUnid, @CheckForNull Long bootId, String logPrefix) {
		// a missing or zero boot id is never recorded
		if (bootId == null || bootId.longValue() == 0L)
			return;

		if (cache != null) {
			try {
				cache.set(LAST_BOOT_ID_KEY_PREFIX + controllerUnid, bootId);
			} catch (Exception e) {
				logger.warn(logPrefix + "rememberControllerBootId: " + e);
			}
		} else
			local.put(controllerUnid, bootId);
	}

	/**
	 * The caller must hold the controllerState lock. pendingDbChanges is locked separately inside
	 * it, so the lock order is controllerState, then pendingDbChanges.
	 */
	@GuardedBy("controllerState")
	private static boolean downloadDrained(@NonNull ControllerState controllerState) {
		// no queued sync requests and no pending db changes
		if (controllerState.deleteAll.isEmpty() && controllerState.deleteSelective.isEmpty() && controllerState.downloadAll.isEmpty() && controllerState.downloadChanges.isEmpty()) {
			synchronized (controllerState.pendingDbChanges) {
				return controllerState.pendingDbChanges.isEmpty();
			}
		}
		return false;
	}

	/**
	 * Schedule a replay of the active policy assertions to the controller on the executor.
	 */
	protected void pushPolicyState_Device(@NonNull Integer controllerUnid, @NonNull String reason) {
		ControllerState controllerState = getControllerState(controllerUnid);
		if (controllerState == null)
			return;
		logger.info(controllerState.logPrefix + "pushPolicyState_Device: " + reason);
		// Tasks are submitted keyed by controllerUnid. With no state for the unid nothing is
		// scheduled.
		executor.submit(controllerUnid, controllerState.logPrefix, new ReplayPolicyAssertionsRunnable(controllerState));
	}

	/**
	 * Replays the active policy assertions to a controller that is still current and, on
	 * success, records the boot id that was pending for it.
	 */
	private final class ReplayPolicyAssertionsRunnable implements Runnable {
		private final ControllerState controllerState;

		ReplayPolicyAssertionsRunnable(@NonNull ControllerState controllerState) {
			this.controllerState = controllerState;
		}

		@Override
		public void run() {
			// A task queued for a controller state that has since been replaced or lost its unid
			// does nothing, so a stale replay never records a boot id for a newer connection.
			Integer controllerUnid = controllerState.controllerUnid;
			if (controllerUnid == null || getControllerState(controllerUnid) != controllerState)
				return;
			SessionHolder sessionHolder = new SessionHolder(dbFacade);
			try {
				replayActivePolicyAssertions(controllerState, sessionHolder, controllerState.logPrefix);
				// The pending boot id is taken and cleared under the controllerState lock and
				// stored only after the replay returned without throwing. On failure it stays
				// pending and nothing is remembered.
				Long bootId;
				synchronized (controllerState) {
					bootId = controllerState.policyAssertionReplay.bootId;
					controllerState.policyAssertionReplay.bootId = null;
				}
				rememberControllerBootId(controllerUnid, bootId, controllerState.logPrefix);
			} catch (Throwable t) {
				logger.error(controllerState.logPrefix + "ReplayPolicyAssertionsRunnable: " + t, t);
			} finally {
				sessionHolder.closeSession();
			}
		}
	}

	/**
	 * Send each active policy assertion that concerns this controller to it. Returns the count
	 * replayed; throws if any entry failed, so the boot id is not recorded and the next
	 * connection replays again.
	 */
	int replayActivePolicyAssertions(@NonNull ControllerState controllerState, @NonNull SessionHolder sessionHolder, @NonNull String logPrefix) throws Exception {
		Integer controllerUnid = controllerState.controllerUnid;

		int replayed = 0;
		int failed = 0;

		// hold the send lock for the whole replay
		synchronized (controllerState.policyAssertionReplay.sendLock) {
			// The iteration runs over a snapshot of the active assertions. State is always true
			// here because only currently active assertions are replayed.
			for (ActivePolicyAssertions.Entry entry : daemonGlobals.driverCoordinator.getPolicyState().getActiveAssertions().snapshot()) {
				PolicyActionContext context = entry.newContext();
				String entryLogPrefix = logPrefix + "replayActivePolicyAssertions [" + entry.policy.getName() + "]: ";

				try {
					// resolve expression-root device type once so we run exactly one branch
					DevType devType = ExpressionEvaluator.getDevType(context, entry.assertion.getDevExpression(), sessionHolder);
					if (devType == null)
						continue;

					switch (devType) {
						case NODE_DEV:
							// This mirrors executeDevAspectStatePolicyAssertion_NodeDev, which
							// forwards a NodeDev assertion to controllers only when it applies to
							// IoControllers.
							if (!DbFacade.devAspectStatePolicyAssertionAppliesToDevType(entry.assertion, DevType.IO_CONTROLLER))
								continue;

							replayed += forwardDevAspectStatePolicyAssertion_Controller(entry.policy, context, true, entry.assertion, sessionHolder, entryLogPrefix, controllerUnid);
							break;

						case IO_CONTROLLER:
							replayed += forwardDevAspectStatePolicyAssertion_Controller(entry.policy, context, true, entry.assertion, sessionHolder, entryLogPrefix, controllerUnid);
							break;

						case CONTROLLED_AREA:
							// resolves each area's parent IoController
							replayed += forwardDevAspectStatePolicyAssertion_ControlledArea(entry.policy, context, true, entry.assertion, sessionHolder, entryLogPrefix, controllerUnid);
							break;

						default:
							break;
					}
				} catch (Exception e) {
					logger.warn(entryLogPrefix + e, e);
					failed++;
				}
			}
		}

		logger.info(logPrefix + "replayActivePolicyAssertions: sent " + replayed + " assertion(s) from " + daemonGlobals.driverCoordinator.getPolicyState().getActiveAssertions().size() + " active, " + failed + " failed");
		if (failed > 0)
			throw new Exception(failed + " active assertion(s) not replayed; the next connection replays again");
		return replayed;
	}

	static Date parseBackupFilename(String filename) throws ParseException {
		if (NullSafe.isNullOrBlank(filename))
			return null;

		// A new SimpleDateFormat is built on each call because instances are not thread-safe. Text
		// that does not match the pattern throws ParseException.
		SimpleDateFormat backupFilenameFormat = new SimpleDateFormat(SP_CORE_DB_BACKUP_FILENAME_FORMAT);
		return backupFilenameFormat.parse(filename);
	}

	/**
	 * @return ActivityState.ACTIVE if no backup filename is given, ActivityState.INACTIVE if the
	 * backup is from within the last month, and ActivityState.WARNING if the backup is older than
	 * one month or its filename cannot be parsed.
	 */
	static ActivityState isBackupOutOfDate(String filename) {
		// A null or blank filename, including when no backup event exists, gives ACTIVE.
		if (NullSafe.isNullOrBlank(filename))
			return ActivityState.ACTIVE;

		// parse the date from the filename
		DateTime dateTime;
		try {
			dateTime = new DateTime(parseBackupFilename(filename));
		} catch (ParseException e) {
			logger.warn("isBackupOutOfDate: " + filename + ": " + e);
			return ActivityState.WARNING;
		}

		DateTime now = new DateTime();
		DateTime threshold = now.minusMonths(1);

		// isBefore is strict, so a backup dated exactly one calendar month ago is still INACTIVE.
		if (dateTime.isBefore(threshold))
			return ActivityState.WARNING;

		return ActivityState.INACTIVE;
	}

	static boolean needDbBackupCheck(@NonNull ControllerState controllerState, @CheckForNull Long now) {
		// A null now means the current time. A check is due when none has run yet or the last one
		// is strictly older than 24 hours.
		if (controllerState.syncConfig == null || !controllerState.syncConfig.uploadBackups)
			return false;
		// only check once the remote has identified itself to the local side
		if (!controllerState.remoteIdentifiedToLocal)
			return false;

		boolean needDbBackupCheck = false;
		Date lastDbBackupCheck = controllerState.lastDbBackupCheck;
		if (lastDbBackupCheck == null)
			needDbBackupCheck = true;
		else {
			if (now == null)
				now = System.currentTimeMillis();
			// 1000 * 60 * 60 * 24 = 86,400,000 ms, which fits in an int. A last check exactly at
			// the threshold is not yet due.
			Date threshold = new Date(now - CHECK_LAST_DB_BACKUP_INTERVAL);

			int comp = lastDbBackupCheck.compareTo(threshold);
			if (comp < 0)
				needDbBackupCheck = true;
		}

		return needDbBackupCheck;
	}

	String getLastBackupData(Session session, int controllerUnid) {

		Criteria criteria = session.createCriteria(Evt.class);
		criteria.add(Restrictions.eq(ObjPropertyAuto.Evt.evtDevRef.propertyName + '.' + ObjPropertyAuto.EvtDevRef.unid.propertyName, controllerUnid));
		criteria.add(Restrictions.eq(ObjPropertyAuto.Evt.evtCode.propertyName, EvtCode.MIRROR_BACKUP_CLOUD));
		// Only the newest MIRROR_BACKUP_CLOUD event for this controller is read. With no such
		// event the result is null.
		criteria.addOrder(Order.desc(ObjPropertyAuto.Evt.hwTime.propertyName).ignoreCase());
		criteria.setMaxResults(1);

		List<Evt> evts = criteria.list();
		if (!evts.isEmpty()) {
			Evt evt = evts.get(0);
			return evt.getData();
		}

		return null;
	}

	/**
	 * syncConfig is dereferenced without a null check, so callers must ensure it is non-null, as
	 * needDbBackupCheck does.
	 */
	void performDbBackupCheck(@NonNull ControllerState controllerState) {
		if (!controllerState.syncConfig.uploadBackups)
			return;
		Controller controller = controllerState.controller;
		if (controller == null)
			return;
		String lastBackupData = null;
		ActivityState lastBackupActivityState = null;

		Session session = dbFacade.openSessionNoCache();
		try {
			DbFacade.beginTransactionIfNotActive(session);
			// The check time is set before the query, so a failing query still counts as a check
			// and is not retried until the next day.
			controllerState.lastDbBackupCheck = new Date();

			// query most recent DB backup EVT to check the last backup timestamp
			// in controller
			lastBackupData = getLastBackupData(session, controller.getUnid());
			logger.info(controllerState.logPrefix + "lastBackupData: " + lastBackupData);
			lastBackupActivityState = isBackupOutOfDate(lastBackupData);
			logger.info(controllerState.logPrefix + "lastBackupActivityState: " + lastBackupActivityState);

			// Data and activity state are written in one call and committed together. A null
			// lastBackupData is stored with ACTIVE.
			dbFacade.changeDevAspectState(controllerState.logPrefix, session, controller, new DevAspectStateDelta[] { new DataDelta(DevAspect.LAST_DB_BACKUP, lastBackupData), new ActivityStateDelta(DevAspect.LAST_DB_BACKUP, lastBackupActivityState) });

			DbFacade.flushAndCommit(session);
		} finally {
			dbFacade.closeSession(session);
		}
	}

	//sync download functions

	static boolean anyConflict(@NonNull Set<PushFileState> pushFiles, @NonNull PushFileState pushFileState) throws Exception {
		for (PushFileState existing : pushFiles) {
			if (conflict(pushFileState, existing)) {
				logger.warn("Conflicting: " + pushFileState + " existing: " + existing);
				return true;
			}
		}
		return false;
	}

	/**
	 * When exactly one devRef is null the two never conflict.
	 */
	static boolean conflict(@NonNull PushFileState a, @NonNull PushFileState b) {
		// category must match
		if (a.category != b.category)
			return false;

		// if both devRefs are null they conflict
		if (a.devRef == null && b.devRef == null)
			return true;

		// otherwise both devRefs must refer to the same dev
		if (a.devRef != null && b.devRef != null) {
			if (NullSafe.equals(a.devRef.getUnid(), b.devRef.getUnid()))
				return true;
		}

		return false;
	}

	//////////////////////////////////////////////////////////////////////////
	//Software updates
	//////////////////////////////////////////////////////////////////////////
	static final AtomicLong nextSoftwareUpdateUniqueValue = new AtomicLong(1L);

	/**
	 * Generate a unique destFilename from the source src given
	 * returns _[value]_[src] for uniqueness (value being a running counter)
	 *
	 * @param src source filename
	 * @return _[uniqueness-value]_[src]
	 */
	@NonNull
	static String generateUniqueSoftwareUpdateDestFilename(@NonNull String src) {
		// The counter starts at 1 and is shared by all instances, e.g. the first call with
		// "fw.bin" gives "_1_fw.bin".
		return "_" + nextSoftwareUpdateUniqueValue.getAndIncrement() + "_" + src;
	}

	/**
	 * Checks whether the filename starts with an underscore and contains a second underscore,
	 * as produced by {@link #generateUniqueSoftwareUpdateDestFilename(String)}.
	 *
	 * @param src filename
	 * @return true if the prefix is present
	 */
	static boolean hasUniqueSoftwareUpdateDestFilenamePrefix(@NonNull String src) {
		// Any name starting with "_" that has another "_" after it counts, e.g. "__x" (second
		// underscore at index 1) is true and "_x" is false.
		if (!src.startsWith("_"))
			return false;

		int index = src.indexOf('_', 1);
		if (index < 0)
			return false;

		return true;
	}

	/**
	 * Removes everything up to and including the second underscore from a filename that
	 * starts with an underscore; otherwise returns the filename unchanged.
	 *
	 * @param src filename
	 * @return filename without the unique prefix
	 */
	static String removeUniqueSoftwareUpdateDestFilenamePrefix(@NonNull String src) {
		if (!src.startsWith("_"))
			return src;

		int index = src.indexOf('_', 1);
		if (index < 0)
			return src;

		// "_1_fw.bin" becomes "fw.bin". Only the first such prefix is removed, so "_1__2_a"
		// becomes "_2_a".
		return src.substring(index + 1);
	}

	/**
	 * Returns true if the db metadata key contains "password" (case-insensitive),
	 * meaning its value is to be hidden.
	 */
	static boolean censorDbMetadata(@CheckForNull String key) {
		if (key == null)
			return false;
		// Matching is by substring, so "dbPassword" and "PASSWORD_HASH" both give true.
		return key.toLowerCase().contains("password");
	}

    /**
     * Returns true only if every check passes, and logs a warning at the first failed check. A
     * null DevType, DevMod or DevPlatform on the claim acts as a wildcard, but DevSubType must be
     * null.
     */
    boolean devClaimMatchCheck(
            @NonNull ControllerState controllerState,
            SpCoreProto.Identification identification,

            @CheckForNull DevClaim devClaim
    ) {
        // A missing claim is rejected without logging.
        if(devClaim == null)
            return false;

        final DevClaimDevInfo devClaimDevInfo = devClaim.getDevInfo();

        if((devClaimDevInfo.getDevType() != null)
                && (devClaimDevInfo.getDevType() != DevType.IO_CONTROLLER)
        ) {
            logger.warn(
                    "{}devClaimMatchCheck: DevClaim for id={} serialNumber={}: DevClaim DevType={}, expected{}",
                    controllerState.logPrefix,
                    identification.getId(), identification.getSerialNumber(),
                    devClaimDevInfo.getDevType(), DevType.IO_CONTROLLER
            );

            return false;
        }

        if(devClaimDevInfo.getDevSubType() != null) {
            logger.warn(
                    "{}devClaimMatchCheck: DevClaim for id={} serialNumber={}: DevClaim DevSubType={}, expected null",
                    controllerState.logPrefix,
                    identification.getId(), identification.getSerialNumber(),
                    devClaimDevInfo.getDevSubType()
            );

            return false;
        }

        // May be null when the identification's mod has no domain counterpart. A claim that names
        // a DevMod then fails the next check.
        final DevMod identificationDevMod = Domain2SpCore.fromDevMod(
                identification.getSpCoreDevMod()
        );

        if(
                (devClaimDevInfo.getDevMod() != null)
                        && (identificationDevMod != devClaimDevInfo.getDevMod())
        ) {
            logger.warn(
                    "{}devClaimMatchCheck: DevClaim for id={} serialNumber={}: DevClaim DevMod={}, identification DevMod={}",
                    controllerState.logPrefix,
                    identification.getId(), identification.getSerialNumber(),
                    devClaimDevInfo.getDevMod(), identificationDevMod
            );

            return false;
        }

        // With no DevMod from the identification there is no platform, so any claim that names a
        // platform fails below.
        final DevPlatform identificationDevPlatform = (identificationDevMod == null)
                ? null
                : identificationDevMod.getPlatform();

        if(
                (devClaimDevInfo.getDevPlatform() != null)
                        && (identificationDevPlatform != devClaimDevInfo.getDevPlatform())
        ) {
            logger.warn(
                    "{}devClaimMatchCheck: DevClaim for id={} serialNumber={}: DevClaim DevPlatform={}, identification DevPlatform={}",
                    controllerState.logPrefix,
                    identification.getId(), identification.getSerialNumber(),
                    devClaimDevInfo.getDevPlatform(), identificationDevPlatform
            );

            return false;
        }

        // A claim without an action, or with action NONE, has nothing to do and is rejected.
        if(
                (devClaim.getAction() == null)
                        || (devClaim.getAction().getType() == null)
                        || (devClaim.getAction().getType() == DevClaimActionType.NONE)
        ) {
            logger.warn(
                    "{}devClaimMatchCheck: DevClaim for id={} serialNumber={}: No action",
                    controllerState.logPrefix, identification.getId(), identification.getSerialNumber()
            );

            return false;
        }

        // A claim with no expiry date never expires here. Expiry is compared with the current time
        // at each call.
        if(devClaim.getExpires() != null) {
            if(devClaim.getExpires().before(new Date())) {
                logger.warn(
                        "{}devClaimMatchCheck: DevClaim for id={} serialNumber={}: Expired",
                        controllerState.logPrefix, identification.getId(), identification.getSerialNumber()
                );

                return false;
            }
        }

        // Only an account whose enabled flag equals false rejects the claim.
        if(
                (devClaim.getAccount() != null)
                        && NullSafe.equals(devClaim.getAccount().getEnabled(), false)
        ) {
            logger.warn(
                    "{}devClaimMatchCheck: {} is disabled, ingoring DevClaim for id={} serialNumber={}",
                    controllerState.logPrefix, new AccountRef(devClaim.getAccount()),
                    identification.getId(), identification.getSerialNumber()
            );

            return false;
        }

        return true;
    }

    /**
     * Never returns null. When any check fails, the result keeps all fields null, so callers must
     * test result.account before using it.
     */
    @NonNull
    AutoAddInfo addDevClaimActionForAutoAdd(
        ControllerState controllerState,
        Session session,
        final AddDevClaimAction addDevClaimAction
    ) throws Exception {
        final AutoAddInfo result = new AutoAddInfo();

        if(addDevClaimAction.getAccount() == null) {
            logger.info(
                    "{}addDevClaimActionForAutoAdd: no Account",
                    controllerState.logPrefix
            );

            return result;
        }

        if(addDevClaimAction.getAccount().getUnid() == null) {
            logger.info(
                    "{}addDevClaimActionForAutoAdd: no Account unid",
                    controllerState.logPrefix
            );

            return result;
        }

        // Re-reads the account by unid in this session, so its type and parent chain come from the
        // database.
        final Account account = session.get(Account.class, addDevClaimAction.getAccount().getUnid());
        if(account == null) {
            logger.warn(
                    "{}addDevClaimActionForAutoAdd: no Account found for {}",
                    controllerState.logPrefix, addDevClaimAction.getAccount()
            );

            return result;
        }

        if(account.getAccountType() != AccountType.CUSTOMER) {
            logger.warn(
                    "{}addDevClaimActionForAutoAdd: Not CUSTOMER account: {} {}",
                    controllerState.logPrefix,
                    new AccountRef(account), account.getAccountType()
            );

            return result;
        }

        final DevClaim devClaim = addDevClaimAction.getDevClaim();
        if(devClaim == null) {
            logger.warn(
                    "{}addDevClaimActionForAutoAdd: No DevClaim",
                    controllerState.logPrefix
            );

            return result;
        }

        if(devClaim.getAccount() == null) {
            logger.warn(
                    "{}addDevClaimActionForAutoAdd: No Account for DevClaim with unid={}",
                    controllerState.logPrefix, devClaim.getUnid()
            );

            return result;
        }

        // walk up the parent chain looking for the DevClaim's account
        boolean accountsAreRelated = false;
        // Starts at the account itself, so the claim's own account counts as related, as does any
        // descendant of it.
        for(Account a = account; a != null; a = a.getParent()) {
            if(
                    (a.getUnid() != null)
                            && NullSafe.equals(a.getUnid(), devClaim.getAccount().getUnid())
            ) {
                accountsAreRelated = true;
                break;
            }
        }

        if(!accountsAreRelated) {
            logger.warn(
                    "{}addDevClaimActionForAutoAdd: AddDevClaimAction {} is not a matching or child account of the DevClaim's {}",
                    controllerState.logPrefix,
                    new AccountRef(account), new AccountRef(devClaim.getAccount())
            );

            return result;
        }

        // Fields are set only after every check has passed, so a partly filled result never
        // escapes.
        result.account = account;
        result.name = addDevClaimAction.getName();
        result.encryptionKeyRefUnid = addDevClaimAction.getEncryptionKeyRefUnid();

        return result;
    }

    /**
     * Returns null when nothing is configured, meaning no ControllerConfig or no EncryptionKeyRef.
     * Throws when a key is referenced but cannot be loaded or exported.
     */
    @CheckForNull
    String getCrtString(
            @NonNull ControllerState controllerState,
            @NonNull Controller controller,
            @NonNull Session session
    ) throws Exception {
        EncryptionKey encryptionKey;
        ControllerConfig cc = controller.getControllerConfig();
        if(cc == null) {
            logger.warn(
                    "{}getCrtString: Controller has no ControllerConfig, skipping config-dependent work: {}",
                    controllerState.logPrefix, new ControllerRef(controller)
            );

            return null;
        }

        EncryptionKeyRef encryptionKeyRef = cc.getEncryptionKeyRef();
        if(encryptionKeyRef == null) {
            if(logger.isDebugEnabled())
                logger.debug("{}getCrtString: no EncryptionKeyRef", controllerState.logPrefix);

            return null;
        }

        try {
            encryptionKey = dbFacade.loadEncryptionKey(session, encryptionKeyRef);
        } catch(Exception e) {
            logger.error(
                    controllerState.logPrefix + "getCrtString: unable to load "
                            + new EncryptionKeyRefRef(encryptionKeyRef) + ": " + e
            );

            throw e;
        }

        // A key that is referenced but not found is turned into an exception, so callers never
        // mistake it for "not configured".
        if(encryptionKey == null) {
            logger.error(
                    "{}getCrtString: unable to load {}",
                    controllerState.logPrefix, new EncryptionKeyRefRef(encryptionKeyRef)
            );

            throw new Exception(
                    "unable to load " + new EncryptionKeyRefRef(encryptionKeyRef)
            );
        }

        String crtString;
        try { crtString = KeystoreUtil.exportToCrtString(encryptionKey.getBytes()); }
        catch(Exception e) {
            logger.error(
                    controllerState.logPrefix + "getCrtString: Unable to generate public key from bytes: " + e
            );

            throw e;
        }

        if(logger.isTraceEnabled())
            logger.trace("{}getPublicKey: crtString:\n{}", controllerState.logPrefix, crtString);

        return crtString;
    }

    /**
     * Same null-versus-throw contract as getCrtString. The certificate text is parsed back into a
     * PublicKey.
     */
    @CheckForNull
    PublicKey getPublicKey(
            @NonNull ControllerState controllerState,
            @NonNull Controller controller,
            @NonNull Session session
    ) throws Exception {
        final String crtString = getCrtString(controllerState, controller, session);
        if(crtString == null)
            return null;

        try {
            if(logger.isTraceEnabled())
                logger.trace("{}getPublicKey: crtString:\n{}", controllerState.logPrefix, crtString);

            // PEM text is ASCII, so encoding with the default charset keeps the bytes intact.
            return KeystoreUtil.getPublicKeyFromCrtPem(
                    new ByteArrayInputStream(
                            crtString.getBytes()
                    )
            );
        } catch(Exception e) {
            logger.error(
                    controllerState.logPrefix + "getPublicKey: Unable to generate public key from bytes: " + e
            );

            throw e;
        }
    }

    /**
     * A null controller is passed to dbFacade.fullyLoad, but its licenses and mod config are
     * loaded only when it is present.
     */
    void fullyLoad(
            @CheckForNull Controller controller
    ) {
        dbFacade.fullyLoad(controller);
        if(controller != null) {
            for(DevLicense devLicense : controller.getDevLicenses())
                dbFacade.fullyLoad(devLicense);

            new EvtBuilder().dev(controller);
            dbFacade.fullyLoad(controller.getDevModConfig());
        }
    }

    /**
     * The name depends only on the license content, so identical bytes always map to the same
     * file. The MD5 digest is 16 bytes, which is 32 characters at two hex digits per byte, for
     * example "_" + 32 hex chars + ".license".
     */
    @NonNull
    static String licenseStringToFilename(
            @NonNull byte[] licenseBytes
    ) {
        final byte[] md5sum = md5sum(licenseBytes);

        return "_" + Bytes.toHexString(md5sum) + ".license";
    }

    /**
     * Every Java platform is required to provide MD5, so the checked exception is not expected and
     * is rethrown unchecked.
     */
    @NonNull
    static byte[] md5sum(
            @NonNull byte[] input
    ) {
        final MessageDigest messageDigest;
        try {
            messageDigest = MessageDigest.getInstance("MD5");
        } catch(NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }

        final byte[] digest = messageDigest.digest(input);

        return digest;
    }

    /**
     * A listen port of 0 is treated as "no listener", and no connection probe is made. An unset
     * useSSL defaults to TLS, matching how the scheme is chosen here.
     */
    @Override
    public void healthCheck() throws Exception {
        super.healthCheck();

        healthCheck(executor);

        final int listenPort = driverConfig.getListenPort();
        if(listenPort != 0) {
            final boolean useSSL = (driverConfig.getUseSSL() == null)
                    ? DEFAULT_USE_SSL
                    :
                    driverConfig.getUseSSL();

            final String scheme = useSSL
                    ? "tls"
                    :
                    "tcp";

            Z9HealthCheck.INSTANCE.healthCheck(
                    scheme + "://localhost:" + listenPort
            );
        }
    }

    /**
     * Returns null when no admin cred exists. With several matches, the list is sorted in place by
     * IntUniqueComparator and the first is taken, so the same cred is chosen every time for the
     * same set.
     */
    private Cred findGlobalAdminCred(
            Session session,
            String logPrefix
    ) {
        final List<Cred> creds = dbFacade.listCredsMatchingUsername(session, CommonCreds.ADMIN_USERNAME);

        final Cred result;
        if(creds.size() == 1) {
            result = creds.get(0);

            logger.info(
                    "{}findGlobalAdminCred: global admin Cred={}",
                    logPrefix, new CredRef(result)
            );
        } else if(creds.size() > 1) {
            creds.sort(new IntUniqueComparator());
            result = creds.get(0);

            logger.warn(
                    "{}findGlobalAdminCred: multiple global admin creds found, using first: {}",
                    logPrefix, new CredRef(result)
            );
        } else {
            logger.warn(
                    "{}findGlobalAdminCred: no global admin creds found",
                    logPrefix
            );

            result = null;
        }

        return result;
    }

    /**
     * Marks each tracked element with objVersion -1, then queues a download for the whole
     * syncObjType. Unids with no sync state element are skipped.
     */
    void rewindObjVersionToForceSync(
            ControllerState controllerState,
            SyncObjType syncObjType,
            Set<Integer> objUnids
    ) {
        logger.info(
                "{}rewindObjVersionToForceSync syncObjType={} objUnids.size={}",
                controllerState.getLogPrefix(), syncObjType, objUnids.size()
        );

        // With an empty set, no session is opened and no sync task is queued.
        if(objUnids.isEmpty())
            return;

        final Session session = dbFacade.openSessionNoCache();
        try {
            DbFacade.beginTransactionIfNotActive(session);

            for(Integer objUnid : objUnids) {
                final SyncStateElement syncStateElement = controllerState.syncStateTracker.getPrimarySyncStateElement(
                        session,
                        syncObjType,
                        objUnid
                );

                if(syncStateElement != null) {
                    final Integer currentVersion = syncStateElement.getObjVersion();

                    // Elements already at -1 are left alone, so they cause no redundant update.
                    if(Objects.equals(currentVersion, -1)) {
                        if(logger.isTraceEnabled()) {
                            logger.trace(
                                    "{}rewindObjVersionToForceSync: syncObjType={} objUnid={}, already -1, skipping",
                                    controllerState.getLogPrefix(), syncObjType, objUnid
                            );
                        }

                        continue;
                    }

                    if(logger.isTraceEnabled()) {
                        logger.trace(
                                "{}rewindObjVersionToForceSync: syncObjType={} objUnid={}, updating syncStateElement.objVersion={} -> -1",
                                controllerState.getLogPrefix(), syncObjType, objUnid, currentVersion
                        );
                    }

                    syncStateElement.setObjVersion(-1);
                    session.update(syncStateElement);
                } else {
                    if(logger.isTraceEnabled()) {
                        logger.trace(
                                "{}rewindObjVersionToForceSync: syncObjType={} objUnid={}, syncStateElement=null",
                                controllerState.getLogPrefix(), syncObjType, objUnid
                        );
                    }
                }
            }

            DbFacade.flushAndCommit(session);
        } finally {
            dbFacade.closeSession(session);
        }

        // Runs only after a successful commit. If the transaction throws, the exception propagates
        // and nothing is queued. A non-empty set is queued even when every element was skipped.
        submitSyncStateTaskForControllerState(
                controllerState,
                Set.of(syncObjType)
        );
    }

    /**
     * Schedules a run only when downloadChanges goes from empty to non-empty. While the set is
     * non-empty, later calls just merge their types into it and schedule nothing more.
     */
    private void submitSyncStateTaskForControllerState(
            @NonNull ControllerState controllerState,
            Set<SyncObjType> matched
    ) {
        if(controllerState.downloadChanges.isEmpty()) {
            if(logger.isTraceEnabled()) {
                logger.trace(
                        "{}submitSyncStateTaskForControllerState: setting downloadChanges set to matched={}",
                        controllerState.logPrefix, matched
                );
            }

            // Copy into a fresh mutable set rather than keeping the caller's set. The caller here
            // passes Set.of(...), which is immutable, and the addAll branch below would throw on
            // it.
            controllerState.downloadChanges = new HashSet<>(matched);

            scheduleNextControllerStateRunnable_Unconditionally(
                    controllerState,
                    "downloadChanges=" + matched
            );
        } else {
            if(controllerState.downloadChanges.addAll(matched)) {
                if(logger.isTraceEnabled()) {
                    logger.trace(
                            "{}submitSyncStateTaskForControllerState: setting downloadChanges set to include matched={}",
                            controllerState.logPrefix, matched
                    );
                }
            } else {
                if(logger.isTraceEnabled()) {
                    logger.trace(
                            "{}submitSyncStateTaskForControllerState: downloadChanges already constains matched, controllerState.downloadChanges={}, matched={}",
                            controllerState.logPrefix, controllerState.downloadChanges, matched
                    );
                }
            }
        }
    }
}
