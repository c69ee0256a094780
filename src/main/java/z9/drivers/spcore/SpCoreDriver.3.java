package z9.drivers.spcore;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;

import net.jcip.annotations.GuardedBy;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.Session;
import z9.config.SpCoreDriverConfig;
import z9.config.Z9DaemonConfigIO;
import z9.daemon.Z9DaemonGlobals;
import z9.db.DbFacade;
import z9.db.devstatedelta.CommOfflineReasonDelta;
import z9.db.devstatedelta.CommStateDelta;
import z9.db.devstatedelta.ConfigStateDelta;
import z9.db.devstatedelta.DevAspectStateDelta;
import z9.db.devstatedelta.LicenseStateDelta;
import z9.drivers.ClaimKeeper;
import z9.drivers.DriverBase;
import z9.drivers.DriverSingletonManager;
import z9.drivers.RoundRobinScheduledExecutorService;
import z9.drivers.apisync.DriverManagedStateDistributor;
import z9.drivers.redis.DistributedCache;
import z9.drivers.z9io.io.channel.socket.SocketConnector;
import z9.drivers.z9io.sim.IOSim;
import z9.drivers.z9io.sim.IOSimPlan;
import z9.drivers.z9io.sim.plans.DefaultSimPlan;
import z9.drivers.z9io.sim.plans.webserver.InteractiveSimPlan;
import z9.license.LicenseFacade;
import z9.obfuscation.Obfuscate;
import z9.om.dev.DevModRestriction;
import z9.om.dev.DevPlatform;
import z9.om.dev.DevUse;
import z9.om.dev.state.CommOfflineReason;
import z9.om.dev.state.CommState;
import z9.om.dev.state.ConfigState;
import z9.om.dev.state.LicenseState;
import z9.om.dev.types.Controller;
import z9.om.evt.EvtDevRef;
import z9.platform.DevPlatformMgr;
import z9.util.KeystoreUtil;
import z9.util.Logging;
import z9.util.NullSafe;
import z9.util.SSLUtil;
import z9.util.Threads;
import z9.xml.ControllerRef;
import z9.xml.DevRef;

@Obfuscate
public class SpCoreDriver extends DriverBase {
  private static final Logger logger = LogManager.getLogger("z9.drivers.spcore.Z9OpenDriver");
  private static final Logger evtLogger = LogManager.getLogger("z9.drivers.spcore.Z9OpenDriver.Evts");

  private static final DevPlatform PRIMARY_PLATFORM=SpCoreDriverHelper.PRIMARY_PLATFORM;
  private static final Set<DevPlatform> PLATFORMS=SpCoreDriverHelper.PLATFORMS;
  private final DevModRestriction DEV_MOD_RESTRICTION=SpCoreDriverHelper.DEV_MOD_RESTRICTION;
  private EvtDevRef nodeDevEvtDevRef;

  private ThreadGroup threadGroup;
  private RoundRobinScheduledExecutorService executor;
  private ServerSocketThread serverSocketThread;

  @GuardedBy("controllerStates")
  private final List<ControllerState> controllerStates=new ArrayList<>();

  private final class StartSpCoreEmbeddedRunnable implements Runnable {
    private final ControllerState controllerState;

    public StartSpCoreEmbeddedRunnable(ControllerState controllerState) {
      this.controllerState=controllerState;
    }

    @Override
    public void run() {
      try {
        if (controllerState.stopping) {
          logger.info(controllerState.logPrefix + "StartSpCoreEmbeddedRunnable: stopping");
          return;
        }
        startSpCoreEmbedded(controllerState);
      } catch (Exception e) {
        logger.error("StartSpCoreEmbeddedRunnable: "+e,e);
      }
    }
  }

  private SpCoreOfflineSweeper offlineSweeper;

  public void run(Z9DaemonGlobals daemonGlobals, ThreadGroup threadGroup) throws Exception {
    LicenseFacade.verifyDevPlatformForDriver(PRIMARY_PLATFORM);
    DevPlatformMgr.verifyDevPlatformsContains(PRIMARY_PLATFORM);
    this.daemonGlobals=daemonGlobals;
    this.dbFacade=new DbFacade(logger, evtLogger, daemonGlobals);
    this.threadGroup=threadGroup;
    final long start=System.currentTimeMillis();
    Logging.banner(logger, new String[] {
      String.format("%s %s", "Starting", "z9/op=n (SP-Core) Driver"),
      "",
      "z9/op=n                                                                                           https://product.example"
    });
    if (logger.isDebugEnabled()) {
      logger.debug("protoChecksum: 00000000000000000000000000000000");
    }
    int numExecutorThreads=daemonGlobals.daemonConfig.getSpCoreDriverConfig().getNumExecutorThreads() != null ?
          daemonGlobals.daemonConfig.getSpCoreDriverConfig().getNumExecutorThreads() : 1;
    logger.info("numExecutorThreads="+numExecutorThreads);
    executor=new RoundRobinScheduledExecutorService(threadGroup,
        "<z9/op=n (SP-Core) Driver>",
        numExecutorThreads);
    executor_Takeover=Threads.newScheduledExecutorService(threadGroup,
        "<z9/op=n (SP-Core) Driver_Takeover>",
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
      final boolean useSSL= driverConfig.getUseSSL() == null ? true : driverConfig.getUseSSL();
      try {
        if (!useSSL) {
          this.serverSocket =new ServerSocket(driverConfig.getListenPort());
        } else {
          boolean skipCertificateChecking=true;
          logger.info("keystore="+driverConfig.getKeystoreConfig().getKeystore());
          SSLContext sslContext = SSLUtil.createSSLContext(driverConfig.getKeystoreConfig().getKeystore(), driverConfig.getKeystoreConfig().getKeystorePassword(), skipCertificateChecking);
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
      executor.schedule(secondaryIncomingState.controllerUnid, secondaryIncomingState.logPrefix, new SecondaryIncomingStateCheckOfflineRunnable(secondaryIncomingState.controllerUnid, secondaryIncomingState.logPrefix), 10000, TimeUnit.MILLISECONDS);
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
      this.unownedControllerWorkLead=newUnownedControllerWorkLead(distributedCache, 30, 10);
      unownedControllerWorkLead.start();
    }
    if (distributedCache != null) {
      final RoundRobinScheduledExecutorService laneExecutor=executor;
      claimKeeper=newClaimKeeper((controllerUnid, logPrefix, task) -> laneExecutor.submit(Integer.valueOf(controllerUnid), logPrefix, task, RoundRobinScheduledExecutorService.Priority.HIGH));
      claimKeeper.start(threadGroup, "<z9/op=n (SP-Core) Driver> claim renewal");
    }
    this.offlineSweeper=new SpCoreOfflineSweeper(daemonGlobals, this);
    this.offlineSweeper.start(threadGroup);
    logger.info(String.format("Started %s in %s", "z9/op=n (SP-Core) Driver", Logging.formatElapsedTime(start)));
  }

  private String identificationId="";
  private SpCoreEmbedded spCoreEmbeddedSingleton;
  private IOSim ioSim;
  @SuppressFBWarnings(value="MS_SHOULD_BE_FINAL")
  public static boolean USE_SPCORE_EMBEDDED_SINGLETON=false;
  private SpCoreDriverConfig driverConfig;

  private ServerSocket serverSocket;
  @CheckForNull
  private DistributedCache distributedCache;
  private volatile Thread ipcHttpRegistrationWaiter;
  @GuardedBy("secondaryIncomingStates")
  private final List<SecondaryIncomingState> secondaryIncomingStates=new ArrayList<>();
  private ScheduledExecutorService executor_Takeover;
  private DriverManagedStateDistributor driverManagedStateDistributor;
  private volatile boolean stopping= false;
  private SpCoreOwnerClaimSweeper ownerClaimSweeper;

  private DriverSingletonManager unownedControllerWorkLead;

  @CheckForNull
  private volatile ClaimKeeper<?> claimKeeper;
}
