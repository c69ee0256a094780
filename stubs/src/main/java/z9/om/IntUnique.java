// Stand-in for the platform's z9.om.IntUnique (the platform can't be had).
package z9.om;

/** An object with a generated integer id. */
public interface IntUnique
{
    Integer getUnid();
}
