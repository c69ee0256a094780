// Stand-in for the platform's z9.drivers.policy.executors.mail.Mailer (no mail server can be had: messages go to the log).
package z9.drivers.policy.executors.mail;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import java.io.File;
import java.util.Collection;
import java.util.List;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import z9.config.MailServerConfig;
import z9.drivers.policy.executors.mail.exceptions.MailException;
import z9.validation.InternetEmailValidator;

/** Checks the mail server settings and the addresses, then writes the message to the log instead of sending it. */
public class Mailer
{
    private static final Logger logger = LogManager.getLogger(Mailer.class);

    private final MailServerConfig config;
    private final String fromAddress;

    Mailer(MailServerConfig config, String fromAddress)
    {
        this.config = config;
        this.fromAddress = fromAddress;
    }

    public void mail(List<String> to, String subject, String body, @CheckForNull Collection<File> attachments) throws MailException
    {
        if (!Boolean.TRUE.equals(config.getEnabled()))
        {
            throw new MailException("Mail server not enabled");
        }
        if (blank(config.getHost()) || blank(fromAddress))
        {
            throw new MailException("Mail server not configured: host and from address are required");
        }
        InternetEmailValidator validator = new InternetEmailValidator();
        if (!validator.isValid(fromAddress))
        {
            throw new MailException("From address not valid: " + fromAddress);
        }
        if (to == null || to.isEmpty())
        {
            throw new MailException("No recipients");
        }
        for (String address : to)
        {
            if (address == null || !validator.isValid(address))
            {
                throw new MailException("Recipient address not valid: " + address);
            }
        }
        logger.info("mail (logged, not sent) via " + config.getHost() + ": from=" + fromAddress + " to=" + to
                + " subject=" + subject + " attachments=" + (attachments != null ? attachments : "none") + " body=" + body);
    }

    static boolean blank(@CheckForNull String s)
    {
        return s == null || s.isBlank();
    }
}
