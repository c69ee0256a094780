// Stand-in for the platform's z9.db.SoftwareUpdateComparator (the platform can't be had).
package z9.db;

import java.util.Comparator;

import z9.om.softwareupdate.SoftwareUpdate;

/**
 * Orders software updates from oldest to newest: by version time, then by version number (dot-separated parts,
 * numeric parts compared as numbers); nulls first.
 */
public class SoftwareUpdateComparator implements Comparator<SoftwareUpdate>
{
    @Override
    public int compare(SoftwareUpdate a, SoftwareUpdate b)
    {
        int c = Comparator.nullsFirst(Comparator.<java.util.Date>naturalOrder()).compare(a.getVersionTime(), b.getVersionTime());
        return c != 0 ? c : compareVersionNumbers(a.getVersionNumber(), b.getVersionNumber());
    }

    static int compareVersionNumbers(String a, String b)
    {
        if (a == null || b == null)
            return a == null ? (b == null ? 0 : -1) : 1;
        String[] pa = a.split("[.\\-_]");
        String[] pb = b.split("[.\\-_]");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++)
        {
            String x = i < pa.length ? pa[i] : "";
            String y = i < pb.length ? pb[i] : "";
            int c;
            if (x.matches("\\d+") && y.matches("\\d+"))
                c = new java.math.BigInteger(x).compareTo(new java.math.BigInteger(y));
            else
                c = x.compareTo(y);
            if (c != 0)
                return c;
        }
        return 0;
    }
}
