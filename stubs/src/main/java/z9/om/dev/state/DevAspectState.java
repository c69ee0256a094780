// Stand-in for the platform's z9.om.dev.state.DevAspectState (the platform can't be had).
package z9.om.dev.state;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;

/** The state of one aspect of a device, as last recorded. */
@Embeddable
public class DevAspectState
{
    @Enumerated(EnumType.STRING)
    private CommState commState;
    @Enumerated(EnumType.STRING)
    private ActivityState activityState;
    @Enumerated(EnumType.STRING)
    private ConfigState configState;
    @Enumerated(EnumType.STRING)
    private LicenseState licenseState;
    @Enumerated(EnumType.STRING)
    private CommOfflineReason commOfflineReason;
    @Enumerated(EnumType.STRING)
    private CommEncryptionState commEncryptionState;
    @Column(length = 100000)
    private String data;

    /** The recorded state; this stand-in keeps no expiry, so the recorded state is the fresh one. */
    public CommState getFreshCommState() { return commState; }
    /** The recorded state; this stand-in keeps no expiry, so the recorded state is the fresh one. */
    public ActivityState getFreshActivityState() { return activityState; }

    public CommState getCommState() { return commState; }
    public void setCommState(CommState commState) { this.commState = commState; }
    public ActivityState getActivityState() { return activityState; }
    public void setActivityState(ActivityState activityState) { this.activityState = activityState; }
    public ConfigState getConfigState() { return configState; }
    public void setConfigState(ConfigState configState) { this.configState = configState; }
    public LicenseState getLicenseState() { return licenseState; }
    public void setLicenseState(LicenseState licenseState) { this.licenseState = licenseState; }
    public CommOfflineReason getCommOfflineReason() { return commOfflineReason; }
    public void setCommOfflineReason(CommOfflineReason r) { this.commOfflineReason = r; }
    public CommEncryptionState getCommEncryptionState() { return commEncryptionState; }
    public void setCommEncryptionState(CommEncryptionState s) { this.commEncryptionState = s; }
    public String getData() { return data; }
    public void setData(String data) { this.data = data; }
}
