// Stand-in for the platform's z9.om.dev.DevSubType (the platform can't be had).
package z9.om.dev;

public enum DevSubType
{
    IO_CONTROLLER_SUB
}
