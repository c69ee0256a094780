// Stand-in for the platform's z9.platform.z9security.Z9SoftwareUpdateFilenameParser (the platform can't be had).
package z9.platform.z9security;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/** Build timestamps as they appear in software-update file names and SOFTWARE_VERSION: yyyyMMddHHmmss, UTC. */
public final class Z9SoftwareUpdateFilenameParser
{
    private Z9SoftwareUpdateFilenameParser()
    {
    }

    private static SimpleDateFormat format()
    {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        f.setLenient(false);
        return f;
    }

    public static String formatBuildTimestampString(Date date)
    {
        return format().format(date);
    }

    public static Date parseBuildTimestamp(String s) throws ParseException
    {
        if (s == null || !s.matches("\\d{14}"))
            throw new ParseException("Not a build timestamp: " + s, 0);
        return format().parse(s);
    }
}
