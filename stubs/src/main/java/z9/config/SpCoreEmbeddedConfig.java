// Stand-in for the platform's z9.config.SpCoreEmbeddedConfig (the platform can't be had).
package z9.config;

import z9.om.dev.DevMod;

/** Settings handed to an embedded SP-Core controller process. */
public class SpCoreEmbeddedConfig
{
    private String hostDriverMqttPassword;
    private DevMod spCoreDevMod;
    private String id;
    private String password;
    private Boolean deleteDbOnce;

    public SpCoreEmbeddedConfig()
    {
    }

    public SpCoreEmbeddedConfig(SpCoreEmbeddedConfig other)
    {
        this.hostDriverMqttPassword = other.hostDriverMqttPassword;
        this.spCoreDevMod = other.spCoreDevMod;
        this.id = other.id;
        this.password = other.password;
        this.deleteDbOnce = other.deleteDbOnce;
    }

    public String getHostDriverMqttPassword() { return hostDriverMqttPassword; }
    public DevMod getSpCoreDevMod() { return spCoreDevMod; }
    public void setSpCoreDevMod(DevMod spCoreDevMod) { this.spCoreDevMod = spCoreDevMod; }
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
    public Boolean getDeleteDbOnce() { return deleteDbOnce; }
    public void setDeleteDbOnce(Boolean deleteDbOnce) { this.deleteDbOnce = deleteDbOnce; }
}
