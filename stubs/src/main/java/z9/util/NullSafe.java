// Stand-in for the platform's z9.util.NullSafe (the platform can't be had).
package z9.util;

public final class NullSafe
{
    private NullSafe()
    {
    }

    /** Null-safe equality; integral numbers of different boxed types compare by value. */
    public static boolean equals(Object a, Object b)
    {
        if (a == b)
            return true;
        if (a == null || b == null)
            return false;
        if (isIntegral(a) && isIntegral(b))
            return ((Number) a).longValue() == ((Number) b).longValue();
        return a.equals(b);
    }

    private static boolean isIntegral(Object o)
    {
        return o instanceof Integer || o instanceof Long || o instanceof Short || o instanceof Byte;
    }

    public static boolean isNullOrBlank(String s)
    {
        return s == null || s.trim().isEmpty();
    }
}
