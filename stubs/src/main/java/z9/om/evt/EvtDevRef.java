// Stand-in for the platform's z9.om.evt.EvtDevRef (the platform can't be had).
package z9.om.evt;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;

import z9.om.dev.Dev;
import z9.om.dev.DevMod;
import z9.om.dev.DevPlatform;
import z9.om.dev.DevType;
import z9.om.dev.DevUse;

/** A copy of a device's identity, kept with events and states. */
@Embeddable
public class EvtDevRef implements java.io.Serializable
{
    @Column(name = "devUnid")
    private Integer unid;
    @Column(name = "devName")
    private String name;
    @Column(name = "devTag")
    private String tag;
    @Column(name = "devAddress")
    private String address;
    @Enumerated(EnumType.STRING)
    @Column(name = "devType")
    private DevType devType;
    @Enumerated(EnumType.STRING)
    @Column(name = "devMod")
    private DevMod devMod;
    @Enumerated(EnumType.STRING)
    @Column(name = "devPlatform")
    private DevPlatform devPlatform;
    @Enumerated(EnumType.STRING)
    @Column(name = "devUse")
    private DevUse devUse;

    public EvtDevRef()
    {
    }

    public EvtDevRef(Dev dev)
    {
        this.unid = dev.getUnid();
        this.name = dev.getName();
        this.tag = dev.getTag();
        this.devType = dev.getDevType();
        this.devMod = dev.getDevMod();
        this.devPlatform = dev.getDevPlatform();
        this.devUse = dev.getDevUse();
    }

    public Integer getUnid() { return unid; }
    public void setUnid(Integer unid) { this.unid = unid; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getTag() { return tag; }
    public void setTag(String tag) { this.tag = tag; }
    public void setAddress(String address) { this.address = address; }
    public DevType getDevType() { return devType; }
    public void setDevType(DevType devType) { this.devType = devType; }
    public DevMod getDevMod() { return devMod; }
    public void setDevMod(DevMod devMod) { this.devMod = devMod; }
    public void setDevPlatform(DevPlatform devPlatform) { this.devPlatform = devPlatform; }
    public void setDevUse(DevUse devUse) { this.devUse = devUse; }

    @Override
    public String toString()
    {
        return "EvtDevRef[unid=" + unid + ", name=" + name + ", devType=" + devType
                + (address == null ? "" : ", address=" + address) + "]";
    }
}
