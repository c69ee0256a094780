// Stand-in for the platform's z9.drivers.sync.SyncUpdateSpec (the platform can't be had).
package z9.drivers.sync;

import java.util.List;

import org.hibernate.Hibernate;

import z9.om.DomainObj;
import z9.om.IntUnique;
import z9.om.Taggable;
import z9.om.sync.SyncObjType;

/**
 * One change a controller has executed, to record in its SyncStateTracker: an object sent (with the version and
 * tag sent, and linked children sent with it) or an object deleted.
 */
public class SyncUpdateSpec
{
    public final boolean delete;
    public SyncObjType objType;
    public final Integer objUnid;
    public final String objTag;
    public final Integer objVersion;
    public String remoteExtra;
    public List<SyncUpdateSpec> children;

    private SyncUpdateSpec(boolean delete, SyncObjType objType, Integer objUnid, String objTag, Integer objVersion,
            String remoteExtra, List<SyncUpdateSpec> children)
    {
        this.delete = delete;
        this.objType = objType;
        this.objUnid = objUnid;
        this.objTag = objTag;
        this.objVersion = objVersion;
        this.remoteExtra = remoteExtra;
        this.children = children;
    }

    @SuppressWarnings("rawtypes")
    public static SyncUpdateSpec buildDelete(Class clazz, Integer unid)
    {
        return new SyncUpdateSpec(true, objType(clazz), unid, null, null, null, null);
    }

    public static SyncUpdateSpec buildUpdate(IntUnique o, String remoteExtra, List<SyncUpdateSpec> children)
    {
        Object u = Hibernate.unproxy(o);
        return new SyncUpdateSpec(false, objType(u.getClass()), o.getUnid(),
                u instanceof Taggable ? ((Taggable) u).getTag() : null, versionOf(u), remoteExtra, children);
    }

    private static SyncObjType objType(Class<?> clazz)
    {
        SyncObjType t = SyncObjType.forDomainClass(clazz);
        if (t == null)
            throw new IllegalArgumentException("Not a synchronized class: " + clazz.getName());
        return t;
    }

    /** The object's version; 0 when it has none. */
    static Integer versionOf(Object o)
    {
        Object u = Hibernate.unproxy(o);
        Integer v = u instanceof DomainObj ? ((DomainObj) u).getVersion() : null;
        return v == null ? 0 : v;
    }

    @Override
    public String toString()
    {
        return (delete ? "delete " : "update ") + objType + " unid=" + objUnid
                + (delete ? "" : " version=" + objVersion + " tag=" + objTag)
                + (remoteExtra == null ? "" : " remoteExtra=" + remoteExtra)
                + (children == null || children.isEmpty() ? "" : " children=" + children);
    }
}
