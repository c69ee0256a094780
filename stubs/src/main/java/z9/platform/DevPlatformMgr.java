// Stand-in for the platform's z9.platform.DevPlatformMgr (the platform can't be had).
package z9.platform;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import z9.db.importexport.demodata.DevCreationTemplateDataFactory;
import z9.om.api.DevCreationTemplateType;
import z9.om.dev.DevPlatform;

/** The device platforms this daemon supports (all of them) and their device-creation templates. */
public final class DevPlatformMgr
{
    private static final Set<DevPlatform> DEV_PLATFORMS = Collections.unmodifiableSet(EnumSet.allOf(DevPlatform.class));

    private DevPlatformMgr()
    {
    }

    public static void verifyDevPlatformsContains(DevPlatform devPlatform)
    {
        if (devPlatform == null || !DEV_PLATFORMS.contains(devPlatform))
            throw new IllegalStateException("Device platform not supported: " + devPlatform);
    }

    public static DevCreationTemplateDataFactory getTemplateDataFactory(DevCreationTemplateType devCreationTemplateType)
    {
        if (devCreationTemplateType == null)
            throw new IllegalArgumentException("No DevCreationTemplateType");
        return new DevCreationTemplateDataFactory(devCreationTemplateType);
    }
}
