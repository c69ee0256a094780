/*
 * Integration tests that start a real driver through SpCoreDriverTestSupport while the test plays
 * the controller: over TLS in both directions, over a plain incoming socket, as an embedded
 * external process, through the IOSim simulator and over MQTT. Controller-side traffic goes
 * through ControllerPeer, which sends SpCoreMessage frames and awaits them by type, while
 * s.identify runs the identification step and the tests expect it to return null. Helpers read
 * comm state and CONTROLLER_OFFLINE events back from the database and reach into the driver's
 * private ControllerState objects by field name, so renaming those fields breaks these tests.
 */
package z9.drivers.spcore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;
import static z9.drivers.spcore.SpCoreDriverTestSupport.awaitCondition;
import static z9.drivers.spcore.SpCoreDriverTestSupport.get;
import static z9.drivers.spcore.SpCoreDriverTestSupport.identification;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import z9.config.KeystoreConfig;
import z9.config.SpCoreMqttConfig;
import z9.drivers.spcore.SpCoreDriverTestSupport.ControllerPeer;
import z9.drivers.z9io.io.channel.socket.SocketConnector;
import z9.drivers.z9io.sim.plans.webserver.InteractiveSimPlan;
import z9.om.dev.DevMod;
import z9.om.dev.state.CommState;
import z9.om.dev.state.DevAspect;
import z9.om.dev.state.DevAspectState;
import z9.om.dev.state.DevStateRecord;
import z9.om.dev.types.Controller;
import z9.om.evt.EvtCode;
import z9.spcore.proto.SpCoreProto.DbChangeValidationReq;
import z9.spcore.proto.SpCoreProto.SpCoreMessage;
import z9.util.KeystoreUtil;
import z9.util.SSLUtil;

/** Issue 13, jobs 3–9: connections to and from controllers, the per-connection worker, embedded SP-Core, IOSim, MQTT. */
class SpCoreDriverConnectionTest
{
    /**
     * Every socket here binds or connects to loopback, so the tests need no network.
     */
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    /**
     * JUnit creates a fresh directory per test; the keystore, the script and the embedded working
     * directory live in it.
     */
    @TempDir
    Path tmp;

    /** Job 3: over TLS the driver connects and identifies first; after the controller drops it is OFFLINE and reconnects. */
    @Test
    void outgoingSslConnectionIdentifiesFirstAndReconnectsAfterTheControllerDrops() throws Exception
    {
        try (SpCoreDriverTestSupport s = new SpCoreDriverTestSupport())
        {
            // Switches the driver to TLS before start, with the keystore path inside the temp
            // directory.
            KeystoreConfig keys = useSsl(s);
            // The test's listener needs the keystore before the driver starts, so it is generated
            // here and the same keystore backs both ends.
            KeystoreUtil.generateKeystoreIfMissing(keys);
            SSLContext ssl = SSLUtil.createSSLContext(keys.getKeystore(), keys.getKeystorePassword(), true);
            try (ServerSocket listener = ssl.getServerSocketFactory().createServerSocket(0, 5, LOOPBACK))
            {
                // A twenty-second accept timeout makes a driver that never dials out fail the test
                // instead of hanging it.
                listener.setSoTimeout(20000);
                // The controller's port is the listener's port, so the driver has to dial the
                // test.
                Controller c = s.addController(s.addAccount(), DevMod.IO_CONTROLLER_Z9_SPCORE, "00:1a:2b:3c:4d:01",
                        "secret", false, listener.getLocalPort());
                s.start();
                try (ControllerPeer first = new ControllerPeer(listener.accept()))
                {
                    // The driver must send IDENTIFICATION first, carrying the configured password,
                    // before the test identifies the controller.
                    assertEquals("secret", first.await(SpCoreMessage.Type.IDENTIFICATION).getIdentification().getPassword());
                    assertNull(s.identify(first, identification(c, "secret").build()));
                    awaitCondition("ONLINE", () -> commState(s, c) == CommState.ONLINE);
                }
                // Leaving the try closes the peer's socket; the driver must then mark the
                // controller OFFLINE and record exactly one CONTROLLER_OFFLINE event.
                awaitCondition("OFFLINE with CONTROLLER_OFFLINE",
                        () -> commState(s, c) == CommState.OFFLINE && offlineEvts(s, c) == 1);
                // A second accept shows that the driver reconnects on its own and sends
                // IDENTIFICATION again.
                try (ControllerPeer second = new ControllerPeer(listener.accept()))
                {
                    assertEquals("secret", second.await(SpCoreMessage.Type.IDENTIFICATION).getIdentification().getPassword());
                }
            }
        }
    }

    /** Job 4: the driver listens over TLS with the keystore it created; a connecting controller gets a worker. */
    @Test
    void sslListenerGivesAConnectingControllerAWorker() throws Exception
    {
        try (SpCoreDriverTestSupport s = new SpCoreDriverTestSupport())
        {
            KeystoreConfig keys = useSsl(s);
            Controller c = s.addIncomingController(s.addAccount(), "00:1a:2b:3c:4d:02", "secret");
            s.start();
            // No keystore existed at the configured path, so start() must have created it.
            assertTrue(Files.isRegularFile(Path.of(keys.getKeystore())), "keystore created");
            // The client context is built from the keystore the driver just wrote, and the socket
            // dials the driver's listenPort.
            SSLSocket socket = (SSLSocket) SSLUtil.createSSLContext(keys.getKeystore(), keys.getKeystorePassword(), true)
                    .getSocketFactory().createSocket(LOOPBACK, s.listenPort);
            socket.startHandshake();
            try (ControllerPeer peer = new ControllerPeer(socket))
            {
                // Reads the private outgoing flag of the ControllerState made for this socket;
                // false marks a connection the controller opened.
                assertEquals(Boolean.FALSE, get(s.controllerState(peer), "outgoing"));
                assertNull(s.identify(peer, identification(c, "secret").build()));
                // Once the controller is identified, the driver answers with its own
                // IDENTIFICATION.
                peer.await(SpCoreMessage.Type.IDENTIFICATION);
                awaitCondition("ONLINE", () -> commState(s, c) == CommState.ONLINE);
            }
        }
    }

    /** Job 5: messages are handled in order on the controller's lane; closing the connection marks it OFFLINE. */
    @Test
    void messagesAreHandledInOrderAndAClosedConnectionMarksTheControllerOffline() throws Exception
    {
        try (SpCoreDriverTestSupport s = new SpCoreDriverTestSupport())
        {
            Controller c = s.addIncomingController(s.addAccount(), "00:1a:2b:3c:4d:03", "secret");
            SpCoreDriver driver = s.start();
            ControllerPeer peer = s.connectIdentified(c, "secret");
            Object state = s.controllerState(peer);
            // controllerUnidForExecutor must map this state to the controller's unid, which is the
            // key of the lane its messages run on.
            assertEquals(c.getUnid(), SpCoreDriverTestSupport.call(driver, "controllerUnidForExecutor", state));
            awaitCondition("ONLINE", () -> commState(s, c) == CommState.ONLINE);
            // Five requests with ids 1 to 5 go out back to back; the responses must come back with
            // the same ids in the same order.
            for (int i = 1; i <= 5; i++)
            {
                peer.send(SpCoreMessage.newBuilder().setType(SpCoreMessage.Type.DB_CHANGE_VALIDATION_REQ)
                        .setDbChangeValidationReq(DbChangeValidationReq.newBuilder().setRequestId(i)));
            }
            for (int i = 1; i <= 5; i++)
            {
                assertEquals(i, peer.await(SpCoreMessage.Type.DB_CHANGE_VALIDATION_RESP).getDbChangeValidationResp()
                        .getRequestId());
            }
            peer.close();
            awaitCondition("OFFLINE with CONTROLLER_OFFLINE",
                    () -> commState(s, c) == CommState.OFFLINE && offlineEvts(s, c) == 1);
            // Besides OFFLINE, the driver must remove this ControllerState from its list once the
            // connection is gone.
            awaitCondition("ControllerState dropped", () -> !states(s).contains(state));
        }
    }

    /** Job 6: the embedded process runs in its directory, its output is logged, it is restarted and stopped. */
    @Test
    void embeddedProcessIsStartedLoggedRestartedAndStopped() throws Exception
    {
        // Each run appends a line to runs.txt: the first run counts 1 line and exits with code 3,
        // the second counts 2, writes its shell PID and execs a 60 s sleep, so the PID stays that
        // of the live process.
        Path script = tmp.resolve("spcore.sh");
        Files.writeString(script, "echo run >> runs.txt\necho embedded says hello\n"
                + "if [ $(wc -l < runs.txt) -lt 2 ]; then exit 3; fi\necho $$ > pid\nexec sleep 60\n");
        List<String> logged = new CopyOnWriteArrayList<>();
        // Captures the messages of the SpCoreEmbedded logger, so the test can check that the
        // process output is logged.
        try (AutoCloseable capture = SpCoreDriverTestSupport.captureLog("z9.drivers.spcore.SpCoreEmbedded", logged);
                SpCoreDriverTestSupport s = new SpCoreDriverTestSupport())
        {
            s.driverConfig.setEmbeddedRun(true);
            s.driverConfig.setEmbeddedCmd("sh " + script);
            s.driverConfig.setEmbeddedDir(tmp.resolve("embedded").toString());
            s.addIncomingController(s.addAccount(), "00:1a:2b:3c:4d:04", "secret");
            s.start();
            // The working directory for this controller is its MAC with colons replaced by
            // underscores.
            Path dir = tmp.resolve("embedded").resolve("00_1a_2b_3c_4d_04");
            // The pid file is written only on the second run, so a non-empty file proves the
            // restart.
            awaitCondition("restarted after exit 3", () -> dir.resolve("pid").toFile().length() > 0);
            assertEquals(List.of("run", "run"), Files.readAllLines(dir.resolve("runs.txt")));
            // The driver also writes its config file into that directory.
            assertTrue(Files.isRegularFile(dir.resolve(SpCoreEmbedded.CONFIG_FILE_NAME)));
            // Both runs print the greeting, so at least two matching log lines are expected.
            awaitCondition("output of both runs logged", () -> logged.stream().filter(m -> m.endsWith("embedded says hello")).count() >= 2);
            long pid = Long.parseLong(Files.readString(dir.resolve("pid")).trim());
            assertTrue(ProcessHandle.of(pid).isPresent());
            // stop() must end the process; a PID that is no longer found also counts as stopped.
            s.stop();
            assertFalse(ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false), "process stopped");
        }
    }

    /** Job 7: the IOSim plan's simulator listens while the driver runs (the plan gets the daemon) and is shut at stop(). */
    @Test
    void ioSimListensWhileTheDriverRunsAndIsShutAtStop() throws Exception
    {
        // IOSim listens on a fixed port, so the test is skipped, not failed, when that port is
        // taken.
        int port = SocketConnector.DEFAULT_PORT;
        assumeTrue(portFree(port), "IOSim's fixed port " + port + " is in use");
        try (SpCoreDriverTestSupport s = new SpCoreDriverTestSupport())
        {
            s.driverConfig.setZ9ioSim(true);
            s.driverConfig.setZ9ioSimClassName(InteractiveSimPlan.class.getName());
            SpCoreDriver driver = s.start();
            // This connection succeeds only while the simulator is listening.
            new Socket(LOOPBACK, port).close();
            // Follows the private fields ioSim, plan and daemonGlobals to check that the plan got
            // the test's daemon globals.
            assertSame(s.daemonGlobals, get(get(get(driver, "ioSim"), "plan"), "daemonGlobals"));
            s.stop();
            // After stop() the port must refuse connections.
            assertThrows(ConnectException.class, () -> new Socket(LOOPBACK, port).close());
        }
    }

    /** Jobs 8–9: with MQTT on, a controller (its broker login checked against its password) gets a worker and answers. */
    @Test
    void mqttControllerGetsAWorkerAndIsAnsweredOnItsCommandTopic() throws Exception
    {
        String mac = "00:1a:2b:3c:4d:05";
        // A free loopback port for the embedded broker; the probe socket is closed before the
        // driver binds it.
        int port = freePort();
        try (SpCoreDriverTestSupport s = new SpCoreDriverTestSupport())
        {
            SpCoreMqttConfig mqtt = new SpCoreMqttConfig();
            mqtt.setEnabled(true);
            mqtt.setEmbeddedBrokerHost("127.0.0.1");
            mqtt.setEmbeddedBrokerPort(port);
            mqtt.setHubPassword("hub-secret");
            s.driverConfig.setMqttConfig(mqtt);
            Controller c = s.addIncomingController(s.addAccount(), mac, "mqtt-secret");
            s.start();
            // The test plays the controller as an MQTT client that logs in with its MAC as user
            // name and its own password, which the broker checks.
            MqttClient device = new MqttClient("tcp://127.0.0.1:" + port, "test-controller", new MemoryPersistence());
            try
            {
                MqttConnectOptions options = new MqttConnectOptions();
                options.setUserName(mac);
                options.setPassword("mqtt-secret".toCharArray());
                device.connect(options);
                BlockingQueue<SpCoreMessage> commands = new LinkedBlockingQueue<>();
                // Subscribes to the command topic before publishing, so the driver's reply cannot
                // be missed.
                device.subscribe(SpCoreMqttTopics.commandTopic(mac), 1,
                        (topic, m) -> commands.add(SpCoreMessage.parseFrom(m.getPayload())));
                // Publishes a PING on the inbound topic, after which the test waits for the
                // driver's MQTT ControllerState.
                device.publish(SpCoreMqttTopics.inboundTopic(mac),
                        SpCoreMessage.newBuilder().setType(SpCoreMessage.Type.PING).build().toByteArray(), 1, false);
                // A one-element array lets the lambda below hand back the state it found.
                Object[] state = new Object[1];
                awaitCondition("MQTT worker", () -> (state[0] = mqttState(s, mac)) != null);
                assertNull(s.identify(state[0], identification(c, "mqtt-secret").build()));
                SpCoreMessage m;
                // Other commands may arrive first, so messages are skipped until IDENTIFICATION,
                // and each wait is bounded to 20 s.
                do
                {
                    m = commands.poll(20, TimeUnit.SECONDS);
                    assertNotNull(m, "no IDENTIFICATION on the command topic");
                }
                while (m.getType() != SpCoreMessage.Type.IDENTIFICATION);
            }
            finally
            {
                // disconnect() is guarded because the connect above may have failed; close() runs
                // either way to release the client.
                if (device.isConnected())
                {
                    device.disconnect();
                }
                device.close();
            }
        }
    }

    // ---- helpers ----

    private KeystoreConfig useSsl(SpCoreDriverTestSupport s)
    {
        KeystoreConfig keys = new KeystoreConfig();
        keys.setKeystore(tmp.resolve("keys").resolve("driver.jks").toString());
        keys.setKeystorePassword("keystore-secret");
        s.driverConfig.setKeystoreConfig(keys);
        s.driverConfig.setUseSSL(true);
        return keys;
    }

    /**
     * Reads the PRIMARY aspect's comm state from the controller's DevStateRecord in its own
     * session; the result is null until that record and aspect exist.
     */
    private static CommState commState(SpCoreDriverTestSupport s, Controller c)
    {
        return s.inSession(session ->
        {
            DevStateRecord r = session.createQuery("from DevStateRecord where dev.unid = :u", DevStateRecord.class)
                    .setParameter("u", c.getUnid()).uniqueResult();
            DevAspectState a = r == null ? null : r.getAspectStates().get(DevAspect.PRIMARY);
            return a == null ? null : a.getCommState();
        });
    }

    /**
     * Counts CONTROLLER_OFFLINE events for the controller; the tests expect exactly one per drop,
     * so a duplicate event fails them.
     */
    private static long offlineEvts(SpCoreDriverTestSupport s, Controller c)
    {
        return s.inSession(session -> session.createQuery(
                "select count(e) from Evt e where e.evtCode = :code and e.evtDevRef.unid = :u", Long.class)
                .setParameter("code", EvtCode.CONTROLLER_OFFLINE).setParameter("u", c.getUnid()).uniqueResult());
    }

    /**
     * Wraps the checked exception so the helper can be used inside awaitCondition lambdas.
     */
    private static List<Object> states(SpCoreDriverTestSupport s)
    {
        try
        {
            return s.controllerStates();
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** The driver's ControllerState serviced over MQTT for the unid, once its writer is up. */
    private static Object mqttState(SpCoreDriverTestSupport s, String unid)
    {
        try
        {
            for (Object state : s.controllerStates())
            {
                // mqttUnid holds the MAC the worker serves, and a non-null writerThread means it
                // can already send, so identification is not tried earlier.
                if (unid.equals(get(state, "mqttUnid")) && get(state, "writerThread") != null)
                {
                    return state;
                }
            }
            return null;
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Binds port 0 on loopback to learn a free port, then releases it.
     */
    private static int freePort() throws IOException
    {
        try (ServerSocket probe = new ServerSocket(0, 1, LOOPBACK))
        {
            return probe.getLocalPort();
        }
    }

    /**
     * Tries to bind the port on all interfaces; an IOException means something else already holds
     * it.
     */
    private static boolean portFree(int port)
    {
        try (ServerSocket probe = new ServerSocket(port))
        {
            return true;
        }
        catch (IOException e)
        {
            return false;
        }
    }
}
