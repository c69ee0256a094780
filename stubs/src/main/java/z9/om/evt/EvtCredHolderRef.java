// Stand-in for the platform's z9.om.evt.EvtCredHolderRef (the platform can't be had).
package z9.om.evt;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.Embedded;

import z9.om.credholder.CredHolder;

@Embeddable
public class EvtCredHolderRef implements java.io.Serializable
{
    @Column(name = "credHolderUnid")
    private Integer unid;
    @Embedded
    private EvtCredHolderTypeRef credHolderTypeRef;

    public EvtCredHolderRef()
    {
    }

    public EvtCredHolderRef(CredHolder credHolder) { this.unid = credHolder.getUnid(); }

    /** A deep copy. */
    public EvtCredHolderRef(EvtCredHolderRef other)
    {
        this.unid = other.unid;
        if (other.credHolderTypeRef != null)
        {
            credHolderTypeRef = new EvtCredHolderTypeRef();
            credHolderTypeRef.setUnid(other.credHolderTypeRef.getUnid());
        }
    }

    public Integer getUnid() { return unid; }
    public void setUnid(Integer unid) { this.unid = unid; }
    public EvtCredHolderTypeRef getCredHolderTypeRef() { return credHolderTypeRef; }

    @Override
    public String toString() { return "EvtCredHolderRef[unid=" + unid + "]"; }
}
