// Stand-in for the platform's z9.drivers.DriverSingletonManager (the platform can't be had).
package z9.drivers;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import z9.drivers.redis.DistributedCache;

/** Keeps trying to hold one lock in the cache, so that one instance leads; renews it while held, frees it on stop. */
public class DriverSingletonManager
{
    private static final Logger logger = LogManager.getLogger(DriverSingletonManager.class);

    private final String name;
    private final DistributedCache cache;
    private final String key;
    private final int ttlSeconds;
    private final int renewSeconds;
    private ScheduledExecutorService timer;
    private volatile boolean leading;

    public DriverSingletonManager(String name, DistributedCache cache, String key, int ttlSeconds, int renewSeconds)
    {
        this.name = name;
        this.cache = cache;
        this.key = key;
        this.ttlSeconds = ttlSeconds;
        this.renewSeconds = renewSeconds;
    }

    public synchronized void start()
    {
        if (timer != null)
            return;
        timer = Executors.newSingleThreadScheduledExecutor(r ->
        {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        });
        timer.scheduleWithFixedDelay(this::renew, 0, renewSeconds, TimeUnit.SECONDS);
    }

    private void renew()
    {
        try
        {
            boolean now = cache.lockOrRenew(key, ttlSeconds);
            if (now != leading)
                logger.info(name + (now ? ": leading (" : ": no longer leading (") + key + ")");
            leading = now;
        }
        catch (RuntimeException e)
        {
            logger.warn(name + ": unable to renew " + key + ": " + e, e);
        }
    }

    public void stop()
    {
        ScheduledExecutorService t;
        synchronized (this)
        {
            t = timer;
            timer = null;
        }
        if (t == null)
            return;
        t.shutdownNow();
        try
        {
            t.awaitTermination(5, TimeUnit.SECONDS);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
        if (leading)
            cache.release(key);
        leading = false;
    }
}
