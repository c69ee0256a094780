/*
 * Tests the hub-side MQTT client against an embedded broker on a free local port. Before each test
 * a new broker is started whose auth accepts the hub's own login and, for controllers, only the
 * username UNID with the password SECRET, and a hub client is connected to it; both are closed
 * after the test. The first test routes a controller's inbound publish through a registered
 * SpCoreMqttTransport and a transport write back to the controller's command topic. It then checks
 * that closing the transport ends reading and unregisters it, and that the hub gets payloads again
 * after the broker drops it. The second test checks that a wrong secret fails authentication.
 */
package z9.drivers.spcore;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.EOFException;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import z9.spcore.proto.SpCoreProto;

class SpCoreMqttBrokerClientTest
{
    /**
     * The only unid the broker's secret lookup knows; connectController always logs in with it as
     * the username, so the tests vary only the password.
     */
    private static final String UNID = "00AA11BB22CC";
    private static final String SECRET = "controller-secret";

    private EmbeddedSpCoreMqttBroker broker;
    private SpCoreMqttBrokerClient hub;

    @BeforeEach
    void startBrokerAndHub() throws Exception
    {
        // Binding port 0 lets the OS pick a free port; the probe socket is closed before the
        // broker binds the same port.
        int port;
        try (ServerSocket s = new ServerSocket(0))
        {
            port = s.getLocalPort();
        }
        broker = new EmbeddedSpCoreMqttBroker("127.0.0.1", port);
        // The same auth object fills both of setAuth's roles; its lambda gives SECRET for UNID and
        // null for any other unid.
        SpCoreMqttBrokerAuth auth = new SpCoreMqttBrokerAuth("hub", "hub-password",
            unid -> UNID.equals(unid) ? SECRET : null);
        broker.setAuth(auth, auth);
        broker.start();
        // "hub-client" is the client id that the first test later asks the broker to disconnect.
        hub = new SpCoreMqttBrokerClient(broker.getBrokerUrl(), "hub-client", 1, "hub", "hub-password");
        hub.connect();
    }

    @AfterEach
    void stopHubAndBroker() throws Exception
    {
        hub.close();
        broker.stop();
    }

    private MqttClient connectController(String clientId, String password) throws MqttException
    {
        // MemoryPersistence keeps the paho client's in-flight message state in memory, not on
        // disk.
        MqttClient controller = new MqttClient(broker.getBrokerUrl(), clientId, new MemoryPersistence());
        MqttConnectOptions opts = new MqttConnectOptions();
        opts.setUserName(UNID);
        opts.setPassword(password.toCharArray());
        controller.connect(opts);
        return controller;
    }

    @Test
    void controllerPayloadReachesItsTransportAndTransportWritesReachTheController() throws Exception
    {
        SpCoreMqttTransport transport = new SpCoreMqttTransport(SpCoreMqttTopics.commandTopic(UNID), hub,
            () -> "[test] ", () -> 131071, 1);
        // The transport is registered under UNID before the controller publishes, so the hub has a
        // transport to hand the inbound payload to.
        hub.register(UNID, transport);
        MqttClient controller = connectController("controller", SECRET);
        BlockingQueue<byte[]> commands = new LinkedBlockingQueue<>();
        // The subscription is made before the transport writes, so the command is not missed; each
        // payload is queued for the poll below.
        controller.subscribe(SpCoreMqttTopics.commandTopic(UNID), 1, (topic, m) -> commands.add(m.getPayload()));

        SpCoreProto.SpCoreMessage fromController = SpCoreTcpTransportTest.identification(UNID).build();
        controller.publish(SpCoreMqttTopics.inboundTopic(UNID), fromController.toByteArray(), 1, false);
        // assertTimeoutPreemptively runs the blocking read on another thread and fails after 10 s
        // rather than hanging if the payload never arrives.
        assertEquals(fromController, assertTimeoutPreemptively(Duration.ofSeconds(10), transport::read));

        SpCoreProto.SpCoreMessage toController = SpCoreTcpTransportTest.identification("hub").build();
        transport.write(toController);
        // poll returns null after 10 s with nothing queued, which then fails the array comparison.
        assertArrayEquals(toController.toByteArray(), commands.poll(10, TimeUnit.SECONDS));

        // Reading only its own topics: another controller's command topic is refused.
        assertThrows(MqttException.class, () -> controller.subscribe(SpCoreMqttTopics.commandTopic("OTHER"), 1));

        transport.close();
        // A closed transport's read throws EOFException instead of blocking.
        assertThrows(EOFException.class, transport::read);
        // unregister returns true because this transport is the one registered for UNID.
        assertTrue(hub.unregister(UNID, transport));

        // The broker drops the hub, which reconnects with a clean session: payloads reach it again (its acceptor now).
        List<String> offered = new CopyOnWriteArrayList<>();
        // With UNID unregistered, its payloads go to the unknown-unid acceptor, so a non-empty
        // offered list shows the hub receives again.
        hub.setUnknownUnidAcceptor(offered::add);
        // The hub's private paho client, read by reflection, so the test can watch its connection
        // state.
        MqttClient hubClient = (MqttClient) SpCoreDriverTestSupport.get(hub, "client");
        assertTrue(broker.disconnectClient("hub-client"));
        SpCoreDriverTestSupport.awaitCondition("the hub dropped", () -> !hubClient.isConnected());
        // The payload is published again on every 20 ms check, up to the support's timeout,
        // because only a publish made once the hub is back can reach the acceptor.
        SpCoreDriverTestSupport.awaitCondition("a payload after the reconnect", () ->
        {
            try
            {
                controller.publish(SpCoreMqttTopics.inboundTopic(UNID), fromController.toByteArray(), 1, false);
            }
            catch (MqttException e)
            {
                throw new IllegalStateException(e);
            }
            return !offered.isEmpty();
        });
        controller.disconnect();
    }

    @Test
    void controllerWithTheWrongSecretIsRefused()
    {
        MqttException e = assertThrows(MqttException.class, () -> connectController("intruder", "wrong"));
        // The reason code separates a refused login from other connect failures.
        assertEquals(MqttException.REASON_CODE_FAILED_AUTHENTICATION, e.getReasonCode());
    }
}
