// Stand-in for the platform's z9.om.dev.actions.DevActionParamsType (the platform can't be had).
package z9.om.dev.actions;

/** The code names no constant. */
public enum DevActionParamsType
{
}
