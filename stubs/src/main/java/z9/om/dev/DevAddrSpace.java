// Stand-in for the platform's z9.om.dev.DevAddrSpace (the platform can't be had).
package z9.om.dev;

/** The code names no constant. */
public enum DevAddrSpace
{
}
