// Stand-in for the platform's daemon, the host program that starts the driver (the platform can't be had).
package z9.daemon;

import java.io.FileReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import z9.config.KeystoreConfig;
import z9.config.SpCoreDriverConfig;
import z9.config.SpCoreMqttConfig;
import z9.config.Z9DaemonConfig;
import z9.drivers.spcore.SpCoreDriver;
import z9.drivers.spcore.om.SpCoreControllerDevModConfig;
import z9.om.OmEntities;

/**
 * Reads one settings file, builds the daemon's globals on its H2 database, runs the SP-Core driver and stops it
 * at shutdown. Usage: Z9Daemon &lt;settings.properties&gt;
 */
public final class Z9Daemon
{
    private Z9Daemon()
    {
    }

    public static void main(String[] args) throws Exception
    {
        SpCoreDriver driver;
        try
        {
            driver = start(args.length > 0 ? args[0] : "stubs/host/spcore-host.properties");
        }
        catch (Exception e)
        {
            System.err.println("SP-Core driver did not start: " + e);
            System.exit(1);
            return;
        }
        Runtime.getRuntime().addShutdownHook(new Thread(driver::stop, "SpCoreDriver-stop"));
    }

    /** Reads the settings, builds the globals on their H2 database and runs the driver; on failure closes the database and throws. */
    public static SpCoreDriver start(String settingsPath) throws Exception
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
        SpCoreDriver driver = new SpCoreDriver();
        try
        {
            driver.run(daemonGlobals, new ThreadGroup("SpCoreDriver"));
        }
        catch (Exception e)
        {
            dbMgr.getSessionFactory().close();
            throw e;
        }
        return driver;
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
        return daemonConfig;
    }
}
