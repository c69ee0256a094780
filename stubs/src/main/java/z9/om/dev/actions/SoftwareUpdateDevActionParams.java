// Stand-in for the platform's z9.om.dev.actions.SoftwareUpdateDevActionParams (the platform can't be had).
package z9.om.dev.actions;

import z9.om.softwareupdate.SoftwareUpdate;

public class SoftwareUpdateDevActionParams extends DevActionParams
{
    private final SoftwareUpdate softwareUpdate;

    public SoftwareUpdateDevActionParams(SoftwareUpdate softwareUpdate) { this.softwareUpdate = softwareUpdate; }

    public SoftwareUpdate getSoftwareUpdate() { return softwareUpdate; }
}
