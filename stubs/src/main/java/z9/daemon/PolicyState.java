// Stand-in for the platform's policy state held by the driver coordinator (the platform can't be had).
package z9.daemon;

import z9.drivers.policy.ActivePolicyAssertions;

/** The policy assertions in force in this daemon. */
public class PolicyState
{
    private final ActivePolicyAssertions activeAssertions = new ActivePolicyAssertions();

    public ActivePolicyAssertions getActiveAssertions()
    {
        return activeAssertions;
    }
}
