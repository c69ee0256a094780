// Stand-in for the platform's z9.om.dev.types.Controller (the platform can't be had).
package z9.om.dev.types;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.OneToOne;

import z9.om.dev.Dev;
import z9.om.dev.DevLicense;
import z9.om.dev.DevModConfig;
import z9.om.dev.DevType;

/** An IO controller. Its ControllerConfig and DevModConfig are owned by it. */
@Entity
public class Controller extends Dev
{
    private String address;
    private Integer port;
    private String macAddress;
    private String serialNum;
    private String timeZone;
    private Boolean ignoreDaylightSavings;
    @OneToOne(cascade = CascadeType.ALL, orphanRemoval = true)
    private ControllerConfig controllerConfig;
    @OneToOne(cascade = CascadeType.ALL, orphanRemoval = true)
    private DevModConfig devModConfig;
    @ElementCollection(fetch = FetchType.EAGER)
    private Set<DevLicense> devLicenses = new HashSet<>();

    public Controller() { super(DevType.IO_CONTROLLER); }

    public String getAddress() { return address; }
    public void setAddress(String address) { this.address = address; }
    public Integer getPort() { return port; }
    public void setPort(Integer port) { this.port = port; }
    public String getMacAddress() { return macAddress; }
    public void setMacAddress(String macAddress) { this.macAddress = macAddress; }
    public void setSerialNum(String serialNum) { this.serialNum = serialNum; }
    public String getTimeZone() { return timeZone; }
    public void setTimeZone(String timeZone) { this.timeZone = timeZone; }
    public Boolean getIgnoreDaylightSavings() { return ignoreDaylightSavings; }
    public ControllerConfig getControllerConfig() { return controllerConfig; }
    public void setControllerConfig(ControllerConfig c) { this.controllerConfig = c; }
    public DevModConfig getDevModConfig() { return devModConfig; }
    public void setDevModConfig(DevModConfig devModConfig) { this.devModConfig = devModConfig; }
    public Set<DevLicense> getDevLicenses() { return devLicenses; }
}
