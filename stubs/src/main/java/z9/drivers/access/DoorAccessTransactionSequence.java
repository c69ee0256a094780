// Stand-in for the platform's z9.drivers.access.DoorAccessTransactionSequence (the platform can't be had).
package z9.drivers.access;

import java.util.ArrayList;

/**
 * The access transaction under way at a door, carried between controller and host in its
 * serializable form. With inputsOnly set, only the question is copied and the decision starts afresh.
 */
public class DoorAccessTransactionSequence
{
    private final DoorAccessTransaction transaction = new DoorAccessTransaction();

    public DoorAccessTransaction getDoorAccessTransaction()
    {
        return transaction;
    }

    public void applySerializableDoorAccessTransactionSequence(SerializableDoorAccessTransactionSequence s, boolean inputsOnly)
    {
        DoorAccessTransaction t = transaction;
        t.evtDevRef = s.evtDevRef;
        t.dataLayoutRef = s.dataLayoutUnid != null ? new DoorAccessTransaction.DataLayoutRef(s.dataLayoutUnid) : null;
        t.doorMode = s.doorMode;
        t.doorPersistentState = s.doorPersistentState != null ? new SerializableDoorPersistentState(s.doorPersistentState) : null;
        t.privacy = s.privacy;
        t.threatLvl = s.threatLvl;
        t.controlledAreaAccessControlConfigState = s.controlledAreaAccessControlConfigState;
        t.dateTime = s.dateTime;
        t.keys = s.keys != null ? s.keys : "";
        t.resetDecision();
        if (!inputsOnly)
        {
            t.state = s.state != null ? s.state : DoorAccessTransaction.State.PENDING;
            if (s.accessDeniedReasons != null)
            {
                t.accessDeniedReasons.addAll(s.accessDeniedReasons);
            }
            t.evtCredRef = s.evtCredRef;
            t.evtCredHolderRef = s.evtCredHolderRef;
            t.evtModifiers.setHostGrant(s.hostGrant);
        }
    }

    public SerializableDoorAccessTransactionSequence toSerializableDoorAccessTransactionSequence(boolean inputsOnly)
    {
        DoorAccessTransaction t = transaction;
        SerializableDoorAccessTransactionSequence s = new SerializableDoorAccessTransactionSequence();
        s.evtDevRef = t.evtDevRef;
        s.dataLayoutUnid = t.dataLayoutRef != null ? t.dataLayoutRef.getUnid() : null;
        s.doorMode = t.doorMode;
        s.doorPersistentState = t.doorPersistentState != null ? new SerializableDoorPersistentState(t.doorPersistentState) : null;
        s.privacy = t.privacy;
        s.threatLvl = t.threatLvl;
        s.controlledAreaAccessControlConfigState = t.controlledAreaAccessControlConfigState;
        s.dateTime = t.dateTime;
        s.keys = t.keys;
        if (!inputsOnly)
        {
            s.state = t.state;
            s.accessDeniedReasons = new ArrayList<>(t.accessDeniedReasons);
            s.evtCredRef = t.evtCredRef;
            s.evtCredHolderRef = t.evtCredHolderRef;
            s.hostGrant = t.evtModifiers.hostGrant;
        }
        return s;
    }
}
