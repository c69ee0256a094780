// Stand-in for the platform's z9.om.api.DevDiscoveryParams (the platform can't be had).
package z9.om.api;

/** Parameters of a device discovery; the driver only passes them on. */
public class DevDiscoveryParams
{
}
