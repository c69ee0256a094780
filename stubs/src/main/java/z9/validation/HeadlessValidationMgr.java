// Stand-in for the platform's z9.validation.HeadlessValidationMgr (the platform can't be had).
package z9.validation;

/**
 * Marks the current thread as validating without an interactive user (a driver or daemon thread). The stand-in's
 * validators have no checks that need a logged-in user, so nothing reads the mark.
 */
public final class HeadlessValidationMgr
{
    private HeadlessValidationMgr()
    {
    }

    public static void setHeadless(boolean headless)
    {
    }
}
