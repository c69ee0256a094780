// Stand-in for the platform's type of DbFacade.buildEvtLocRef(Dev) / EvtBuilder.evtLocRef(...) (the platform can't be had).
package z9.om.evt;

import javax.persistence.Column;
import javax.persistence.Embeddable;

import z9.om.loc.Loc;

@Embeddable
public class EvtLocRef
{
    @Column(name = "locUnid")
    private Integer unid;

    public EvtLocRef()
    {
    }

    public EvtLocRef(Loc loc) { this.unid = loc.getUnid(); }
}
