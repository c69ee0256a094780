package z9.drivers.spcore;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledExecutorService;

import net.jcip.annotations.GuardedBy;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;
import z9.config.SpCoreDriverConfig;
import z9.config.SpCoreEmbeddedConfig;
import z9.config.SpCoreMqttConfig;
import z9.drivers.ClaimKeeper;
import z9.drivers.DriverBase;
import z9.drivers.DriverSingletonManager;
import z9.drivers.RoundRobinScheduledExecutorService;
import z9.drivers.z9io.sim.IOSim;
import z9.obfuscation.Obfuscate;
import z9.om.ObjPropertyAuto;
import z9.om.api.DevDiscoveryResult;
import z9.om.dev.types.Controller;
import z9.om.evt.EvtDevRef;
import z9.spcore.proto.SpCoreProto;
import z9.util.Logging;
import z9.util.NullSafe;

@Obfuscate
public class SpCoreDriver
      extends DriverBase {

   private static final Logger logger = LogManager.getLogger("z9.drivers.spcore.Z9OpenDriver");
   private SpCoreDriverConfig driverConfig;
   private ThreadGroup threadGroup;
   private RoundRobinScheduledExecutorService executor;
   private ScheduledExecutorService executor_Takeover;
   private volatile boolean stopping = false;
   protected volatile boolean sendingTerminate = false;
   private ServerSocket serverSocket;
   private ServerSocketThread serverSocketThread;

   // MQTT broker + client path. When enabled the driver runs the broker (embedded unless the config
   // points at an external one) and a single SpCoreMqttBrokerClient; each controller serviced over MQTT
   // gets its own SocketWorkerThread fed by an SpCoreMqttTransport.
   private EmbeddedSpCoreMqttBroker mqttBroker;
   private SpCoreMqttBrokerAuth mqttBrokerAuth;
   private String mqttEffectiveBrokerUrl;
   /**
    * The set's own monitor also guards release, which pairs unregister with removal.
    */
   private final Set<String> mqttWorkerUnids = Collections.synchronizedSet(new HashSet<String>());
   private SpCoreMqttBrokerClient mqttBrokerClient;

   /**
    * When true and a singleton SpCoreEmbedded is set, that one instance serves every connected Controller;
    * otherwise each Controller is matched to its own SpCoreEmbedded.
    */
   @SuppressFBWarnings("MS_SHOULD_BE_FINAL")
   public static boolean USE_SPCORE_EMBEDDED_SINGLETON = false;
   /**
    * Access must be synchronized
    */
   @GuardedBy("spCoreEmbeddedByControllerUnid")
   private Map<Integer, SpCoreEmbedded> spCoreEmbeddedByControllerUnid = new HashMap<>();
   private SpCoreEmbedded spCoreEmbeddedSingleton;
   private IOSim ioSim;

   /**
    * Tracks a pending discovery request and its result or error.
    */
   private static class PendingDiscovery {
      public final long requestId;
      public final long submittedMillis;
      /**
       * Count 1: released once, either with a result or with an error.
       */
      public final CountDownLatch latch = new CountDownLatch(1);
      /**
       * Volatile because the waiter thread reads these after the latch opens.
       */
      public volatile List<DevDiscoveryResult> result;
      public volatile String exception;

      public PendingDiscovery(long requestId, long submittedMillis) {
         this.requestId = requestId;
         this.submittedMillis = submittedMillis;
      }
   }

   /**
    * Tracks a file transfer to or from a device of the connected Controller, with its optional
    * external file type.
    */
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
    * Access must be synchronized
    */
   @GuardedBy("controllerStates")
   private final List<ControllerState> controllerStates = new ArrayList<>();
   private SpCoreOwnerClaimSweeper ownerClaimSweeper;
   private DriverSingletonManager unownedControllerWorkLead;
   @CheckForNull
   private volatile ClaimKeeper<?> claimKeeper;
   private volatile Thread ipcHttpRegistrationWaiter;
   private SpCoreOfflineSweeper offlineSweeper;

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

      logger.info(String.format("Stopping %s...", "z9/op=n (SP-Core) Driver"));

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

      logger.info(String.format("Stopped %s in %s.", "z9/op=n (SP-Core) Driver", Logging.formatElapsedTime(start)));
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

}
