// Stand-in for the platform's common base of its domain objects (the platform can't be had).
package z9.om;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.MappedSuperclass;

/** Generated unid, tag, account, version and change times shared by the mapped domain classes. */
@MappedSuperclass
public abstract class DomainObj implements IntUnique, Taggable, AccountLinked, ChangeTracked
{
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer unid;
    private String tag;
    @ManyToOne
    private Account account;
    private Integer version;
    private Date created;
    private Date lastModified;

    @Override
    public Integer getUnid() { return unid; }
    @Override
    public String getTag() { return tag; }
    @Override
    public void setTag(String tag) { this.tag = tag; }
    @Override
    public Account getAccount() { return account; }
    @Override
    public void setAccount(Account account) { this.account = account; }
    public Integer getVersion() { return version; }
    public void setVersion(Integer version) { this.version = version; }
    @Override
    public void setCreated(Date created) { this.created = created; }
    @Override
    public void setLastModified(Date lastModified) { this.lastModified = lastModified; }
}
