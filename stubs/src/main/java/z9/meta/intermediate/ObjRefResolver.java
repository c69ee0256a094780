// Stand-in for the platform's z9.meta.intermediate.ObjRefResolver (the platform can't be had).
package z9.meta.intermediate;

import z9.meta.ObjectModel;

/** Finds the object an ObjRef stands for. */
public interface ObjRefResolver
{
    Object resolve(ObjectModel om, ObjRef ref) throws UnresolvableObjRefException;
}
