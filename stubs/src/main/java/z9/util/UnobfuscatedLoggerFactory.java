// Stand-in for the platform's z9.util.UnobfuscatedLoggerFactory (the platform can't be had).
package z9.util;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class UnobfuscatedLoggerFactory
{
    private UnobfuscatedLoggerFactory()
    {
    }

    /** A logger named from the given package and class names, so the name survives renaming of clazz. */
    public static Logger getLogger(Class<?> clazz, String packageName, String simpleName)
    {
        return LogManager.getLogger(packageName + "." + simpleName);
    }
}
