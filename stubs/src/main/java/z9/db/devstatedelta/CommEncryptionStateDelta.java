// Stand-in for the platform's z9.db.devstatedelta.CommEncryptionStateDelta (the platform can't be had).
package z9.db.devstatedelta;

import java.util.Objects;

import z9.om.dev.state.CommEncryptionState;
import z9.om.dev.state.DevAspect;
import z9.om.dev.state.DevAspectState;

/** Sets the commEncryptionState of the PRIMARY aspect. */
public class CommEncryptionStateDelta extends DevAspectStateDelta
{
    public final CommEncryptionState commEncryptionState;

    public CommEncryptionStateDelta(CommEncryptionState commEncryptionState)
    {
        super(DevAspect.PRIMARY, null);
        this.commEncryptionState = commEncryptionState;
    }

    @Override
    public boolean applyTo(DevAspectState state)
    {
        if (Objects.equals(state.getCommEncryptionState(), commEncryptionState))
            return false;
        state.setCommEncryptionState(commEncryptionState);
        return true;
    }

    @Override
    public String toString()
    {
        return super.toString() + " commEncryptionState=" + commEncryptionState;
    }
}
