// Stand-in for the platform's z9.om.cred.priv.PrivType (the platform can't be had).
package z9.om.cred.priv;

public enum PrivType
{
    APP
}
