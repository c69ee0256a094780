// Stand-in for the platform's z9.om.dev.claim.DevClaim (the platform can't be had).
package z9.om.dev.claim;

import java.util.Date;

import javax.persistence.CascadeType;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;

import z9.om.Account;

/** A claim on a device not yet known, found by the MAC address and serial number in its devInfo. */
@Entity
public class DevClaim
{
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer unid;
    @ManyToOne
    private Account account;
    @OneToOne(cascade = CascadeType.ALL, orphanRemoval = true)
    private DevClaimAction action;
    @Embedded
    private DevClaimDevInfo devInfo;
    private Date expires;
    private Date lastModified;

    public Integer getUnid() { return unid; }
    public Account getAccount() { return account; }
    public void setAccount(Account account) { this.account = account; }
    public DevClaimAction getAction() { return action; }
    public void setAction(DevClaimAction action)
    {
        this.action = action;
        if (action != null)
        {
            action.devClaim = this;
        }
    }

    /** Never null: an info whose columns are all null loads as null and is recreated here. */
    public DevClaimDevInfo getDevInfo()
    {
        if (devInfo == null)
        {
            devInfo = new DevClaimDevInfo();
        }
        return devInfo;
    }
    public Date getExpires() { return expires; }
    public void setExpires(Date expires) { this.expires = expires; }
    public Date getLastModified() { return lastModified; }
    public void setLastModified(Date lastModified) { this.lastModified = lastModified; }
}
