// Stand-in for the platform's z9.db.devstatedelta.DevAspectStateDelta (the platform can't be had).
package z9.db.devstatedelta;

import z9.db.EvtBuilder;
import z9.om.dev.state.DevAspect;
import z9.om.dev.state.DevAspectState;

/** One change to one aspect of a device's state; DbFacade.changeDevAspectState applies it. */
public abstract class DevAspectStateDelta
{
    public final DevAspect devAspect;
    /** The event to save when the change takes effect, or null. */
    public final EvtBuilder evtBuilder;

    protected DevAspectStateDelta(DevAspect devAspect, EvtBuilder evtBuilder)
    {
        this.devAspect = devAspect;
        this.evtBuilder = evtBuilder;
    }

    /** Writes the new value into state; true if it differed from the old one. */
    public abstract boolean applyTo(DevAspectState state);

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + "[" + devAspect + "]";
    }
}
