// Stand-in for the platform's app-access modifiers of a login (the platform can't be had).
package z9.webapp.auth;

/** Restrictions a granted login carries; the stand-in's creds define none. */
public class AppAccessModifiers
{
}
