// Stand-in for the platform's z9.config.Z9DaemonConfigIO (the platform can't be had).
package z9.config;

import org.hibernate.Session;

import z9.daemon.CommandLine;
import z9.meta.ObjectModel;

public final class Z9DaemonConfigIO
{
    private Z9DaemonConfigIO()
    {
    }

    /**
     * A fresh copy of the driver config of the given class held in the daemon config, so a caller that keeps
     * the previous one can compare old and new after a change. The stand-in keeps driver configs in the daemon
     * config only, so the command line, object model and session are not consulted.
     */
    public static <T> T getDriverConfig(Z9DaemonConfig daemonConfig, CommandLine commandLine, ObjectModel om,
            Session session, Class<T> clazz)
    {
        if (clazz == SpCoreDriverConfig.class)
        {
            SpCoreDriverConfig held = daemonConfig.getSpCoreDriverConfig();
            return clazz.cast(held == null ? null : new SpCoreDriverConfig(held));
        }
        throw new IllegalArgumentException("No driver config of " + clazz.getName() + " in the daemon config");
    }
}
