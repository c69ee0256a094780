package z9.drivers.spcore.om;

import edu.umd.cs.findbugs.annotations.NonNull;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Embedded;
import javax.persistence.Entity;

import z9.drivers.spcore.SpCoreSyncConfig;
import z9.om.dev.DevModConfig;
import z9.om.dev.DevModConfigType;
import z9.om.dev.types.Controller;

/**
 * The SP-Core settings of a controller, kept as its DevModConfig. Null values count as not set: the driver takes
 * the controller over unless takeover is FALSE, and uploads or works config-only only when those are TRUE.
 */
@Entity
@DiscriminatorValue("CONTROLLER_Z9_SPCORE")
public class SpCoreControllerDevModConfig extends DevModConfig
{
    private Boolean takeover;
    private Boolean upload;
    private Boolean configOnly;
    private Boolean downloadCredHolderName;
    /** The admin password configured for the controller; null = none (a random one is generated). */
    private String adminPassword;
    @Embedded
    private SpCoreTimeSyncConfig timeSyncConfig;

    /** For Hibernate. */
    protected SpCoreControllerDevModConfig()
    {
    }

    /**
     * Defaults for the controller: taken over, config-only off, upload on only for a bidirectional integration (whose
     * data comes from the controller side too); downloadCredHolderName left unset (the driver's PII rule applies).
     */
    public SpCoreControllerDevModConfig(@NonNull Controller controller)
    {
        this.takeover = Boolean.TRUE;
        this.upload = SpCoreSyncConfig.isBidirectionalIntegration(controller.getDevMod());
        this.configOnly = Boolean.FALSE;
    }

    @Override
    public DevModConfigType getType()
    {
        return DevModConfigType.CONTROLLER_Z9_SPCORE;
    }

    public Boolean getTakeover()
    {
        return takeover;
    }

    public void setTakeover(Boolean takeover)
    {
        this.takeover = takeover;
    }

    public Boolean getUpload()
    {
        return upload;
    }

    public void setUpload(Boolean upload)
    {
        this.upload = upload;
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

    public String getAdminPassword()
    {
        return adminPassword;
    }
}
