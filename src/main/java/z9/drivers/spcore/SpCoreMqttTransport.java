package z9.drivers.spcore;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.logging.log4j.Logger;

import z9.spcore.proto.SpCoreProto;
import z9.util.LogPrefixProvider;
import z9.util.UnobfuscatedLoggerFactory;

/**
 * SpCoreTransport over MQTT for one controller. Inbound payloads, one serialized SpCoreMessage each (no
 * length prefix: the MQTT message delimits it), are routed here by {@link SpCoreMqttBrokerClient} and queued
 * for {@link #read}; {@link #write} publishes to the controller's command topic.
 *
 * <p>Equality is identity: the broker client unregisters a transport only if it is still the registered one.
 */
public class SpCoreMqttTransport implements SpCoreTransport
{
    private static final Logger logger = UnobfuscatedLoggerFactory.getLogger(
            SpCoreMqttTransport.class, "z9.drivers.spcore", "SpCoreMqttTransport");

    /** Queued by {@link #close} to wake the reader; never a message. */
    private static final Object CLOSED_MARKER = new Object();

    @NonNull
    private final String commandTopic;
    @NonNull
    private final MqttPublisher publisher;
    @NonNull
    private final LogPrefixProvider logPrefixProvider;
    @NonNull
    private final MaxMessageLengthProvider maxMessageLengthProvider;
    private final int qos;

    /** Parsed SpCoreMessages, then CLOSED_MARKER once closed. Unbounded, so the Paho thread never blocks. */
    private final BlockingQueue<Object> inbound = new LinkedBlockingQueue<>();
    private volatile boolean closed;

    public SpCoreMqttTransport(@NonNull String commandTopic, @NonNull MqttPublisher publisher,
            @NonNull LogPrefixProvider logPrefixProvider, @NonNull MaxMessageLengthProvider maxMessageLengthProvider,
            int qos)
    {
        this.commandTopic = commandTopic;
        this.publisher = publisher;
        this.logPrefixProvider = logPrefixProvider;
        this.maxMessageLengthProvider = maxMessageLengthProvider;
        this.qos = qos;
    }

    /**
     * Parses one inbound payload and queues it for {@link #read}. Runs on the Paho callback thread and does
     * not block. A payload arriving after {@link #close} is dropped.
     *
     * @throws IOException the payload is too large or not a SpCoreMessage
     */
    public void onInboundPayload(@NonNull byte[] payload) throws IOException
    {
        if (payload.length > MAX_INBOUND_BODY_LENGTH)
        {
            throw new IOException("Refusing inbound payload of " + payload.length + " bytes (max "
                + MAX_INBOUND_BODY_LENGTH + ")");
        }
        SpCoreProto.SpCoreMessage m = SpCoreProto.SpCoreMessage.parseFrom(payload);
        if (closed)
        {
            if (logger.isDebugEnabled())
            {
                logger.debug(logPrefixProvider.getLogPrefix() + "SpCoreMqttTransport: closed, dropping " + m.getType());
            }
            return;
        }
        inbound.add(m);
    }

    public boolean isClosed()
    {
        return closed;
    }

    @Override
    public SpCoreProto.SpCoreMessage read() throws IOException
    {
        if (closed)
        {
            throw new EOFException("Transport closed");
        }
        Object o;
        try
        {
            o = inbound.take();
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Interrupted while waiting for an inbound message");
        }
        // A payload racing with close() may sit before the marker; it is discarded too.
        if (o == CLOSED_MARKER || closed)
        {
            // Left in place for any further reader.
            inbound.add(CLOSED_MARKER);
            throw new EOFException("Transport closed");
        }
        return (SpCoreProto.SpCoreMessage)o;
    }

    @Override
    public void write(SpCoreProto.SpCoreMessage m) throws IOException
    {
        if (closed)
        {
            throw new IOException("Transport closed");
        }
        maxMessageLengthProvider.checkBodyLength(m);
        publisher.publish(commandTopic, m.toByteArray(), qos);
    }

    /**
     * Marks the transport closed and wakes the reader; unread messages are discarded. Does not unregister
     * from the broker client.
     */
    @Override
    public void close()
    {
        if (closed)
        {
            return;
        }
        closed = true;
        if (logger.isDebugEnabled())
        {
            logger.debug(logPrefixProvider.getLogPrefix() + "SpCoreMqttTransport: closing (" + commandTopic + ")");
        }
        inbound.clear();
        inbound.add(CLOSED_MARKER);
    }
}
