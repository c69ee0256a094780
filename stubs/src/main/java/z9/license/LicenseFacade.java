// Stand-in for the platform's z9.license.LicenseFacade, a licence server (the platform can't be had).
package z9.license;

import z9.om.Account;
import z9.om.dev.DevPlatform;

/** No licence server is available, so every question is refused. */
public final class LicenseFacade
{
    private LicenseFacade()
    {
    }

    public static void verifyDevPlatformForDriver(DevPlatform devPlatform) throws LicenseException
    {
        throw new LicenseException("No licence for device platform " + devPlatform + ": no licence server");
    }

    public static void verifyForDriver(Quantifiable quantifiable) throws LicenseException
    {
        throw new LicenseException("No licence for " + quantifiable + ": no licence server");
    }

    public static boolean check(Quantifiable quantifiable, Account account)
    {
        return false;
    }

    public static boolean isBlacklisted(String brand, String id)
    {
        return true;
    }
}
