// Stand-in for the platform's z9.drivers.policy.executors.mail.exceptions.MailException (the platform can't be had).
package z9.drivers.policy.executors.mail.exceptions;

/** Mail could not be sent: the mail server is off or not configured, or an address is not valid. */
public class MailException extends Exception
{
    private static final long serialVersionUID = 1L;

    public MailException(String message)
    {
        super(message);
    }
}
