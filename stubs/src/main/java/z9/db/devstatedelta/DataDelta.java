// Stand-in for the platform's z9.db.devstatedelta.DataDelta (the platform can't be had).
package z9.db.devstatedelta;

import java.util.Objects;

import z9.om.dev.state.DevAspect;
import z9.om.dev.state.DevAspectState;

/** Sets the data of the given aspect. */
public class DataDelta extends DevAspectStateDelta
{
    public final String data;

    public DataDelta(DevAspect devAspect, String data)
    {
        super(devAspect, null);
        this.data = data;
    }

    @Override
    public boolean applyTo(DevAspectState state)
    {
        if (Objects.equals(state.getData(), data))
            return false;
        state.setData(data);
        return true;
    }

    @Override
    public String toString()
    {
        return super.toString() + " data=" + data;
    }
}
