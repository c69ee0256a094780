// Stand-in for the platform's z9.om.cred.bio.BioSampleData (the platform can't be had).
package z9.om.cred.bio;

public class BioSampleData
{
    private BioSample sample;

    public BioSample getSample() { return sample; }
}
