// Stand-in for the platform's z9.om.cred.priv.app.permissions.ReportTemplatePermission (the platform can't be had).
package z9.om.cred.priv.app.permissions;

public final class ReportTemplatePermission
{
    private ReportTemplatePermission() { }

    /** The code names no constant. */
    public enum Value
    {
    }
}
