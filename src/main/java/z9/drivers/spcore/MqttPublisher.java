package z9.drivers.spcore;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.io.IOException;

/**
 * Publishes a payload on an MQTT topic.
 */
public interface MqttPublisher
{
    void publish(@NonNull String topic, @NonNull byte[] payload, int qos) throws IOException;
}
