// Stand-in for the platform's z9.drivers.ClaimKeeper (the platform can't be had).
package z9.drivers;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import z9.drivers.apisync.DriverManagedStateDistributor;
import z9.om.evt.EvtDevRef;

/**
 * Keeps the distributor claims of the devices connected to this instance. Every period each device that keeps its
 * claim gets a renewal on its own lane. A device whose claim another instance holds loses its connection; one that
 * wins its claim back, and settles, is recorded online again and announced.
 */
public class ClaimKeeper<T>
{
    private static final Logger logger = LogManager.getLogger(ClaimKeeper.class);

    /** The devices whose claims are kept, and what to do with them. */
    public interface Devices<T>
    {
        Collection<T> states();

        EvtDevRef claimRef(T state);

        String logPrefix(T state);

        boolean keepsClaim(T state);

        boolean current(T state);

        boolean connectionOpen(T state);

        boolean settles(T state);

        void onLane(T state, Runnable task);

        void dropConnection(T state);

        boolean recordOnline(T state);

        void notifyOnline(T state);
    }

    private final DriverManagedStateDistributor distributor;
    private final Devices<T> devices;
    private final BooleanSupplier stopping;
    private final long initialDelaySeconds;
    private final long periodSeconds;
    private final Set<T> lost = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));
    private Thread thread;

    public ClaimKeeper(DriverManagedStateDistributor distributor, Devices<T> devices, BooleanSupplier stopping,
            long initialDelaySeconds, long periodSeconds)
    {
        this.distributor = distributor;
        this.devices = devices;
        this.stopping = stopping;
        this.initialDelaySeconds = initialDelaySeconds;
        this.periodSeconds = periodSeconds;
    }

    public synchronized void start(ThreadGroup threadGroup, String name)
    {
        if (thread != null)
            return;
        thread = new Thread(threadGroup, this::loop, name);
        thread.setDaemon(true);
        thread.start();
    }

    public void stop()
    {
        Thread t;
        synchronized (this)
        {
            t = thread;
            thread = null;
        }
        if (t == null)
            return;
        t.interrupt();
        try
        {
            t.join(5000);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }

    private void loop()
    {
        try
        {
            Thread.sleep(initialDelaySeconds * 1000L);
            while (!Thread.currentThread().isInterrupted() && !stopping.getAsBoolean())
            {
                try
                {
                    for (T state : devices.states())
                    {
                        if (devices.keepsClaim(state))
                            devices.onLane(state, () -> keep(state));
                    }
                }
                catch (RuntimeException e)
                {
                    logger.error("ClaimKeeper: " + e, e);
                }
                Thread.sleep(periodSeconds * 1000L);
            }
        }
        catch (InterruptedException e)
        {
            // stopped
        }
    }

    private void keep(T state)
    {
        if (stopping.getAsBoolean() || !devices.current(state) || !devices.keepsClaim(state))
            return;
        String logPrefix = devices.logPrefix(state);
        if (distributor.claimOrRenew(devices.claimRef(state), "ClaimKeeper"))
        {
            if (lost.remove(state) && devices.settles(state))
            {
                logger.info(logPrefix + "ClaimKeeper: claim regained");
                if (devices.recordOnline(state))
                    devices.notifyOnline(state);
            }
            return;
        }
        lost.add(state);
        logger.warn(logPrefix + "ClaimKeeper: claim held by " + distributor.holder(devices.claimRef(state).getUnid()));
        if (devices.connectionOpen(state))
            devices.dropConnection(state);
    }
}
