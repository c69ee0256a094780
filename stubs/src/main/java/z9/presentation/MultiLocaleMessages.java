// Stand-in for the platform's z9.presentation.MultiLocaleMessages (the platform can't be had).
package z9.presentation;

import java.util.Locale;

public final class MultiLocaleMessages
{
    /** The locale of the platform's messages when no other language is known. */
    public static final Locale DEFAULT_LOCALE = Locale.ENGLISH;

    private MultiLocaleMessages()
    {
    }
}
