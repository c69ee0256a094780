package z9.drivers.spcore;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import z9.config.Z9DaemonConfig;
import z9.db.DbFacade;
import z9.drivers.DriverBase;
import z9.drivers.spcore.om.SpCoreControllerDevModConfig;
import z9.meta.ObjectModel;
import z9.meta.intermediate.ObjContent;
import z9.om.dev.DevLicense;
import z9.om.dev.DevMod;
import z9.om.dev.DevModConfig;
import z9.om.dev.DevModConfigType;
import z9.om.dev.DevUse;
import z9.om.dev.types.Controller;
import z9.om.dev.types.ControllerConfig;
import z9.om.evt.EvtDevRef;
import z9.util.NullSafe;

/**
 * A secondary controller that connects in by itself (before and while it is connected): what the takeover needs to
 * log in to it and point it at this host. Built inside an open session and read later on other threads, so the
 * controller's values are copied: at construction and on {@link #setController}.
 */
final class SecondaryIncomingState
{
    /** The controller's values, replaced as a whole. */
    private static final class Snapshot
    {
        final String address;
        final Integer port;
        final DevMod devMod;
        final DevUse devUse;
        final String macAddress;
        final String password;
        final String timeZone;
        final Boolean ignoreDaylightSavings;
        final List<SerializableDevLicense> devLicenses;

        Snapshot(@NonNull Controller controller)
        {
            ControllerConfig cc = controller.getControllerConfig();
            this.address = controller.getAddress();
            this.port = controller.getPort();
            this.devMod = controller.getDevMod();
            this.devUse = controller.getDevUse();
            this.macAddress = controller.getMacAddress();
            this.password = cc == null ? null : cc.getPassword();
            this.timeZone = DbFacade.getTimeZone(controller, null);
            this.ignoreDaylightSavings = controller.getIgnoreDaylightSavings();
            List<SerializableDevLicense> licenses = new ArrayList<>();
            if (controller.getDevLicenses() != null)
            {
                for (DevLicense devLicense : controller.getDevLicenses())
                {
                    licenses.add(new SerializableDevLicense(devLicense));
                }
            }
            this.devLicenses = Collections.unmodifiableList(licenses);
        }
    }

    final Integer controllerUnid;
    @NonNull
    final String logPrefix;
    @NonNull
    final EvtDevRef evtDevRef;
    /** Take the controller over unless its SP-Core DevModConfig sets takeover to false. */
    final boolean takeover;
    @NonNull
    final SpCoreSyncConfig syncConfig;
    final ObjContent intermediate;
    volatile boolean stopping;
    volatile String lastAuthenticateExceptionStr;

    private volatile Snapshot snapshot;

    SecondaryIncomingState(@NonNull Controller controller, @NonNull ObjectModel om, @NonNull Z9DaemonConfig daemonConfig)
    {
        this.controllerUnid = controller.getUnid();
        String id = !NullSafe.isNullOrBlank(controller.getMacAddress()) ? controller.getMacAddress()
            : controller.getAddress() + (controller.getPort() == null ? "" : ":" + controller.getPort());
        this.logPrefix = DriverBase.logPrefix(controller.getAccount()) + String.format("[%s] ", id);
        this.evtDevRef = new EvtDevRef(controller);
        DevModConfig devModConfig = controller.getDevModConfig();
        SpCoreControllerDevModConfig spCoreConfig =
            devModConfig != null && devModConfig.getType() == DevModConfigType.CONTROLLER_Z9_SPCORE
            ? ObjectModel.proxySafeCast(devModConfig, SpCoreControllerDevModConfig.class) : null;
        this.takeover = spCoreConfig == null || !NullSafe.equals(spCoreConfig.getTakeover(), Boolean.FALSE);
        boolean upload = (spCoreConfig != null && NullSafe.equals(spCoreConfig.getUpload(), true))
            || SpCoreSyncConfig.isBidirectionalIntegration(controller.getDevMod());
        boolean configOnly = spCoreConfig != null && NullSafe.equals(spCoreConfig.getConfigOnly(), true);
        this.syncConfig = SpCoreSyncConfig.getSyncConfig(controller.getDevMod(), controller.getDevUse(), upload,
            configOnly, null, daemonConfig);
        this.intermediate = (ObjContent) om.toIntermediate(controller);
        this.snapshot = new Snapshot(controller);
    }

    /**
     * Takes the controller's current values (call inside the session that loaded it). Null (the row is gone) keeps
     * the values held.
     */
    void setController(@CheckForNull Controller controller)
    {
        if (controller != null)
        {
            this.snapshot = new Snapshot(controller);
        }
    }

    String getAddress()
    {
        return snapshot.address;
    }

    Integer getPort()
    {
        return snapshot.port;
    }

    DevMod getDevMod()
    {
        return snapshot.devMod;
    }

    DevUse getDevUse()
    {
        return snapshot.devUse;
    }

    String getMacAddress()
    {
        return snapshot.macAddress;
    }

    /** The ControllerConfig password. */
    String getPassword()
    {
        return snapshot.password;
    }

    /** The zone the controller is to run in, as DbFacade.getTimeZone resolves it; null when none is set. */
    String getTimeZone()
    {
        return snapshot.timeZone;
    }

    Boolean getIgnoreDaylightSavings()
    {
        return snapshot.ignoreDaylightSavings;
    }

    @NonNull
    List<SerializableDevLicense> getDevLicenses()
    {
        return snapshot.devLicenses;
    }
}
