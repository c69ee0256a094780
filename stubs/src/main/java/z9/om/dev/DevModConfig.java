// Stand-in for the platform's z9.om.dev.DevModConfig (the platform can't be had).
package z9.om.dev;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

/**
 * Model-specific configuration of a device, owned by it. Each kind is an @Entity subclass in this
 * one table (give it a @DiscriminatorValue) that answers getType().
 */
@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public abstract class DevModConfig
{
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer unid;

    public abstract DevModConfigType getType();
}
