// Stand-in for the platform's z9.om.dev.types.NodeDev (the platform can't be had).
package z9.om.dev.types;

import javax.persistence.Entity;

import z9.om.dev.Dev;
import z9.om.dev.DevType;

/** The device that stands for a node; the root of its devices. */
@Entity
public class NodeDev extends Dev
{
    public NodeDev() { super(DevType.NODE_DEV); }
}
