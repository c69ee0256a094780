package z9.drivers.spcore;

import java.io.Serializable;

import z9.om.dev.DevLicense;

/**
 * A detached copy of a controller's {@link DevLicense}, safe to keep after its session is closed.
 */
public class SerializableDevLicense implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final byte[] rawLicenseBytes;

    public SerializableDevLicense(DevLicense devLicense)
    {
        byte[] bytes = devLicense.getRawLicenseBytes();
        this.rawLicenseBytes = bytes == null ? null : bytes.clone();
    }

    public byte[] getRawLicenseBytes()
    {
        return rawLicenseBytes == null ? null : rawLicenseBytes.clone();
    }
}
