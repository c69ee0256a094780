// Stand-in for the platform's z9.om.cred.CredPresentation (the platform can't be had).
package z9.om.cred;

/** How a credential was presented at a reader; travels as its ordinal. The driver only passes it on. */
public enum CredPresentation
{
    CARD,
    PIN,
    CARD_AND_PIN
}
