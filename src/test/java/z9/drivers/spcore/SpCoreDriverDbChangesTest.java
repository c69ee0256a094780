/*
 * Runs SpCoreDriver.onDbChanges with hand-built DbChange lists and checks what each change does to
 * live controller connections and to per-controller state. The first test takes one running driver
 * through a config reload, a controller insert, a MAC update, a delete and an account disable,
 * with simulated peers on both sides. The second test checks that a cred change is queued only for
 * the controller whose account owns the cred. Private driver and state fields are read by name
 * through the support's get. Reads of a controller state's collections are done while holding that
 * state object's monitor.
 */
package z9.drivers.spcore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static z9.drivers.spcore.SpCoreDriverTestSupport.TIMEOUT_MILLIS;
import static z9.drivers.spcore.SpCoreDriverTestSupport.awaitCondition;
import static z9.drivers.spcore.SpCoreDriverTestSupport.get;

import java.math.BigInteger;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import z9.config.SpCoreDriverConfig;
import z9.db.DbChange;
import z9.drivers.RoundRobinScheduledExecutorService;
import z9.drivers.spcore.SpCoreDriverTestSupport.ControllerPeer;
import z9.om.Account;
import z9.om.cred.Cred;
import z9.om.dev.types.Controller;
import z9.om.sync.SyncObjType;
import z9.spcore.proto.SpCoreProto.DbChangeResp;
import z9.spcore.proto.SpCoreProto.SpCoreMessage;

/** Issue 14, jobs 20 and 21: DB changes enter through onDbChanges as the daemon posts them after a commit. */
class SpCoreDriverDbChangesTest
{
    /**
     * Each step first edits the database, or the config object, and only then posts the matching
     * change. The driver therefore finds the new values when it reacts to the post.
     */
    @Test
    void globalChangesReloadTheConfigAndStartRestartAndStopControllers() throws Exception
    {
        try (SpCoreDriverTestSupport support = new SpCoreDriverTestSupport())
        {
            Account account = support.addAccount();
            Controller a = support.placeUnderNodeDev(support.addOutgoingController(account, "00:00:00:00:20:01", "pw"));
            Controller incoming = support.addIncomingController(account, "00:00:00:00:20:03", "pw");
            SpCoreDriver driver = support.start();
            // a is an outgoing controller, so the driver dials it and the test accepts that
            // connection. Waiting for IDENTIFICATION makes sure the link is up before any change
            // is posted.
            ControllerPeer a1 = support.acceptFromDriver(a);
            a1.await(SpCoreMessage.Type.IDENTIFICATION);
            // The incoming controller connects to the driver itself. It sits untouched until the
            // account is disabled, which shows that changes to other controllers leave it alone.
            ControllerPeer incomingPeer = support.connectIdentified(incoming, "pw");

            // A config change carries no unid. The wait below reads the driver's own driverConfig
            // field, not the support's, so it passes only once the driver holds the new value.
            support.driverConfig.setAutoAddUnknown(true);
            driver.onDbChanges(List.of(change(SpCoreDriverConfig.class, null, DbChange.Type.UPDATE)));
            awaitCondition("config reloaded",
                    () -> Boolean.TRUE.equals(((SpCoreDriverConfig) field(driver, "driverConfig")).getAutoAddUnknown()));

            // b is added after start, so only its INSERT change can make the driver dial it.
            Controller b = support.placeUnderNodeDev(support.addOutgoingController(account, "00:00:00:00:20:02", "pw"));
            driver.onDbChanges(List.of(change(Controller.class, b.getUnid(), DbChange.Type.INSERT)));
            ControllerPeer b1 = support.acceptFromDriver(b);
            b1.await(SpCoreMessage.Type.IDENTIFICATION);

            support.inSession(s ->
            {
                s.get(Controller.class, a.getUnid()).setMacAddress("00:00:00:00:20:11");
                return null;
            });
            driver.onDbChanges(List.of(change(Controller.class, a.getUnid(), DbChange.Type.UPDATE)));
            assertTrue(a1.awaitClosed(TIMEOUT_MILLIS), "a changed MAC restarts the connection");
            ControllerPeer a2 = support.acceptFromDriver(a);
            a2.await(SpCoreMessage.Type.IDENTIFICATION);

            support.inSession(s ->
            {
                s.delete(s.get(Controller.class, b.getUnid()));
                return null;
            });
            driver.onDbChanges(List.of(change(Controller.class, b.getUnid(), DbChange.Type.DELETE)));
            assertTrue(b1.awaitClosed(TIMEOUT_MILLIS), "a deleted controller's connection ends");

            // A timeout of 0 checks the peer's current state without waiting.
            assertFalse(incomingPeer.awaitClosed(0), "the other controllers' changes leave it connected");
            support.inSession(s ->
            {
                s.get(Account.class, account.getUnid()).setEnabled(false);
                return null;
            });
            // Disabling the account must end both the dialled connection and the incoming one, and
            // then drop every ControllerState.
            driver.onDbChanges(List.of(change(Account.class, account.getUnid(), DbChange.Type.UPDATE)));
            assertTrue(a2.awaitClosed(TIMEOUT_MILLIS), "a disabled account's controllers stop");
            assertTrue(incomingPeer.awaitClosed(TIMEOUT_MILLIS), "a disabled account's connected controllers stop");
            awaitCondition("no ControllerStates left", () -> states(support).isEmpty());
        }
    }

    @Test
    void aCredChangeIsQueuedForTheControllersAccountOnly() throws Exception
    {
        try (SpCoreDriverTestSupport support = new SpCoreDriverTestSupport())
        {
            Account account = support.addAccount();
            Account other = support.addAccount();
            Controller controller = support.addIncomingController(account, "00:00:00:00:21:01", "pw");
            SpCoreDriver driver = support.start();
            ControllerPeer peer = support.connectIdentified(controller, "pw");
            Object state = support.controllerState(peer);
            // The initial download is drained first so that downloadChanges starts empty.
            // Otherwise a CRED entry left over from it would hide whether the foreign cred got
            // queued.
            answerDbChangesUntilDrained(peer, state);

            Cred foreign = addCred(support, other);
            driver.onDbChanges(List.of(change(Cred.class, foreign.getUnid(), DbChange.Type.INSERT, other)));
            assertFalse(downloadChangesOnTheControllersLane(driver, state).contains(SyncObjType.CRED),
                    "another account's cred is not queued");

            Cred own = addCred(support, account);
            driver.onDbChanges(List.of(change(Cred.class, own.getUnid(), DbChange.Type.INSERT, account)));
            // The DB_CHANGE carrying the own cred must hold exactly one cred, which shows the
            // other account's cred was not batched in with it.
            SpCoreMessage m = peer.await(x -> x.getType() == SpCoreMessage.Type.DB_CHANGE
                    && x.getDbChange().getCredList().stream().anyMatch(c -> c.getUnid() == own.getUnid()), TIMEOUT_MILLIS);
            assertEquals(1, m.getDbChange().getCredCount(), "only the controller's account's cred goes down");
        }
    }

    /**
     * A global change with no account unid.
     */
    private static DbChange change(Class<?> clazz, Integer unid, DbChange.Type type)
    {
        return new DbChange(clazz, unid, type, null);
    }

    /**
     * An account-scoped change. The account must not be null, because its unid is read here.
     */
    private static DbChange change(Class<?> clazz, Integer unid, DbChange.Type type, Account account)
    {
        return new DbChange(clazz, unid, type, account.getUnid());
    }

    private static Cred addCred(SpCoreDriverTestSupport support, Account account)
    {
        return support.inSession(s ->
        {
            Cred cred = new Cred();
            cred.setAccount(account);
            cred.setEnabled(true);
            // The cred number is derived from the account's unid; for example, account 3 gives
            // 3007. Creds of different accounts therefore get different numbers.
            cred.setCredNum(BigInteger.valueOf(account.getUnid() * 1000L + 7));
            cred.setVersion(0);
            s.save(cred);
            return cred;
        });
    }

    /** The controller's downloadChanges, read on its executor lane after the tasks onDbChanges queued there. */
    @SuppressWarnings("unchecked")
    private static Set<SyncObjType> downloadChangesOnTheControllersLane(SpCoreDriver driver, Object state)
            throws Exception
    {
        // The future carries the snapshot from the lane task back to the test thread. get fails
        // with a timeout if the lane never runs the probe.
        CompletableFuture<Set<SyncObjType>> seen = new CompletableFuture<>();
        RoundRobinScheduledExecutorService executor = (RoundRobinScheduledExecutorService) get(driver, "executor");
        // The probe is submitted under the controller's unid, so it runs in order after tasks
        // already queued under that key.
        executor.submit((Integer) get(state, "controllerUnid"), "probe ", () ->
        {
            synchronized (state)
            {
                // The set is copied while the lock is held, so the caller's view does not change
                // after the lock is released.
                seen.complete(Set.copyOf((Set<SyncObjType>) field(state, "downloadChanges")));
            }
        });
        return seen.get(TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
    }

    /** Answers the initial download's DB_CHANGEs until the controller has nothing left to download. */
    private static void answerDbChangesUntilDrained(ControllerPeer peer, Object state) throws Exception
    {
        // The overall deadline is twice TIMEOUT_MILLIS. Each await waits only 200 ms, so drained
        // is checked again often.
        long deadline = System.currentTimeMillis() + 2 * TIMEOUT_MILLIS;
        while (!drained(state))
        {
            assertTrue(System.currentTimeMillis() < deadline, "the initial download did not drain");
            SpCoreMessage m;
            try
            {
                m = peer.await(x -> x.getType() == SpCoreMessage.Type.DB_CHANGE, 200);
            }
            catch (AssertionError e)
            {
                // A short await that finds nothing raises an AssertionError with this message
                // prefix. That case just loops back to check drained again; any other assertion
                // failure propagates.
                if (e.getMessage().startsWith("no wanted message"))
                {
                    continue;
                }
                throw e;
            }
            // The response echoes the change's requestId so that the driver can match it to its
            // outstanding request.
            peer.send(SpCoreMessage.newBuilder().setType(SpCoreMessage.Type.DB_CHANGE_RESP)
                    .setDbChangeResp(DbChangeResp.newBuilder().setRequestId(m.getDbChange().getRequestId())));
        }
    }

    private static boolean drained(Object state) throws Exception
    {
        synchronized (state)
        {
            // The state counts as drained only when three things hold: nothing is left to
            // download, no sent change awaits its response, and no state runnable is queued. The
            // last condition rules out a task that is about to add more work.
            return ((Collection<?>) get(state, "downloadChanges")).isEmpty()
                    && ((Map<?, ?>) get(state, "pendingDbChanges")).isEmpty()
                    && !((java.util.concurrent.atomic.AtomicBoolean) get(state, "controllerStateRunnableQueued")).get();
        }
    }

    /**
     * Wraps the checked exception so that this can be called from a condition lambda.
     */
    private static List<Object> states(SpCoreDriverTestSupport support)
    {
        try
        {
            return support.controllerStates();
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Same wrapping as states, so reflective reads can be used inside lambdas.
     */
    private static Object field(Object target, String name)
    {
        try
        {
            return get(target, name);
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }
}
