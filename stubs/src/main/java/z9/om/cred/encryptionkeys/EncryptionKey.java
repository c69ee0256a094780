// Stand-in for the platform's z9.om.cred.encryptionkeys.EncryptionKey (the platform can't be had).
package z9.om.cred.encryptionkeys;

import javax.persistence.Entity;
import javax.persistence.Lob;

import z9.om.DomainObj;

/** Key material kept in the database, found by its alias. */
@Entity
public class EncryptionKey extends DomainObj
{
    private String keyType;
    private int keySize;
    private String alias;
    @Lob
    private byte[] bytes;

    protected EncryptionKey()
    {
    }

    public EncryptionKey(String keyType, int keySize, String alias, byte[] bytes)
    {
        this.keyType = keyType;
        this.keySize = keySize;
        this.alias = alias;
        this.bytes = bytes;
    }

    public String getKeyType() { return keyType; }
    public int getKeySize() { return keySize; }
    public String getAlias() { return alias; }
    public byte[] getBytes() { return bytes; }
}
