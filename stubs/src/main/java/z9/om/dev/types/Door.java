// Stand-in for the platform's z9.om.dev.types.Door (the platform can't be had).
package z9.om.dev.types;

import javax.persistence.Entity;

import z9.om.dev.Dev;
import z9.om.dev.DevType;

@Entity
public class Door extends Dev
{
    public Door() { super(DevType.DOOR); }
}
