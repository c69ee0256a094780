// Stand-in for the platform's z9.om.credholder.CredHolderPhoneType (the platform can't be had).
package z9.om.credholder;

public enum CredHolderPhoneType
{
    MOBILE
}
