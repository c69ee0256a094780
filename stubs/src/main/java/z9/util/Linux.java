// Stand-in for the platform's z9.util.Linux (the platform can't be had).
package z9.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.joda.time.DateTimeZone;

public final class Linux
{
    private Linux()
    {
    }

    public static boolean isLinux()
    {
        return System.getProperty("os.name", "").toLowerCase().startsWith("linux");
    }

    /** The host's zone: the target of the /etc/localtime link (".../zoneinfo/Area/City"), else /etc/timezone. */
    public static DateTimeZone getNativeDateTimeZone_EtcLocaltime() throws IOException
    {
        Path localtime = Paths.get("/etc/localtime");
        if (Files.isSymbolicLink(localtime))
        {
            String target = Files.readSymbolicLink(localtime).toString();
            int i = target.indexOf("zoneinfo/");
            if (i >= 0)
                return DateTimeZone.forID(target.substring(i + "zoneinfo/".length()));
        }
        Path timezone = Paths.get("/etc/timezone");
        if (Files.isReadable(timezone))
            return DateTimeZone.forID(new String(Files.readAllBytes(timezone), StandardCharsets.US_ASCII).trim());
        throw new IOException("cannot determine the zone of /etc/localtime");
    }
}
