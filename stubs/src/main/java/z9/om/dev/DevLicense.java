// Stand-in for the platform's z9.om.dev.DevLicense (the platform can't be had).
package z9.om.dev;

import javax.persistence.Embeddable;
import javax.persistence.Lob;

@Embeddable
public class DevLicense
{
    @Lob
    private byte[] rawLicenseBytes;

    protected DevLicense()
    {
    }

    public byte[] getRawLicenseBytes() { return rawLicenseBytes; }
}
