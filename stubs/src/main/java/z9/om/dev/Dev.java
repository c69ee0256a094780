// Stand-in for the platform's z9.om.dev.Dev (the platform can't be had).
package z9.om.dev;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

import z9.om.DomainObj;
import z9.om.Node;
import z9.om.NodeLinked;
import z9.om.Partition;
import z9.om.Partitioned;
import z9.om.ThreatLvl;
import z9.om.loc.Loc;

/** A device; its kinds are subclasses in one table. */
@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class Dev extends DomainObj implements Partitioned, NodeLinked
{
    @Enumerated(EnumType.STRING)
    private DevType devType;
    @Enumerated(EnumType.STRING)
    private DevSubType devSubType;
    @Enumerated(EnumType.STRING)
    private DevMod devMod;
    @Enumerated(EnumType.STRING)
    private DevPlatform devPlatform;
    @Enumerated(EnumType.STRING)
    private DevUse devUse;
    private String name;
    private String uuid;
    private boolean enabled;
    @ManyToOne
    private Dev physicalParent;
    @ManyToOne
    private Partition partition;
    @ManyToOne
    private Node node;
    @ManyToOne
    private Loc loc;
    @ManyToOne
    private ThreatLvl threatLvl;
    @OneToMany(mappedBy = "physicalParent")
    private Set<Dev> physicalChildren = new HashSet<>();

    public Dev()
    {
    }

    protected Dev(DevType devType) { this.devType = devType; }

    public DevType getDevType() { return devType; }
    public void setDevType(DevType devType) { this.devType = devType; }
    public DevSubType getDevSubType() { return devSubType; }
    public DevMod getDevMod() { return devMod; }
    public void setDevMod(DevMod devMod) { this.devMod = devMod; }
    public DevPlatform getDevPlatform() { return devPlatform; }
    public void setDevPlatform(DevPlatform devPlatform) { this.devPlatform = devPlatform; }
    public DevUse getDevUse() { return devUse; }
    public void setDevUse(DevUse devUse) { this.devUse = devUse; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getUuid() { return uuid; }
    public void setUuid(String uuid) { this.uuid = uuid; }
    public boolean getEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public Dev getPhysicalParent() { return physicalParent; }
    public void setPhysicalParent(Dev physicalParent) { this.physicalParent = physicalParent; }
    @Override
    public Partition getPartition() { return partition; }
    @Override
    public void setPartition(Partition partition) { this.partition = partition; }
    public Node getNode() { return node; }
    @Override
    public void setNode(Node node) { this.node = node; }
    public Loc getLoc() { return loc; }
    public ThreatLvl getThreatLvl() { return threatLvl; }
    public Set<Dev> getPhysicalChildren() { return physicalChildren; }
}
