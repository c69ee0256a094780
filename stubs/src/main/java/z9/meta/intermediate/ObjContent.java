// Stand-in for the platform's z9.meta.intermediate.ObjContent (the platform can't be had).
package z9.meta.intermediate;

import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/** A detached snapshot of an object: its class and its persistent properties by name. */
public class ObjContent
{
    public final Class<?> clazz;
    public final Map<String, Object> properties = new TreeMap<>();

    public ObjContent(Class<?> clazz) { this.clazz = clazz; }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof ObjContent && clazz == ((ObjContent) o).clazz && properties.equals(((ObjContent) o).properties);
    }

    @Override
    public int hashCode() { return Objects.hash(clazz, properties); }

    @Override
    public String toString() { return clazz.getSimpleName() + properties; }
}
