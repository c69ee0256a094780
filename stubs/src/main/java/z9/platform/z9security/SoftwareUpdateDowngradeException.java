// Stand-in for the platform's z9.platform.z9security.SoftwareUpdateDowngradeException (the platform can't be had).
package z9.platform.z9security;

public class SoftwareUpdateDowngradeException extends Exception
{
    private static final long serialVersionUID = 1L;

    public SoftwareUpdateDowngradeException()
    {
        super("Software update would downgrade the device");
    }
}
