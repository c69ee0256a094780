// Stand-in for the platform's z9.drivers.access.DoorAccessTransaction (the platform can't be had).
package z9.drivers.access;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;
import org.joda.time.DateTime;
import z9.db.DbFacade;
import z9.drivers.access.dataformat.BitBuffer;
import z9.drivers.access.dataformat.DecodedRead;
import z9.drivers.access.dataformat.DecodedReadFields_Tuple;
import z9.drivers.access.dataformat.DecodedRead_DataLayout_Tuple;
import z9.om.ThreatLvl;
import z9.om.cred.Cred;
import z9.om.cred.CredPresentation;
import z9.om.cred.datalayout.DataLayout;
import z9.om.cred.priv.Priv;
import z9.om.cred.priv.PrivBinding;
import z9.om.dev.Dev;
import z9.om.dev.state.ConfigState;
import z9.om.dev.types.CredReader;
import z9.om.dev.types.Door;
import z9.om.dev.types.DoorMode;
import z9.om.evt.EvtCredHolderRef;
import z9.om.evt.EvtCredRef;
import z9.om.evt.EvtDevRef;

/**
 * Decides one access at a door for a presented credential: granted when an enabled Cred with the
 * presented number has a Priv covering the door (the door or one of its physical ancestors) whose
 * Sched admits the transaction's time; denied with AccessDeniedReasons otherwise. Keypad digits
 * collect until '#' and are then looked up as a cred number without facility code; '*' clears them.
 */
public class DoorAccessTransaction
{
    private static final Logger logger = LogManager.getLogger(DoorAccessTransaction.class);

    public enum State
    {
        PENDING, GRANT, DENY
    }

    public static class EvtModifiers
    {
        boolean hostGrant;

        public void setHostGrant(boolean hostGrant)
        {
            this.hostGrant = hostGrant;
        }
    }

    public static class DataLayoutRef
    {
        private final Integer unid;

        DataLayoutRef(Integer unid)
        {
            this.unid = unid;
        }

        public Integer getUnid()
        {
            return unid;
        }
    }

    // Filled from the serialized sequence and by process*.
    EvtDevRef evtDevRef;
    DataLayoutRef dataLayoutRef;
    DoorMode doorMode;
    SerializableDoorPersistentState doorPersistentState;
    Boolean privacy;
    ThreatLvl threatLvl;
    ConfigState controlledAreaAccessControlConfigState;
    DateTime dateTime;
    String keys = "";

    // The decision.
    State state = State.PENDING;
    final List<AccessDeniedReason> accessDeniedReasons = new ArrayList<>();
    EvtCredRef evtCredRef;
    EvtCredHolderRef evtCredHolderRef;
    final EvtModifiers evtModifiers = new EvtModifiers();

    /** Decodes raw bits with the reader's enabled data layouts, in order; both halves null when none fits. */
    public static DecodedRead_DataLayout_Tuple decode(CredReader credReader, BitBuffer bits, String logPrefix, Session session)
    {
        Collection<DataLayout> layouts = credReader.getDataLayouts();
        for (DataLayout layout : layouts != null ? layouts : Collections.<DataLayout>emptyList())
        {
            if (!Boolean.TRUE.equals(layout.getEnabled()))
            {
                continue;
            }
            DecodedRead read = DecodedRead.decode(layout, bits);
            if (read != null)
            {
                logger.debug(logPrefix + "decoded " + bits + " with DataLayout unid=" + layout.getUnid());
                return new DecodedRead_DataLayout_Tuple(read, layout);
            }
        }
        logger.debug(logPrefix + "no DataLayout fits " + bits);
        return new DecodedRead_DataLayout_Tuple(null, null);
    }

    @CheckForNull
    public static DecodedReadFields_Tuple extractDecodedReadFields_Tuple(@CheckForNull DecodedRead read)
    {
        return read == null ? null : new DecodedReadFields_Tuple(read.credNum, read.facilityCode, read.issueCode);
    }

    public void processCredRead(DbFacade dbFacade, Session session, SchedRestrictionEvaluator schedRestrictionEvaluator,
            @CheckForNull BitBuffer bits, DecodedReadFields_Tuple fields, DataLayout dataLayout, @CheckForNull CredPresentation credPresentation,
            Door door, DoorMode doorMode, SerializableDoorPersistentState doorPersistentState, Boolean privacy, ThreatLvl threatLvl,
            ConfigState controlledAreaAccessControlConfigState, DateTime dateTime)
    {
        begin(door, doorMode, doorPersistentState, privacy, threatLvl, controlledAreaAccessControlConfigState, dateTime);
        dataLayoutRef = dataLayout != null ? new DataLayoutRef(dataLayout.getUnid()) : null;
        if (fields == null || fields.credNum == null)
        {
            deny(AccessDeniedReason.UNKNOWN_CRED);
            return;
        }
        List<Cred> creds = new ArrayList<>();
        for (Cred cred : findCreds(session, fields.credNum, fields.facilityCode))
        {
            // A read without an issue code matches any; one with an issue code only the same.
            if (fields.issueCode == null || fields.issueCode.equals(cred.getIssueCode()))
            {
                creds.add(cred);
            }
        }
        decide(schedRestrictionEvaluator, door, creds);
    }

    public void processKey(DbFacade dbFacade, Session session, SchedRestrictionEvaluator schedRestrictionEvaluator, char key,
            Door door, DoorMode doorMode, SerializableDoorPersistentState doorPersistentState, Boolean privacy, ThreatLvl threatLvl,
            ConfigState controlledAreaAccessControlConfigState, DateTime dateTime)
    {
        begin(door, doorMode, doorPersistentState, privacy, threatLvl, controlledAreaAccessControlConfigState, dateTime);
        if (key >= '0' && key <= '9')
        {
            keys = keys + key;
        }
        else if (key == '*')
        {
            keys = "";
        }
        else if (key == '#')
        {
            String code = keys;
            keys = "";
            if (code.isEmpty())
            {
                deny(AccessDeniedReason.UNKNOWN_CRED);
            }
            else
            {
                decide(schedRestrictionEvaluator, door, findCreds(session, new BigInteger(code), null));
            }
        }
    }

    public void processCardReadUnknownFormat(DbFacade dbFacade, Session session, SchedRestrictionEvaluator schedRestrictionEvaluator,
            BitBuffer bits, Door door, DoorMode doorMode, SerializableDoorPersistentState doorPersistentState, Boolean privacy,
            ThreatLvl threatLvl, ConfigState controlledAreaAccessControlConfigState, DateTime dateTime)
    {
        begin(door, doorMode, doorPersistentState, privacy, threatLvl, controlledAreaAccessControlConfigState, dateTime);
        deny(AccessDeniedReason.UNKNOWN_CRED_FORMAT);
    }

    public ConfigState getControlledAreaAccessControlConfigState()
    {
        return controlledAreaAccessControlConfigState;
    }

    @CheckForNull
    public DataLayoutRef getDataLayoutRef()
    {
        return dataLayoutRef;
    }

    public DateTime getDateTime()
    {
        return dateTime;
    }

    public DoorMode getDoorMode()
    {
        return doorMode;
    }

    public SerializableDoorPersistentState getDoorPersistentState()
    {
        return doorPersistentState;
    }

    @CheckForNull
    public EvtDevRef getEvtDevRef()
    {
        return evtDevRef;
    }

    public EvtModifiers getEvtModifiers()
    {
        return evtModifiers;
    }

    public Boolean getPrivacy()
    {
        return privacy;
    }

    public ThreatLvl getThreatLvl()
    {
        return threatLvl;
    }

    public State getState()
    {
        return state;
    }

    void resetDecision()
    {
        state = State.PENDING;
        accessDeniedReasons.clear();
        evtCredRef = null;
        evtCredHolderRef = null;
        evtModifiers.hostGrant = false;
    }

    private void begin(Door door, DoorMode doorMode, SerializableDoorPersistentState doorPersistentState, Boolean privacy,
            ThreatLvl threatLvl, ConfigState controlledAreaAccessControlConfigState, DateTime dateTime)
    {
        resetDecision();
        this.evtDevRef = new EvtDevRef(door);
        this.doorMode = doorMode;
        this.doorPersistentState = doorPersistentState;
        this.privacy = privacy;
        this.threatLvl = threatLvl;
        this.controlledAreaAccessControlConfigState = controlledAreaAccessControlConfigState;
        this.dateTime = dateTime;
    }

    @SuppressWarnings("unchecked")
    private static List<Cred> findCreds(Session session, BigInteger credNum, @CheckForNull Integer facilityCode)
    {
        return session.createCriteria(Cred.class)
                .add(Restrictions.eq("credNum", credNum))
                .add(facilityCode != null ? Restrictions.eq("facilityCode", facilityCode) : Restrictions.isNull("facilityCode"))
                .list();
    }

    private void decide(SchedRestrictionEvaluator schedRestrictionEvaluator, Door door, List<Cred> creds)
    {
        if (creds.isEmpty())
        {
            deny(AccessDeniedReason.UNKNOWN_CRED);
            return;
        }
        DateTime when = dateTime != null ? dateTime : new DateTime();
        for (Cred cred : creds)
        {
            evtCredRef = new EvtCredRef(cred);
            evtCredHolderRef = cred.getCredHolder() != null ? new EvtCredHolderRef(cred.getCredHolder()) : null;
            if (!Boolean.TRUE.equals(cred.getEnabled()))
            {
                addReason(AccessDeniedReason.CRED_DISABLED);
                continue;
            }
            boolean covered = false;
            Collection<PrivBinding> bindings = cred.getPrivBindings();
            for (PrivBinding binding : bindings != null ? bindings : Collections.<PrivBinding>emptyList())
            {
                Priv priv = binding.getPriv();
                if (priv == null || !covers(priv, door))
                {
                    continue;
                }
                covered = true;
                if (schedRestrictionEvaluator.isWithin(priv.getSched(), when))
                {
                    grant(cred, when);
                    return;
                }
            }
            addReason(covered ? AccessDeniedReason.SCHED_RESTRICTED : AccessDeniedReason.NO_PRIV);
        }
        state = State.DENY;
        logger.info("door " + evtDevRef + ": denied " + evtCredRef + ": " + accessDeniedReasons);
    }

    private static boolean covers(@NonNull Priv priv, Door door)
    {
        Collection<Dev> devs = priv.getDevs();
        if (devs == null)
        {
            return false;
        }
        for (Dev d = door; d != null; d = d.getPhysicalParent())
        {
            for (Dev covered : devs)
            {
                if (Objects.equals(covered.getUnid(), d.getUnid()))
                {
                    return true;
                }
            }
        }
        return false;
    }

    private void grant(Cred cred, DateTime when)
    {
        state = State.GRANT;
        accessDeniedReasons.clear();
        if (doorPersistentState == null)
        {
            doorPersistentState = new SerializableDoorPersistentState();
        }
        doorPersistentState.lastGrantCredUnid = cred.getUnid();
        doorPersistentState.lastGrantDateTime = when;
        logger.info("door " + evtDevRef + ": granted " + evtCredRef);
    }

    private void deny(AccessDeniedReason reason)
    {
        addReason(reason);
        state = State.DENY;
        logger.info("door " + evtDevRef + ": denied: " + reason);
    }

    private void addReason(AccessDeniedReason reason)
    {
        if (!accessDeniedReasons.contains(reason))
        {
            accessDeniedReasons.add(reason);
        }
    }
}
