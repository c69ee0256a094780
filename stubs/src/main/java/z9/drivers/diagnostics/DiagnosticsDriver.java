// Stand-in for the platform's z9.drivers.diagnostics.DiagnosticsDriver (the platform can't be had).
package z9.drivers.diagnostics;

import org.apache.logging.log4j.Logger;

import z9.daemon.Z9DaemonGlobals;

public final class DiagnosticsDriver
{
    private DiagnosticsDriver()
    {
    }

    /** Logs the memory and thread figures that bear on performance. */
    public static void logPerformanceRelevantStats(Logger logger, Z9DaemonGlobals daemonGlobals)
    {
        Runtime rt = Runtime.getRuntime();
        long mb = 1024L * 1024L;
        logger.info(String.format("stats: heap used=%dMB free=%dMB max=%dMB, threads=%d, processors=%d, boot=%s",
                (rt.totalMemory() - rt.freeMemory()) / mb, rt.freeMemory() / mb, rt.maxMemory() / mb,
                Thread.activeCount(), rt.availableProcessors(), daemonGlobals == null ? null : daemonGlobals.bootId));
    }
}
