// Stand-in for the platform's z9.om.cred.encryptionkeys.EncryptionKeyRef (the platform can't be had).
package z9.om.cred.encryptionkeys;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;

import z9.om.DomainObj;

/** Where a key is kept: keystore "DB" with the key row itself. */
@Entity
public class EncryptionKeyRef extends DomainObj
{
    public static final String KEYSTORE_DB = "DB";

    private String keystoreIdentifier;
    @ManyToOne
    private EncryptionKey encryptionKey;

    protected EncryptionKeyRef()
    {
    }

    /** A ref to a key kept in the database. */
    public EncryptionKeyRef(EncryptionKey key)
    {
        this.keystoreIdentifier = KEYSTORE_DB;
        this.encryptionKey = key;
    }

    public String getKeystoreIdentifier() { return keystoreIdentifier; }
    public EncryptionKey getEncryptionKey() { return encryptionKey; }
}
