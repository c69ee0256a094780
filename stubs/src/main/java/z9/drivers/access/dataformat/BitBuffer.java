// Stand-in for the platform's z9.drivers.access.dataformat.BitBuffer (the platform can't be had).
package z9.drivers.access.dataformat;

import java.math.BigInteger;
import java.util.Arrays;

/** The raw bits of a card read, most significant bit of the first byte first. */
public class BitBuffer
{
    private final byte[] bytes;
    private final int numBits;

    public BitBuffer(byte[] bytes, int numBits)
    {
        if (numBits < 0 || numBits > bytes.length * 8)
        {
            throw new IllegalArgumentException("numBits " + numBits + " does not fit " + bytes.length + " bytes");
        }
        this.bytes = Arrays.copyOf(bytes, bytes.length);
        this.numBits = numBits;
    }

    public int getNumBits()
    {
        return numBits;
    }

    /** The unsigned value of the len bits starting at bit start. */
    public BigInteger getBits(int start, int len)
    {
        if (start < 0 || len < 0 || start + len > numBits)
        {
            throw new IllegalArgumentException("bits " + start + "+" + len + " outside " + numBits);
        }
        BigInteger value = BigInteger.ZERO;
        for (int i = start; i < start + len; i++)
        {
            value = value.shiftLeft(1);
            if (((bytes[i / 8] >> (7 - i % 8)) & 1) != 0)
            {
                value = value.setBit(0);
            }
        }
        return value;
    }

    @Override
    public String toString()
    {
        return numBits + " bits";
    }
}
