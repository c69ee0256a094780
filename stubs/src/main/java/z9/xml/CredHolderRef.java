// Stand-in for the platform's z9.xml.CredHolderRef (the platform can't be had).
package z9.xml;

import z9.om.credholder.CredHolder;

public class CredHolderRef extends XmlRef
{
    public CredHolderRef(CredHolder h)
    {
        super("CredHolder", h == null ? null : h.getUnid(), h == null ? null : h.getTag());
    }
}
