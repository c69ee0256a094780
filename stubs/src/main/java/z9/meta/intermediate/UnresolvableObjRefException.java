// Stand-in for the platform's z9.meta.intermediate.UnresolvableObjRefException (the platform can't be had).
package z9.meta.intermediate;

public class UnresolvableObjRefException extends Exception
{
    private static final long serialVersionUID = 1L;

    public UnresolvableObjRefException(ObjRef ref) { super("unresolvable: " + ref); }
}
