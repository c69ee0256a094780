// Stand-in for the platform's z9.config.SmsProviderConfig (the platform can't be had).
package z9.config;

public class SmsProviderConfig
{
    private Boolean enabled = false;
    private String providerUrl;
    private String fromNumber;

    public Boolean getEnabled() { return enabled; }
    public void setEnabled(Boolean enabled) { this.enabled = enabled; }
    public String getProviderUrl() { return providerUrl; }
    public void setProviderUrl(String providerUrl) { this.providerUrl = providerUrl; }
    public String getFromNumber() { return fromNumber; }
    public void setFromNumber(String fromNumber) { this.fromNumber = fromNumber; }
}
