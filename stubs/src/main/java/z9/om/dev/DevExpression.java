// Stand-in for the platform's type of DevAspectStatePolicyAssertion.getDevExpression() (the platform can't be had).
package z9.om.dev;

/** Selects the devices a policy assertion applies to. */
public class DevExpression
{
    private GeneralDevRestriction generalDevRestriction;

    public DevExpression()
    {
    }

    public DevExpression(DevExpression other)
    {
        if (other.generalDevRestriction != null)
        {
            generalDevRestriction = new GeneralDevRestriction(other.generalDevRestriction);
        }
    }

    public GeneralDevRestriction getGeneralDevRestriction() { return generalDevRestriction; }
    public void setGeneralDevRestriction(GeneralDevRestriction r) { this.generalDevRestriction = r; }
}
