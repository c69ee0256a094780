/*
 * Wraps a pull file or stream destination so that producer callbacks return quickly. Bytes, EOF
 * and exception calls become Delivery closures that are queued under this object's lock and
 * replayed in order on the executor, with at most one drain task at a time. A count of undelivered
 * bytes drives backpressure through two thresholds, and onStateChange fires when a delivery drops
 * the count below either threshold or when the destination fails. Overflow past
 * MAX_BUFFERED_BYTES, a throwing byte delivery, or an incoming exception discards queued bytes and
 * ends the destination, after which further bytes throw.
 */
package z9.drivers.spcore;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeoutException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

abstract class SpCoreAsyncPullDestination
{
    private static final Logger logger = LogManager.getLogger("z9.drivers.spcore.Z9OpenDriver");
    /**
     * At or above 256 KiB of undelivered bytes, isReadyForMore returns false.
     */
    static final long READY_BELOW_BYTES = 256L * 1024L;
    // Hysteresis: resuming requires the buffer to drain well below the ready
    // threshold.
    static final long RESUME_BELOW_BYTES = 64L * 1024L;
    /**
     * Hard cap of 16 MiB; an enqueue that would go past it fails the destination instead of
     * queueing.
     */
    static final long MAX_BUFFERED_BYTES = 16L * 1024L * 1024L;

    private final Executor executor;
    private final Runnable onStateChange;
    protected final String logPrefix;
    /**
     * Paired with bytesQueueLengths: each enqueue adds to both queues and each drain step polls
     * both, so bufferedBytes can be reduced by the matching length after delivery.
     */
    private final ArrayDeque<Delivery> bytesQueue = new ArrayDeque<Delivery>();
    private final ArrayDeque<Integer> bytesQueueLengths = new ArrayDeque<Integer>();
    /**
     * The EOF or exception delivery, run only after the byte queue is empty; drain sets it back to
     * null when taking it.
     */
    private Delivery terminal;
    /**
     * Stays true after the terminal delivery runs, so a second EOF or exception is ignored and any
     * later bytes are rejected.
     */
    private boolean terminalQueued;
    /**
     * True from the moment a drain task is submitted until that task finds nothing left, which
     * keeps deliveries from running concurrently or out of order.
     */
    private boolean draining;
    private long bufferedBytes;
    /**
     * The first failure is kept; volatile so getFailure can read it without the lock.
     */
    private volatile Exception failure;

    SpCoreAsyncPullDestination(@NonNull Executor executor, @NonNull Runnable onStateChange, @NonNull String logPrefix)
    {
        this.executor = executor;
        this.onStateChange = onStateChange;
        this.logPrefix = logPrefix;
    }

    /**
     * For example, with 300 KiB buffered this returns false until the count drops under 256 KiB.
     */
    synchronized boolean isReadyForMore()
    {
        return failure == null && bufferedBytes < READY_BELOW_BYTES;
    }

    /**
     * True when the destination has not failed and its undelivered bytes are
     * below {@link #RESUME_BELOW_BYTES}.
     */
    synchronized boolean isDrainedForResume()
    {
        return failure == null && bufferedBytes < RESUME_BELOW_BYTES;
    }

    @CheckForNull
    Exception getFailure()
    {
        return failure;
    }

    synchronized long getBufferedBytes()
    {
        return bufferedBytes;
    }

    protected final void enqueueBytes(int length, @NonNull Delivery delivery) throws IOException
    {
        IOException stalled = null;
        synchronized (this)
        {
            // After any failure, every enqueue rethrows it, and a failure that is not an
            // IOException gets wrapped in one.
            if (failure != null)
            {
                throw failure instanceof IOException ? (IOException) failure : new IOException(failure);
            }
            if (terminalQueued)
            {
                throw new IllegalStateException("bytes after onEof/onException");
            }
            // For example, with 16 MiB minus 100 bytes buffered, a 200-byte chunk fails the
            // destination.
            if (bufferedBytes + length > MAX_BUFFERED_BYTES)
            {
                stalled = new IOException("destination not keeping up: " + bufferedBytes + " bytes undelivered", new TimeoutException("destination stalled"));
                failLocked(stalled);
            }
            else
            {
                bufferedBytes += length;
                bytesQueue.add(delivery);
                bytesQueueLengths.add(length);
                startDrainLocked();
            }
        }
        // The callback and the throw happen outside the lock, so onStateChange never runs while
        // holding it.
        if (stalled != null)
        {
            onStateChange.run();
            throw stalled;
        }
    }

    protected final void enqueueEof(@NonNull Delivery onEof)
    {
        synchronized (this)
        {
            // The first terminal call wins; a repeated EOF or exception is dropped.
            if (terminalQueued)
            {
                return;
            }
            terminalQueued = true;
            terminal = onEof;
            startDrainLocked();
        }
    }

    protected final void enqueueException(@NonNull Exception e, @NonNull Delivery onException)
    {
        synchronized (this)
        {
            if (terminalQueued)
            {
                return;
            }
            if (failure == null)
            {
                failure = e;
            }
            terminalQueued = true;
            terminal = onException;
            // Pending bytes are discarded, so the exception is the next thing delivered. A
            // delivery already running in drain is not interrupted.
            clearBytesLocked();
            startDrainLocked();
        }
    }

    /**
     * Records the failure, drops pending bytes and queues a terminal that passes e to
     * deliverOnException, unless a terminal is already queued.
     */
    private void failLocked(@NonNull final Exception e)
    {
        if (failure == null)
        {
            failure = e;
        }
        clearBytesLocked();
        if (!terminalQueued)
        {
            terminalQueued = true;
            terminal = new Delivery()
            {
                @Override
                public void deliver()
                {
                    deliverException(e);
                }
            };
        }
        startDrainLocked();
    }

    private void clearBytesLocked()
    {
        bytesQueue.clear();
        bytesQueueLengths.clear();
        bufferedBytes = 0;
    }

    private void startDrainLocked()
    {
        if (draining)
        {
            return;
        }
        draining = true;
        executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                drain();
            }
        });
    }

    /**
     * Holds the lock only to take the next item and runs deliver outside it, so producers can
     * enqueue during a slow delivery. Byte deliveries always come before the terminal.
     */
    private void drain()
    {
        for (;;)
        {
            Delivery delivery;
            int length;
            boolean isTerminal;
            synchronized (this)
            {
                if (!bytesQueue.isEmpty())
                {
                    delivery = bytesQueue.poll();
                    length = bytesQueueLengths.poll();
                    isTerminal = false;
                }
                else if (terminal != null)
                {
                    delivery = terminal;
                    terminal = null;
                    length = 0;
                    isTerminal = true;
                }
                else
                {
                    // Clearing draining under the same lock that saw both queues empty means a
                    // concurrent enqueue either adds work this loop will pick up or starts a new
                    // drain.
                    draining = false;
                    return;
                }
            }

            try
            {
                delivery.deliver();
            }
            catch (Exception e)
            {
                if (isTerminal)
                {
                    // A throwing terminal callback is only logged; keep draining.
                    logger.warn(logPrefix + "pull delivery: completing destination threw: " + e, e);
                    continue;
                }
                // A failed byte delivery records the failure, drops the remaining bytes and any
                // queued EOF, and marks the destination terminal. The exception is then delivered
                // directly, and the next pass finds nothing left and exits.
                synchronized (this)
                {
                    if (failure == null)
                    {
                        failure = e;
                    }
                    clearBytesLocked();
                    terminal = null;
                    terminalQueued = true;
                }
                deliverException(e);
                onStateChange.run();
                continue;
            }

            // bufferedBytes is reduced only after delivery, so bytes still in flight count toward
            // the thresholds.
            if (!isTerminal)
            {
                boolean drainedBelowThreshold;
                synchronized (this)
                {
                    // Signal only when this delivery crosses below one of the thresholds,
                    // not on every chunk once already below it.
                    long before = bufferedBytes;
                    // The floor at zero covers a clearBytesLocked call during this delivery that
                    // already set the count to 0.
                    bufferedBytes = Math.max(0, bufferedBytes - length);
                    // For example, 300 KiB to 200 KiB crosses the ready threshold and 70 KiB to 60
                    // KiB crosses the resume threshold, so both signal; 200 KiB to 190 KiB does
                    // not signal.
                    drainedBelowThreshold = failure == null
                            && (crossedBelow(before, bufferedBytes, READY_BELOW_BYTES)
                                    || crossedBelow(before, bufferedBytes, RESUME_BELOW_BYTES));
                }
                if (drainedBelowThreshold)
                {
                    // Run the callback outside the lock.
                    onStateChange.run();
                }
            }
        }
    }

    private static boolean crossedBelow(long before, long after, long threshold)
    {
        return before >= threshold && after < threshold;
    }

    /**
     * Exceptions from the destination's onException are logged and swallowed, so drain keeps
     * running.
     */
    private void deliverException(@NonNull Exception e)
    {
        try
        {
            deliverOnException(e);
        }
        catch (Exception ex)
        {
            logger.warn(logPrefix + "pull delivery: onException threw: " + ex, ex);
        }
    }

    protected abstract void deliverOnException(@NonNull Exception e);

    /**
     * One deferred destination call; a throw from a byte delivery fails the destination.
     */
    interface Delivery
    {
        void deliver() throws Exception;
    }

    /**
     * Adapts a file destination: each callback captures its arguments into a Delivery, and offsets
     * pass through unchanged.
     */
    static final class File extends SpCoreAsyncPullDestination implements SpCoreDriver.PullFileDestination
    {
        private final SpCoreDriver.PullFileDestination destination;

        File(@NonNull SpCoreDriver.PullFileDestination destination, @NonNull Executor executor, @NonNull Runnable onStateChange, @NonNull String logPrefix)
        {
            super(executor, onStateChange, logPrefix);
            this.destination = destination;
        }

        @Override
        public void onBytes(@NonNull final byte[] bytes, final long offset) throws Exception
        {
            enqueueBytes(bytes.length, new Delivery()
            {
                @Override
                public void deliver() throws Exception
                {
                    destination.onBytes(bytes, offset);
                }
            });
        }

        @Override
        public void onEof()
        {
            enqueueEof(new Delivery()
            {
                @Override
                public void deliver()
                {
                    destination.onEof();
                }
            });
        }

        @Override
        public void onException(final Exception e)
        {
            enqueueException(e, new Delivery()
            {
                @Override
                public void deliver()
                {
                    destination.onException(e);
                }
            });
        }

        /**
         * Used on the failure paths in drain and failLocked, bypassing the queue.
         */
        @Override
        protected void deliverOnException(@NonNull Exception e)
        {
            destination.onException(e);
        }
    }

    /**
     * Same adapter for stream destinations; each chunk's key-value pairs, possibly null, travel
     * with its bytes.
     */
    static final class Stream extends SpCoreAsyncPullDestination implements SpCoreDriver.PullStreamDestination
    {
        private final SpCoreDriver.PullStreamDestination destination;

        Stream(@NonNull SpCoreDriver.PullStreamDestination destination, @NonNull Executor executor, @NonNull Runnable onStateChange, @NonNull String logPrefix)
        {
            super(executor, onStateChange, logPrefix);
            this.destination = destination;
        }

        @Override
        public void onBytes(@NonNull final byte[] bytes, @CheckForNull final Map<String, String> keyValuePairs) throws IOException
        {
            enqueueBytes(bytes.length, new Delivery()
            {
                @Override
                public void deliver() throws Exception
                {
                    destination.onBytes(bytes, keyValuePairs);
                }
            });
        }

        @Override
        public void onEof()
        {
            enqueueEof(new Delivery()
            {
                @Override
                public void deliver()
                {
                    destination.onEof();
                }
            });
        }

        @Override
        public void onException(final Exception e)
        {
            enqueueException(e, new Delivery()
            {
                @Override
                public void deliver()
                {
                    destination.onException(e);
                }
            });
        }

        @Override
        protected void deliverOnException(@NonNull Exception e)
        {
            destination.onException(e);
        }
    }
}
