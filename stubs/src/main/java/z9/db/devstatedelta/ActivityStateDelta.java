// Stand-in for the platform's z9.db.devstatedelta.ActivityStateDelta (the platform can't be had).
package z9.db.devstatedelta;

import z9.om.dev.state.ActivityState;
import z9.om.dev.state.DevAspect;
import z9.om.dev.state.DevAspectState;

/** Sets the activityState of the given aspect. */
public class ActivityStateDelta extends DevAspectStateDelta
{
    public final ActivityState activityState;

    public ActivityStateDelta(DevAspect devAspect, ActivityState activityState)
    {
        super(devAspect, null, activityState);
        this.activityState = activityState;
    }

    @Override
    public boolean applyTo(DevAspectState state)
    {
        return set(state.getFreshActivityState(), activityState, state::setActivityState);
    }
}
