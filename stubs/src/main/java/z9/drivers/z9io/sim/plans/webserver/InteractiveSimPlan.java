// Stand-in for the platform's z9.drivers.z9io.sim.plans.webserver.InteractiveSimPlan (the platform can't be had).
package z9.drivers.z9io.sim.plans.webserver;

import z9.daemon.Z9DaemonGlobals;
import z9.drivers.z9io.sim.IOSimPlan;

/** A simulation plan steered by hand, with access to the daemon. */
public class InteractiveSimPlan implements IOSimPlan
{
    protected Z9DaemonGlobals daemonGlobals;

    public void setDaemonGlobals(Z9DaemonGlobals daemonGlobals)
    {
        this.daemonGlobals = daemonGlobals;
    }
}
