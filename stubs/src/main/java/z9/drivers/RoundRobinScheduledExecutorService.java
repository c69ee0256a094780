// Stand-in for the platform's z9.drivers.RoundRobinScheduledExecutorService (the platform can't be had).
package z9.drivers;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Runs tasks in lanes, one lane per key (a device unid, or null), on a fixed number of threads. A key always runs
 * on the same thread (null on the first), so the tasks of one key run one at a time in the order they were
 * submitted. A thread serves its ready lanes round robin, one task per turn; lanes holding a HIGH task go first.
 */
public class RoundRobinScheduledExecutorService
{
    private static final Logger logger = LogManager.getLogger(RoundRobinScheduledExecutorService.class);

    public enum Priority
    {
        HIGH,
        NORMAL
    }

    private static final class Task
    {
        final Integer key;
        final String logPrefix;
        final Runnable runnable;
        final Priority priority;

        Task(Integer key, String logPrefix, Runnable runnable, Priority priority)
        {
            this.key = key;
            this.logPrefix = logPrefix == null ? "" : logPrefix;
            this.runnable = runnable;
            this.priority = priority;
        }
    }

    private static final class Lane
    {
        final Integer key;
        final ArrayDeque<Task> tasks = new ArrayDeque<>();
        int high;

        Lane(Integer key)
        {
            this.key = key;
        }
    }

    private static final class Delayed
    {
        final long dueNanos;
        final long seq;
        final Task task;

        Delayed(long dueNanos, long seq, Task task)
        {
            this.dueNanos = dueNanos;
            this.seq = seq;
            this.task = task;
        }
    }

    private final class Worker extends Thread
    {
        private final Map<Integer, Lane> lanes = new HashMap<>();
        private final ArrayDeque<Lane> ready = new ArrayDeque<>();
        private final PriorityQueue<Delayed> delayed = new PriorityQueue<>(
                (a, b) -> a.dueNanos != b.dueNanos ? Long.compare(a.dueNanos, b.dueNanos) : Long.compare(a.seq, b.seq));
        private long seq;

        Worker(ThreadGroup group, String name)
        {
            super(group, name);
            setDaemon(true);
        }

        /** Called with this worker's lock held. */
        private void enqueue(Task task)
        {
            Lane lane = lanes.computeIfAbsent(task.key, Lane::new);
            if (lane.tasks.isEmpty())
                ready.addLast(lane);
            lane.tasks.addLast(task);
            if (task.priority == Priority.HIGH)
                lane.high++;
        }

        synchronized void submit(Task task)
        {
            enqueue(task);
            notifyAll();
        }

        synchronized void schedule(Task task, long delayNanos)
        {
            delayed.add(new Delayed(System.nanoTime() + Math.max(0, delayNanos), seq++, task));
            notifyAll();
        }

        synchronized void clear()
        {
            lanes.clear();
            ready.clear();
            delayed.clear();
            notifyAll();
        }

        private synchronized Task next() throws InterruptedException
        {
            while (!shutdown)
            {
                long now = System.nanoTime();
                while (!delayed.isEmpty() && delayed.peek().dueNanos - now <= 0)
                    enqueue(delayed.poll().task);
                Lane lane = null;
                for (Iterator<Lane> it = ready.iterator(); it.hasNext(); )
                {
                    Lane l = it.next();
                    if (l.high > 0)
                    {
                        it.remove();
                        lane = l;
                        break;
                    }
                }
                if (lane == null)
                    lane = ready.pollFirst();
                if (lane != null)
                {
                    Task task = lane.tasks.pollFirst();
                    if (task.priority == Priority.HIGH)
                        lane.high--;
                    if (lane.tasks.isEmpty())
                        lanes.remove(lane.key);
                    else
                        ready.addLast(lane);
                    return task;
                }
                if (delayed.isEmpty())
                    wait();
                else
                    TimeUnit.NANOSECONDS.timedWait(this, Math.max(1, delayed.peek().dueNanos - now));
            }
            return null;
        }

        @Override
        public void run()
        {
            while (true)
            {
                Task task;
                try
                {
                    task = next();
                }
                catch (InterruptedException e)
                {
                    if (shutdown)
                        return;
                    continue;
                }
                if (task == null)
                    return;
                try
                {
                    task.runnable.run();
                }
                catch (Throwable t)
                {
                    logger.error(task.logPrefix + getName() + ": task failed: " + t, t);
                }
                if (Thread.interrupted() && shutdown)
                    return;
            }
        }
    }

    private final Worker[] workers;
    private volatile boolean shutdown;

    public RoundRobinScheduledExecutorService(ThreadGroup threadGroup, String name, int numThreads)
    {
        if (numThreads < 1)
            throw new IllegalArgumentException("numThreads=" + numThreads);
        workers = new Worker[numThreads];
        for (int i = 0; i < numThreads; i++)
            workers[i] = new Worker(threadGroup, name + "-" + (i + 1));
        for (Worker w : workers)
            w.start();
    }

    private Worker workerFor(Integer key)
    {
        return key == null ? workers[0] : workers[Math.floorMod(key, workers.length)];
    }

    private boolean rejected(String logPrefix)
    {
        if (shutdown && logger.isDebugEnabled())
            logger.debug((logPrefix == null ? "" : logPrefix) + "executor shut down, task dropped");
        return shutdown;
    }

    public void submit(Integer key, String logPrefix, Runnable runnable, Priority priority)
    {
        if (!rejected(logPrefix))
            workerFor(key).submit(new Task(key, logPrefix, runnable, priority));
    }

    public void submit(Integer key, String logPrefix, Runnable runnable)
    {
        submit(key, logPrefix, runnable, Priority.NORMAL);
    }

    public void submit(Integer key, Runnable runnable)
    {
        submit(key, null, runnable, Priority.NORMAL);
    }

    public void schedule(Integer key, String logPrefix, Runnable runnable, long delay, TimeUnit unit)
    {
        if (!rejected(logPrefix))
            workerFor(key).schedule(new Task(key, logPrefix, runnable, Priority.NORMAL), unit.toNanos(delay));
    }

    /** Drops all waiting tasks and interrupts the running ones; the threads end. */
    public void shutdownNow()
    {
        shutdown = true;
        for (Worker w : workers)
        {
            w.clear();
            w.interrupt();
        }
    }

    public void join(int millis) throws InterruptedException
    {
        long deadline = System.currentTimeMillis() + millis;
        for (Worker w : workers)
        {
            long left = deadline - System.currentTimeMillis();
            if (left <= 0)
                return;
            w.join(left);
        }
    }

    public List<Thread> getAllThreads()
    {
        return Collections.unmodifiableList(Arrays.asList((Thread[]) workers));
    }

    /** The thread that runs the tasks of the null key. */
    public String getNullDevUnidThreadName()
    {
        return workers[0].getName();
    }
}
