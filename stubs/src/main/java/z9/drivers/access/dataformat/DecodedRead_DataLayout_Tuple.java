// Stand-in for the platform's z9.drivers.access.dataformat.DecodedRead_DataLayout_Tuple (the platform can't be had).
package z9.drivers.access.dataformat;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import z9.om.cred.datalayout.DataLayout;

/** The outcome of decoding raw bits: the read and the layout that gave it, both null when none fit. */
public class DecodedRead_DataLayout_Tuple
{
    @CheckForNull
    public final DecodedRead decodedRead;
    @CheckForNull
    public final DataLayout dataLayout;

    public DecodedRead_DataLayout_Tuple(@CheckForNull DecodedRead decodedRead, @CheckForNull DataLayout dataLayout)
    {
        this.decodedRead = decodedRead;
        this.dataLayout = dataLayout;
    }
}
