// Stand-in for the platform's z9.om.dev.actions.DevActionParams (the platform can't be had).
package z9.om.dev.actions;

/** Base of the parameters of a device action. */
public abstract class DevActionParams
{
}
