// Stand-in for the platform's z9.drivers.sync.SyncStateTracker (the platform can't be had).
package z9.drivers.sync;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import org.hibernate.Hibernate;
import org.hibernate.Session;
import org.hibernate.query.Query;

import z9.db.DbChange;
import z9.db.DbFacade;
import z9.om.Account;
import z9.om.AccountLinked;
import z9.om.IntUnique;
import z9.om.Taggable;
import z9.om.dev.Dev;
import z9.om.dev.DevPlatform;
import z9.om.dev.types.Controller;
import z9.om.sync.SyncObjType;
import z9.om.sync.SyncStateElement;

/**
 * Which version of which object has been sent to one controller, kept in SyncStateElement rows: one primary row
 * per object sent, plus child rows for the linked objects sent with it. Compared with the objects in the
 * database this gives the inserts, updates and deletes still to send.
 */
public class SyncStateTracker
{
    /** No device platform filter: devices of every platform are tracked. */
    public static final Set<DevPlatform> NO_DEV_PLATFORM_FILTER = null;

    private final Integer controllerUnid;
    private final Set<DevPlatform> devPlatformFilter;
    private volatile Integer accountUnid;

    public SyncStateTracker(Controller controller, Set<DevPlatform> devPlatformFilter)
    {
        this.controllerUnid = controller.getUnid();
        this.devPlatformFilter = devPlatformFilter;
    }

    /** Reads the controller's account, to which the objects tracked are limited. */
    public void open(DbFacade dbFacade)
    {
        Session session = dbFacade.openSessionNoCache();
        try
        {
            open(session);
        }
        finally
        {
            dbFacade.closeSession(session);
        }
    }

    public void open(Session session)
    {
        Controller controller = session.get(Controller.class, controllerUnid);
        if (controller == null)
            throw new IllegalStateException("Controller not in database: unid=" + controllerUnid);
        Account account = controller.getAccount();
        accountUnid = account == null ? null : account.getUnid();
    }

    /** Whether a change of an object can concern a controller of the account (null: of any account). */
    public static boolean canReach(DbChange change, Integer accountUnid)
    {
        return change.clazz == null || accountUnid == null || change.accountUnid == null
                || accountUnid.equals(change.accountUnid);
    }

    /** Objects of another account, and devices of a platform not in the filter, are not tracked. */
    public boolean passesFilters(IntUnique o)
    {
        Object u = Hibernate.unproxy(o);
        if (devPlatformFilter != null && u instanceof Dev && !devPlatformFilter.contains(((Dev) u).getDevPlatform()))
            return false;
        Integer account = accountUnid;
        if (account != null && u instanceof AccountLinked)
        {
            Account a = ((AccountLinked) u).getAccount();
            if (a != null && a.getUnid() != null && !account.equals(a.getUnid()))
                return false;
        }
        return true;
    }

    public boolean isEmpty(Session session)
    {
        Long n = session.createQuery("select count(e) from SyncStateElement e where e.controllerUnid = :c", Long.class)
                .setParameter("c", controllerUnid).uniqueResult();
        return n == null || n == 0;
    }

    public Map<SyncActionType, List<SyncStateElement>> getSyncStateElements_ToProcess(Session session,
            SyncObjType syncObjType, int max)
    {
        return toProcess(session, syncObjType, null, max);
    }

    /** As getSyncStateElements_ToProcess; an object whose linked children changed since they were sent is an update too. */
    public Map<SyncActionType, List<SyncStateElement>> getSyncStateElements_ToProcess_WithLinked(Session session,
            SyncObjType syncObjType, Set<SyncObjType> linkedSyncObjTypes, int max)
    {
        return toProcess(session, syncObjType, linkedSyncObjTypes, max);
    }

    private Map<SyncActionType, List<SyncStateElement>> toProcess(Session session, SyncObjType syncObjType,
            Set<SyncObjType> linked, int max)
    {
        Map<SyncActionType, List<SyncStateElement>> result = new EnumMap<>(SyncActionType.class);
        for (SyncActionType t : SyncActionType.values())
            result.put(t, new ArrayList<>());
        Map<Integer, IntUnique> current = new TreeMap<>();
        for (Object o : session.createCriteria(syncObjType.domainClass).list())
        {
            IntUnique obj = (IntUnique) o;
            if (passesFilters(obj))
                current.put(obj.getUnid(), obj);
        }
        Map<Integer, SyncStateElement> rows = new LinkedHashMap<>();
        for (SyncStateElement e : primaryRows(session, syncObjType, null))
            rows.putIfAbsent(e.getObjUnid(), e);
        Map<Integer, List<SyncStateElement>> children = linked == null || linked.isEmpty() ? Map.of() : childRows(session);
        for (SyncStateElement row : rows.values())
        {
            IntUnique o = current.get(row.getObjUnid());
            if (o == null)
                add(result, SyncActionType.DELETE, row, max);
            else if (!Objects.equals(row.getObjVersion(), SyncUpdateSpec.versionOf(o))
                    || childrenChanged(session, children.get(row.getUnid()), linked))
                add(result, SyncActionType.UPDATE, row, max);
        }
        for (IntUnique o : current.values())
        {
            if (rows.containsKey(o.getUnid()))
                continue;
            SyncStateElement e = newRow(syncObjType, o.getUnid(), null);
            Object u = Hibernate.unproxy(o);
            e.setObjTag(u instanceof Taggable ? ((Taggable) u).getTag() : null);
            add(result, SyncActionType.INSERT, e, max);
        }
        return result;
    }

    private static void add(Map<SyncActionType, List<SyncStateElement>> result, SyncActionType t, SyncStateElement e, int max)
    {
        List<SyncStateElement> list = result.get(t);
        if (max < 0 || list.size() < max)
            list.add(e);
    }

    private boolean childrenChanged(Session session, List<SyncStateElement> children, Set<SyncObjType> linked)
    {
        if (children == null)
            return false;
        for (SyncStateElement child : children)
        {
            if (!linked.contains(child.getSyncObjType()))
                continue;
            Object o = session.get(child.getSyncObjType().domainClass, child.getObjUnid());
            if (o == null || !Objects.equals(child.getObjVersion(), SyncUpdateSpec.versionOf(o)))
                return true;
        }
        return false;
    }

    private List<SyncStateElement> primaryRows(Session session, SyncObjType syncObjType, Integer objUnid)
    {
        Query<SyncStateElement> q = session.createQuery("from SyncStateElement e where e.controllerUnid = :c"
                + " and e.syncObjType = :t and e.parentUnid is null" + (objUnid == null ? "" : " and e.objUnid = :o")
                + " order by e.unid", SyncStateElement.class);
        q.setParameter("c", controllerUnid).setParameter("t", syncObjType);
        if (objUnid != null)
            q.setParameter("o", objUnid);
        return q.list();
    }

    private Map<Integer, List<SyncStateElement>> childRows(Session session)
    {
        Map<Integer, List<SyncStateElement>> byParent = new HashMap<>();
        for (SyncStateElement e : session.createQuery("from SyncStateElement e where e.controllerUnid = :c"
                + " and e.parentUnid is not null", SyncStateElement.class).setParameter("c", controllerUnid).list())
            byParent.computeIfAbsent(e.getParentUnid(), k -> new ArrayList<>()).add(e);
        return byParent;
    }

    private void deleteChildren(Session session, Integer parentUnid)
    {
        for (SyncStateElement e : session.createQuery("from SyncStateElement e where e.parentUnid = :p",
                SyncStateElement.class).setParameter("p", parentUnid).list())
            session.delete(e);
    }

    public SyncStateElement getPrimarySyncStateElement(Session session, SyncObjType syncObjType, Integer objUnid)
    {
        List<SyncStateElement> rows = primaryRows(session, syncObjType, objUnid);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public void execute(Session session, List<SyncUpdateSpec> specs)
    {
        for (SyncUpdateSpec spec : specs)
            execute(session, spec);
    }

    /** Records an object and its linked children as sent, or forgets a deleted object. */
    public void execute(Session session, SyncUpdateSpec spec)
    {
        List<SyncStateElement> rows = primaryRows(session, spec.objType, spec.objUnid);
        if (spec.delete)
        {
            for (SyncStateElement row : rows)
            {
                deleteChildren(session, row.getUnid());
                session.delete(row);
            }
            return;
        }
        SyncStateElement row = rows.isEmpty() ? newRow(spec.objType, spec.objUnid, null) : rows.get(0);
        setSent(row, spec);
        session.saveOrUpdate(row);
        deleteChildren(session, row.getUnid());
        if (spec.children != null)
        {
            for (SyncUpdateSpec child : spec.children)
            {
                if (child.delete)
                    continue;
                SyncStateElement c = newRow(child.objType, child.objUnid, row.getUnid());
                setSent(c, child);
                session.save(c);
            }
        }
    }

    private SyncStateElement newRow(SyncObjType syncObjType, Integer objUnid, Integer parentUnid)
    {
        SyncStateElement e = new SyncStateElement();
        e.setControllerUnid(controllerUnid);
        e.setSyncObjType(syncObjType);
        e.setObjUnid(objUnid);
        e.setParentUnid(parentUnid);
        return e;
    }

    private static void setSent(SyncStateElement e, SyncUpdateSpec spec)
    {
        e.setObjTag(spec.objTag);
        e.setObjVersion(spec.objVersion);
        e.setRemoteExtra(spec.remoteExtra);
    }

    /** Forgets the rows whose remoteExtra starts with the prefix, except those equal to {@code except}. */
    public int deleteSyncStateElements_RemoteExtraPrefixExcept(Session session, String prefix, String except)
    {
        int n = 0;
        for (SyncStateElement e : session.createQuery("from SyncStateElement e where e.controllerUnid = :c"
                + " and e.parentUnid is null and e.remoteExtra is not null", SyncStateElement.class)
                .setParameter("c", controllerUnid).list())
        {
            if (e.getRemoteExtra().startsWith(prefix) && !e.getRemoteExtra().equals(except))
            {
                deleteChildren(session, e.getUnid());
                session.delete(e);
                n++;
            }
        }
        return n;
    }
}
