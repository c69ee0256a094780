// Stand-in for the platform's z9.db.devstatedelta.LicenseStateDelta (the platform can't be had).
package z9.db.devstatedelta;

import z9.om.dev.state.DevAspect;
import z9.om.dev.state.DevAspectState;
import z9.om.dev.state.LicenseState;

/** Sets the licenseState of the PRIMARY aspect. */
public class LicenseStateDelta extends DevAspectStateDelta
{
    public final LicenseState licenseState;

    public LicenseStateDelta(LicenseState licenseState)
    {
        super(DevAspect.PRIMARY, null, licenseState);
        this.licenseState = licenseState;
    }

    @Override
    public boolean applyTo(DevAspectState state)
    {
        return set(state.getLicenseState(), licenseState, state::setLicenseState);
    }
}
