package z9.drivers.spcore;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import net.jcip.annotations.GuardedBy;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import z9.config.SpCoreDriverConfig;
import z9.db.DbFacade;
import z9.db.EvtBuilder;
import z9.db.devstatedelta.CommStateDelta;
import z9.db.devstatedelta.DevAspectStateDelta;
import z9.drivers.DriverBase;
import z9.drivers.RoundRobinScheduledExecutorService;
import z9.obfuscation.Obfuscate;
import z9.om.ObjPropertyAuto;
import z9.om.dev.DevPlatform;
import z9.om.dev.state.CommState;
import z9.om.dev.types.Controller;
import z9.om.evt.EvtCode;
import z9.spcore.proto.SpCoreProto;
import z9.util.LogPrefixProvider;
import z9.util.NullSafe;
import z9.util.SSLUtil;

@Obfuscate
public class SpCoreDriver extends DriverBase {
    private static final Logger logger = LogManager.getLogger("z9.drivers.spcore.Z9OpenDriver");

    private static final Set<DevPlatform> PLATFORMS = SpCoreDriverHelper.PLATFORMS;

    static final int OUTGOING_RECONNECT_INTERVAL = Integer.getInteger("z9.spcore.outgoingReconnectIntervalMs", 5000);

    private SpCoreDriverConfig driverConfig;
    private ThreadGroup threadGroup;
    private RoundRobinScheduledExecutorService executor;
    private final SpCoreDriverSyncPassStats syncPassStats = new SpCoreDriverSyncPassStats();
    private volatile boolean stopping = false;
    private ServerSocket serverSocket;

    @GuardedBy("controllerStates")
    private final List<ControllerState> controllerStates = new ArrayList<>();
    @GuardedBy("secondaryIncomingStates")
    private final List<SecondaryIncomingState> secondaryIncomingStates = new ArrayList<>();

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
                        int port = controllerState.controller.getPort() == null ? 9846 : controllerState.controller.getPort();
                        InetAddress inetAddress = InetAddress.getByName(address);
                        boolean useSSL = driverConfig.getUseSSL() == null ? true : driverConfig.getUseSSL();

                        if (lastConnectionErrorMessage != null) {
                            if (logger.isDebugEnabled())
                                logger.debug(logPrefix + "Connecting to " + inetAddress + ":" + port + " useSSL=" + useSSL);
                        } else {
                            logger.info(logPrefix + "Connecting to " + inetAddress + ":" + port + " useSSL=" + useSSL);
                        }

                        if (!useSSL) {
                            s = new Socket(inetAddress, port);
                        } else {
                            boolean skipCertificateChecking = true;
                            SSLContext clientSSLContext = SSLUtil.createSSLContext(driverConfig.getKeystoreConfig().getKeystore(), driverConfig.getKeystoreConfig().getKeystorePassword(), skipCertificateChecking);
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
        @NonNull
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
         * Terminates the SocketWorkerThread if there is an exception in the SpCoreMessageWriterThread.
         */
        class WorkerThreadWriterThreadObserver implements SpCoreMessageWriterThreadObserver {

            @Override
            public void onException(Exception e) {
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
    }

}
