// Stand-in for the platform's z9.meta.intermediate.AlwaysUnresolvable_ObjRefResolver (the platform can't be had).
package z9.meta.intermediate;

import z9.meta.ObjectModel;

/** Resolves nothing. */
public class AlwaysUnresolvable_ObjRefResolver implements ObjRefResolver
{
    @Override
    public Object resolve(ObjectModel om, ObjRef ref) throws UnresolvableObjRefException
    {
        throw new UnresolvableObjRefException(ref);
    }
}
