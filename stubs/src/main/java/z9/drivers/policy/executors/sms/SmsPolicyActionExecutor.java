// Stand-in for the platform's z9.drivers.policy.executors.sms.SmsPolicyActionExecutor (no SMS provider can be had: messages go to the log).
package z9.drivers.policy.executors.sms;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import z9.config.SmsProviderConfig;

/** Checks the SMS provider settings and the numbers, then writes each text to the log instead of sending it. */
public class SmsPolicyActionExecutor
{
    private static final Logger logger = LogManager.getLogger(SmsPolicyActionExecutor.class);

    /** An optional '+' and 3 to 15 digits, once spaces, dashes, dots and brackets are dropped. */
    private static final Pattern NUMBER = Pattern.compile("\\+?[0-9]{3,15}");

    private SmsPolicyActionExecutor()
    {
    }

    public static void checkEnabledAndCompletelyConfigured(SmsProviderConfig config)
    {
        if (config == null || !Boolean.TRUE.equals(config.getEnabled()))
        {
            throw new IllegalStateException("SMS provider not enabled");
        }
        if (blank(config.getProviderUrl()) || blank(config.getFromNumber()))
        {
            throw new IllegalStateException("SMS provider not completely configured: provider URL and from number are required");
        }
    }

    /** @return the numbers that could not be texted, each with its reason; empty when all went out */
    public static Map<String, Exception> sendSms(String logPrefix, SmsProviderConfig config, List<String> numbers, String message)
    {
        Map<String, Exception> failures = new LinkedHashMap<>();
        IllegalStateException notReady = null;
        try
        {
            checkEnabledAndCompletelyConfigured(config);
        }
        catch (IllegalStateException e)
        {
            notReady = e;
        }
        for (String number : numbers)
        {
            if (notReady != null)
            {
                failures.put(number, notReady);
            }
            else if (number == null || !NUMBER.matcher(number.replaceAll("[\\s().-]", "")).matches())
            {
                failures.put(number, new IllegalArgumentException("Phone number not valid: " + number));
            }
            else
            {
                logger.info(logPrefix + "SMS (logged, not sent) via " + config.getProviderUrl() + ": from=" + config.getFromNumber()
                        + " to=" + number + " message=" + message);
            }
        }
        return failures;
    }

    private static boolean blank(String s)
    {
        return s == null || s.isBlank();
    }
}
