package z9.drivers.spcore;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import org.apache.logging.log4j.Logger;

import z9.daemon.Z9DaemonGlobals;
import z9.drivers.redis.DistributedCache;
import z9.util.UnobfuscatedLoggerFactory;
import z9.webapp.servlets.spcore.SpCoreFileServiceFactory;

/**
 * Maintains the per-controller owner records
 * (see {@link SpCoreFileServiceFactory#spCoreOwnerKey}): every 10 seconds
 * (TTL 30) this hub re-claims each controller the driver currently reports.
 * On {@link #stop} the held records are released rather than left to expire.
 */
public final class SpCoreOwnerClaimSweeper
{
	private static final Logger logger = UnobfuscatedLoggerFactory.getLogger(
			SpCoreOwnerClaimSweeper.class, "z9.drivers.spcore", "SpCoreOwnerClaimSweeper");


	/**
	 * The TTL spans three sweep intervals, so a record outlives two missed sweeps: a hub whose
	 * last renewal is at t=20 s loses the record at t=50 s.
	 */
	private static final int CLAIM_TTL_SECONDS = 30;
	private static final long SWEEP_INTERVAL_SECONDS = 10L;
	/** How long {@link #stop} waits for a running sweep to end after
	 *  {@code shutdownNow}. */
	private static final long SWEEP_END_WAIT_SECONDS = 5L;
	private static final long OWNER_CLAIM_RELEASE_BUDGET_MILLIS = 5000L;

	private final Supplier<DistributedCache> cacheSupplier;
	private final Supplier<List<Integer>> ownerClaimUnids;

	private ScheduledExecutorService scheduler;
	private DistributedCache cache;
	/** Unids successfully (re)claimed by the latest sweep. */
	private volatile Set<Integer> heldOwnerClaimUnids = Collections.emptySet();

	public SpCoreOwnerClaimSweeper (@NonNull Z9DaemonGlobals daemonGlobals, @NonNull SpCoreDriver spCoreDriver)
	{
		// The lambda defers getDistributedCache until start.
		this (() -> daemonGlobals.driverCoordinator.getDistributedCache(),
				spCoreDriver::getCurrentOwnerClaimUnids);
	}

	/** {@code cacheSupplier} is consulted exactly once, in {@link #start}. */
	SpCoreOwnerClaimSweeper (@NonNull Supplier<DistributedCache> cacheSupplier,
			@NonNull Supplier<List<Integer>> ownerClaimUnids)
	{
		this.cacheSupplier = cacheSupplier;
		this.ownerClaimUnids = ownerClaimUnids;
	}

	/** Starts the sweep when a cache is present; without one (no Redis) it
	 *  logs once and stays off. The scheduler thread joins {@code threadGroup}. */
	public void start (@NonNull ThreadGroup threadGroup)
	{
		DistributedCache cache = cacheSupplier.get();
		if (cache == null)
		{
			logger.info("start: no DistributedCache; skipping (monolith without Redis)");
			return;
		}
		this.cache = cache;
		// A single thread means sweeps never overlap; a sweep longer than 10 s delays the next one
		// rather than running alongside it.
		scheduler = Executors.newSingleThreadScheduledExecutor(r ->
		{
			Thread t = new Thread (threadGroup, r, "SpCoreOwnerClaimSweeper");
			t.setDaemon(true);
			return t;
		});
		// Initial delay 0, so the first claim happens right at start.
		scheduler.scheduleAtFixedRate(() -> sweep(cache), 0, SWEEP_INTERVAL_SECONDS, TimeUnit.SECONDS);
		logger.info("start: owner claim sweeper running every " + SWEEP_INTERVAL_SECONDS
						+ "s (ttl=" + CLAIM_TTL_SECONDS + "s)");
	}

	/** Waits up to {@link #SWEEP_END_WAIT_SECONDS} for a running sweep to end,
	 *  then releases exactly the held set &mdash; but only if the sweep
	 *  actually ended; otherwise the records are left to expire. */
	public void stop ()
	{
		// stop before start, or after start found no cache, does nothing.
		if (scheduler == null)
		{
			return;
		}
		// shutdownNow interrupts a running sweep, which may still be inside a lockOrRenew.
		scheduler.shutdownNow();
		boolean sweepEnded = false;
		try
		{
			sweepEnded = scheduler.awaitTermination(SWEEP_END_WAIT_SECONDS, TimeUnit.SECONDS);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
		// Releasing while a sweep still runs could let that sweep re-claim a record just released;
		// waiting for termination rules this out.
		releaseOwnerClaimsIfSweepEnded(sweepEnded, cache, heldOwnerClaimUnids,
				OWNER_CLAIM_RELEASE_BUDGET_MILLIS, System::currentTimeMillis);
	}

	/** Releases the owner record of each unid while a single shared
	 *  {@code budgetMillis} lasts, and stops at the first release that throws.
	 *  Records not released expire by their TTL.
	 *  @return the number of released records */
	static int releaseOwnerClaims (@NonNull DistributedCache cache, @NonNull Collection<Integer> unids,
			long budgetMillis, @NonNull LongSupplier clock)
	{
		long deadline = clock.getAsLong() + budgetMillis;
		int released = 0;
		for (Integer unid : unids)
		{
			// Checked only before each release, so one slow release can run past the budget.
			if (clock.getAsLong() >= deadline)
			{
				logger.warn("stop: out of time releasing owner records after "
						+ released + " releases; the rest will expire");
				break;
			}
			try
			{
				if (cache.release(SpCoreFileServiceFactory.spCoreOwnerKey(unid)))
				{
					// Counts only releases that report true.
					released++;
				}
			}
			catch (Exception e)
			{
				logger.warn("stop: unid=" + unid + ": error releasing owner record, "
						+ "not releasing the rest; they will expire: " + e);
				// Stops at the first error, unlike claimOwnerRecords, which goes on to the next
				// unid.
				break;
			}
		}
		logger.info("stop: released " + released + " of " + unids.size() + " owner records");
		return released;
	}

	/**
	 * Releases the held owner records only once the sweep is known to have
	 * ended; otherwise the records are left to age out by their TTL.
	 * @return the number of released records (0 when deferring to expiry)
	 */
	static int releaseOwnerClaimsIfSweepEnded (boolean sweepEnded, @NonNull DistributedCache cache,
			@NonNull Collection<Integer> unids, long budgetMillis, @NonNull LongSupplier clock)
	{
		if (!sweepEnded)
		{
			logger.warn("stop: sweep still running, not releasing owner records; they will expire");
			return 0;
		}
		return releaseOwnerClaims(cache, unids, budgetMillis, clock);
	}

	private void sweep (DistributedCache cache)
	{
		try
		{
			// The whole set is replaced each sweep; a sweep that throws keeps the previous set.
			// The field is volatile so stop, on another thread, reads the latest set.
			heldOwnerClaimUnids = claimOwnerRecords(cache, ownerClaimUnids.get());
		}
		catch (Exception e)
		{
			// One bad iteration must not end the schedule; the next one retries.
			logger.warn("sweep: " + e, e);
		}
	}

	/** @return the unids from {@code unids} whose owner record is now held
	 *          by this hub; a failed claim is logged, not retried here */
	@NonNull
	static Set<Integer> claimOwnerRecords (@NonNull DistributedCache cache, @NonNull List<Integer> unids)
	{
		Set<Integer> held = new HashSet<>();
		for (Integer unid : unids)
		{
			// Null entries in the reported list are skipped.
			if (unid == null)
			{
				continue;
			}
			try
			{
				// false means another owner holds the record.
				if (cache.lockOrRenew(SpCoreFileServiceFactory.spCoreOwnerKey(unid), CLAIM_TTL_SECONDS))
				{
					held.add(unid);
				}
				else if (logger.isDebugEnabled())
				{
					logger.debug("sweep: unid=" + unid + " claim already held by another owner");
				}
			}
			catch (Exception e)
			{
				logger.warn("sweep: unid=" + unid + ": " + e);
			}
		}
		// A unid whose claim failed or is held elsewhere is absent, so stop never releases it.
		return held;
	}
}
