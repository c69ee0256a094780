// Stand-in for the platform's z9.om.evt.EvtAccountRef (the platform can't be had).
package z9.om.evt;

import javax.persistence.Column;
import javax.persistence.Embeddable;

import z9.om.Account;

/** A copy of an account's identity, kept with events. */
@Embeddable
public class EvtAccountRef
{
    @Column(name = "accountUnid")
    private Integer unid;
    @Column(name = "accountParentUnid")
    private Integer parentUnid;

    public EvtAccountRef()
    {
    }

    public EvtAccountRef(Account account)
    {
        this.unid = account.getUnid();
        this.parentUnid = account.getParent() == null ? null : account.getParent().getUnid();
    }

    public Integer getUnid() { return unid; }
    public Integer getParentUnid() { return parentUnid; }

    @Override
    public String toString() { return "EvtAccountRef[unid=" + unid + ", parentUnid=" + parentUnid + "]"; }
}
