// Stand-in for the platform's z9.drivers.access.dataformat.DecodedReadFields_Tuple (the platform can't be had).
package z9.drivers.access.dataformat;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import java.math.BigInteger;

/** A presented card: its number, and the facility and issue codes when the read has them. */
public class DecodedReadFields_Tuple
{
    @CheckForNull
    public final BigInteger credNum;
    @CheckForNull
    public final Integer facilityCode;
    @CheckForNull
    public final BigInteger issueCode;

    public DecodedReadFields_Tuple(@CheckForNull BigInteger credNum, @CheckForNull Integer facilityCode, @CheckForNull BigInteger issueCode)
    {
        this.credNum = credNum;
        this.facilityCode = facilityCode;
        this.issueCode = issueCode;
    }

    @Override
    public String toString()
    {
        return "credNum=" + credNum + " facilityCode=" + facilityCode + " issueCode=" + issueCode;
    }
}
