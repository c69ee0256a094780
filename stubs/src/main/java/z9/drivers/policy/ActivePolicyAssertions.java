// Stand-in for the platform's z9.drivers.policy.ActivePolicyAssertions (the platform can't be had).
package z9.drivers.policy;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import z9.om.policy.DevAspectStatePolicyAssertion;
import z9.om.policy.Policy;

/** The policy assertions now in force, in the order they were asserted, kept for replay to controllers. */
public class ActivePolicyAssertions
{
    public static class Entry
    {
        public final Policy policy;
        public final DevAspectStatePolicyAssertion assertion;
        public final boolean temporary;

        Entry(Policy policy, DevAspectStatePolicyAssertion assertion, boolean temporary)
        {
            this.policy = policy;
            this.assertion = assertion;
            this.temporary = temporary;
        }

        public PolicyActionContext newContext()
        {
            return new PolicyActionContext(temporary);
        }
    }

    private final List<Entry> entries = new CopyOnWriteArrayList<>();

    /** Adds the assertion, replacing an earlier entry for the same policy and assertion. */
    public synchronized void add(Policy policy, DevAspectStatePolicyAssertion assertion, boolean temporary)
    {
        remove(policy, assertion);
        entries.add(new Entry(policy, assertion, temporary));
    }

    public synchronized boolean remove(Policy policy, DevAspectStatePolicyAssertion assertion)
    {
        return entries.removeIf(e -> Objects.equals(e.policy, policy) && Objects.equals(e.assertion, assertion));
    }

    public List<Entry> snapshot()
    {
        return new ArrayList<>(entries);
    }

    public int size()
    {
        return entries.size();
    }
}
