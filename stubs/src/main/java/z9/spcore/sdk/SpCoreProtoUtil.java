// Stand-in for the controllers' SDK helper z9.spcore.sdk.SpCoreProtoUtil (the protocol's software can't be had).
package z9.spcore.sdk;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import z9.spcore.proto.SpCoreProtoData;

public final class SpCoreProtoUtil
{
    private SpCoreProtoUtil()
    {
    }

    /**
     * The Joda date-time (UTC) of a wire date-time that carries millis; else of {@code millis}; else now when
     * {@code nowIfAbsent}, otherwise null.
     */
    @CheckForNull
    public static DateTime fromDateTimeDataAndMillis(@CheckForNull SpCoreProtoData.DateTimeData dateTimeData,
            @CheckForNull Long millis, boolean nowIfAbsent)
    {
        if (dateTimeData != null && dateTimeData.hasMillis())
        {
            return new DateTime(dateTimeData.getMillis(), DateTimeZone.UTC);
        }
        if (millis != null)
        {
            return new DateTime(millis.longValue(), DateTimeZone.UTC);
        }
        return nowIfAbsent ? new DateTime(DateTimeZone.UTC) : null;
    }
}
