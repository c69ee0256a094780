// Stand-in for the platform's z9.xml.EncryptionKeyRefRef (the platform can't be had).
package z9.xml;

import z9.om.cred.encryptionkeys.EncryptionKeyRef;

public class EncryptionKeyRefRef extends XmlRef
{
    public EncryptionKeyRefRef(EncryptionKeyRef r)
    {
        super("EncryptionKeyRef", r == null ? null : r.getUnid(), r == null ? null : r.getKeystoreIdentifier());
    }
}
