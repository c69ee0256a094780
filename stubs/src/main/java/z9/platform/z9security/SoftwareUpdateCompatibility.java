// Stand-in for the platform's z9.platform.z9security.SoftwareUpdateCompatibility (the platform can't be had).
package z9.platform.z9security;

import java.math.BigInteger;
import java.util.Date;

/** Downgrade prevention: an update is allowed unless it is older than what the device runs. */
public final class SoftwareUpdateCompatibility
{
    private SoftwareUpdateCompatibility()
    {
    }

    public static boolean isAllowed(String controllerVersion, Date controllerDate, String updateVersion, Date updateDate)
    {
        int c = compareVersions(updateVersion, controllerVersion);
        if (c != 0)
            return c > 0;
        return controllerDate == null || updateDate == null || !updateDate.before(controllerDate);
    }

    /** Dotted numeric versions compared part by part; 0 when equal or not comparable. */
    private static int compareVersions(String a, String b)
    {
        if (a == null || b == null || !a.matches("\\d+(\\.\\d+)*") || !b.matches("\\d+(\\.\\d+)*"))
            return 0;
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++)
        {
            BigInteger x = i < pa.length ? new BigInteger(pa[i]) : BigInteger.ZERO;
            BigInteger y = i < pb.length ? new BigInteger(pb[i]) : BigInteger.ZERO;
            if (x.compareTo(y) != 0)
                return x.compareTo(y);
        }
        return 0;
    }
}
