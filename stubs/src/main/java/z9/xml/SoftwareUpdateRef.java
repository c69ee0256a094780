// Stand-in for the platform's z9.xml.SoftwareUpdateRef (the platform can't be had).
package z9.xml;

import z9.om.softwareupdate.SoftwareUpdate;

public class SoftwareUpdateRef extends XmlRef
{
    public SoftwareUpdateRef(SoftwareUpdate s)
    {
        super("SoftwareUpdate", s == null ? null : s.getUnid(), s == null ? null : s.getName());
    }
}
