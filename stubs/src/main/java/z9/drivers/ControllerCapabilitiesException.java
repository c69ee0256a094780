// Stand-in for the platform's z9.drivers.ControllerCapabilitiesException (the platform can't be had).
package z9.drivers;

public class ControllerCapabilitiesException extends Exception
{
    private static final long serialVersionUID = 1L;

    public ControllerCapabilitiesException(String message)
    {
        super(message);
    }
}
