// Stand-in for the platform's z9.xml.AccountRef (the platform can't be had).
package z9.xml;

import z9.om.Account;

public class AccountRef extends XmlRef
{
    public AccountRef(Account a)
    {
        super("Account", a == null ? null : a.getUnid(), null);
    }
}
