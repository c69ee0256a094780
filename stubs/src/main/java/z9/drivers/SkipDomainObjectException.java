// Stand-in for the platform's z9.drivers.SkipDomainObjectException (the platform can't be had).
package z9.drivers;

/** A domain object that is deliberately not sent to a device. */
public class SkipDomainObjectException extends UnconvertableDomainObjectException
{
    private static final long serialVersionUID = 1L;

    public SkipDomainObjectException(String message)
    {
        super(message);
    }
}
