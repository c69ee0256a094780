// Stand-in for the platform's z9.om.Partitioned (the platform can't be had).
package z9.om;

public interface Partitioned
{
    Partition getPartition();

    void setPartition(Partition partition);
}
