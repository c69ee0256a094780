// Stand-in for the platform's z9.om.dev.DevModRestriction (the platform can't be had).
package z9.om.dev;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/** Restricts devices to a set of DevMods. */
public class DevModRestriction
{
    public final Set<DevMod> devMods;

    public DevModRestriction(Collection<DevMod> devMods)
    {
        Set<DevMod> s = EnumSet.noneOf(DevMod.class);
        s.addAll(devMods);
        this.devMods = Collections.unmodifiableSet(s);
    }

    @Override
    public String toString() { return "DevModRestriction" + devMods; }
}
