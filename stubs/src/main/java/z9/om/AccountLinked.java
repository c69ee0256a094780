// Stand-in for the platform's z9.om.AccountLinked (the platform can't be had).
package z9.om;

public interface AccountLinked
{
    Account getAccount();

    void setAccount(Account account);
}
