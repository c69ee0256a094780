package z9.drivers.spcore;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.io.File;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.logging.log4j.Logger;
import org.joda.time.DateTimeZone;

import z9.config.SpCoreDriverConfig;
import z9.config.SpCoreEmbeddedConfig;
import z9.om.dev.Dev;
import z9.om.dev.DevMod;
import z9.om.dev.DevModRestriction;
import z9.om.dev.DevPlatform;
import z9.om.dev.DevType;
import z9.om.dev.DevUse;
import z9.om.dev.types.Controller;
import z9.util.NullSafe;
import z9.util.UnobfuscatedLoggerFactory;

/**
 * What makes a device an SP-Core controller, and per-controller values the driver derives.
 */
public final class SpCoreDriverHelper
{
    private static final Logger logger = UnobfuscatedLoggerFactory.getLogger(SpCoreDriverHelper.class,
        "z9.drivers.spcore", "SpCoreDriverHelper");

    /** The DevMods of controllers that speak SP-Core (the models SpCoreSyncConfig has profiles for). */
    private static final Set<DevMod> SPCORE_DEV_MODS = Collections.unmodifiableSet(EnumSet.of(
        DevMod.IO_CONTROLLER_Z9_SPCORE,
        DevMod.IO_CONTROLLER_Z9_SPCORE_ALLEGION,
        DevMod.IO_CONTROLLER_Z9_SPCORE_APOLLO,
        DevMod.IO_CONTROLLER_Z9_SPCORE_APOLLO_IC2,
        DevMod.IO_CONTROLLER_Z9_SPCORE_APOLLO_IC4,
        DevMod.IO_CONTROLLER_Z9_SPCORE_ASCEND,
        DevMod.IO_CONTROLLER_Z9_SPCORE_DORMAKABA_BLUE,
        DevMod.IO_CONTROLLER_Z9_SPCORE_MDI_DDC2,
        DevMod.IO_CONTROLLER_Z9_SPCORE_NIAGARA,
        DevMod.IO_CONTROLLER_Z9_SPCORE_ZK_C5,
        DevMod.IO_CONTROLLER_Z9_SPCORE_ZK_C5_1_DOOR,
        DevMod.IO_CONTROLLER_Z9_SPCORE_ZK_C5_2_DOOR,
        DevMod.IO_CONTROLLER_Z9_SPCORE_ZK_C5_4_DOOR,
        DevMod.IO_CONTROLLER_Z9_SPCORE_ZK_INBIO,
        DevMod.IO_CONTROLLER_Z9_SPCORE_ZK_INBIO_1_DOOR,
        DevMod.IO_CONTROLLER_Z9_SPCORE_ZK_INBIO_2_DOOR,
        DevMod.IO_CONTROLLER_Z9_SPCORE_ZK_INBIO_4_DOOR,
        DevMod.IO_CONTROLLER_COMMUNITY,
        DevMod.IO_CONTROLLER_HIGHPOWER));

    /** Platform the driver is licensed and registered for. */
    public static final DevPlatform PRIMARY_PLATFORM = DevPlatform.Z9_SECURITY;

    /** The primary platform plus the platforms of all SP-Core DevMods. */
    public static final Set<DevPlatform> PLATFORMS = platformsOf(SPCORE_DEV_MODS);

    public static final DevModRestriction DEV_MOD_RESTRICTION = new DevModRestriction(SPCORE_DEV_MODS);

    /** Root of the backup folders when the driver config names none (relative to the working directory). */
    private static final String DEFAULT_BACKUP_UPLOAD_DIR = "spcore-backups";

    /** A controller UUID used as a folder name: no separators, no dot-only names. */
    private static final Pattern SAFE_FOLDER_NAME = Pattern.compile("[A-Za-z0-9_-][A-Za-z0-9._-]*");

    private static final String ADMIN_PASSWORD_CHARS =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final int ADMIN_PASSWORD_LENGTH = 24;
    private static final SecureRandom RANDOM = new SecureRandom();

    private SpCoreDriverHelper()
    {
    }

    @NonNull
    private static Set<DevPlatform> platformsOf(@NonNull Set<DevMod> devMods)
    {
        Set<DevPlatform> platforms = EnumSet.of(PRIMARY_PLATFORM);
        for (DevMod devMod : devMods)
        {
            if (devMod.getPlatform() != null)
            {
                platforms.add(devMod.getPlatform());
            }
        }
        return Collections.unmodifiableSet(platforms);
    }

    public static boolean isSpCoreDevMod(@CheckForNull DevMod devMod)
    {
        return devMod != null && SPCORE_DEV_MODS.contains(devMod);
    }

    /**
     * A secondary SP-Core controller below an SP-Core controller is not connected on its own: the driver reaches it
     * through its parent panel.
     */
    public static boolean isReachedThroughParentPanel(@NonNull Dev dev)
    {
        Dev parent = dev.getPhysicalParent();
        return dev.getDevType() == DevType.IO_CONTROLLER
            && isSpCoreDevMod(dev.getDevMod())
            && dev.getDevUse() == DevUse.IO_CONTROLLER_SECONDARY
            && parent != null
            && parent.getDevType() == DevType.IO_CONTROLLER
            && isSpCoreDevMod(parent.getDevMod());
    }

    /**
     * Controllers report their zone by its canonical tz database id ("America/New_York" for "US/Eastern", "Etc/UTC"
     * for "UTC" or "GMT"); the same id is produced here so that ids can be compared. Unknown ids come back unchanged.
     */
    @CheckForNull
    public static String mapTimeZoneIdToControllerPreferred(@CheckForNull String timeZoneId)
    {
        if (NullSafe.isNullOrBlank(timeZoneId))
        {
            return timeZoneId;
        }
        String canonical;
        try
        {
            canonical = DateTimeZone.forID(timeZoneId).getID();
        }
        catch (IllegalArgumentException e)
        {
            return timeZoneId;
        }
        return "UTC".equals(canonical) ? "Etc/UTC" : canonical;
    }

    /**
     * A random admin password (24 letters and digits, about 143 bits), the same rule for every controller.
     */
    @NonNull
    public static String generateAdminPassword(@NonNull Controller controller)
    {
        StringBuilder sb = new StringBuilder(ADMIN_PASSWORD_LENGTH);
        for (int i = 0; i < ADMIN_PASSWORD_LENGTH; i++)
        {
            sb.append(ADMIN_PASSWORD_CHARS.charAt(RANDOM.nextInt(ADMIN_PASSWORD_CHARS.length())));
        }
        return sb.toString();
    }

    /**
     * @return the controller's folder for pulled backups, named by its UUID below the configured backup root; null
     *         when the controller has no UUID usable as a folder name
     */
    @CheckForNull
    public static File getControllerBackupUploadDir(@NonNull Controller controller,
        @NonNull SpCoreDriverConfig driverConfig)
    {
        String uuid = controller.getUuid();
        if (NullSafe.isNullOrBlank(uuid) || !SAFE_FOLDER_NAME.matcher(uuid).matches())
        {
            return null;
        }
        String root = driverConfig.getBackupUploadDir();
        return new File(NullSafe.isNullOrBlank(root) ? DEFAULT_BACKUP_UPLOAD_DIR : root, uuid);
    }

    /**
     * A copy of the shared embedded config completed for one controller: its DevMod (when known), its id (MAC
     * address), the password the driver will present in its identification and whether the embedded database is to
     * be deleted on this start. The shared config is not changed.
     */
    @NonNull
    public static SpCoreEmbeddedConfig getSpCoreEmbeddedConfig(@CheckForNull SpCoreEmbeddedConfig base,
        @NonNull Controller controller, @CheckForNull String outgoingPasswordAlternate, @NonNull String logPrefix,
        boolean deleteDbOnce)
    {
        SpCoreEmbeddedConfig config = base == null ? new SpCoreEmbeddedConfig() : new SpCoreEmbeddedConfig(base);
        if (controller.getDevMod() != null)
        {
            config.setSpCoreDevMod(controller.getDevMod());
        }
        config.setId(controller.getMacAddress());
        config.setPassword(outgoingPasswordAlternate);
        config.setDeleteDbOnce(deleteDbOnce);
        logger.info(logPrefix + "embedded config: spCoreDevMod=" + config.getSpCoreDevMod() + " id="
            + config.getId() + " deleteDbOnce=" + deleteDbOnce);
        return config;
    }
}
