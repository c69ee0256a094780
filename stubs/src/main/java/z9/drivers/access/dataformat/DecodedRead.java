// Stand-in for the platform's z9.drivers.access.dataformat.DecodedRead (the platform can't be had).
package z9.drivers.access.dataformat;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import java.math.BigInteger;
import z9.om.cred.datalayout.DataLayout;

/** The cred fields read out of raw bits with one DataLayout. Parity bits are not checked. */
public class DecodedRead
{
    public final BigInteger credNum;
    @CheckForNull
    public final Integer facilityCode;
    @CheckForNull
    public final BigInteger issueCode;

    DecodedRead(BigInteger credNum, @CheckForNull Integer facilityCode, @CheckForNull BigInteger issueCode)
    {
        this.credNum = credNum;
        this.facilityCode = facilityCode;
        this.issueCode = issueCode;
    }

    /**
     * Reads the layout's fields out of the bits. Null when the bit count differs from the layout's,
     * the layout has no cred number field, or a field lies outside the bits.
     */
    @CheckForNull
    public static DecodedRead decode(DataLayout layout, BitBuffer bits)
    {
        if (layout.getNumBits() != null && layout.getNumBits() != bits.getNumBits())
        {
            return null;
        }
        try
        {
            BigInteger credNum = field(bits, layout.getCredNumStart(), layout.getCredNumLen());
            if (credNum == null)
            {
                return null;
            }
            BigInteger facilityCode = field(bits, layout.getFacilityCodeStart(), layout.getFacilityCodeLen());
            return new DecodedRead(credNum,
                    facilityCode != null ? Integer.valueOf(facilityCode.intValueExact()) : null,
                    field(bits, layout.getIssueCodeStart(), layout.getIssueCodeLen()));
        }
        catch (IllegalArgumentException | ArithmeticException e)
        {
            return null;
        }
    }

    @CheckForNull
    private static BigInteger field(BitBuffer bits, @CheckForNull Integer start, @CheckForNull Integer len)
    {
        if (len == null || len <= 0)
        {
            return null;
        }
        return bits.getBits(start != null ? start : 0, len);
    }
}
