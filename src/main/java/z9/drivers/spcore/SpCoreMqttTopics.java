package z9.drivers.spcore;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

/**
 * Topics of the SP-Core MQTT head end: a controller publishes on {@code spcore/<unid>/d2c} (device to
 * cloud) and receives commands on {@code spcore/<unid>/c2d} (cloud to device).
 */
public final class SpCoreMqttTopics
{
    private static final String PREFIX = "spcore/";
    private static final String INBOUND_SUFFIX = "/d2c";
    private static final String COMMAND_SUFFIX = "/c2d";

    private SpCoreMqttTopics()
    {
    }

    @NonNull
    public static String inboundTopic(@NonNull String unid)
    {
        return PREFIX + unid + INBOUND_SUFFIX;
    }

    @NonNull
    public static String commandTopic(@NonNull String unid)
    {
        return PREFIX + unid + COMMAND_SUFFIX;
    }

    /**
     * The unid of an inbound topic, or null when the topic is not {@code spcore/<unid>/d2c} with a single,
     * non-empty, wildcard-free unid level.
     */
    @CheckForNull
    public static String unidFromInbound(@CheckForNull String topic)
    {
        if (topic == null || !topic.startsWith(PREFIX) || !topic.endsWith(INBOUND_SUFFIX))
        {
            return null;
        }
        if (topic.length() <= PREFIX.length() + INBOUND_SUFFIX.length())
        {
            return null;
        }
        String unid = topic.substring(PREFIX.length(), topic.length() - INBOUND_SUFFIX.length());
        return isValidUnid(unid) ? unid : null;
    }

    /**
     * Whether the unid can stand as one topic level: non-empty, no level separator, no wildcard.
     */
    static boolean isValidUnid(@CheckForNull String unid)
    {
        return unid != null && !unid.isEmpty() && unid.indexOf('/') < 0 && unid.indexOf('+') < 0
            && unid.indexOf('#') < 0;
    }
}
