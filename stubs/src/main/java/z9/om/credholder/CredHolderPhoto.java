// Stand-in for the platform's domain class of SyncObjType.CRED_HOLDER_PHOTO (the platform can't be had).
package z9.om.credholder;

import javax.persistence.Entity;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;

import z9.om.DomainObj;

@Entity
public class CredHolderPhoto extends DomainObj
{
    @ManyToOne
    private CredHolder credHolder;
    @Lob
    private byte[] bytes;

    public CredHolder getCredHolder() { return credHolder; }
    public byte[] getBytes() { return bytes; }
}
