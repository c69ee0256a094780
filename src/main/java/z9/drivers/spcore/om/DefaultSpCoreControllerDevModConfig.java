package z9.drivers.spcore.om;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.io.Serializable;
import java.util.Objects;

/**
 * Driver-wide defaults for the SpCoreControllerDevModConfig of SP-Core controllers (part of the SpCoreDriverConfig).
 * A value left null means "no default". A change of any value makes the driver resync its controllers.
 */
public class DefaultSpCoreControllerDevModConfig implements Serializable
{
    private static final long serialVersionUID = 1L;

    private Boolean takeover;
    private Boolean upload;
    private Boolean configOnly;
    private Boolean downloadCredHolderName;
    private SpCoreTimeSyncConfig timeSyncConfig;

    public DefaultSpCoreControllerDevModConfig()
    {
    }

    public DefaultSpCoreControllerDevModConfig(DefaultSpCoreControllerDevModConfig other)
    {
        this.takeover = other.takeover;
        this.upload = other.upload;
        this.configOnly = other.configOnly;
        this.downloadCredHolderName = other.downloadCredHolderName;
        this.timeSyncConfig = other.timeSyncConfig == null ? null : new SpCoreTimeSyncConfig(other.timeSyncConfig);
    }

    public Boolean getTakeover()
    {
        return takeover;
    }

    public Boolean getUpload()
    {
        return upload;
    }

    public Boolean getConfigOnly()
    {
        return configOnly;
    }

    public Boolean getDownloadCredHolderName()
    {
        return downloadCredHolderName;
    }

    public SpCoreTimeSyncConfig getTimeSyncConfig()
    {
        return timeSyncConfig;
    }

    /**
     * @return true when both are null, or both carry the same values
     */
    public static boolean equivalent(@CheckForNull DefaultSpCoreControllerDevModConfig a,
        @CheckForNull DefaultSpCoreControllerDevModConfig b)
    {
        if (a == b)
            return true;
        if (a == null || b == null)
            return false;
        return Objects.equals(a.takeover, b.takeover)
            && Objects.equals(a.upload, b.upload)
            && Objects.equals(a.configOnly, b.configOnly)
            && Objects.equals(a.downloadCredHolderName, b.downloadCredHolderName)
            && Objects.equals(a.timeSyncConfig, b.timeSyncConfig);
    }
}
