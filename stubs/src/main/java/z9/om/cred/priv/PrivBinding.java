// Stand-in for the platform's z9.om.cred.priv.PrivBinding (the platform can't be had).
package z9.om.cred.priv;

import javax.persistence.Embeddable;
import javax.persistence.ManyToOne;

@Embeddable
public class PrivBinding
{
    @ManyToOne
    private Priv priv;

    protected PrivBinding()
    {
    }

    public PrivBinding(Priv priv) { this.priv = priv; }

    public Priv getPriv() { return priv; }
}
