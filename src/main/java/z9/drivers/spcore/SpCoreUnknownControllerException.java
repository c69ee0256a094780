package z9.drivers.spcore;

/**
 * No Controller matches the identification. A kind of rejected identification, so it is logged the same way.
 */
public class SpCoreUnknownControllerException extends SpCoreIdentificationRejectedException
{
    private static final long serialVersionUID = 1L;

    public SpCoreUnknownControllerException(String message)
    {
        super(message);
    }
}
