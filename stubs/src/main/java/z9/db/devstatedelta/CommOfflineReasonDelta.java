// Stand-in for the platform's z9.db.devstatedelta.CommOfflineReasonDelta (the platform can't be had).
package z9.db.devstatedelta;

import java.util.Objects;

import z9.om.dev.state.CommOfflineReason;
import z9.om.dev.state.DevAspect;
import z9.om.dev.state.DevAspectState;

/** Sets the commOfflineReason of the PRIMARY aspect. */
public class CommOfflineReasonDelta extends DevAspectStateDelta
{
    public final CommOfflineReason commOfflineReason;

    public CommOfflineReasonDelta(CommOfflineReason commOfflineReason)
    {
        super(DevAspect.PRIMARY, null);
        this.commOfflineReason = commOfflineReason;
    }

    @Override
    public boolean applyTo(DevAspectState state)
    {
        if (Objects.equals(state.getCommOfflineReason(), commOfflineReason))
            return false;
        state.setCommOfflineReason(commOfflineReason);
        return true;
    }

    @Override
    public String toString()
    {
        return super.toString() + " commOfflineReason=" + commOfflineReason;
    }
}
