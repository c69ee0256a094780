// Stand-in for the platform's z9.om.sched.Sched (the platform can't be had).
package z9.om.sched;

import javax.persistence.Entity;

import z9.om.DomainObj;

/**
 * A weekly time window: days as a bit mask (bit 0 Monday .. bit 6 Sunday, null every day) and minutes of the day
 * from start (inclusive) to end (exclusive); null start/end mean 0/1440; start after end wraps past midnight.
 */
@Entity
public class Sched extends DomainObj
{
    private Integer daysOfWeek;
    private Integer startMinute;
    private Integer endMinute;

    public Integer getDaysOfWeek() { return daysOfWeek; }
    public Integer getStartMinute() { return startMinute; }
    public Integer getEndMinute() { return endMinute; }
}
