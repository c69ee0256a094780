// Stand-in for the platform's z9.om.cred.bio.BioSample (the platform can't be had).
package z9.om.cred.bio;

public class BioSample
{
    private BioTechnology technology;

    public BioTechnology getTechnology() { return technology; }
}
