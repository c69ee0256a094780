// Stand-in for the platform's z9.db.devstatedelta.DevAspectStateDelta (the platform can't be had).
package z9.db.devstatedelta;

import java.util.Objects;
import java.util.function.Consumer;

import z9.db.EvtBuilder;
import z9.om.dev.state.DevAspect;
import z9.om.dev.state.DevAspectState;

/** One change to one aspect of a device's state; DbFacade.changeDevAspectState applies it. */
public abstract class DevAspectStateDelta
{
    public final DevAspect devAspect;
    /** The event to save when the change takes effect, or null. */
    public final EvtBuilder evtBuilder;
    private final Object value;

    protected DevAspectStateDelta(DevAspect devAspect, EvtBuilder evtBuilder, Object value)
    {
        this.devAspect = devAspect;
        this.evtBuilder = evtBuilder;
        this.value = value;
    }

    /** Writes the new value into state; true if it differed from the old one. */
    public abstract boolean applyTo(DevAspectState state);

    /** Hands value to the setter unless current already equals it; true if it did. */
    protected static <T> boolean set(T current, T value, Consumer<T> setter)
    {
        if (Objects.equals(current, value))
            return false;
        setter.accept(value);
        return true;
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + "[" + devAspect + "] " + value;
    }
}
