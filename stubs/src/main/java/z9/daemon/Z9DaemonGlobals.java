// Stand-in for the platform's z9.daemon.Z9DaemonGlobals (the platform can't be had).
package z9.daemon;

import java.util.UUID;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Order;

import z9.config.Z9DaemonConfig;
import z9.drivers.redis.DistributedCache;
import z9.om.dev.types.NodeDev;
import z9.om.evt.EvtDevRef;

/** What the daemon hands to its drivers. */
public class Z9DaemonGlobals
{
    public final Z9DaemonConfig daemonConfig;
    public final CommandLine commandLine;
    public final DbMgr dbMgr;
    public final DriverCoordinator driverCoordinator;
    public final DriverContainers driverContainers = new DriverContainers();
    public final RebrandingPackageMgr rebrandingPackageMgr = new RebrandingPackageMgr();
    /** Identifies this run of the daemon: a positive decimal long (the driver sends it as its identification's bootId). */
    public final String bootId = Long.toString(UUID.randomUUID().getMostSignificantBits() & Long.MAX_VALUE);
    private final TwoFactorAuthenticationMgr twoFactorAuthenticationMgr = new TwoFactorAuthenticationMgr();

    public Z9DaemonGlobals(Z9DaemonConfig daemonConfig, CommandLine commandLine, DbMgr dbMgr,
            DistributedCache distributedCache)
    {
        this.daemonConfig = daemonConfig;
        this.commandLine = commandLine;
        this.dbMgr = dbMgr;
        this.driverCoordinator = new DriverCoordinator(this, distributedCache);
    }

    public Z9DaemonGlobals(Z9DaemonConfig daemonConfig, SessionFactory sessionFactory)
    {
        this(daemonConfig, new CommandLine(), new DbMgr(sessionFactory), new DistributedCache());
    }

    /** A reference to this node's device (the node device with the lowest unid), or null when there is none. */
    public EvtDevRef getEvtDevRef()
    {
        try (Session session = dbMgr.getSessionFactory().openSession())
        {
            NodeDev nodeDev = (NodeDev) session.createCriteria(NodeDev.class)
                    .addOrder(Order.asc("unid")).setMaxResults(1).uniqueResult();
            return nodeDev == null ? null : new EvtDevRef(nodeDev);
        }
    }

    public TwoFactorAuthenticationMgr getTwoFactorAuthenticationMgr()
    {
        return twoFactorAuthenticationMgr;
    }
}
