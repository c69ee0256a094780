// Stand-in for the platform's z9.xml.ControllerRef (the platform can't be had).
package z9.xml;

import z9.om.dev.types.Controller;

public class ControllerRef extends XmlRef
{
    public ControllerRef(Controller c)
    {
        super("Controller", c == null ? null : c.getUnid(), c == null ? null : c.getName());
    }
}
