// Stand-in for the platform's z9.om.evt.EvtCodeAndSubCode (the platform can't be had).
package z9.om.evt;

/** The code names no constant. */
public enum EvtCodeAndSubCode
{
}
