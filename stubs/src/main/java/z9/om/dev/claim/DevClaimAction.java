// Stand-in for the platform's type of DevClaim.getAction() (the platform can't be had).
package z9.om.dev.claim;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.OneToOne;

/** What to do with a device that identifies itself under a claim. */
@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public abstract class DevClaimAction
{
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer unid;
    @OneToOne(mappedBy = "action")
    DevClaim devClaim; // set by DevClaim.setAction

    public DevClaim getDevClaim() { return devClaim; }

    public abstract DevClaimActionType getType();
}
