// Stand-in for the platform's z9.om.cred.priv.AppPrivRole (the platform can't be had).
package z9.om.cred.priv;

/** The code names no constant. */
public enum AppPrivRole
{
}
