/*
 * Holds the counters for the driver's sync passes as AtomicLongs, so any thread can increment them
 * without a lock. putInto copies each current value into a caller's map under a fixed
 * "spcore."-prefixed key. The seven values are read one after another, not as one atomic snapshot,
 * so counters updated concurrently may not match each other exactly. Map.put replaces any earlier
 * values stored under the same keys, and the values go in as boxed Longs.
 */
package z9.drivers.spcore;

import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/** Counters for driver sync: db-change fast paths, controller state-runnable scheduling, and downloadChanges. */
final class SpCoreDriverSyncPassStats
{
    final AtomicLong dbChangesGlobalSubmitted = new AtomicLong();
    final AtomicLong dbChangesGlobalSkipped = new AtomicLong();
    final AtomicLong controllerStateRunnableSubmitted = new AtomicLong();
    final AtomicLong controllerStateRunnableCoalesced = new AtomicLong();
    final AtomicLong controllerStateRunnableRuns = new AtomicLong();
    final AtomicLong downloadChangesPasses = new AtomicLong();
    final AtomicLong downloadChangesDeferred = new AtomicLong();

    /** Puts the current counter values into the given stats map. */
    void putInto(Map<String, Object> stats)
    {
        stats.put("spcore.dbChanges.globalSubmitted", this.dbChangesGlobalSubmitted.get());
        stats.put("spcore.dbChanges.globalSkipped", this.dbChangesGlobalSkipped.get());
        stats.put("spcore.controllerStateRunnable.submitted", this.controllerStateRunnableSubmitted.get());
        stats.put("spcore.controllerStateRunnable.coalesced", this.controllerStateRunnableCoalesced.get());
        stats.put("spcore.controllerStateRunnable.runs", this.controllerStateRunnableRuns.get());
        stats.put("spcore.downloadChanges.passes", this.downloadChangesPasses.get());
        stats.put("spcore.downloadChanges.deferred", this.downloadChangesDeferred.get());
    }
}
