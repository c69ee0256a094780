package z9.drivers.spcore;
import edu.umd.cs.findbugs.annotations.NonNull;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import javax.net.ssl.SSLHandshakeException;

import net.jcip.annotations.GuardedBy;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.Session;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import z9.config.SpCoreDriverConfig;
import z9.db.DbFacade;
import z9.db.EvtBuilder;
import z9.db.devstatedelta.CommStateDelta;
import z9.db.devstatedelta.DevAspectStateDelta;
import z9.drivers.DriverBase;
import z9.drivers.RoundRobinScheduledExecutorService;
import z9.drivers.apisync.DriverManagedStateDistributor;
import z9.obfuscation.Obfuscate;
import z9.om.dev.state.CommState;
import z9.om.dev.types.Controller;
import z9.om.dev.types.ControllerConfig;
import z9.om.evt.EvtCode;
import z9.om.mq.ManagedByDriver;
import z9.om.mq.ManagedControllerState;
import z9.spcore.proto.SpCoreProto;
import z9.spcore.proto.SpCoreProtoAuto;
import z9.spcore.proto.SpCoreProtoData;
import z9.util.LogPrefixProvider;
import z9.util.NullSafe;
import z9.xml.ControllerRef;

@Obfuscate
public class SpCoreDriver extends DriverBase {

    @SuppressWarnings("hiding")
    private static final Logger logger = LogManager.getLogger("z9.drivers.spcore.Z9OpenDriver");

    // driver config
    private SpCoreDriverConfig driverConfig;

    private ThreadGroup threadGroup;

    // concurrency
    private RoundRobinScheduledExecutorService executor;
    private DriverManagedStateDistributor driverManagedStateDistributor;

    // lifecycle state
    private volatile boolean stopping = false;

    // test hooks
    private final SpCoreDriverTestHooks testHooks = new SpCoreDriverTestHooks();

    /**
     * All access to controllerStates must hold its own monitor.
     */
    @GuardedBy("controllerStates")
    private final List<ControllerState> controllerStates = new ArrayList<ControllerState>();

    class SocketWorkerThread extends Thread {
        private final Socket socket;
        private final SpCoreTransport injectedTransport;
        @NonNull                                                                      // set before start, constant thereafter
        private final ControllerState controllerState;
        private final boolean removeControllerStateOnTermination;
        private final LogPrefixProvider logPrefixProvider;

        /**
         * Volatile because shutdown can be requested from other threads, such as the writer's
         * observer.
         */
        private volatile boolean shuttingDown = false;
        private volatile boolean eof = false;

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
                if (shuttingDown) {
                    if (logger.isDebugEnabled()) { logger.debug(logPrefixProvider.getLogPrefix() + "WriterThread: " + e, e); }
                } else {
                    if (e instanceof IOException) {
                        logger.info(logPrefixProvider.getLogPrefix() + "WriterThread: " + e);
                    } else {
                        logger.warn(logPrefixProvider.getLogPrefix() + "WriterThread: " + e, e);
                    }
                    shutdown();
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

                        controllerReloaded = (Controller)session.get(Controller.class, controllerState.controller.getUnid());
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

}
