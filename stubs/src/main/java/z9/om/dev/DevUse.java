// Stand-in for the platform's z9.om.dev.DevUse (the platform can't be had).
package z9.om.dev;

public enum DevUse
{
    IO_CONTROLLER_PRIMARY,
    IO_CONTROLLER_SECONDARY
}
