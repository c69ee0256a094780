/*
 * Starts an embedded MQTT broker on a loopback port, checks that a message published by one Paho
 * client reaches a subscriber of the same topic byte for byte, then stops the broker and proves
 * the port can be bound again. The subscriber is connected and subscribed before the publisher
 * sends, because the message is published without retain and a later subscriber would never see
 * it.
 */
package z9.drivers.spcore;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.jupiter.api.Test;

class EmbeddedSpCoreMqttBrokerTest
{
    @Test
    void relaysAPublishedMessageAndFreesItsPortOnStop() throws Exception
    {
        int port;
        // Binding port 0 lets the OS choose a free port; the socket is closed at once so the
        // broker can bind that port itself.
        try (ServerSocket s = new ServerSocket(0))
        {
            port = s.getLocalPort();
        }
        EmbeddedSpCoreMqttBroker broker = new EmbeddedSpCoreMqttBroker("127.0.0.1", port);
        broker.start();
        try
        {
            // Capacity one fits the single expected message; add() throws if a second message
            // arrives while the first is still queued.
            BlockingQueue<byte[]> received = new ArrayBlockingQueue<>(1);
            MqttClient subscriber = new MqttClient(broker.getBrokerUrl(), "sub", new MemoryPersistence());
            subscriber.connect();
            subscriber.subscribe("spcore/test", 1, (topic, message) -> received.add(message.getPayload()));
            MqttClient publisher = new MqttClient(broker.getBrokerUrl(), "pub", new MemoryPersistence());
            publisher.connect();
            publisher.publish("spcore/test", "hello".getBytes(StandardCharsets.UTF_8), 1, false);
            // Waits at most ten seconds; a null result means the message never arrived, and
            // assertNotNull reports it.
            byte[] payload = received.poll(10, TimeUnit.SECONDS);
            assertNotNull(payload);
            assertArrayEquals("hello".getBytes(StandardCharsets.UTF_8), payload);
            publisher.disconnect();
            subscriber.disconnect();
        }
        finally
        {
            // Stopping in finally releases the port even when an assertion above fails.
            broker.stop();
        }
        assertFalse(broker.isStarted());
        // This bind on the same address and port succeeds only if stop() closed the broker's
        // listening socket; otherwise the constructor throws and the test fails.
        try (ServerSocket again = new ServerSocket(port, 50, java.net.InetAddress.getByName("127.0.0.1")))
        {
            // the port is free again
        }
    }
}
