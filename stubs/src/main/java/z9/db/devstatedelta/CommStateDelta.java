// Stand-in for the platform's z9.db.devstatedelta.CommStateDelta (the platform can't be had).
package z9.db.devstatedelta;

import z9.db.EvtBuilder;
import z9.om.dev.state.CommState;
import z9.om.dev.state.DevAspect;
import z9.om.dev.state.DevAspectState;

/** Sets the commState of the PRIMARY aspect; the event, if given, is saved when the state changes. */
public class CommStateDelta extends DevAspectStateDelta
{
    public final CommState commState;

    public CommStateDelta(CommState commState)
    {
        this(commState, null);
    }

    public CommStateDelta(CommState commState, EvtBuilder evtBuilder)
    {
        super(DevAspect.PRIMARY, evtBuilder, commState);
        this.commState = commState;
    }

    @Override
    public boolean applyTo(DevAspectState state)
    {
        return set(state.getFreshCommState(), commState, state::setCommState);
    }
}
