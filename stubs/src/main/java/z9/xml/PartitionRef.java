// Stand-in for the platform's z9.xml.PartitionRef (the platform can't be had).
package z9.xml;

import z9.om.Partition;

public class PartitionRef extends XmlRef
{
    public PartitionRef(Partition p)
    {
        super("Partition", p == null ? null : p.getUnid(), p == null ? null : p.getName());
    }
}
