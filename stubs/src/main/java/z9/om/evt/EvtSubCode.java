// Stand-in for the platform's z9.om.evt.EvtSubCode (the platform can't be had).
package z9.om.evt;

/** The code names no constant. */
public enum EvtSubCode
{
}
