package z9.drivers.spcore;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.GuardedBy;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.Session;
import z9.config.SpCoreDriverConfig;
import z9.config.Z9DaemonConfigIO;
import z9.db.DbChange;
import z9.db.DbFacade;
import z9.db.EvtBuilder;
import z9.db.SessionHolder;
import z9.drivers.ControllerOfflineException;
import z9.drivers.DriverBase;
import z9.drivers.RoundRobinScheduledExecutorService;
import z9.drivers.spcore.om.DefaultControllerConfig;
import z9.drivers.spcore.om.DefaultSpCoreControllerDevModConfig;
import z9.drivers.sync.SyncStateTracker;
import z9.drivers.sync.SyncUpdateSpec;
import z9.obfuscation.Obfuscate;
import z9.om.dev.Dev;
import z9.om.dev.DevPlatform;
import z9.om.dev.types.Controller;
import z9.om.evt.EvtCode;
import z9.om.loc.Loc;
import z9.om.sync.SyncObjType;
import z9.spcore.proto.SpCoreProto;
import z9.util.Logging;
import z9.util.LoggingTaskIdUtil;
import z9.util.NullSafe;
import z9.xml.ControllerRef;

@Obfuscate
public class SpCoreDriver extends DriverBase
{
    /**
     * Log output of this class appears under this logger name, not under the class name, so log
     * configuration has to target this name.
     */
    private static final Logger logger = LogManager.getLogger("z9.drivers.spcore.Z9OpenDriver");
    
    private static final Set<DevPlatform> PLATFORMS = SpCoreDriverHelper.PLATFORMS;
    
    private SpCoreDriverConfig driverConfig;
    
    private RoundRobinScheduledExecutorService executor;
    
    private ScheduledExecutorService executor_Takeover;
    
    private volatile boolean stopping = false;

    /**
     * Every read or change of this list must hold the list's own monitor, as the add in
     * forgetController does.
     */
    @GuardedBy("secondaryIncomingStates")
    private final List<SecondaryIncomingState> secondaryIncomingStates = new ArrayList<SecondaryIncomingState>();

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
            driverConfig = (SpCoreDriverConfig) Z9DaemonConfigIO.getDriverConfig(daemonGlobals.daemonConfig, daemonGlobals.commandLine, dbFacade.getDbMgr().getObjectModel(), session, SpCoreDriverConfig.class);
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
                        Controller controller = (Controller) session.get(Controller.class, controllerState.controllerUnid);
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
        boolean SEND_STFU_ON_UNKNOWN_CONTROLLER = SEND_STFU_ON_UNKNOWN_CONTROLLER(controller.getDevMod(), controller.getDevUse());
        if (SEND_STFU_ON_UNKNOWN_CONTROLLER && (controllerState != null))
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
        Controller controllerReloaded = (Controller) session.load(Controller.class, controller.getUnid());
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
                    if (SEND_STFU_ON_UNKNOWN_CONTROLLER && (controllerState != null))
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
}
