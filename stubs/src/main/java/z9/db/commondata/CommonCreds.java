// Stand-in for the platform's z9.db.commondata.CommonCreds (the platform can't be had).
package z9.db.commondata;

import z9.om.cred.Cred;
import z9.om.cred.priv.Priv;
import z9.om.cred.priv.PrivBinding;
import z9.om.cred.priv.PrivType;
import z9.util.NullSafe;

/** The credentials every database is set up with. */
public final class CommonCreds
{
    public static final String ADMIN_USERNAME = "admin";
    /** Tag of the app priv that grants administration. */
    private static final String ADMIN_PRIV_TAG = "ADMIN";

    private CommonCreds()
    {
    }

    /** Whether the cred is bound to the ADMIN app priv. */
    public static boolean isAdmin(Cred cred)
    {
        if (cred == null || cred.getPrivBindings() == null)
            return false;
        for (PrivBinding binding : cred.getPrivBindings())
        {
            Priv priv = binding.getPriv();
            if (priv != null && priv.getPrivType() == PrivType.APP && NullSafe.equals(priv.getTag(), ADMIN_PRIV_TAG))
                return true;
        }
        return false;
    }

    /** An admin logging in with the default username. */
    public static boolean isDefaultAdmin(Cred cred)
    {
        return isAdmin(cred) && cred.getUserWithEncryptedPass() != null
            && ADMIN_USERNAME.equals(cred.getUserWithEncryptedPass().getUsername());
    }
}
