package z9.drivers.spcore;

/**
 * The driver refuses a controller's identification; ends the connection.
 */
public class SpCoreIdentificationRejectedException extends Exception
{
    private static final long serialVersionUID = 1L;

    public SpCoreIdentificationRejectedException(String message)
    {
        super(message);
    }
}
