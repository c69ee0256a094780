// Stand-in for the platform's import settings of Z9DaemonConfig (the platform can't be had).
package z9.config;

public class ImportConfig
{
    private boolean importDbAnew;

    public boolean isImportDbAnew() { return importDbAnew; }
}
