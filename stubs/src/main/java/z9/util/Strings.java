// Stand-in for the platform's z9.util.Strings (the platform can't be had).
package z9.util;

import java.util.Collection;

public final class Strings
{
    private Strings()
    {
    }

    public static String collectionToString(Collection<?> c)
    {
        if (c == null)
            return "null";
        StringBuilder sb = new StringBuilder("[");
        for (Object o : c)
        {
            if (sb.length() > 1)
                sb.append(", ");
            sb.append(o);
        }
        return sb.append(']').toString();
    }

    /** At most max characters of s; a cut string ends in "...". */
    public static String truncate(String s, int max)
    {
        if (s == null || s.length() <= max)
            return s;
        return max <= 3 ? s.substring(0, max) : s.substring(0, max - 3) + "...";
    }
}
