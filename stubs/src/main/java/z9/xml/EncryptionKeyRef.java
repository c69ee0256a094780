// Stand-in for the platform's z9.xml.EncryptionKeyRef (the platform can't be had).
package z9.xml;

import z9.om.cred.encryptionkeys.EncryptionKey;

public class EncryptionKeyRef extends XmlRef
{
    public EncryptionKeyRef(EncryptionKey k)
    {
        super("EncryptionKey", k == null ? null : k.getUnid(), k == null ? null : k.getAlias());
    }
}
