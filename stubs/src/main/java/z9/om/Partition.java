// Stand-in for the platform's z9.om.Partition (the platform can't be had).
package z9.om;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "OmPartition") // PARTITION is an SQL keyword
public class Partition
{
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer unid;
    private String name;

    public Integer getUnid() { return unid; }
    public String getName() { return name; }
}
