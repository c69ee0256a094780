// Stand-in for the platform's driver coordinator held in Z9DaemonGlobals (the platform can't be had).
package z9.daemon;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import z9.config.HostGrantConfig;
import z9.db.DbFacade;
import z9.drivers.access.RemoteDoorAccessTransactionProcessor;
import z9.drivers.apisync.DriverManagedStateDistributor;
import z9.drivers.redis.DistributedCache;
import z9.om.dev.DevPlatform;
import z9.om.mq.ManagedControllerState;

/** What the drivers of one daemon share: claims, the cache, the policy state, host access decisions. */
public class DriverCoordinator
{
    private static final Logger logger = LogManager.getLogger(DriverCoordinator.class);

    private final Z9DaemonGlobals daemonGlobals;
    private final DistributedCache distributedCache;
    private final PolicyState policyState = new PolicyState();
    private final Map<String, DriverManagedStateDistributor> distributors = new HashMap<>();
    private RemoteDoorAccessTransactionProcessor remoteDoorAccessTransactionProcessor;

    DriverCoordinator(Z9DaemonGlobals daemonGlobals, DistributedCache distributedCache)
    {
        this.daemonGlobals = daemonGlobals;
        this.distributedCache = distributedCache;
    }

    /** Null when the daemon runs without a cache. */
    public DistributedCache getDistributedCache()
    {
        return distributedCache;
    }

    /** One distributor per device platform and driver class. */
    public synchronized DriverManagedStateDistributor getDriverManagedStateDistributor(DevPlatform devPlatform, String className)
    {
        return distributors.computeIfAbsent(devPlatform + " " + className, DriverManagedStateDistributor::new);
    }

    public PolicyState getPolicyState()
    {
        return policyState;
    }

    /** The host's access decider when host grants are enabled, else null. */
    public synchronized RemoteDoorAccessTransactionProcessor getRemoteDoorAccessTransactionProcessor(HostGrantConfig hostGrantConfig)
    {
        if (hostGrantConfig == null || !hostGrantConfig.isEnabled())
            return null;
        if (remoteDoorAccessTransactionProcessor == null)
            remoteDoorAccessTransactionProcessor = new RemoteDoorAccessTransactionProcessor(new DbFacade(logger, logger, daemonGlobals));
        return remoteDoorAccessTransactionProcessor;
    }

    /** Logs the managed state reported for a controller. */
    public void onManagedControllerStateChange(ManagedControllerState state)
    {
        logger.info("onManagedControllerStateChange: " + state);
    }
}
