package z9.drivers.spcore;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import javax.validation.ConstraintViolation;
import javax.validation.Validator;

import net.jcip.annotations.GuardedBy;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.Session;
import z9.db.DbFacade;
import z9.db.EvtBuilder;
import z9.db.SessionHolder;
import z9.db.devstatedelta.CommStateDelta;
import z9.db.devstatedelta.DevAspectStateDelta;
import z9.drivers.ClaimKeeper;
import z9.drivers.DriverBase;
import z9.drivers.DriverSingletonManager;
import z9.drivers.RoundRobinScheduledExecutorService;
import z9.drivers.SkipDomainObjectException;
import z9.drivers.UnconvertableDomainObjectException;
import z9.drivers.apisync.DriverManagedStateDistributor;
import z9.drivers.redis.DistributedCache;
import z9.meta.intermediate.ObjRefResolver;
import z9.obfuscation.Obfuscate;
import z9.om.Account;
import z9.om.AccountLinked;
import z9.om.ChangeTracked;
import z9.om.Node;
import z9.om.NodeLinked;
import z9.om.Partition;
import z9.om.Partitioned;
import z9.om.dev.Dev;
import z9.om.dev.DevPlatform;
import z9.om.dev.DevSubType;
import z9.om.dev.DevType;
import z9.om.dev.state.CommState;
import z9.om.dev.types.Controller;
import z9.om.evt.EvtCode;
import z9.om.evt.EvtDevRef;
import z9.om.mq.ManagedByDriver;
import z9.om.mq.ManagedControllerState;
import z9.om.sync.SyncObjSubType;
import z9.spcore.proto.SpCoreProto;
import z9.spcore.proto.SpCoreProtoData;
import z9.util.LoggingTaskIdUtil;
import z9.util.NullSafe;
import z9.validation.HeadlessValidationMgr;
import z9.xml.AccountRef;
import z9.xml.DevRef;
import z9.xml.NodeRef;
import z9.xml.PartitionRef;

/**
 * The SP-Core driver: one session per connected controller.
 */
@Obfuscate
public class SpCoreDriver extends DriverBase {
    private static final Logger logger = LogManager.getLogger("z9.drivers.spcore.Z9OpenDriver");

    public static final String NAME = "z9/op=n (SP-Core) Driver";

    private RoundRobinScheduledExecutorService executor;

    private final SpCoreDriverSyncPassStats syncPassStats = new SpCoreDriverSyncPassStats();

    private final AtomicLong identificationsCompleted = new AtomicLong();

    private DriverManagedStateDistributor driverManagedStateDistributor;

    /**
     * Redis for coordinating driver-managed state across the cluster; null when not distributed.
     */
    @CheckForNull
    private DistributedCache distributedCache;

    /**
     * Read without a lock by the ClaimKeeper supplier and by runOfflineSweep; volatile makes a
     * shutdown set on another thread visible to them.
     */
    private volatile boolean stopping = false;

    /**
     * Every access locks the list itself; callers that do work per state take a copy first so the
     * lock is not held during that work.
     */
    @GuardedBy("controllerStates")
    private final List<ControllerState> controllerStates = new ArrayList<>();

    @GuardedBy("secondaryIncomingStates")
    private final List<SecondaryIncomingState> secondaryIncomingStates = new ArrayList<>();

    /**
     * Enqueues a task on the given controller's lane.
     */
    @FunctionalInterface
    interface ControllerLane {
        void submit(int controllerUnid, @NonNull String logPrefix, @NonNull Runnable task);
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
                    SpCoreProtoData.Dev remoteCast = (SpCoreProtoData.Dev) uploadState.remote;
                    // The name is taken only when the protobuf field is present and differs, so an
                    // absent name never clears it and an equal one causes no write.
                    if (remoteCast.getNamePresenceCase() == SpCoreProtoData.Dev.NamePresenceCase.NAME
                            && !NullSafe.equals(dev.getName(), remoteCast.getName())) {
                        logger.info(controllerState.logPrefix + "upload: requestId=" + requestId + " " + uploadState
                                + ": 'self' Controller: name changed to: " + remoteCast.getName());
                        dev.setName(remoteCast.getName());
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
                Node node = (Node) session.load(Node.class, controllerState.controller.getNode().getUnid());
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
                Account account = (Account) session.load(Account.class,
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
                Partition partition = (Partition) session.load(Partition.class,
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
                    Controller controller = (Controller) session.load(Controller.class,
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
                10L);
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
                "spcore:unownedControllerWorkLead", ttlSeconds, renewSeconds);
    }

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
        return cache.readOwner("spcore:unownedControllerWorkLead");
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
}
