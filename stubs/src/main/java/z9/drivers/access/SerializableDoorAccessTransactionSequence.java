// Stand-in for the platform's z9.drivers.access.SerializableDoorAccessTransactionSequence (the platform can't be had).
package z9.drivers.access;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import org.joda.time.DateTime;
import z9.om.ThreatLvl;
import z9.om.dev.state.ConfigState;
import z9.om.dev.types.DoorMode;
import z9.om.evt.EvtCredHolderRef;
import z9.om.evt.EvtCredRef;
import z9.om.evt.EvtDevRef;

/**
 * The wire form of a door access transaction sequence: what the controller asks about (door,
 * layout, mode, state, time, keypad digits entered so far) and the decision. Any field may be null.
 */
public class SerializableDoorAccessTransactionSequence implements Serializable
{
    private static final long serialVersionUID = 1L;

    // The question.
    public EvtDevRef evtDevRef;
    public Integer dataLayoutUnid;
    public DoorMode doorMode;
    public SerializableDoorPersistentState doorPersistentState;
    public Boolean privacy;
    public ThreatLvl threatLvl;
    public ConfigState controlledAreaAccessControlConfigState;
    public DateTime dateTime;
    /** Keypad digits entered so far, awaiting '#'. */
    public String keys;

    // The decision.
    public DoorAccessTransaction.State state;
    public List<AccessDeniedReason> accessDeniedReasons = new ArrayList<>();
    public EvtCredRef evtCredRef;
    public EvtCredHolderRef evtCredHolderRef;
    public boolean hostGrant;
}
