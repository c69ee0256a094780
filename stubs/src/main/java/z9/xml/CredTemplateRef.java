// Stand-in for the platform's z9.xml.CredTemplateRef (the platform can't be had).
package z9.xml;

import z9.om.cred.CredTemplate;

public class CredTemplateRef extends XmlRef
{
    public CredTemplateRef(CredTemplate t)
    {
        super("CredTemplate", t == null ? null : t.getUnid(), t == null ? null : t.getTag());
    }
}
