// Stand-in for the platform's z9.util.Streams (the platform can't be had).
package z9.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;

public final class Streams
{
    private Streams()
    {
    }

    public static String readAllFromFileToString(File file, String charset) throws IOException
    {
        return new String(Files.readAllBytes(file.toPath()), Charset.forName(charset));
    }

    public static void writeToFile(File file, byte[] bytes) throws IOException
    {
        Files.write(file.toPath(), bytes);
    }
}
