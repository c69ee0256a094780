// Stand-in for the platform's z9.om.evt.EvtPartitionRef (the platform can't be had).
package z9.om.evt;

import javax.persistence.Column;
import javax.persistence.Embeddable;

import z9.om.Partition;

@Embeddable
public class EvtPartitionRef
{
    @Column(name = "partitionUnid")
    private Integer unid;

    public EvtPartitionRef()
    {
    }

    public EvtPartitionRef(Partition partition) { this.unid = partition.getUnid(); }

    public Integer getUnid() { return unid; }

    @Override
    public String toString() { return "EvtPartitionRef[unid=" + unid + "]"; }
}
