// Stand-in for the platform's Allegion ENGAGE driver settings of Z9DaemonConfig (the platform can't be had).
package z9.config;

public class AllegionEngageDriverConfig
{
    private String siteSoftwareKey;

    public String getSiteSoftwareKey() { return siteSoftwareKey; }
    public void setSiteSoftwareKey(String siteSoftwareKey) { this.siteSoftwareKey = siteSoftwareKey; }
}
