// Stand-in for the platform's z9.drivers.UnknownDeviceRejectedTracker (the platform can't be had).
package z9.drivers;

import java.util.LinkedHashMap;
import java.util.Map;

/** Limits how often the rejection of one unknown device is recorded: at most once an hour per id. */
public class UnknownDeviceRejectedTracker
{
    static final long INTERVAL_MILLIS = 3600_000L;
    private static final int MAX_IDS = 10_000;

    private final Map<String, Long> lastSavedMillis = new LinkedHashMap<String, Long>(16, 0.75f, true)
    {
        private static final long serialVersionUID = 1L;

        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Long> eldest)
        {
            return size() > MAX_IDS;
        }
    };

    public synchronized boolean shouldSave(String id)
    {
        long now = System.currentTimeMillis();
        Long last = lastSavedMillis.get(id);
        if (last != null && now - last < INTERVAL_MILLIS)
            return false;
        lastSavedMillis.put(id, now);
        return true;
    }
}
