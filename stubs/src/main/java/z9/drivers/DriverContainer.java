// Stand-in for the platform's z9.drivers.DriverContainer (the platform can't be had).
package z9.drivers;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import z9.daemon.Z9DaemonGlobals;

/** Runs one driver: creates it, runs it, stops it; {@link #getDriver()} is null while it is not running. */
public class DriverContainer
{
    private static final Logger logger = LogManager.getLogger(DriverContainer.class);

    public final Class<? extends DriverBase> driverClass;
    private volatile DriverBase driver;
    private Z9DaemonGlobals daemonGlobals;
    private ThreadGroup threadGroup;

    public DriverContainer(Class<? extends DriverBase> driverClass)
    {
        this.driverClass = driverClass;
    }

    public DriverBase getDriver()
    {
        return driver;
    }

    public synchronized void start(Z9DaemonGlobals daemonGlobals, ThreadGroup threadGroup) throws Exception
    {
        if (driver != null)
            return;
        this.daemonGlobals = daemonGlobals;
        this.threadGroup = threadGroup;
        DriverBase d = driverClass.getDeclaredConstructor().newInstance();
        d.run(daemonGlobals, threadGroup);
        driver = d;
    }

    public synchronized void stop()
    {
        DriverBase d = driver;
        driver = null;
        if (d != null)
            d.stop();
    }

    public synchronized void restart()
    {
        logger.info("restarting " + driverClass.getName());
        stop();
        try
        {
            start(daemonGlobals, threadGroup);
        }
        catch (Exception e)
        {
            logger.error("unable to restart " + driverClass.getName() + ": " + e, e);
        }
    }
}
