// Stand-in for the platform's z9.drivers.DriverBase, base class of the daemon's drivers (the platform can't be had).
package z9.drivers;

import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.validation.ConstraintViolation;

import org.apache.logging.log4j.Logger;
import org.hibernate.Hibernate;
import org.hibernate.Session;
import org.joda.time.DateTimeZone;

import z9.daemon.Z9DaemonGlobals;
import z9.db.DbFacade;
import z9.db.SessionHolder;
import z9.db.devstatedelta.ActivityStateDelta;
import z9.db.devstatedelta.DevAspectStateDelta;
import z9.drivers.access.SchedRestrictionEvaluator;
import z9.drivers.policy.ActivePolicyAssertions;
import z9.drivers.policy.ExpressionEvaluator;
import z9.drivers.policy.PolicyActionContext;
import z9.om.Account;
import z9.om.dev.Dev;
import z9.om.dev.DevType;
import z9.om.dev.actions.DevActionParams;
import z9.om.dev.actions.DevActionType;
import z9.om.dev.actions.DeviceFileTransferDevActionParams;
import z9.om.dev.actions.RestoreBackupDevActionParams;
import z9.om.dev.actions.SoftwareUpdateDevActionParams;
import z9.om.dev.state.ActivityState;
import z9.om.dev.state.DevAspect;
import z9.om.dev.types.Controller;
import z9.om.dev.types.CredReader;
import z9.om.dev.types.Door;
import z9.om.evt.EvtAccountRef;
import z9.om.policy.DevAspectStatePolicyAssertion;
import z9.om.policy.Policy;

/**
 * A driver run by the daemon: {@link #run} starts it with the daemon's globals, {@link #stop} ends it. Device
 * actions and policy assertions arrive through {@link #executeDevAction} and
 * {@link #executeDevAspectStatePolicyAssertion} and are handed to the per-device hooks a driver overrides.
 */
public abstract class DriverBase
{
    private final Logger baseLogger;

    protected DbFacade dbFacade;
    protected Z9DaemonGlobals daemonGlobals;

    protected DriverBase(Logger logger)
    {
        this.baseLogger = logger;
    }

    public abstract void run(Z9DaemonGlobals daemonGlobals, ThreadGroup threadGroup) throws Exception;

    public abstract void stop();

    // ---- device actions

    /** Hands the action to the matching per-device hook; actions without one are refused. */
    public void executeDevAction(SessionHolder sessionHolder, DevActionType devActionType, Dev dev, DevActionParams args)
        throws Exception
    {
        switch (devActionType)
        {
            case CONTROLLER_RESYNC:
                controllerResync_singleDev(sessionHolder, as(dev, Controller.class, devActionType));
                return;
            case CONTROLLER_FORGET:
                controllerForget_singleDev(sessionHolder, as(dev, Controller.class, devActionType));
                return;
            case CONTROLLER_SOFTWARE_UPDATE:
                controllerSoftwareUpdate_singleDev(sessionHolder, as(dev, Controller.class, devActionType),
                        params(args, SoftwareUpdateDevActionParams.class, devActionType));
                return;
            case CRED_READER_SOFTWARE_UPDATE:
                if (!supportsCredReaderSoftwareUpdate())
                    break;
                credReaderSoftwareUpdate_singleDev(sessionHolder, as(dev, CredReader.class, devActionType),
                        params(args, SoftwareUpdateDevActionParams.class, devActionType));
                return;
            case DOOR_SOFTWARE_UPDATE:
                doorSoftwareUpdate_singleDev(sessionHolder, as(dev, Door.class, devActionType),
                        params(args, SoftwareUpdateDevActionParams.class, devActionType));
                return;
            case CONTROLLER_RESTORE_BACKUP:
                controllerRestoreBackup_singleDev(sessionHolder, as(dev, Controller.class, devActionType),
                        params(args, RestoreBackupDevActionParams.class, devActionType));
                return;
            case CRED_READER_DEVICE_FILE_TRANSFER:
                if (!supportsCredReaderDeviceFileTransfer())
                    break;
                credReaderDeviceFileTransfer_singleDev(sessionHolder, as(dev, CredReader.class, devActionType),
                        params(args, DeviceFileTransferDevActionParams.class, devActionType));
                return;
            case CONTROLLER_DEVICE_FILE_TRANSFER:
                controllerDeviceFileTransfer_singleDev(sessionHolder, as(dev, Controller.class, devActionType),
                        params(args, DeviceFileTransferDevActionParams.class, devActionType));
                return;
            default:
                break;
        }
        throw unsupported(String.valueOf(devActionType));
    }

    private static <T> T as(Dev dev, Class<T> clazz, DevActionType devActionType) throws DevActionBadRequestException
    {
        Object o = Hibernate.unproxy(dev);
        if (!clazz.isInstance(o))
            throw new DevActionBadRequestException(devActionType + " needs a " + clazz.getSimpleName() + ", not "
                    + (dev == null ? "nothing" : dev.getDevType() + " unid=" + dev.getUnid()));
        return clazz.cast(o);
    }

    private static <T> T params(DevActionParams args, Class<T> clazz, DevActionType devActionType)
        throws DevActionBadRequestException
    {
        if (!clazz.isInstance(args))
            throw new DevActionBadRequestException(devActionType + " needs " + clazz.getSimpleName());
        return clazz.cast(args);
    }

    private DevActionBadRequestException unsupported(String what)
    {
        return new DevActionBadRequestException(getClass().getSimpleName() + " does not support " + what);
    }

    public boolean supportsCredReaderDeviceFileTransfer()
    {
        return false;
    }

    public boolean supportsCredReaderSoftwareUpdate()
    {
        return false;
    }

    protected void controllerResync_singleDev(SessionHolder sessionHolder, Controller controller) throws Exception
    {
        throw unsupported("CONTROLLER_RESYNC");
    }

    protected void controllerForget_singleDev(SessionHolder sessionHolder, Controller controller) throws Exception
    {
        throw unsupported("CONTROLLER_FORGET");
    }

    protected void controllerSoftwareUpdate_singleDev(SessionHolder sessionHolder, Controller controller,
            SoftwareUpdateDevActionParams params) throws Exception
    {
        throw unsupported("CONTROLLER_SOFTWARE_UPDATE");
    }

    protected void credReaderSoftwareUpdate_singleDev(SessionHolder sessionHolder, CredReader credReader,
            SoftwareUpdateDevActionParams params) throws Exception
    {
        throw unsupported("CRED_READER_SOFTWARE_UPDATE");
    }

    protected void doorSoftwareUpdate_singleDev(SessionHolder sessionHolder, Door door,
            SoftwareUpdateDevActionParams params) throws Exception
    {
        throw unsupported("DOOR_SOFTWARE_UPDATE");
    }

    protected void controllerRestoreBackup_singleDev(SessionHolder sessionHolder, Controller controller,
            RestoreBackupDevActionParams params) throws Exception
    {
        throw unsupported("CONTROLLER_RESTORE_BACKUP");
    }

    protected void credReaderDeviceFileTransfer_singleDev(SessionHolder sessionHolder, CredReader credReader,
            DeviceFileTransferDevActionParams params) throws Exception
    {
        throw unsupported("CRED_READER_DEVICE_FILE_TRANSFER");
    }

    protected void controllerDeviceFileTransfer_singleDev(SessionHolder sessionHolder, Controller controller,
            DeviceFileTransferDevActionParams params) throws Exception
    {
        throw unsupported("CONTROLLER_DEVICE_FILE_TRANSFER");
    }

    // ---- policy assertions

    /** Hands an assertion (state true) or its end (false) to the hook for the device type its expression names. */
    public void executeDevAspectStatePolicyAssertion(Policy policy, PolicyActionContext context, boolean state,
            DevAspectStatePolicyAssertion assertion, SessionHolder sessionHolder, String logPrefix) throws Exception
    {
        DevType devType = ExpressionEvaluator.getDevType(context, assertion.getDevExpression(), sessionHolder);
        if (devType == DevType.NODE_DEV)
            executeDevAspectStatePolicyAssertion_NodeDev(policy, context, state, assertion, sessionHolder, logPrefix);
        else if (devType == DevType.IO_CONTROLLER)
            executeDevAspectStatePolicyAssertion_Controller(policy, context, state, assertion, sessionHolder, logPrefix);
        else if (devType == DevType.CONTROLLED_AREA)
            executeDevAspectStatePolicyAssertion_ControlledArea(policy, context, state, assertion, sessionHolder, logPrefix);
        else
            baseLogger.info(logPrefix + "executeDevAspectStatePolicyAssertion: nothing to do for " + devType);
    }

    protected void executeDevAspectStatePolicyAssertion_NodeDev(Policy policy, PolicyActionContext context,
            boolean state, DevAspectStatePolicyAssertion assertion, SessionHolder sessionHolder, String logPrefix)
        throws Exception
    {
        dispatchDevAspectStatePolicyAssertionToMembers(policy, context, state, assertion, sessionHolder, logPrefix);
        applyDevAspectStatePolicyAssertion_NodeDevState(context, assertion, sessionHolder, logPrefix);
    }

    protected void executeDevAspectStatePolicyAssertion_Controller(Policy policy, PolicyActionContext context,
            boolean state, DevAspectStatePolicyAssertion assertion, SessionHolder sessionHolder, String logPrefix)
        throws Exception
    {
        baseLogger.info(logPrefix + getClass().getSimpleName() + " does not apply assertions to controllers");
    }

    protected void executeDevAspectStatePolicyAssertion_ControlledArea(Policy policy, PolicyActionContext context,
            boolean state, DevAspectStatePolicyAssertion assertion, SessionHolder sessionHolder, String logPrefix)
        throws Exception
    {
        baseLogger.info(logPrefix + getClass().getSimpleName() + " does not apply assertions to controlled areas");
    }

    /** The members of a node are its controlled areas: they get the assertion when it applies to them. */
    protected void dispatchDevAspectStatePolicyAssertionToMembers(Policy policy, PolicyActionContext context,
            boolean state, DevAspectStatePolicyAssertion assertion, SessionHolder sessionHolder, String logPrefix)
        throws Exception
    {
        if (DbFacade.devAspectStatePolicyAssertionAppliesToDevType(assertion, DevType.CONTROLLED_AREA))
            executeDevAspectStatePolicyAssertion_ControlledArea(policy, context, state, assertion, sessionHolder, logPrefix);
    }

    /**
     * Writes the asserted aspect of each node device in the expression: the state of an active assertion of that
     * aspect that covers the node device (ACTIVE if it names none), else INACTIVE.
     */
    protected void applyDevAspectStatePolicyAssertion_NodeDevState(PolicyActionContext context,
            DevAspectStatePolicyAssertion assertion, SessionHolder sessionHolder, String logPrefix) throws Exception
    {
        DevAspect devAspect = assertion.getDevAspect();
        if (devAspect == null)
            return;
        List<ActivePolicyAssertions.Entry> active =
                daemonGlobals.driverCoordinator.getPolicyState().getActiveAssertions().snapshot();
        for (Dev dev : ExpressionEvaluator.getDevs(context, assertion.getDevExpression(), sessionHolder))
        {
            if (dev.getDevType() != DevType.NODE_DEV)
                continue;
            ActivityState activityState = ActivityState.INACTIVE;
            for (ActivePolicyAssertions.Entry entry : active)
            {
                if (entry.assertion.getDevAspect() != devAspect)
                    continue;
                for (Dev covered : ExpressionEvaluator.getDevs(entry.newContext(), entry.assertion.getDevExpression(), sessionHolder))
                {
                    if (dev.getUnid() != null && dev.getUnid().equals(covered.getUnid()))
                        activityState = entry.assertion.getActivityState() != null ? entry.assertion.getActivityState() : ActivityState.ACTIVE;
                }
            }
            dbFacade.changeDevAspectState(logPrefix, sessionHolder.getOrOpenSession(), dev, new DevAspectStateDelta[] {
                new ActivityStateDelta(devAspect, activityState) });
        }
    }

    /** Asks the driver to push the policy state to one controller. */
    protected void requestPolicyStatePush(Integer controllerUnid, String reason)
    {
        pushPolicyState_Device(controllerUnid, reason);
    }

    protected void pushPolicyState_Device(Integer controllerUnid, String reason)
    {
        baseLogger.info(getClass().getSimpleName() + " keeps no policy state on devices (" + reason + ")");
    }

    protected SchedRestrictionEvaluator getSchedRestrictionEvaluator(DateTimeZone schedEvaluationTimeZone)
    {
        return new SchedRestrictionEvaluator(schedEvaluationTimeZone);
    }

    // ---- daemon services

    /** Asks the daemon to stop this driver and run it anew; the restart happens on another thread. */
    protected void requestRestart(String reason)
    {
        baseLogger.warn(getClass().getSimpleName() + ": restart requested: " + reason);
        if (daemonGlobals == null || !daemonGlobals.driverContainers.restart(this))
            baseLogger.error(getClass().getSimpleName() + ": not run by a driver container, cannot restart");
    }

    /** Fails when the database does not answer. */
    public void healthCheck() throws Exception
    {
        if (daemonGlobals == null)
            throw new IllegalStateException(getClass().getSimpleName() + " is not running");
        try (Session session = daemonGlobals.dbMgr.getSessionFactory().openSession())
        {
            session.doWork(connection ->
            {
                if (!connection.isValid(5))
                    throw new SQLException("database connection not valid");
            });
        }
    }

    /** Fails when a thread of the executor has died or does not run a task within 10 s. */
    protected void healthCheck(RoundRobinScheduledExecutorService executor) throws Exception
    {
        List<Thread> threads = executor.getAllThreads();
        for (Thread t : threads)
        {
            if (!t.isAlive())
                throw new IllegalStateException("executor thread ended: " + t.getName());
        }
        CountDownLatch ran = new CountDownLatch(threads.size());
        for (int lane = 0; lane < threads.size(); lane++)
            executor.submit(lane, "", ran::countDown, RoundRobinScheduledExecutorService.Priority.HIGH);
        if (!ran.await(10, TimeUnit.SECONDS))
            throw new IllegalStateException("executor threads busy: " + ran.getCount() + " of " + threads.size()
                    + " did not run a task within 10 s");
    }

    /** Validates the controller and the devices below it and logs each violation. */
    protected void validateAndLogWithPhysicalChildren(Controller controller, Session session)
    {
        Deque<Dev> todo = new ArrayDeque<>();
        Set<Integer> seen = new HashSet<>();
        todo.add(controller);
        while (!todo.isEmpty())
        {
            Dev dev = todo.poll();
            if (!seen.add(dev.getUnid()))
                continue;
            for (ConstraintViolation<Object> v : daemonGlobals.dbMgr.getValidator().validate(Hibernate.unproxy(dev)))
                baseLogger.warn(logPrefix(controller) + "invalid " + dev.getDevType() + " unid=" + dev.getUnid() + ": "
                        + v.getPropertyPath() + " " + v.getMessage());
            todo.addAll(session.createQuery("from Dev d where d.physicalParent = :parent", Dev.class)
                    .setParameter("parent", dev).list());
        }
    }

    // ---- log prefixes

    public static String logPrefix(Account account)
    {
        return account == null ? "" : String.format("[account %s] ", account.getUnid());
    }

    public static String logPrefix(EvtAccountRef evtAccountRef)
    {
        return evtAccountRef == null ? "" : String.format("[account %s] ", evtAccountRef.getUnid());
    }

    public static String logPrefix(Controller controller)
    {
        return logPrefix(controller.getAccount()) + String.format("[controller %s] ", controller.getUnid());
    }

    /**
     * Whether an object without an account belongs to every account. Devices always belong to one account;
     * shared definitions without an account (schedules, layouts, privileges, ...) are global.
     */
    public static boolean nullAccountMeansAllAccounts(Object o)
    {
        return !(Hibernate.unproxy(o) instanceof Dev);
    }
}
