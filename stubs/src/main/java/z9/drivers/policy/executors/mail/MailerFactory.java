// Stand-in for the platform's z9.drivers.policy.executors.mail.MailerFactory (the platform can't be had).
package z9.drivers.policy.executors.mail;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import java.util.Map;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;
import z9.config.MailServerConfig;
import z9.config.Z9DaemonConfig;
import z9.drivers.policy.executors.mail.exceptions.MailException;

/** Builds a Mailer from the daemon's mail server settings and a brand's overrides. */
public class MailerFactory
{
    /** Override key for the sender address. */
    public static final String FROM_ADDRESS = "fromAddress";

    private MailerFactory()
    {
    }

    /** Null when the daemon has no mail server settings. */
    @CheckForNull
    public static Mailer buildMailer(Z9DaemonConfig daemonConfig, @CheckForNull Map<String, String> rebrandingOverrides)
    {
        if (daemonConfig == null || daemonConfig.getPolicyDriverConfig() == null)
        {
            return null;
        }
        MailServerConfig config = daemonConfig.getPolicyDriverConfig().getMailServerConfig();
        if (config == null)
        {
            return null;
        }
        String from = rebrandingOverrides != null ? rebrandingOverrides.get(FROM_ADDRESS) : null;
        return new Mailer(config, Mailer.blank(from) ? config.getFromAddress() : from);
    }

    public static void logMailException(Logger logger, Level level, MailException e)
    {
        logger.log(level, "MailException: " + e.getMessage(), e);
    }
}
