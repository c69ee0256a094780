// Stand-in for the platform's z9.om.policy.Policy (the platform can't be had).
package z9.om.policy;

public class Policy
{
    private String name;
    private Integer policyPriority;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    /** Null when the policy has no priority. */
    public Integer getPolicyPriority() { return policyPriority; }
    public void setPolicyPriority(Integer policyPriority) { this.policyPriority = policyPriority; }
}
