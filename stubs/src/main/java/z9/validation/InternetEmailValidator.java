// Stand-in for the platform's z9.validation.InternetEmailValidator (the platform can't be had).
package z9.validation;

/** Checks an address of the form local@domain (RFC 5322 dot-atom local part, DNS host name with a dot). */
public class InternetEmailValidator
{
    private static final String ATEXT_SPECIALS = "!#$%&'*+-/=?^_`{|}~";

    public boolean isValid(String address)
    {
        if (address == null)
            return false;
        int at = address.lastIndexOf('@');
        if (at <= 0 || at == address.length() - 1 || address.length() > 254)
            return false;
        return isValidLocalPart(address.substring(0, at)) && isValidDomain(address.substring(at + 1));
    }

    private static boolean isValidLocalPart(String local)
    {
        if (local.length() > 64 || local.startsWith(".") || local.endsWith(".") || local.contains(".."))
            return false;
        for (char c : local.toCharArray())
        {
            if (!(isAsciiLetterOrDigit(c) || c == '.' || ATEXT_SPECIALS.indexOf(c) >= 0))
                return false;
        }
        return true;
    }

    private static boolean isValidDomain(String domain)
    {
        String[] labels = domain.split("\\.", -1);
        if (labels.length < 2)
            return false;
        for (String label : labels)
        {
            if (label.isEmpty() || label.length() > 63 || label.startsWith("-") || label.endsWith("-"))
                return false;
            for (char c : label.toCharArray())
            {
                if (!(isAsciiLetterOrDigit(c) || c == '-'))
                    return false;
            }
        }
        return true;
    }

    private static boolean isAsciiLetterOrDigit(char c)
    {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9');
    }
}
