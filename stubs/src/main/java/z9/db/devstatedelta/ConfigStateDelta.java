// Stand-in for the platform's z9.db.devstatedelta.ConfigStateDelta (the platform can't be had).
package z9.db.devstatedelta;

import z9.om.dev.state.ConfigState;
import z9.om.dev.state.DevAspect;
import z9.om.dev.state.DevAspectState;

/** Sets the configState of the PRIMARY aspect. */
public class ConfigStateDelta extends DevAspectStateDelta
{
    public final ConfigState configState;

    public ConfigStateDelta(ConfigState configState)
    {
        super(DevAspect.PRIMARY, null, configState);
        this.configState = configState;
    }

    @Override
    public boolean applyTo(DevAspectState state)
    {
        return set(state.getConfigState(), configState, state::setConfigState);
    }
}
