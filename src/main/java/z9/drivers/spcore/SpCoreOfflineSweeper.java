package z9.drivers.spcore;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;

import z9.daemon.Z9DaemonGlobals;
import z9.util.UnobfuscatedLoggerFactory;

/**
 * Every 30 seconds, has the driver queue an offline check for each secondary controller that connects in by itself
 * ({@link SpCoreDriver#runOfflineSweep}); a secondary that is not connected is then reported offline. The first
 * check of a new secondary is scheduled by the driver itself, so the sweep starts one interval after start.
 */
public final class SpCoreOfflineSweeper
{
	private static final Logger logger = UnobfuscatedLoggerFactory.getLogger(
			SpCoreOfflineSweeper.class, "z9.drivers.spcore", "SpCoreOfflineSweeper");

	private static final long SWEEP_INTERVAL_SECONDS = 30L;
	/** How long {@link #stop} waits for a running sweep to end after {@code shutdownNow}. */
	private static final long SWEEP_END_WAIT_SECONDS = 5L;

	private final Runnable sweepAction;

	private ScheduledExecutorService scheduler;

	public SpCoreOfflineSweeper (@NonNull Z9DaemonGlobals daemonGlobals, @NonNull SpCoreDriver spCoreDriver)
	{
		this.sweepAction = spCoreDriver::runOfflineSweep;
	}

	/** The scheduler thread joins {@code threadGroup}. */
	public void start (@NonNull ThreadGroup threadGroup)
	{
		// A single thread means sweeps never overlap.
		scheduler = Executors.newSingleThreadScheduledExecutor(r ->
		{
			Thread t = new Thread (threadGroup, r, "SpCoreOfflineSweeper");
			t.setDaemon(true);
			return t;
		});
		scheduler.scheduleWithFixedDelay(this::sweep, SWEEP_INTERVAL_SECONDS, SWEEP_INTERVAL_SECONDS, TimeUnit.SECONDS);
		logger.info("start: offline sweeper running every " + SWEEP_INTERVAL_SECONDS + "s");
	}

	public void stop ()
	{
		// stop before start does nothing.
		if (scheduler == null)
		{
			return;
		}
		scheduler.shutdownNow();
		try
		{
			if (!scheduler.awaitTermination(SWEEP_END_WAIT_SECONDS, TimeUnit.SECONDS))
			{
				logger.warn("stop: sweep still running after " + SWEEP_END_WAIT_SECONDS + "s");
			}
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}

	private void sweep ()
	{
		try
		{
			sweepAction.run();
		}
		catch (Exception e)
		{
			// One bad sweep must not end the schedule; the next one retries.
			logger.warn("sweep: " + e, e);
		}
	}
}
