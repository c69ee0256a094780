// Stand-in for the platform's z9.om.dev.state.ActivityState (the platform can't be had).
package z9.om.dev.state;

public enum ActivityState
{
    ACTIVE,
    INACTIVE,
    WARNING
}
