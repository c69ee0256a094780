// Stand-in for the platform's z9.om.sync.SyncObjType (the platform can't be had).
package z9.om.sync;

import z9.om.IntUnique;
import z9.om.cred.Cred;
import z9.om.cred.CredPhoto;
import z9.om.cred.CredSignature;
import z9.om.cred.CredTemplate;
import z9.om.cred.priv.Priv;
import z9.om.credholder.CredHolder;
import z9.om.credholder.CredHolderPhoto;
import z9.om.credholder.CredHolderSignature;
import z9.om.dev.Dev;
import z9.om.loc.Loc;

/** The kinds of objects synchronized with devices, each with its mapped domain class. */
public enum SyncObjType
{
    CRED(Cred.class),
    CRED_HOLDER(CredHolder.class),
    CRED_HOLDER_PHOTO(CredHolderPhoto.class),
    CRED_HOLDER_SIGNATURE(CredHolderSignature.class),
    CRED_PHOTO(CredPhoto.class),
    CRED_SIGNATURE(CredSignature.class),
    CRED_TEMPLATE(CredTemplate.class),
    DEV(Dev.class),
    LOC(Loc.class),
    PRIV(Priv.class);

    public final Class<? extends IntUnique> domainClass;

    SyncObjType(Class<? extends IntUnique> domainClass) { this.domainClass = domainClass; }

    /** The type of that class or of its nearest mapped superclass, or null. */
    public static SyncObjType forDomainClass(Class<?> clazz)
    {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass())
        {
            for (SyncObjType t : values())
            {
                if (t.domainClass == c)
                {
                    return t;
                }
            }
        }
        return null;
    }
}
