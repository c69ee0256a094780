// Stand-in for the platform's z9.drivers.z9io.sim.plans.DefaultSimPlan (the platform can't be had).
package z9.drivers.z9io.sim.plans;

import z9.drivers.z9io.sim.IOSimPlan;

public class DefaultSimPlan implements IOSimPlan
{
}
