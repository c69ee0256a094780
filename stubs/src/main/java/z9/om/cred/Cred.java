// Stand-in for the platform's z9.om.cred.Cred (the platform can't be had).
package z9.om.cred;

import java.math.BigInteger;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ManyToOne;

import z9.om.DomainObj;
import z9.om.cred.priv.PrivBinding;
import z9.om.credholder.CredHolder;

@Entity
public class Cred extends DomainObj
{
    private Boolean enabled;
    @ManyToOne
    private CredHolder credHolder;
    @Column(precision = 40, scale = 0)
    private BigInteger credNum;
    private Integer facilityCode;
    @Column(precision = 40, scale = 0)
    private BigInteger issueCode;
    @Embedded
    private UserWithEncryptedPass userWithEncryptedPass;
    @ElementCollection(fetch = FetchType.EAGER)
    private Set<PrivBinding> privBindings = new HashSet<>();

    public Boolean getEnabled() { return enabled; }
    public void setEnabled(Boolean enabled) { this.enabled = enabled; }
    public CredHolder getCredHolder() { return credHolder; }
    public void setCredHolder(CredHolder credHolder) { this.credHolder = credHolder; }
    public BigInteger getCredNum() { return credNum; }
    public void setCredNum(BigInteger credNum) { this.credNum = credNum; }
    public Integer getFacilityCode() { return facilityCode; }
    public void setFacilityCode(Integer facilityCode) { this.facilityCode = facilityCode; }
    public BigInteger getIssueCode() { return issueCode; }
    public void setIssueCode(BigInteger issueCode) { this.issueCode = issueCode; }
    public UserWithEncryptedPass getUserWithEncryptedPass() { return userWithEncryptedPass; }
    public void setUserWithEncryptedPass(UserWithEncryptedPass u) { this.userWithEncryptedPass = u; }
    public Set<PrivBinding> getPrivBindings() { return privBindings; }
}
