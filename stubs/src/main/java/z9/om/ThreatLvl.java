// Stand-in for the platform's z9.om.ThreatLvl (the platform can't be had).
package z9.om;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

/** A threat level a device can be put in. */
@Entity
public class ThreatLvl implements Serializable
{
    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer unid;
    private String name;

    @Override
    public String toString() { return "ThreatLvl[unid=" + unid + ", name=" + name + "]"; }
}
