// Stand-in for the platform's z9.db.devstatedelta.ActivityStateDelta (the platform can't be had).
package z9.db.devstatedelta;

import java.util.Objects;

import z9.om.dev.state.ActivityState;
import z9.om.dev.state.DevAspect;
import z9.om.dev.state.DevAspectState;

/** Sets the activityState of the given aspect. */
public class ActivityStateDelta extends DevAspectStateDelta
{
    public final ActivityState activityState;

    public ActivityStateDelta(DevAspect devAspect, ActivityState activityState)
    {
        super(devAspect, null);
        this.activityState = activityState;
    }

    @Override
    public boolean applyTo(DevAspectState state)
    {
        if (Objects.equals(state.getFreshActivityState(), activityState))
            return false;
        state.setActivityState(activityState);
        return true;
    }

    @Override
    public String toString()
    {
        return super.toString() + " activityState=" + activityState;
    }
}
