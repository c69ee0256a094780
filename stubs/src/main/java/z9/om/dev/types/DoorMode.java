// Stand-in for the platform's z9.om.dev.types.DoorMode (the platform can't be had).
package z9.om.dev.types;

/** The code names no constant. */
public enum DoorMode
{
}
