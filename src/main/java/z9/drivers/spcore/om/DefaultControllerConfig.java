package z9.drivers.spcore.om;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.io.Serializable;
import java.util.Objects;

/**
 * Driver-wide defaults for the ControllerConfig of SP-Core controllers (part of the SpCoreDriverConfig). A value
 * left null means "no default". A change of any value makes the driver resync its controllers.
 */
public class DefaultControllerConfig implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String timeZone;
    private Boolean ignoreDaylightSavings;
    private Boolean syncEvtTracking;

    public DefaultControllerConfig()
    {
    }

    public DefaultControllerConfig(DefaultControllerConfig other)
    {
        this.timeZone = other.timeZone;
        this.ignoreDaylightSavings = other.ignoreDaylightSavings;
        this.syncEvtTracking = other.syncEvtTracking;
    }

    public String getTimeZone()
    {
        return timeZone;
    }

    public Boolean getIgnoreDaylightSavings()
    {
        return ignoreDaylightSavings;
    }

    public Boolean getSyncEvtTracking()
    {
        return syncEvtTracking;
    }

    /**
     * @return true when both are null, or both carry the same values
     */
    public static boolean equivalent(@CheckForNull DefaultControllerConfig a, @CheckForNull DefaultControllerConfig b)
    {
        if (a == b)
            return true;
        if (a == null || b == null)
            return false;
        return Objects.equals(a.timeZone, b.timeZone)
            && Objects.equals(a.ignoreDaylightSavings, b.ignoreDaylightSavings)
            && Objects.equals(a.syncEvtTracking, b.syncEvtTracking);
    }
}
