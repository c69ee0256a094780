// Stand-in for the platform's type of DevExpression.getGeneralDevRestriction() (the platform can't be had).
package z9.om.dev;

public class GeneralDevRestriction
{
    private SpecificDevRestriction specificDevRestriction;

    public GeneralDevRestriction()
    {
    }

    public GeneralDevRestriction(GeneralDevRestriction other)
    {
        if (other.specificDevRestriction != null)
        {
            specificDevRestriction = new SpecificDevRestriction(other.specificDevRestriction);
        }
    }

    public SpecificDevRestriction getSpecificDevRestriction() { return specificDevRestriction; }
    public void setSpecificDevRestriction(SpecificDevRestriction r) { this.specificDevRestriction = r; }
}
