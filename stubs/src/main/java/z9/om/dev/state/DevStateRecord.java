// Stand-in for the platform's z9.om.dev.state.DevStateRecord (the platform can't be had).
package z9.om.dev.state;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.MapKeyColumn;
import javax.persistence.MapKeyEnumerated;
import javax.persistence.OneToOne;

import z9.om.dev.Dev;

/** The aspect states of one device. */
@Entity
public class DevStateRecord
{
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer unid;
    @OneToOne
    private Dev dev;
    @ElementCollection(fetch = FetchType.EAGER)
    @MapKeyEnumerated(EnumType.STRING)
    @MapKeyColumn(name = "devAspect")
    private Map<DevAspect, DevAspectState> aspectStates = new HashMap<>();
    private Date lastModified;

    public DevStateRecord()
    {
    }

    public Dev getDev() { return dev; }
    public void setDev(Dev dev) { this.dev = dev; }
    public Map<DevAspect, DevAspectState> getAspectStates() { return aspectStates; }
    public void setLastModified(Date lastModified) { this.lastModified = lastModified; }
}
