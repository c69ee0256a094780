// Stand-in for the platform's z9.util.Threads (the platform can't be had).
package z9.util;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

public final class Threads
{
    private Threads()
    {
    }

    /** A scheduled pool of daemon threads in the given group, named "name-1", "name-2", ... */
    public static ScheduledExecutorService newScheduledExecutorService(ThreadGroup group, String name, int numThreads)
    {
        AtomicInteger count = new AtomicInteger();
        return new ScheduledThreadPoolExecutor(numThreads, r ->
        {
            Thread t = new Thread(group, r, name + "-" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
    }
}
