// Stand-in for the platform's z9.om.dev.types.ControlledArea (the platform can't be had).
package z9.om.dev.types;

import javax.persistence.Entity;

import z9.om.dev.Dev;
import z9.om.dev.DevType;

@Entity
public class ControlledArea extends Dev
{
    public ControlledArea() { super(DevType.CONTROLLED_AREA); }
}
