// Stand-in for the platform's z9.license.LicenseException (the platform can't be had).
package z9.license;

public class LicenseException extends Exception
{
    private static final long serialVersionUID = 1L;

    public LicenseException(String message)
    {
        super(message);
    }
}
