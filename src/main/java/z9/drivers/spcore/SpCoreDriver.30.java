package z9.drivers.spcore;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.GuardedBy;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.Session;
import z9.config.SpCoreDriverConfig;
import z9.db.DbChange;
import z9.db.DbFacade;
import z9.drivers.DriverBase;
import z9.drivers.RoundRobinScheduledExecutorService;
import z9.meta.ObjectModel;
import z9.meta.intermediate.delta.Delta;
import z9.meta.intermediate.delta.ObjContentDelta;
import z9.obfuscation.Obfuscate;
import z9.om.Account;
import z9.om.ObjPropertyAuto;
import z9.om.dev.DevUse;
import z9.om.dev.types.Controller;
import z9.om.sync.SyncObjType;
import z9.util.Logging;
import z9.util.NullSafe;
import z9.xml.ControllerRef;

@Obfuscate
public class SpCoreDriver extends DriverBase
{
    /**
     * Output goes to this fixed logger name rather than to the class name, so logging config must
     * target this name.
     */
    private final static Logger logger = LogManager.getLogger( "z9.drivers.spcore.Z9OpenDriver" );

    private SpCoreDriverConfig driverConfig;

    private ThreadGroup threadGroup;

    private RoundRobinScheduledExecutorService executor;

    private ScheduledExecutorService executor_Takeover;

    /**
     * When false and the driver config asks for an embedded run, an embedded SpCore is started
     * for each newly started ControllerState.
     */
    @SuppressFBWarnings( "MS_SHOULD_BE_FINAL" )
    public static boolean USE_SPCORE_EMBEDDED_SINGLETON = false;

    /** Controllers serviced directly by this driver. */
    @GuardedBy( "controllerStates" )
    private final List<ControllerState> controllerStates = new ArrayList<>();
    /** Secondary controllers serviced by this driver that initiate the connection themselves. */
    @GuardedBy( "secondaryIncomingStates" )
    private final List<SecondaryIncomingState> secondaryIncomingStates = new ArrayList<>();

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
                    final Controller current = (Controller)session.get( Controller.class, change.unid );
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
                    final Account current = (Account) session.get( Account.class, change.unid );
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
                    final Controller current = (Controller)session.get( Controller.class, change.unid );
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
                final Controller controllerReloaded = (Controller) session.load( Controller.class, controller.getUnid() );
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
                            final ConnectionThread connectionThread = new ConnectionThread( threadGroup, controllerState, true );
                            controllerState.connectionThread = connectionThread;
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
                final Controller controllerReloaded = (Controller) session.load( Controller.class, controller.getUnid() );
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
                                secondaryIncomingState.logPrefix ), 10000, TimeUnit.MILLISECONDS );
            }
            logger.info( "Servicing " + startSecondaryIncomingStates.size() + " additional (secondary incoming) " +
                    "Controller(s)" );
        }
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

} // SpCoreDriver
