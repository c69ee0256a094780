// Stand-in for the platform's z9.om.cred.CredPresentation (the platform can't be had).
package z9.om.cred;

/** A credential as presented at a reader; the driver only passes it on. */
public class CredPresentation
{
}
