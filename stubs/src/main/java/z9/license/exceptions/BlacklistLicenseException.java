// Stand-in for the platform's z9.license.exceptions.BlacklistLicenseException (the platform can't be had).
package z9.license.exceptions;

import z9.license.LicenseException;

public class BlacklistLicenseException extends LicenseException
{
    private static final long serialVersionUID = 1L;

    public BlacklistLicenseException(String message)
    {
        super(message);
    }
}
