// Stand-in for the platform's z9.config.SpCoreMqttConfig (the platform can't be had).
package z9.config;

/** MQTT settings of the SP-Core driver; defaults as the driver states them (QoS 1, ports 1883/8883, JKS). */
public class SpCoreMqttConfig
{
    private Boolean enabled;
    private Boolean switchAfterPairing;
    private String brokerUrl;
    private String embeddedBrokerHost;
    private Integer embeddedBrokerPort = 1883;
    private Integer embeddedBrokerSslPort = 8883;
    private String hubUsername;
    private String hubPassword;
    private Integer qos = 1;
    private String tlsKeystorePath;
    private String tlsKeystorePassword;
    private String tlsKeystoreType = "JKS";

    public Boolean getEnabled() { return enabled; }
    public void setEnabled(Boolean enabled) { this.enabled = enabled; }
    public Boolean getSwitchAfterPairing() { return switchAfterPairing; }
    public String getBrokerUrl() { return brokerUrl; }
    public String getEmbeddedBrokerHost() { return embeddedBrokerHost; }
    public void setEmbeddedBrokerHost(String embeddedBrokerHost) { this.embeddedBrokerHost = embeddedBrokerHost; }
    public Integer getEmbeddedBrokerPort() { return embeddedBrokerPort; }
    public void setEmbeddedBrokerPort(Integer embeddedBrokerPort) { this.embeddedBrokerPort = embeddedBrokerPort; }
    public Integer getEmbeddedBrokerSslPort() { return embeddedBrokerSslPort; }
    public String getHubUsername() { return hubUsername; }
    public String getHubPassword() { return hubPassword; }
    public void setHubPassword(String hubPassword) { this.hubPassword = hubPassword; }
    public Integer getQos() { return qos; }
    public String getTlsKeystorePath() { return tlsKeystorePath; }
    public String getTlsKeystorePassword() { return tlsKeystorePassword; }
    public String getTlsKeystoreType() { return tlsKeystoreType; }
}
