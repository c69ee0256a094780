// Stand-in for the platform's z9.om.ledger.LedgerRecordType (the platform can't be had).
package z9.om.ledger;

public enum LedgerRecordType
{
    DIRECTIVE_EVALUATION,
    EVT
}
