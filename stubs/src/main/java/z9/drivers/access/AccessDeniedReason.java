// Stand-in for the platform's z9.drivers.access.AccessDeniedReason (the platform can't be had).
package z9.drivers.access;

/** Why a door access or a login was denied. */
public enum AccessDeniedReason
{
    /** No cred with the presented number, code or user name. */
    UNKNOWN_CRED,
    /** The user name is known but the password does not match. */
    INVALID_PASSWORD,
    CRED_DISABLED,
    /** No priv of the cred covers the door (or, for a login, no app priv). */
    NO_PRIV,
    /** A priv covers it, but not at this time. */
    SCHED_RESTRICTED,
    /** The raw bits fit none of the reader's data layouts. */
    UNKNOWN_CRED_FORMAT
}
