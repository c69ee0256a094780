// Stand-in for the platform's z9.drivers.z9io.sim.IOSimPlan (the platform can't be had).
package z9.drivers.z9io.sim;

/** What a simulated I/O board does; the stand-in simulation only listens. */
public interface IOSimPlan
{
}
