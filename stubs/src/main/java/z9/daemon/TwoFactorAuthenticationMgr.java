// Stand-in for the platform's two-factor authentication manager (the platform can't be had).
package z9.daemon;

/** Second factors of logins; the stand-in has none registered, so no login asks for one. */
public class TwoFactorAuthenticationMgr
{
}
