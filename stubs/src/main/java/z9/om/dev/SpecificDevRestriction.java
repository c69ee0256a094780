// Stand-in for the platform's z9.om.dev.SpecificDevRestriction (the platform can't be had).
package z9.om.dev;

import java.util.LinkedHashSet;
import java.util.Set;

/** Restricts to the devices listed. */
public class SpecificDevRestriction
{
    private final Set<Dev> devs = new LinkedHashSet<>();

    public SpecificDevRestriction()
    {
    }

    public SpecificDevRestriction(SpecificDevRestriction other) { devs.addAll(other.devs); }

    public Set<Dev> getDevs() { return devs; }
}
