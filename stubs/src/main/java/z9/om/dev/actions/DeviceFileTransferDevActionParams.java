// Stand-in for the platform's z9.om.dev.actions.DeviceFileTransferDevActionParams (the platform can't be had).
package z9.om.dev.actions;

import z9.om.devicefile.DeviceFile;

public class DeviceFileTransferDevActionParams extends DevActionParams
{
    private final DeviceFile deviceFile;

    public DeviceFileTransferDevActionParams(DeviceFile deviceFile) { this.deviceFile = deviceFile; }

    public DeviceFile getDeviceFile() { return deviceFile; }
}
