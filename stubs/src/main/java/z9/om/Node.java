// Stand-in for the platform's z9.om.Node (the platform can't be had).
package z9.om;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

@Entity
public class Node
{
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer unid;
    private Long nodeId;
    private String language;
    @ManyToOne
    private Partition partition;

    public Integer getUnid() { return unid; }
    public Long getNodeId() { return nodeId; }
    public String getLanguage() { return language; }
    public Partition getPartition() { return partition; }
}
