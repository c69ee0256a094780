// Stand-in for the platform's z9.meta.intermediate.delta.Delta (the platform can't be had).
package z9.meta.intermediate.delta;

/** A changed value: the old and the new intermediate value. */
public class Delta
{
    public final Object oldValue;
    public final Object newValue;

    public Delta(Object oldValue, Object newValue)
    {
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    @Override
    public String toString() { return oldValue + " -> " + newValue; }
}
