// Stand-in for the platform's z9.om.dev.claim.RedirectDevClaimAction (the platform can't be had).
package z9.om.dev.claim;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;

import z9.om.cred.encryptionkeys.EncryptionKeyRef;

/** Send the claimed device to another host, which it trusts by the certificate. */
@Entity
public class RedirectDevClaimAction extends DevClaimAction
{
    private String address;
    private Integer port;
    @ManyToOne
    private EncryptionKeyRef cert;

    @Override
    public DevClaimActionType getType() { return DevClaimActionType.REDIRECT; }

    public String getAddress() { return address; }
    public Integer getPort() { return port; }
    public EncryptionKeyRef getCert() { return cert; }
}
