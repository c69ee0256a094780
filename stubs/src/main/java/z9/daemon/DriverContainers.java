// Stand-in for the platform's set of driver containers held in Z9DaemonGlobals (the platform can't be had).
package z9.daemon;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import z9.drivers.DriverBase;
import z9.drivers.DriverContainer;

/** The drivers this daemon runs, one container each. */
public class DriverContainers
{
    private final List<DriverContainer> containers = new CopyOnWriteArrayList<>();

    public DriverContainer add(Class<? extends DriverBase> driverClass)
    {
        DriverContainer c = new DriverContainer(driverClass);
        containers.add(c);
        return c;
    }

    /** Starts the containers in the order they were added; stops at the first that fails and throws what it threw. */
    public void startAll(Z9DaemonGlobals daemonGlobals, ThreadGroup threadGroup) throws Exception
    {
        for (DriverContainer c : containers)
            c.start(daemonGlobals, threadGroup);
    }

    /** Stops the containers, the last added first. */
    public void stopAll()
    {
        for (int i = containers.size() - 1; i >= 0; i--)
            containers.get(i).stop();
    }

    /** The container of a driver of the class (or a subclass), or null when this daemon runs none. */
    public DriverContainer find(Class<?> driverClass)
    {
        for (DriverContainer c : containers)
        {
            if (driverClass.isAssignableFrom(c.driverClass))
                return c;
        }
        return null;
    }

    /** Restarts, on a new thread, the container running the driver; false when none runs it. */
    public boolean restart(DriverBase driver)
    {
        for (DriverContainer c : containers)
        {
            if (c.getDriver() == driver)
            {
                Thread t = new Thread(c::restart, "restart " + c.driverClass.getSimpleName());
                t.setDaemon(true);
                t.start();
                return true;
            }
        }
        return false;
    }
}
