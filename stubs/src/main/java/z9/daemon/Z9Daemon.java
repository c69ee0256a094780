// Stand-in for the platform's daemon, the host program that starts the driver (the platform can't be had).
package z9.daemon;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import z9.config.KeystoreConfig;
import z9.config.SpCoreDriverConfig;
import z9.config.SpCoreMqttConfig;
import z9.config.Z9DaemonConfig;
import z9.drivers.ipchttp.IpcHttpPublisher;
import z9.drivers.spcore.SpCoreDriver;
import z9.drivers.spcore.om.SpCoreControllerDevModConfig;
import z9.om.OmEntities;

/**
 * Reads one settings file, builds the daemon's globals on its H2 database, runs its drivers, each in its container
 * (the IPC HTTP publisher when the settings give its port, then the SP-Core driver), and stops them at shutdown.
 * Usage: Z9Daemon &lt;settings.properties&gt;
 */
public final class Z9Daemon
{
    private Z9Daemon()
    {
    }

    public static void main(String[] args) throws Exception
    {
        Z9DaemonGlobals daemonGlobals;
        try
        {
            daemonGlobals = start(args.length > 0 ? args[0] : "stubs/host/spcore-host.properties");
        }
        catch (Exception e)
        {
            System.err.println("SP-Core driver did not start: " + e);
            System.exit(1);
            return;
        }
        Runtime.getRuntime().addShutdownHook(new Thread(() -> stop(daemonGlobals), "Z9Daemon-stop"));
    }

    /** Builds the globals and starts their drivers; on failure stops what it started, closes the database and throws. */
    public static Z9DaemonGlobals start(String settingsPath) throws Exception
    {
        Z9DaemonGlobals daemonGlobals = globals(settingsPath);
        try
        {
            daemonGlobals.driverContainers.startAll(daemonGlobals, new ThreadGroup("Z9Daemon"));
        }
        catch (Exception e)
        {
            stop(daemonGlobals);
            throw e;
        }
        return daemonGlobals;
    }

    /** Reads the settings and builds the globals on their H2 database, with a container for each driver to run (none started). */
    public static Z9DaemonGlobals globals(String settingsPath) throws IOException
    {
        Properties settings = new Properties();
        try (Reader reader = new FileReader(settingsPath))
        {
            settings.load(reader);
        }
        List<Class<?>> classes = new ArrayList<>(Arrays.asList(OmEntities.CLASSES));
        classes.add(SpCoreControllerDevModConfig.class);
        DbMgr dbMgr = new DbMgr(DbMgr.buildSessionFactory(settings.getProperty("db.url", "jdbc:h2:mem:spcore"), classes));
        Z9DaemonGlobals daemonGlobals = new Z9DaemonGlobals(toDaemonConfig(settings), new CommandLine(settingsPath), dbMgr,
                new z9.drivers.redis.DistributedCache());
        if (daemonGlobals.daemonConfig.getIpcHttpPort() != null)
        {
            daemonGlobals.driverContainers.add(IpcHttpPublisher.class);
        }
        daemonGlobals.driverContainers.add(SpCoreDriver.class);
        return daemonGlobals;
    }

    /** Stops the drivers, the last started first, and closes the database. */
    public static void stop(Z9DaemonGlobals daemonGlobals)
    {
        daemonGlobals.driverContainers.stopAll();
        daemonGlobals.dbMgr.getSessionFactory().close();
    }

    static Z9DaemonConfig toDaemonConfig(Properties settings)
    {
        SpCoreDriverConfig config = new SpCoreDriverConfig();
        config.setListenPort(Integer.parseInt(settings.getProperty("spcore.listenPort", "0")));
        config.setUseSSL(Boolean.valueOf(settings.getProperty("spcore.useSSL", "true")));
        if (settings.getProperty("spcore.keystore") != null)
        {
            KeystoreConfig keystore = new KeystoreConfig();
            keystore.setKeystore(settings.getProperty("spcore.keystore"));
            keystore.setKeystorePassword(settings.getProperty("spcore.keystorePassword"));
            config.setKeystoreConfig(keystore);
        }
        SpCoreMqttConfig mqtt = config.getMqttConfig() == null ? new SpCoreMqttConfig() : config.getMqttConfig();
        mqtt.setEnabled(Boolean.valueOf(settings.getProperty("spcore.mqtt.enabled", "false")));
        if (settings.getProperty("spcore.mqtt.port") != null)
        {
            mqtt.setEmbeddedBrokerPort(Integer.valueOf(settings.getProperty("spcore.mqtt.port")));
        }
        config.setMqttConfig(mqtt);
        config.setEmbeddedRun(Boolean.parseBoolean(settings.getProperty("spcore.embeddedRun", "false")));
        config.setEmbeddedCmd(settings.getProperty("spcore.embeddedCmd"));
        config.setEmbeddedDir(settings.getProperty("spcore.embeddedDir"));
        Z9DaemonConfig daemonConfig = new Z9DaemonConfig();
        daemonConfig.setSpCoreDriverConfig(config);
        if (settings.getProperty("ipchttp.port") != null)
        {
            daemonConfig.setIpcHttpPort(Integer.valueOf(settings.getProperty("ipchttp.port")));
        }
        return daemonConfig;
    }
}
