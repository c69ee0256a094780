// Stand-in for the platform's z9.om.dev.claim.DevClaimActionType (the platform can't be had).
package z9.om.dev.claim;

public enum DevClaimActionType
{
    ADD,
    NONE,
    REDIRECT
}
