// Stand-in for the platform's z9.db.devstatedelta.CommEncryptionStateDelta (the platform can't be had).
package z9.db.devstatedelta;

import z9.om.dev.state.CommEncryptionState;
import z9.om.dev.state.DevAspect;
import z9.om.dev.state.DevAspectState;

/** Sets the commEncryptionState of the PRIMARY aspect. */
public class CommEncryptionStateDelta extends DevAspectStateDelta
{
    public final CommEncryptionState commEncryptionState;

    public CommEncryptionStateDelta(CommEncryptionState commEncryptionState)
    {
        super(DevAspect.PRIMARY, null, commEncryptionState);
        this.commEncryptionState = commEncryptionState;
    }

    @Override
    public boolean applyTo(DevAspectState state)
    {
        return set(state.getCommEncryptionState(), commEncryptionState, state::setCommEncryptionState);
    }
}
