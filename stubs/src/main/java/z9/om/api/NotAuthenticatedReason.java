// Stand-in for the platform's z9.om.api.NotAuthenticatedReason (the platform can't be had).
package z9.om.api;

import z9.drivers.access.AccessDeniedReason;

/** The code names no constant. */
public enum NotAuthenticatedReason
{
    ;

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
