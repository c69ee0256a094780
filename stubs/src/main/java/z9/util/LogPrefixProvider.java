// Stand-in for the platform's z9.util.LogPrefixProvider (the platform can't be had).
package z9.util;

public interface LogPrefixProvider
{
    String getLogPrefix();
}
