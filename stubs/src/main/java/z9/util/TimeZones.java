// Stand-in for the platform's z9.util.TimeZones (the platform can't be had).
package z9.util;

import org.joda.time.DateTimeZone;

public final class TimeZones
{
    private TimeZones()
    {
    }

    /**
     * The zone id to use: timeZone itself, or, when daylight savings are ignored, the fixed zone of its standard
     * offset ("Etc/GMT+5" for UTC-5 in whole hours, else "+05:30" style).
     */
    public static String getEffectiveTimeZone(String timeZone, boolean ignoreDaylightSavings)
    {
        if (!ignoreDaylightSavings || NullSafe.isNullOrBlank(timeZone))
            return timeZone;
        int offsetMillis = DateTimeZone.forID(timeZone).getStandardOffset(System.currentTimeMillis());
        if (offsetMillis == 0)
            return "Etc/UTC";
        if (offsetMillis % 3600000 == 0)
        {
            int hours = offsetMillis / 3600000;
            // The Etc/GMT ids have the inverted sign (POSIX).
            return "Etc/GMT" + (hours > 0 ? "-" : "+") + Math.abs(hours);
        }
        return DateTimeZone.forOffsetMillis(offsetMillis).getID();
    }
}
