// Stand-in for the platform's z9.xml.NodeRef (the platform can't be had).
package z9.xml;

import z9.om.Node;

public class NodeRef extends XmlRef
{
    public NodeRef(Node n)
    {
        super("Node", n == null ? null : n.getUnid(), null);
    }
}
