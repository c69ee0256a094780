// Stand-in for the platform's z9.om.cred.state.ControlledAreaStateRecord (the platform can't be had).
package z9.om.cred.state;

import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToOne;

import z9.om.dev.types.ControlledArea;

@Entity
public class ControlledAreaStateRecord
{
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer unid;
    @OneToOne
    private ControlledArea controlledArea;
    @Embedded
    private ControlledAreaState controlledAreaState;

    public ControlledAreaStateRecord()
    {
    }

    public ControlledArea getControlledArea() { return controlledArea; }
    public void setControlledArea(ControlledArea controlledArea) { this.controlledArea = controlledArea; }

    /** Never null: a state whose columns are all null loads as null and is recreated here. */
    public ControlledAreaState getControlledAreaState()
    {
        if (controlledAreaState == null)
        {
            controlledAreaState = new ControlledAreaState();
        }
        return controlledAreaState;
    }
}
