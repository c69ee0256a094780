// Stand-in for the platform's z9.drivers.UnconvertableDomainObjectException (the platform can't be had).
package z9.drivers;

/** A domain object that cannot be converted for a device. Unchecked, so converters need not declare it. */
public class UnconvertableDomainObjectException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public UnconvertableDomainObjectException(String message)
    {
        super(message);
    }
}
