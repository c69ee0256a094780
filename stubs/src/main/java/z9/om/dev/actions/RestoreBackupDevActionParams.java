// Stand-in for the platform's z9.om.dev.actions.RestoreBackupDevActionParams (the platform can't be had).
package z9.om.dev.actions;

public class RestoreBackupDevActionParams extends DevActionParams
{
    private final String path;

    public RestoreBackupDevActionParams(String path) { this.path = path; }

    public String getPath() { return path; }
}
