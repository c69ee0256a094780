/*
 * Tests the driver's discovery, policy assertions, event forwarding, ownership and licence
 * queries, and test hooks, with a simulated controller on the other end. Most tests open a
 * SpCoreDriverTestSupport, add an account and controllers, start the driver and connect a
 * ControllerPeer. The peer waits for driver messages by type and sends SpCoreMessage answers back.
 * Where a case cannot be reached through messages alone, driver fields and per-connection state
 * are read or replaced by field name through the support's get and set helpers. The queries test
 * needs no database and only builds plain objects.
 */
package z9.drivers.spcore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static z9.drivers.spcore.SpCoreDriverTestSupport.TIMEOUT_MILLIS;
import static z9.drivers.spcore.SpCoreDriverTestSupport.get;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import z9.drivers.redis.DistributedCache;
import z9.db.DbFacade;
import z9.db.SessionHolder;
import z9.drivers.policy.PolicyActionContext;
import z9.drivers.spcore.SpCoreDriverTestSupport.ControllerPeer;
import z9.om.Account;
import z9.om.Node;
import z9.om.api.DevDiscoveryParams;
import z9.om.api.DevDiscoveryResult;
import z9.om.dev.Dev;
import z9.om.dev.DevExpression;
import z9.om.dev.DevMod;
import z9.om.dev.DevPlatform;
import z9.om.dev.GeneralDevRestriction;
import z9.om.dev.SpecificDevRestriction;
import z9.om.dev.state.ActivityState;
import z9.om.dev.state.DevAspect;
import z9.om.dev.types.ControlledArea;
import z9.om.dev.types.Controller;
import z9.om.dev.types.Door;
import z9.om.dev.types.NodeDev;
import z9.om.evt.Evt;
import z9.om.evt.EvtCode;
import z9.om.evt.EvtDevRef;
import z9.om.policy.DevAspectStatePolicyAssertion;
import z9.om.policy.Policy;
import z9.spcore.proto.SpCoreProto;
import z9.spcore.proto.SpCoreProto.SpCoreMessage;
import z9.spcore.proto.SpCoreProto.SpCoreMessage.Type;
import z9.spcore.proto.SpCoreProtoData;

/** Issue 16: discovery, policy assertions, events down, ownership queries and the test hooks (jobs 45-49). */
class SpCoreDriverQueriesTest
{
    /**
     * Password used both when a controller is added and when its peer identifies, so the two
     * match.
     */
    private static final String PW = "secret";

    /** Job 45. */
    @Test
    void discoverReturnsTheResultsNullWhenOfflineAndRaisesOnErrorOrNoAnswer() throws Exception
    {
        // Try-with-resources closes the support even when an assertion fails.
        try (SpCoreDriverTestSupport support = new SpCoreDriverTestSupport())
        {
            Account account = support.addAccount();
            // Only the incoming controller gets a connected peer; the outgoing one is never
            // connected, so the driver has nobody to ask.
            Controller online = support.addIncomingController(account, "00:1a:2b:3c:45:01", PW);
            Controller offline = support.addOutgoingController(account, "00:1a:2b:3c:45:02", PW);
            SpCoreDriver driver = support.start();
            ControllerPeer peer = support.connectIdentified(online, PW);
            // discover needs a SessionHolder; it is built on the driver's own dbFacade and closed
            // in the finally below.
            SessionHolder sessionHolder = new SessionHolder((DbFacade) get(driver, "dbFacade"));
            try
            {
                // With no connection to the controller, discover returns null rather than failing.
                assertNull(driver.discover(sessionHolder, offline, new DevDiscoveryParams()));

                // discover blocks until it gets an answer, so it runs on its own thread while the
                // test plays the controller.
                CompletableFuture<List<DevDiscoveryResult>> found = discoverAsync(driver, sessionHolder, online);
                SpCoreMessage req = peer.await(Type.DISCOVERY_REQ);
                // answer copies the request id, which is how the driver matches the response to
                // its pending discovery; two default results give a list of size 2.
                peer.send(discoveryResp(answer(req).addResult(SpCoreProtoData.DevDiscoveryResult.getDefaultInstance())
                        .addResult(SpCoreProtoData.DevDiscoveryResult.getDefaultInstance())));
                assertEquals(2, found.get(TIMEOUT_MILLIS, TimeUnit.MILLISECONDS).size());

                CompletableFuture<List<DevDiscoveryResult>> refused = discoverAsync(driver, sessionHolder, online);
                // A response carrying an exception text makes discover throw; the future wraps
                // that in ExecutionException, so the cause's message is checked.
                peer.send(discoveryResp(answer(peer.await(Type.DISCOVERY_REQ)).setException("bus busy")));
                ExecutionException e = assertThrows(ExecutionException.class,
                        () -> refused.get(TIMEOUT_MILLIS, TimeUnit.MILLISECONDS));
                assertTrue(e.getCause().getMessage().contains("bus busy"), e.getCause().toString());

                // No answer: the request's 30 s wait is made to run out at once (the driver's timeout stays as is).
                ElapsedLatch elapsed = new ElapsedLatch();
                // Per-connection state of this peer, which holds the map of discoveries waiting
                // for an answer.
                Object state = support.controllerState(peer);
                // Replaces that map with a HashMap whose put swaps each new pending discovery's
                // latch for an ElapsedLatch before storing it, so the driver's timed wait ends at
                // once.
                SpCoreDriverTestSupport.set(state, "pendingDiscoveries", new HashMap<Object, Object>()
                {
                    @Override
                    public Object put(Object requestId, Object pendingDiscovery)
                    {
                        try
                        {
                            // Runs inside the driver's own put, before it starts waiting, so the
                            // swapped latch is the one that gets awaited.
                            SpCoreDriverTestSupport.set(pendingDiscovery, "latch", elapsed);
                        }
                        catch (Exception ex)
                        {
                            // put cannot throw checked exceptions, so a failed field write is
                            // rethrown unchecked.
                            throw new IllegalStateException(ex);
                        }
                        return super.put(requestId, pendingDiscovery);
                    }
                });
                // Called directly on the test thread: with the latch already run out, discover
                // fails with a timeout and needs no peer answer.
                Exception timedOut = assertThrows(Exception.class,
                        () -> driver.discover(sessionHolder, online, new DevDiscoveryParams()));
                assertTrue(timedOut.getMessage().contains("timed out"), timedOut.toString());
                // The latch kept the timeout the driver asked for: 30 s becomes 30000 ms.
                assertEquals(30000, elapsed.waitedMillis);
                // After the timeout the driver removes the entry from the replaced map, so nothing
                // stays pending.
                assertTrue(((java.util.Map<?, ?>) get(state, "pendingDiscoveries")).isEmpty());
            }
            finally
            {
                sessionHolder.closeSession();
            }
        }
    }

    /** Job 46. */
    @Test
    void policyAssertionReachesTheAreasControllerAndIsReplayedAfterAReboot() throws Exception
    {
        try (SpCoreDriverTestSupport support = new SpCoreDriverTestSupport())
        {
            Account account = support.addAccount();
            Controller controller = support.addIncomingController(account, "00:1a:2b:3c:46:01", PW);
            // The area's physical parent is the controller, which is what routes assertions on the
            // area to that controller.
            ControlledArea area = support.inSession(s ->
            {
                ControlledArea a = new ControlledArea();
                a.setAccount(account);
                a.setName("lobby");
                a.setEnabled(true);
                a.setDevPlatform(DevPlatform.Z9_SECURITY);
                a.setPhysicalParent(s.get(Controller.class, controller.getUnid()));
                a.setVersion(0);
                s.save(a);
                return a;
            });
            Policy policy = new Policy();
            policy.setName("lockdown");
            policy.setPolicyPriority(3);
            DevAspectStatePolicyAssertion assertion = assertionOn(area);
            // Active as the platform keeps it, so a (re)booted controller gets it replayed.
            support.daemonGlobals.driverCoordinator.getPolicyState().getActiveAssertions().add(policy, assertion, false);
            // Started only after the assertion is active, so it is already there when the first
            // connection is downloaded.
            SpCoreDriver driver = support.start();
            // Shared cache where the driver keeps each controller's last boot id under
            // "spcore:lastBootId:" plus its unid.
            DistributedCache cache = support.daemonGlobals.driverCoordinator.getDistributedCache();

            // First connection with boot id 1; DB_CHANGEs are answered on the way so the download
            // reaches the already active assertion.
            ControllerPeer first = connect(support, SpCoreDriverTestSupport.identification(controller, PW).setBootId(1L));
            assertEquals(area.getUnid().intValue(), awaitAnsweringDbChanges(first, Type.DEV_ASPECT_STATE_POLICY_ASSERTION_REQ)
                    .getDevAspectStatePolicyAssertionReq(0).getDevUnid());
            // Waits until boot id 1 is stored, so the later reconnect with the same id is seen as
            // the same boot.
            SpCoreDriverTestSupport.awaitCondition("boot id 1 remembered",
                    () -> Long.valueOf(1L).equals(cache.get("spcore:lastBootId:" + controller.getUnid())));

            SessionHolder sessionHolder = new SessionHolder((DbFacade) get(driver, "dbFacade"));
            try
            {
                // A live execution goes out on the current connection without a reconnect.
                driver.executeDevAspectStatePolicyAssertion(policy, new PolicyActionContext(true), false, assertion,
                        sessionHolder, "test: ");
            }
            finally
            {
                sessionHolder.closeSession();
            }
            SpCoreProto.DevAspectStatePolicyAssertionReq live = first.await(Type.DEV_ASPECT_STATE_POLICY_ASSERTION_REQ)
                    .getDevAspectStatePolicyAssertionReq(0);
            // The live request carries state false, temporary true and the policy's priority of 3.
            assertEquals(area.getUnid().intValue(), live.getDevUnid());
            assertFalse(live.getState());
            assertTrue(live.getTemporary());
            assertEquals(3, live.getPolicyPriority());

            // Same boot id 1: the replay's pending flag is false, so nothing is sent again.
            ControllerPeer sameBoot = reconnect(support, first, controller, 1L);
            assertEquals(Boolean.FALSE, get(get(support.controllerState(sameBoot), "policyAssertionReplay"), "pending"));

            // Boot id 2 differs from the remembered 1, so the driver treats it as a reboot and
            // sends the active assertion again.
            ControllerPeer rebooted = reconnect(support, sameBoot, controller, 2L);
            SpCoreProto.DevAspectStatePolicyAssertionReq replayed = awaitAnsweringDbChanges(rebooted,
                    Type.DEV_ASPECT_STATE_POLICY_ASSERTION_REQ).getDevAspectStatePolicyAssertionReq(0);
            assertEquals(area.getUnid().intValue(), replayed.getDevUnid());
            // The replayed request carries state true, unlike the live one.
            assertTrue(replayed.getState());
        }
    }

    /** Job 47. */
    @Test
    void onEvtsSendsEventsWithAnExternalIdToTheirController() throws Exception
    {
        try (SpCoreDriverTestSupport support = new SpCoreDriverTestSupport())
        {
            Account account = support.addAccount();
            // ASCEND's profile downloads events.
            Controller controller = support.addController(account, DevMod.IO_CONTROLLER_Z9_SPCORE_ASCEND,
                    "00:1a:2b:3c:47:01", PW, true, null);
            SpCoreDriver driver = support.start();
            SpCoreProto.Identification.Builder identification = SpCoreDriverTestSupport.identification(controller, PW);
            // A controller names the highest event code it knows; events beyond it are not sent.
            identification.getProtocolCapabilitiesBuilder().setMaxEnumEvtCode(EvtCode.values().length - 1);
            // connect rather than connectIdentified, so the changed capabilities are what the
            // driver receives.
            ControllerPeer peer = connect(support, identification);

            // Only this event has an external id; the one passed with null stays on the platform.
            Evt external = evt(controller, "platform-7", "from the platform");
            EvtDevRef door = new EvtDevRef();
            door.setUnid(77);
            // The tag is the controller's unid, a dot, then 42; the sent dev ref uses 42 from the
            // tag, not the platform unid 77.
            door.setTag(controller.getUnid() + ".42");
            external.setEvtDevRef(door);
            // Both events go in one call, so the single EVT message shows the filtering.
            driver.onEvts(List.of(evt(controller, null, "stays here"), external));

            SpCoreMessage sent = peer.await(Type.EVT);
            assertEquals(1, sent.getEvtCount());
            assertEquals("from the platform", sent.getEvt(0).getData());
            // The controller reference is not carried in the event sent down.
            assertFalse(sent.getEvt(0).hasEvtControllerRef());
            assertEquals(42, sent.getEvt(0).getEvtDevRef().getUnid());
        }
    }

    /** Job 48. */
    @Test
    void ownershipAndLicenceQueries()
    {
        // Not started and given no database: these queries only look at the objects passed in.
        SpCoreDriver driver = new SpCoreDriver();
        Node node = new Node();
        NodeDev nodeDev = new NodeDev();
        nodeDev.setNode(node);
        // Serviced here needs a NodeDev parent, a node and the SpCore platform; the cases below
        // drop each of these in turn.
        Controller controller = controller(DevMod.IO_CONTROLLER_Z9_SPCORE, nodeDev, node);
        Door door = new Door();
        door.setPhysicalParent(controller);

        assertTrue(driver.servicedByThisDriver(controller));
        // The session holder is not used by the query.
        assertTrue(driver.managedByThisDriver(door, null));
        // The NodeDev itself is not managed by the driver.
        assertFalse(driver.managedByThisDriver(nodeDev, null));
        assertFalse(driver.servicedByThisDriver(controller(DevMod.IO_CONTROLLER_Z9_SPCORE, null, node)));
        assertFalse(driver.servicedByThisDriver(controller(DevMod.IO_CONTROLLER_Z9_SPCORE, nodeDev, null)));
        Controller foreign = controller(DevMod.IO_CONTROLLER_Z9_SPCORE, nodeDev, node);
        // Same dev mod, but the platform field changed to another platform, so it is not serviced.
        foreign.setDevPlatform(DevPlatform.ALLEGION_ENGAGE);
        assertFalse(driver.servicedByThisDriver(foreign));
        door.setPhysicalParent(foreign);
        assertFalse(driver.managedByThisDriver(door, null));

        // Licensing depends on the dev mod: ZK_C5 counts, NIAGARA does not.
        assertTrue(SpCoreDriver.isLicensedSpCoreDevMod(DevMod.IO_CONTROLLER_Z9_SPCORE_ZK_C5));
        assertFalse(SpCoreDriver.isLicensedSpCoreDevMod(DevMod.IO_CONTROLLER_Z9_SPCORE_NIAGARA));

        // The two-door InBio model takes the ZK_C5 software update; APOLLO maps to itself.
        assertEquals(DevMod.IO_CONTROLLER_Z9_SPCORE_ZK_C5,
                SpCoreDriver.getSoftwareUpdateDevMod(DevMod.IO_CONTROLLER_Z9_SPCORE_ZK_INBIO_2_DOOR));
        assertEquals(DevMod.IO_CONTROLLER_Z9_SPCORE_APOLLO,
                SpCoreDriver.getSoftwareUpdateDevMod(DevMod.IO_CONTROLLER_Z9_SPCORE_APOLLO));
    }

    /** Job 49. */
    @Test
    void testHooksRecordThreadsAndDbChangeCountsAndInjectAFailure() throws Exception
    {
        try (SpCoreDriverTestSupport support = new SpCoreDriverTestSupport())
        {
            Account account = support.addAccount();
            Controller controller = support.addIncomingController(account, "00:1a:2b:3c:49:01", PW);
            support.inSession(s ->
            {
                Door door = new Door();
                door.setAccount(account);
                door.setName("front");
                door.setEnabled(true);
                door.setPhysicalParent(s.get(Controller.class, controller.getUnid()));
                door.setVersion(0);
                return s.save(door);
            });
            SpCoreDriver driver = support.start();
            // Recording starts before the peer connects, so the first download's threads and
            // counts are captured.
            SpCoreDriverTestHooks hooks = driver.getTestHooks();
            hooks.startRecordingControllerWorkThreadNames();
            hooks.startRecordingDbChangeDevs();
            ControllerPeer peer = support.connectIdentified(controller, PW);

            // Unanswered, this first DB_CHANGE is the only one written.
            SpCoreProto.DbChange dbChange = peer.await(Type.DB_CHANGE).getDbChange();
            // Guards against a pass where both counts are zero and nothing was checked.
            assertTrue(dbChange.getDevCount() + dbChange.getDevDeleteCount() > 0, dbChange.toString());
            assertEquals(dbChange.getDevCount(), hooks.getDbChangeDevsWritten());
            assertEquals(dbChange.getDevDeleteCount(), hooks.getDbChangeDevDeletesWritten());
            assertEquals(dbChange.getDevCount(), hooks.getMaxDbChangeDevsInOneMessage());
            assertEquals(dbChange.getDevDeleteCount(), hooks.getMaxDbChangeDevDeletesInOneMessage());

            Set<String> executorThreads = driver.getThreads().stream().map(Thread::getName).collect(Collectors.toSet());
            Set<String> recorded = hooks.getControllerWorkThreadNames();
            assertFalse(recorded.isEmpty());
            // Every recorded work thread name must be one of the driver's own threads.
            assertTrue(executorThreads.containsAll(recorded), recorded + " vs " + executorThreads);

            // The injected exception hits the next incoming message; the PING is that message, and
            // the driver closes the connection.
            hooks.injectIncomingMessageFailure(new IOException("injected"));
            peer.send(SpCoreMessage.newBuilder().setType(Type.PING));
            assertTrue(peer.awaitClosed(TIMEOUT_MILLIS), "the injected failure closes the connection");
        }
    }

    // ---- helpers ----

    /** A latch whose timed wait has run out as soon as it is waited on; it keeps the time asked for. */
    private static final class ElapsedLatch extends CountDownLatch
    {
        /**
         * Volatile so the value written by whichever thread waits is seen by the test.
         */
        volatile long waitedMillis;

        ElapsedLatch()
        {
            // The count of one is never counted down; only the timed await is overridden.
            super(1);
        }

        @Override
        public boolean await(long timeout, TimeUnit unit)
        {
            // Keeps the requested wait in ms, e.g. 30 SECONDS becomes 30000; false tells the
            // caller the wait timed out.
            waitedMillis = unit.toMillis(timeout);
            return false;
        }
    }

    private static CompletableFuture<List<DevDiscoveryResult>> discoverAsync(SpCoreDriver driver,
            SessionHolder sessionHolder, Controller controller)
    {
        CompletableFuture<List<DevDiscoveryResult>> f = new CompletableFuture<>();
        // Daemon thread so a discover that never returns does not keep the JVM running.
        Thread t = new Thread(() ->
        {
            try
            {
                f.complete(driver.discover(sessionHolder, controller, new DevDiscoveryParams()));
            }
            catch (Exception e)
            {
                // A thrown exception completes the future exceptionally, so get raises
                // ExecutionException with it as the cause.
                f.completeExceptionally(e);
            }
        }, "test-discover");
        t.setDaemon(true);
        t.start();
        return f;
    }

    private static SpCoreProto.DiscoveryResp.Builder answer(SpCoreMessage req)
    {
        // The response echoes the request's id so the driver can match it to its pending request.
        return SpCoreProto.DiscoveryResp.newBuilder().setRequestId(req.getDiscoveryReq().getRequestId());
    }

    private static SpCoreMessage.Builder discoveryResp(SpCoreProto.DiscoveryResp.Builder resp)
    {
        return SpCoreMessage.newBuilder().setType(Type.DISCOVERY_RESP).setDiscoveryResp(resp);
    }

    private static DevAspectStatePolicyAssertion assertionOn(Dev dev)
    {
        SpecificDevRestriction specific = new SpecificDevRestriction();
        specific.getDevs().add(dev);
        GeneralDevRestriction general = new GeneralDevRestriction();
        general.setSpecificDevRestriction(specific);
        DevExpression expression = new DevExpression();
        expression.setGeneralDevRestriction(general);
        DevAspectStatePolicyAssertion assertion = new DevAspectStatePolicyAssertion();
        assertion.setDevExpression(expression);
        assertion.setDevAspect(DevAspect.values()[0]);
        assertion.setActivityState(ActivityState.values()[0]);
        return assertion;
    }

    /** A connection of the controller that the driver accepted with this identification. */
    private static ControllerPeer connect(SpCoreDriverTestSupport support,
            SpCoreProto.Identification.Builder identification) throws Exception
    {
        // identify returns null when the identification is accepted, or the exception that refused
        // it.
        ControllerPeer peer = support.connect();
        assertNull(support.identify(peer, identification.build()));
        return peer;
    }

    /** Closes the controller's connection, waits until the driver dropped it, and connects anew with the boot id. */
    private static ControllerPeer reconnect(SpCoreDriverTestSupport support, ControllerPeer old, Controller controller,
            long bootId) throws Exception
    {
        // Taken before closing so the wait below can tell when the driver has discarded this
        // connection's state.
        Object oldState = support.controllerState(old);
        old.close();
        SpCoreDriverTestSupport.awaitCondition("old connection dropped", () ->
        {
            try
            {
                // The condition holds once the driver no longer lists that state object; checked
                // exceptions are wrapped because the condition cannot throw them.
                return !support.controllerStates().contains(oldState);
            }
            catch (Exception e)
            {
                throw new IllegalStateException(e);
            }
        });
        return connect(support, SpCoreDriverTestSupport.identification(controller, PW).setBootId(bootId));
    }

    /** The driver's next message of the type; DB_CHANGEs on the way are answered, so the download drains. */
    private static SpCoreMessage awaitAnsweringDbChanges(ControllerPeer peer, Type type) throws InterruptedException
    {
        // The predicate sees each incoming message; each DB_CHANGE is answered with a
        // DB_CHANGE_RESP of the same request id so the driver keeps sending, and only a message of
        // the wanted type ends the wait.
        return peer.await(m ->
        {
            if (m.getType() == Type.DB_CHANGE)
            {
                try
                {
                    peer.send(SpCoreMessage.newBuilder().setType(Type.DB_CHANGE_RESP).setDbChangeResp(
                            SpCoreProto.DbChangeResp.newBuilder().setRequestId(m.getDbChange().getRequestId())));
                }
                catch (IOException e)
                {
                    // The predicate cannot throw IOException, so a send failure is rethrown
                    // unchecked.
                    throw new IllegalStateException(e);
                }
            }
            return m.getType() == type;
        }, TIMEOUT_MILLIS);
    }

    private static Evt evt(Controller controller, String externalId, String data)
    {
        Evt evt = new Evt();
        // Each event is a CONTROLLER_ONLINE from the given controller; only its external id and
        // data vary.
        evt.setEvtCode(EvtCode.CONTROLLER_ONLINE);
        evt.setExternalId(externalId);
        evt.setData(data);
        evt.setEvtControllerRef(new EvtDevRef(controller));
        return evt;
    }

    private static Controller controller(DevMod devMod, NodeDev parent, Node node)
    {
        Controller c = new Controller();
        c.setDevMod(devMod);
        // The platform comes from the dev mod, so a controller is foreign only if a test sets
        // another platform afterwards.
        c.setDevPlatform(devMod.getPlatform());
        c.setPhysicalParent(parent);
        c.setNode(node);
        return c;
    }
}
