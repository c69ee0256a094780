// Stand-in for the platform's z9.om.dev.state.CommState (the platform can't be had).
package z9.om.dev.state;

public enum CommState
{
    OFFLINE,
    ONLINE
}
