// Stand-in for the platform's z9.om.policy.DevAspectStatePolicyAssertion (the platform can't be had).
package z9.om.policy;

import z9.om.dev.DevExpression;
import z9.om.dev.state.ActivityState;
import z9.om.dev.state.DevAspect;

/** Asserts an activity state of an aspect of the devices an expression selects. */
public class DevAspectStatePolicyAssertion
{
    private DevExpression devExpression;
    private DevAspect devAspect;
    private ActivityState activityState;

    public DevAspectStatePolicyAssertion()
    {
    }

    /** A copy whose expression can be changed without touching the original. */
    public DevAspectStatePolicyAssertion(DevAspectStatePolicyAssertion other)
    {
        this.devExpression = other.devExpression == null ? null : new DevExpression(other.devExpression);
        this.devAspect = other.devAspect;
        this.activityState = other.activityState;
    }

    public DevExpression getDevExpression() { return devExpression; }
    public void setDevExpression(DevExpression devExpression) { this.devExpression = devExpression; }
    public DevAspect getDevAspect() { return devAspect; }
    public void setDevAspect(DevAspect devAspect) { this.devAspect = devAspect; }
    public ActivityState getActivityState() { return activityState; }
    public void setActivityState(ActivityState activityState) { this.activityState = activityState; }
}
