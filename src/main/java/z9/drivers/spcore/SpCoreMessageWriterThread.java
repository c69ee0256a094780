package z9.drivers.spcore;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.logging.log4j.Logger;

import z9.spcore.proto.SpCoreProto;
import z9.util.UnobfuscatedLoggerFactory;

/**
 * Writes the outgoing messages of one connection, in the order they were queued, on its own thread, so that
 * callers holding the ControllerState lock never block on I/O. The first write failure is passed to the
 * observer once and ends the thread; a stop requested through {@link #terminate} is not reported.
 */
public class SpCoreMessageWriterThread extends Thread
{
    private static final Logger logger = UnobfuscatedLoggerFactory.getLogger(
            SpCoreMessageWriterThread.class, "z9.drivers.spcore", "SpCoreMessageWriterThread");

    /** How long {@link #terminate} waits for the thread to end. */
    private static final long TERMINATE_JOIN_MILLIS = 5000L;

    @NonNull
    private final MaxMessageLengthProvider maxMessageLengthProvider;
    @NonNull
    private final SpCoreTransport transport;
    @NonNull
    private final SpCoreMessageWriterThreadObserver observer;

    private final BlockingQueue<SpCoreProto.SpCoreMessage> queue = new LinkedBlockingQueue<>();
    private volatile boolean terminated;

    public SpCoreMessageWriterThread(@NonNull ThreadGroup threadGroup, @NonNull String name,
            @NonNull MaxMessageLengthProvider maxMessageLengthProvider, @NonNull SpCoreTransport transport,
            @NonNull SpCoreMessageWriterThreadObserver observer)
    {
        super(threadGroup, name);
        this.maxMessageLengthProvider = maxMessageLengthProvider;
        this.transport = transport;
        this.observer = observer;
        setDaemon(true);
    }

    /**
     * Builds the message and queues it for writing; never blocks on I/O. After {@link #terminate} the message
     * is dropped.
     *
     * @throws SpCoreMessageTooLargeException its serialized size is above the effective maximum body length;
     *         nothing is queued
     */
    public void queueOutgoingMessage(@NonNull SpCoreProto.SpCoreMessage.Builder m) throws IOException
    {
        SpCoreProto.SpCoreMessage message = m.build();
        maxMessageLengthProvider.checkBodyLength(message);
        if (terminated)
        {
            if (logger.isDebugEnabled())
            {
                logger.debug(getName() + ": terminated, dropping " + message.getType());
            }
            return;
        }
        queue.add(message);
    }

    @Override
    public void run()
    {
        try
        {
            while (!terminated)
            {
                SpCoreProto.SpCoreMessage message = queue.take();
                transport.write(message);
            }
        }
        catch (Exception e)
        {
            // The interrupt of terminate(), or a failure it causes, is not reported.
            if (!terminated)
            {
                observer.onException(e);
            }
        }
    }

    /**
     * Stops the thread: messages not yet written are dropped. Waits up to five seconds for it to end.
     */
    public void terminate()
    {
        terminated = true;
        interrupt();
        if (Thread.currentThread() != this)
        {
            try
            {
                join(TERMINATE_JOIN_MILLIS);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        }
        queue.clear();
    }
}
