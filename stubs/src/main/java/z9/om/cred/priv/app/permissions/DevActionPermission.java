// Stand-in for the platform's z9.om.cred.priv.app.permissions.DevActionPermission (the platform can't be had).
package z9.om.cred.priv.app.permissions;

public final class DevActionPermission
{
    private DevActionPermission() { }

    /** The code names no constant. */
    public enum Value
    {
    }
}
