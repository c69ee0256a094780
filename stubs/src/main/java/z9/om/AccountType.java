// Stand-in for the platform's z9.om.AccountType (the platform can't be had).
package z9.om;

public enum AccountType
{
    CUSTOMER
}
