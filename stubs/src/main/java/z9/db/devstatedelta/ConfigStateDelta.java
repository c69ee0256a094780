// Stand-in for the platform's z9.db.devstatedelta.ConfigStateDelta (the platform can't be had).
package z9.db.devstatedelta;

import java.util.Objects;

import z9.om.dev.state.ConfigState;
import z9.om.dev.state.DevAspect;
import z9.om.dev.state.DevAspectState;

/** Sets the configState of the PRIMARY aspect. */
public class ConfigStateDelta extends DevAspectStateDelta
{
    public final ConfigState configState;

    public ConfigStateDelta(ConfigState configState)
    {
        super(DevAspect.PRIMARY, null);
        this.configState = configState;
    }

    @Override
    public boolean applyTo(DevAspectState state)
    {
        if (Objects.equals(state.getConfigState(), configState))
            return false;
        state.setConfigState(configState);
        return true;
    }

    @Override
    public String toString()
    {
        return super.toString() + " configState=" + configState;
    }
}
