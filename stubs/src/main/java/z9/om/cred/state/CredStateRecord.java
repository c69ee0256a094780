// Stand-in for the platform's z9.om.cred.state.CredStateRecord (the platform can't be had).
package z9.om.cred.state;

import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToOne;

import z9.om.cred.Cred;

@Entity
public class CredStateRecord
{
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer unid;
    @OneToOne
    private Cred cred;
    @Embedded
    private CredState credState;

    public CredStateRecord()
    {
    }

    public CredStateRecord(Cred cred) { this.cred = cred; }

    public Cred getCred() { return cred; }
    public void setCred(Cred cred) { this.cred = cred; }

    /** Never null: a state whose columns are all null loads as null and is recreated here. */
    public CredState getCredState()
    {
        if (credState == null)
        {
            credState = new CredState();
        }
        return credState;
    }
}
