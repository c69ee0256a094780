// Stand-in for the platform's z9.db.devstatedelta.CommOfflineReasonDelta (the platform can't be had).
package z9.db.devstatedelta;

import z9.om.dev.state.CommOfflineReason;
import z9.om.dev.state.DevAspect;
import z9.om.dev.state.DevAspectState;

/** Sets the commOfflineReason of the PRIMARY aspect. */
public class CommOfflineReasonDelta extends DevAspectStateDelta
{
    public final CommOfflineReason commOfflineReason;

    public CommOfflineReasonDelta(CommOfflineReason commOfflineReason)
    {
        super(DevAspect.PRIMARY, null, commOfflineReason);
        this.commOfflineReason = commOfflineReason;
    }

    @Override
    public boolean applyTo(DevAspectState state)
    {
        return set(state.getCommOfflineReason(), commOfflineReason, state::setCommOfflineReason);
    }
}
