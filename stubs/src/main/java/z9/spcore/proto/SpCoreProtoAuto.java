// Stand-in for the controllers' protocol helper z9.spcore.proto.SpCoreProtoAuto (the protocol's software can't be had).
package z9.spcore.proto;

import edu.umd.cs.findbugs.annotations.NonNull;

import org.joda.time.DateTime;

public final class SpCoreProtoAuto
{
    private SpCoreProtoAuto()
    {
    }

    /** The wire date-time of a Joda date-time: its epoch milliseconds. */
    @NonNull
    public static SpCoreProtoData.DateTimeData toDateTimeData(@NonNull DateTime dateTime)
    {
        return SpCoreProtoData.DateTimeData.newBuilder().setMillis(dateTime.getMillis()).build();
    }
}
