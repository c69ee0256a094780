// Stand-in for the platform's z9.om.credholder.CredHolderPhone (the platform can't be had).
package z9.om.credholder;

import javax.persistence.Embeddable;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;

@Embeddable
public class CredHolderPhone
{
    @Enumerated(EnumType.STRING)
    private CredHolderPhoneType type;
    private String phoneNumber;

    protected CredHolderPhone()
    {
    }

    public CredHolderPhone(CredHolderPhoneType type, String phoneNumber)
    {
        this.type = type;
        this.phoneNumber = phoneNumber;
    }

    public CredHolderPhoneType getType() { return type; }
    public String getPhoneNumber() { return phoneNumber; }
}
