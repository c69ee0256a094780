// Stand-in for the platform's z9.om.api.NotAuthenticatedReason (the platform can't be had).
package z9.om.api;

import z9.drivers.access.AccessDeniedReason;

/** Why a login was refused: one constant for each AccessDeniedReason a login can be refused for, of the same name. */
public enum NotAuthenticatedReason
{
    UNKNOWN_CRED,
    INVALID_PASSWORD,
    CRED_DISABLED,
    NO_PRIV,
    SCHED_RESTRICTED;

    /** The reason of the same name, or null. */
    public static NotAuthenticatedReason forAccessDeniedReason(AccessDeniedReason reason)
    {
        for (NotAuthenticatedReason r : values())
        {
            if (r.name().equals(String.valueOf(reason)))
            {
                return r;
            }
        }
        return null;
    }
}
