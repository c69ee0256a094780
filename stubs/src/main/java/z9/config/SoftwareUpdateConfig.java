// Stand-in for the platform's software-update settings of Z9DaemonConfig (the platform can't be had).
package z9.config;

public class SoftwareUpdateConfig
{
    private String softwareUpdatePath;

    public String getSoftwareUpdatePath() { return softwareUpdatePath; }
    public void setSoftwareUpdatePath(String softwareUpdatePath) { this.softwareUpdatePath = softwareUpdatePath; }
}
