// Stand-in for the platform's z9.om.directive.DirectiveEvaluation (the platform can't be had).
package z9.om.directive;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

@Entity
public class DirectiveEvaluation
{
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer unid;
    private String uuid;

    public Integer getUnid() { return unid; }
    public void setUuid(String uuid) { this.uuid = uuid; }
}
