// Stand-in for the platform's z9.om.api.DevDiscoveryResult (the platform can't be had).
package z9.om.api;

/** One device found by a discovery; the driver only collects them. */
public class DevDiscoveryResult
{
}
