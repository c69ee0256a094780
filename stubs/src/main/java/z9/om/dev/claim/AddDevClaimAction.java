// Stand-in for the platform's z9.om.dev.claim.AddDevClaimAction (the platform can't be had).
package z9.om.dev.claim;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.ManyToOne;

import z9.om.Account;
import z9.om.api.DevCreationTemplateType;

/** Add the claimed device to an account. */
@Entity
public class AddDevClaimAction extends DevClaimAction
{
    @ManyToOne
    private Account account;
    private String name;
    private Integer encryptionKeyRefUnid;
    @Enumerated(EnumType.STRING)
    private DevCreationTemplateType devCreationTemplateType;

    @Override
    public DevClaimActionType getType() { return DevClaimActionType.ADD; }

    public Account getAccount() { return account; }
    public void setAccount(Account account) { this.account = account; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public Integer getEncryptionKeyRefUnid() { return encryptionKeyRefUnid; }
    public DevCreationTemplateType getDevCreationTemplateType() { return devCreationTemplateType; }
}
