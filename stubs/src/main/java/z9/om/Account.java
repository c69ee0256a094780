// Stand-in for the platform's z9.om.Account (the platform can't be had).
package z9.om;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

@Entity
public class Account
{
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer unid;
    @Enumerated(EnumType.STRING)
    private AccountType accountType;
    private Boolean enabled;
    @ManyToOne
    private Account parent;
    private Integer rebrandingCode;
    @ManyToOne
    private Node node;

    public Integer getUnid() { return unid; }
    public AccountType getAccountType() { return accountType; }
    public void setAccountType(AccountType accountType) { this.accountType = accountType; }
    public Boolean getEnabled() { return enabled; }
    public void setEnabled(Boolean enabled) { this.enabled = enabled; }
    public Account getParent() { return parent; }
    public Integer getRebrandingCode() { return rebrandingCode; }
    public Node getNode() { return node; }
    public void setNode(Node node) { this.node = node; }
}
