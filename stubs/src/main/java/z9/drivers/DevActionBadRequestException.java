// Stand-in for the platform's z9.drivers.DevActionBadRequestException (the platform can't be had).
package z9.drivers;

public class DevActionBadRequestException extends Exception
{
    private static final long serialVersionUID = 1L;

    public DevActionBadRequestException(String message)
    {
        super(message);
    }
}
