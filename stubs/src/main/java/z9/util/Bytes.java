// Stand-in for the platform's z9.util.Bytes (the platform can't be had).
package z9.util;

public final class Bytes
{
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private Bytes()
    {
    }

    public static String toHexString(byte[] bytes)
    {
        if (bytes == null)
            return null;
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++)
        {
            out[2 * i] = HEX[(bytes[i] >> 4) & 0xf];
            out[2 * i + 1] = HEX[bytes[i] & 0xf];
        }
        return new String(out);
    }
}
