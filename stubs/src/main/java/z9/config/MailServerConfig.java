// Stand-in for the platform's z9.config.MailServerConfig (the platform can't be had).
package z9.config;

public class MailServerConfig
{
    private Boolean enabled = false;
    private String host;
    private String fromAddress;

    public Boolean getEnabled() { return enabled; }
    public void setEnabled(Boolean enabled) { this.enabled = enabled; }
    public String getHost() { return host; }
    public void setHost(String host) { this.host = host; }
    public String getFromAddress() { return fromAddress; }
    public void setFromAddress(String fromAddress) { this.fromAddress = fromAddress; }
}
