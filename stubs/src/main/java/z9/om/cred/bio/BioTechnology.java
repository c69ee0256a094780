// Stand-in for the platform's z9.om.cred.bio.BioTechnology (the platform can't be had).
package z9.om.cred.bio;

/** The code names no constant. */
public enum BioTechnology
{
}
