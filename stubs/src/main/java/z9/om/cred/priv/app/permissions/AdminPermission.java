// Stand-in for the platform's z9.om.cred.priv.app.permissions.AdminPermission (the platform can't be had).
package z9.om.cred.priv.app.permissions;

public final class AdminPermission
{
    private AdminPermission() { }

    /** The code names no constant. */
    public enum Value
    {
    }
}
