// Stand-in for the platform's z9.om.cred.state.CredHolderStateRecord (the platform can't be had).
package z9.om.cred.state;

import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToOne;

import z9.om.credholder.CredHolder;

@Entity
public class CredHolderStateRecord
{
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer unid;
    @OneToOne
    private CredHolder credHolder;
    @Embedded
    private CredHolderState credHolderState;

    public CredHolderStateRecord()
    {
    }

    public CredHolder getCredHolder() { return credHolder; }
    public void setCredHolder(CredHolder credHolder) { this.credHolder = credHolder; }

    /** Never null: a state whose columns are all null loads as null and is recreated here. */
    public CredHolderState getCredHolderState()
    {
        if (credHolderState == null)
        {
            credHolderState = new CredHolderState();
        }
        return credHolderState;
    }
}
