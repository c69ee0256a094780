// Stand-in for the platform's z9.presentation.StringFormatter (the platform can't be had).
package z9.presentation;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import z9.om.api.NotAuthenticatedReason;

/** Text for values shown to users, one instance per locale. Only English text exists in this stand-in. */
public final class StringFormatter
{
    private static final Map<Locale, StringFormatter> INSTANCES = new ConcurrentHashMap<>();

    private final Locale locale;

    private StringFormatter(Locale locale)
    {
        this.locale = locale;
    }

    public static StringFormatter INSTANCE(Locale locale)
    {
        return INSTANCES.computeIfAbsent(locale == null ? MultiLocaleMessages.DEFAULT_LOCALE : locale, StringFormatter::new);
    }

    /** "BAD_PASSWORD" becomes "Bad password". */
    public String notAuthenticatedReasonToStr(NotAuthenticatedReason reason)
    {
        if (reason == null)
            return null;
        String words = String.valueOf(reason).replace('_', ' ').toLowerCase(locale);
        return words.isEmpty() ? words : Character.toUpperCase(words.charAt(0)) + words.substring(1);
    }
}
