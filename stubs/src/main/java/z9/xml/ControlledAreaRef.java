// Stand-in for the platform's z9.xml.ControlledAreaRef (the platform can't be had).
package z9.xml;

import z9.om.dev.types.ControlledArea;

public class ControlledAreaRef extends XmlRef
{
    public ControlledAreaRef(ControlledArea a)
    {
        super("ControlledArea", a == null ? null : a.getUnid(), a == null ? null : a.getName());
    }
}
