// Stand-in for the platform's z9.validation.HeadlessValidationMgr (the platform can't be had).
package z9.validation;

/**
 * Marks the current thread as validating without an interactive user (a driver or daemon thread), so validators
 * skip checks that need a logged-in user.
 */
public final class HeadlessValidationMgr
{
    private static final ThreadLocal<Boolean> HEADLESS = ThreadLocal.withInitial(() -> Boolean.FALSE);

    private HeadlessValidationMgr()
    {
    }

    public static void setHeadless(boolean headless)
    {
        HEADLESS.set(headless);
    }

    public static boolean isHeadless()
    {
        return HEADLESS.get();
    }
}
