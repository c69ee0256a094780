// Stand-in for the platform's z9.drivers.access.SchedRestrictionEvaluator (the platform can't be had).
package z9.drivers.access;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;
import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.DateTimeZone;
import z9.om.sched.Sched;

/**
 * Tells whether a moment lies within a Sched, read in one time zone: the Sched's days of the week
 * (bit 0 = Monday .. bit 6 = Sunday, null = every day) and its minutes of the day [start, end).
 * A start after the end wraps past midnight; the early-morning part then belongs to the day before.
 */
public class SchedRestrictionEvaluator
{
    private static final int MINUTES_PER_DAY = 24 * 60;

    private final DateTimeZone timeZone;

    /** @param timeZone the zone schedules are read in; null means the server's default zone */
    public SchedRestrictionEvaluator(@CheckForNull DateTimeZone timeZone)
    {
        this.timeZone = timeZone != null ? timeZone : DateTimeZone.getDefault();
    }

    /** A null Sched restricts nothing. */
    public boolean isWithin(@CheckForNull Sched sched, @NonNull DateTime when)
    {
        if (sched == null)
        {
            return true;
        }
        DateTime local = when.withZone(timeZone);
        int minute = local.getMinuteOfDay();
        int start = sched.getStartMinute() != null ? sched.getStartMinute() : 0;
        int end = sched.getEndMinute() != null ? sched.getEndMinute() : MINUTES_PER_DAY;
        boolean wraps = start > end;
        boolean inTime = wraps ? (minute >= start || minute < end) : (minute >= start && minute < end);
        if (!inTime)
        {
            return false;
        }
        int dayOfWeek = local.getDayOfWeek();
        if (wraps && minute < end)
        {
            dayOfWeek = dayOfWeek == DateTimeConstants.MONDAY ? DateTimeConstants.SUNDAY : dayOfWeek - 1;
        }
        Integer days = sched.getDaysOfWeek();
        return days == null || (days & (1 << (dayOfWeek - 1))) != 0;
    }
}
