// Stand-in for the platform's type of EvtCredHolderRef.getCredHolderTypeRef() (the platform can't be had).
package z9.om.evt;

import javax.persistence.Column;
import javax.persistence.Embeddable;

@Embeddable
public class EvtCredHolderTypeRef implements java.io.Serializable
{
    @Column(name = "credHolderTypeUnid")
    private Integer unid;

    public Integer getUnid() { return unid; }
    public void setUnid(Integer unid) { this.unid = unid; }

    @Override
    public String toString() { return "EvtCredHolderTypeRef[unid=" + unid + "]"; }
}
