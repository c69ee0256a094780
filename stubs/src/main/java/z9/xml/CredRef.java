// Stand-in for the platform's z9.xml.CredRef (the platform can't be had).
package z9.xml;

import z9.om.cred.Cred;

public class CredRef extends XmlRef
{
    public CredRef(Cred c)
    {
        super("Cred", c == null ? null : c.getUnid(), c == null ? null : c.getTag());
    }
}
