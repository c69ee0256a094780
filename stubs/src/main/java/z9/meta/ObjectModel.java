// Stand-in for the platform's z9.meta.ObjectModel (the platform can't be had).
package z9.meta;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Embeddable;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToMany;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Transient;

import org.hibernate.Hibernate;
import org.hibernate.proxy.HibernateProxy;
import org.hibernate.proxy.LazyInitializer;

import z9.meta.intermediate.ObjContent;
import z9.meta.intermediate.ObjRef;
import z9.meta.intermediate.delta.Delta;
import z9.meta.intermediate.delta.ObjContentDelta;

/**
 * Detached snapshots ("intermediates") of mapped objects and their deltas. A snapshot holds every
 * persistent field but the id: embedded values and objects owned through a cascading @OneToOne or
 * @OneToMany become nested ObjContents, other entities ObjRefs (top-level class and id),
 * collections plain lists/sets, dates Dates, byte arrays hex strings.
 */
public class ObjectModel
{
    public static final String NO_NAMESPACE_URI = "";

    private final ObjectModelXml xml = new ObjectModelXml();

    public ObjectModelXml xml() { return xml; }

    /** The object itself without a Hibernate proxy around it, cast; null stays null. */
    public static <T> T proxySafeCast(Object o, Class<T> clazz)
    {
        return o == null ? null : clazz.cast(Hibernate.unproxy(o));
    }

    /** The top-most @Entity class of the class's mapped hierarchy (the class itself if none). */
    public Class<?> getTopLevelClass(Class<?> clazz)
    {
        Class<?> top = clazz;
        for (Class<?> c = clazz; c != null; c = c.getSuperclass())
        {
            if (c.isAnnotationPresent(Entity.class))
            {
                top = c;
            }
        }
        return top;
    }

    /** A detached ObjContent snapshot of the object; null stays null. */
    public Object toIntermediate(Object o)
    {
        return o == null ? null : content(Hibernate.unproxy(o), Collections.newSetFromMap(new IdentityHashMap<>()));
    }

    /** The delta from the first intermediate to the second: an ObjContentDelta for two ObjContents of one class, else a Delta; null if equal. */
    public Object compareIntermediates(Object oldValue, Object newValue)
    {
        return diff(oldValue, newValue);
    }

    private static Delta diff(Object a, Object b)
    {
        if (Objects.equals(a, b))
        {
            return null;
        }
        if (a instanceof ObjContent && b instanceof ObjContent && ((ObjContent) a).clazz == ((ObjContent) b).clazz)
        {
            ObjContent ca = (ObjContent) a;
            ObjContent cb = (ObjContent) b;
            ObjContentDelta d = new ObjContentDelta(ca, cb);
            Set<String> keys = new HashSet<>(ca.properties.keySet());
            keys.addAll(cb.properties.keySet());
            for (String k : keys)
            {
                Delta sub = diff(ca.properties.get(k), cb.properties.get(k));
                if (sub != null)
                {
                    d.properties.put(k, sub);
                }
            }
            return d.properties.isEmpty() ? null : d;
        }
        return new Delta(a, b);
    }

    private ObjContent content(Object o, Set<Object> path)
    {
        path.add(o);
        ObjContent c = new ObjContent(o.getClass());
        for (Class<?> k = o.getClass(); k != null && k != Object.class; k = k.getSuperclass())
        {
            for (Field f : k.getDeclaredFields())
            {
                if (skipped(f))
                {
                    continue;
                }
                f.setAccessible(true);
                try
                {
                    c.properties.put(f.getName(), value(f.get(o), owned(f), path));
                }
                catch (IllegalAccessException e)
                {
                    throw new IllegalStateException(e);
                }
            }
        }
        path.remove(o);
        return c;
    }

    /** Not persistent, the id, or the inverse side of an association. */
    private static boolean skipped(Field f)
    {
        int m = f.getModifiers();
        if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic() || f.isAnnotationPresent(Transient.class)
                || f.isAnnotationPresent(Id.class))
        {
            return true;
        }
        OneToOne oneToOne = f.getAnnotation(OneToOne.class);
        OneToMany oneToMany = f.getAnnotation(OneToMany.class);
        ManyToMany manyToMany = f.getAnnotation(ManyToMany.class);
        return (oneToOne != null && !oneToOne.mappedBy().isEmpty()) || (oneToMany != null && !oneToMany.mappedBy().isEmpty())
                || (manyToMany != null && !manyToMany.mappedBy().isEmpty());
    }

    /** Whether the field's entity values belong to the holder (snapshotted inside it). */
    private static boolean owned(Field f)
    {
        if (f.isAnnotationPresent(Embedded.class))
        {
            return true;
        }
        OneToOne oneToOne = f.getAnnotation(OneToOne.class);
        if (oneToOne != null)
        {
            return oneToOne.orphanRemoval() || List.of(oneToOne.cascade()).contains(CascadeType.ALL);
        }
        OneToMany oneToMany = f.getAnnotation(OneToMany.class);
        return oneToMany != null && (oneToMany.orphanRemoval() || List.of(oneToMany.cascade()).contains(CascadeType.ALL));
    }

    private Object value(Object v, boolean owned, Set<Object> path)
    {
        if (v instanceof HibernateProxy)
        {
            LazyInitializer li = ((HibernateProxy) v).getHibernateLazyInitializer();
            if (!owned)
            {
                return new ObjRef(getTopLevelClass(li.getPersistentClass()), li.getIdentifier());
            }
            v = li.getImplementation();
        }
        if (v == null || v instanceof String || v instanceof Number || v instanceof Boolean || v instanceof Character
                || v instanceof Enum || v instanceof Class)
        {
            return v;
        }
        if (v instanceof Date)
        {
            return new Date(((Date) v).getTime());
        }
        if (v instanceof byte[])
        {
            return HexFormat.of().formatHex((byte[]) v);
        }
        if (v instanceof Collection)
        {
            Collection<Object> c = v instanceof Set ? new HashSet<>() : new ArrayList<>();
            for (Object e : (Collection<?>) v)
            {
                c.add(value(e, owned, path));
            }
            return c;
        }
        if (v instanceof Map)
        {
            Map<Object, Object> m = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet())
            {
                m.put(value(e.getKey(), false, path), value(e.getValue(), owned, path));
            }
            return m;
        }
        Class<?> cls = v.getClass();
        if (getTopLevelClass(cls).isAnnotationPresent(Entity.class))
        {
            return owned && !path.contains(v) ? content(v, path) : new ObjRef(getTopLevelClass(cls), idOf(v));
        }
        return cls.isAnnotationPresent(Embeddable.class) ? content(v, path) : v;
    }

    private static Object idOf(Object entity)
    {
        for (Class<?> k = entity.getClass(); k != null; k = k.getSuperclass())
        {
            for (Field f : k.getDeclaredFields())
            {
                if (f.isAnnotationPresent(Id.class))
                {
                    f.setAccessible(true);
                    try
                    {
                        return f.get(entity);
                    }
                    catch (IllegalAccessException e)
                    {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        return null;
    }
}
