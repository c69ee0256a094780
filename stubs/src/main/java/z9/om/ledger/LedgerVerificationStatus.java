// Stand-in for the platform's z9.om.ledger.LedgerVerificationStatus (the platform can't be had).
package z9.om.ledger;

public enum LedgerVerificationStatus
{
    FAILED,
    PENDING,
    VERIFIED
}
