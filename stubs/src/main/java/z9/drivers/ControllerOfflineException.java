// Stand-in for the platform's z9.drivers.ControllerOfflineException (the platform can't be had).
package z9.drivers;

public class ControllerOfflineException extends Exception
{
    private static final long serialVersionUID = 1L;

    public ControllerOfflineException(String message)
    {
        super(message);
    }
}
