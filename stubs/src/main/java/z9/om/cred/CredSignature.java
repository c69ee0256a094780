// Stand-in for the platform's domain class of SyncObjType.CRED_SIGNATURE (the platform can't be had).
package z9.om.cred;

import javax.persistence.Entity;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;

import z9.om.DomainObj;

@Entity
public class CredSignature extends DomainObj
{
    @ManyToOne
    private Cred cred;
    @Lob
    private byte[] bytes;

    public Cred getCred() { return cred; }
    public byte[] getBytes() { return bytes; }
}
