// Stand-in for the platform's z9.drivers.redis.DistributedCache (the platform can't be had).
package z9.drivers.redis;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import z9.util.LoggingTaskIdUtil;

/**
 * Keys with values, owners and time-to-live, held in this process only. A lock is a key whose owner is the task
 * id of the instance that took it; it lapses when not renewed within its time-to-live.
 */
public class DistributedCache
{
    private static final class Entry
    {
        final Serializable value;
        final String owner;
        final long expiresMillis;

        Entry(Serializable value, String owner, long expiresMillis)
        {
            this.value = value;
            this.owner = owner;
            this.expiresMillis = expiresMillis;
        }
    }

    private final Map<String, Entry> entries = new HashMap<>();

    private Entry live(String key)
    {
        Entry e = entries.get(key);
        if (e != null && e.expiresMillis <= System.currentTimeMillis())
        {
            entries.remove(key);
            return null;
        }
        return e;
    }

    public synchronized Serializable get(String key)
    {
        Entry e = live(key);
        return e == null ? null : e.value;
    }

    /** Stores a value without time-to-live and without owner. */
    public synchronized void set(String key, Serializable value)
    {
        entries.put(key, new Entry(value, null, Long.MAX_VALUE));
    }

    public synchronized String readOwner(String key)
    {
        Entry e = live(key);
        return e == null ? null : e.owner;
    }

    /** Takes the lock when free, or renews it when this instance holds it; false when another instance holds it. */
    public synchronized boolean lockOrRenew(String key, int ttlSeconds)
    {
        String self = LoggingTaskIdUtil.getTaskId();
        Entry e = live(key);
        if (e != null && !self.equals(e.owner))
            return false;
        entries.put(key, new Entry(self, self, System.currentTimeMillis() + ttlSeconds * 1000L));
        return true;
    }

    /** Releases the lock if this instance holds it. */
    public synchronized boolean release(String key)
    {
        Entry e = live(key);
        if (e == null || !LoggingTaskIdUtil.getTaskId().equals(e.owner))
            return false;
        entries.remove(key);
        return true;
    }
}
