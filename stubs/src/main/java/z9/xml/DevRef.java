// Stand-in for the platform's z9.xml.DevRef (the platform can't be had).
package z9.xml;

import z9.om.dev.Dev;

public class DevRef extends XmlRef
{
    public DevRef(Dev d)
    {
        super("Dev", d == null ? null : d.getUnid(), d == null ? null : d.getName());
    }
}
