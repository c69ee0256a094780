// Stand-in for the platform's z9.db.devstatedelta.DataDelta (the platform can't be had).
package z9.db.devstatedelta;

import z9.om.dev.state.DevAspect;
import z9.om.dev.state.DevAspectState;

/** Sets the data of the given aspect. */
public class DataDelta extends DevAspectStateDelta
{
    public final String data;

    public DataDelta(DevAspect devAspect, String data)
    {
        super(devAspect, null, data);
        this.data = data;
    }

    @Override
    public boolean applyTo(DevAspectState state)
    {
        return set(state.getData(), data, state::setData);
    }
}
