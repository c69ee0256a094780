// Stand-in for the platform's z9.om.dev.claim.DevClaimDevInfo (the platform can't be had).
package z9.om.dev.claim;

import javax.persistence.Embeddable;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;

import z9.om.dev.DevMod;
import z9.om.dev.DevPlatform;
import z9.om.dev.DevSubType;
import z9.om.dev.DevType;

/** The device a claim is for: its MAC address and serial number, and its kind. */
@Embeddable
public class DevClaimDevInfo
{
    private String macAddress;
    private String serialNum;
    @Enumerated(EnumType.STRING)
    private DevType devType;
    @Enumerated(EnumType.STRING)
    private DevSubType devSubType;
    @Enumerated(EnumType.STRING)
    private DevMod devMod;
    @Enumerated(EnumType.STRING)
    private DevPlatform devPlatform;

    public void setMacAddress(String macAddress) { this.macAddress = macAddress; }
    public DevType getDevType() { return devType; }
    public DevSubType getDevSubType() { return devSubType; }
    public DevMod getDevMod() { return devMod; }
    public DevPlatform getDevPlatform() { return devPlatform; }
}
