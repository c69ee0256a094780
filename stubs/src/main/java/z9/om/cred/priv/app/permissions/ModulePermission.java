// Stand-in for the platform's z9.om.cred.priv.app.permissions.ModulePermission (the platform can't be had).
package z9.om.cred.priv.app.permissions;

public final class ModulePermission
{
    private ModulePermission() { }

    /** The code names no constant. */
    public enum Value
    {
    }
}
