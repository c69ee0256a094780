// Stand-in for the platform's z9.om.cred.priv.app.permissions.DataPermission (the platform can't be had).
package z9.om.cred.priv.app.permissions;

public final class DataPermission
{
    private DataPermission() { }

    /** The code names no constant. */
    public enum Value
    {
    }
}
