// Stand-in for the platform's z9.meta.intermediate.ObjRef (the platform can't be had).
package z9.meta.intermediate;

import java.util.Objects;

/** A reference to an object by class and id, or by tag, external id, uuid or name. */
public class ObjRef
{
    public Class<?> clazz;
    public Object id;
    public String tag;
    public String externalId;
    public String uuid;
    public String name;

    public ObjRef()
    {
    }

    public ObjRef(Class<?> clazz, Object id)
    {
        this.clazz = clazz;
        this.id = id;
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof ObjRef))
        {
            return false;
        }
        ObjRef r = (ObjRef) o;
        return clazz == r.clazz && Objects.equals(id, r.id) && Objects.equals(tag, r.tag)
                && Objects.equals(externalId, r.externalId) && Objects.equals(uuid, r.uuid) && Objects.equals(name, r.name);
    }

    @Override
    public int hashCode() { return Objects.hash(clazz, id, tag, externalId, uuid, name); }

    @Override
    public String toString()
    {
        return "ObjRef[" + (clazz == null ? null : clazz.getSimpleName()) + ", id=" + id + (tag == null ? "" : ", tag=" + tag)
                + (externalId == null ? "" : ", externalId=" + externalId) + (uuid == null ? "" : ", uuid=" + uuid)
                + (name == null ? "" : ", name=" + name) + "]";
    }
}
