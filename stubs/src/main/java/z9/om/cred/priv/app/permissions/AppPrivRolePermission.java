// Stand-in for the platform's z9.om.cred.priv.app.permissions.AppPrivRolePermission (the platform can't be had).
package z9.om.cred.priv.app.permissions;

public final class AppPrivRolePermission
{
    private AppPrivRolePermission() { }

    /** The code names no constant. */
    public enum Value
    {
    }
}
