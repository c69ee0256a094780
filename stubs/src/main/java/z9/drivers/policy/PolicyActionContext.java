// Stand-in for the platform's z9.drivers.policy.PolicyActionContext (the platform can't be had).
package z9.drivers.policy;

/** The circumstances a policy action runs in: whether its assertion is temporary. */
public class PolicyActionContext
{
    public final boolean temporary;

    public PolicyActionContext(boolean temporary)
    {
        this.temporary = temporary;
    }
}
