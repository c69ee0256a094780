// Stand-in for the platform's z9.meta.intermediate.delta.ObjContentDelta (the platform can't be had).
package z9.meta.intermediate.delta;

import java.util.Map;
import java.util.TreeMap;

import z9.meta.intermediate.ObjContent;

/** The changed properties of two snapshots of the same class, by property name. */
public class ObjContentDelta extends Delta
{
    public final Map<String, Delta> properties = new TreeMap<>();

    public ObjContentDelta(ObjContent oldValue, ObjContent newValue) { super(oldValue, newValue); }

    @Override
    public String toString() { return properties.toString(); }
}
