// Stand-in for the platform's z9.util.Dates (the platform can't be had).
package z9.util;

import java.util.Date;

import org.joda.time.format.ISODateTimeFormat;

public final class Dates
{
    private Dates()
    {
    }

    /** Parses an ISO-8601 date-time ("2024-05-01T12:00:00.000Z", offset optional). */
    public static Date parseIsoDateTime(String s)
    {
        return ISODateTimeFormat.dateTimeParser().withOffsetParsed().parseDateTime(s.trim()).toDate();
    }
}
