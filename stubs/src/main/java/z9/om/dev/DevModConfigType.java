// Stand-in for the platform's z9.om.dev.DevModConfigType (the platform can't be had).
package z9.om.dev;

public enum DevModConfigType
{
    CONTROLLER_Z9_SPCORE
}
