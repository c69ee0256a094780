package z9.drivers.spcore;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;

import z9.config.SpCoreDriverConfig;
import z9.config.SpCoreEmbeddedConfig;
import z9.drivers.ProcessListener;
import z9.om.dev.DevMod;
import z9.util.NullSafe;
import z9.util.UnobfuscatedLoggerFactory;

/**
 * Runs the SP-Core controller software as a child process in its own directory. The embedded config goes to the
 * process as a properties file in that directory, named by the environment variable SPCORE_EMBEDDED_CONFIG. The
 * process's output (stdout and stderr) is logged line by line with the log prefix, and its exit is reported to the
 * listener once. One start per instance; a restart takes a new instance.
 */
public class SpCoreEmbedded
{
    private static final Logger logger = UnobfuscatedLoggerFactory.getLogger(SpCoreEmbedded.class,
        "z9.drivers.spcore", "SpCoreEmbedded");

    public static final DevMod DEFAULT_SPCORE_EMBEDDED_DEVMOD = DevMod.IO_CONTROLLER_Z9_SPCORE;
    /** A process ended by {@link #stop} with SIGTERM exits with 143 (128 + 15), which is normal. */
    public static final boolean EXIT_CODE_SIGTERM_EXPECTED = true;

    static final String CONFIG_FILE_NAME = "spcore-embedded.properties";
    private static final String CONFIG_ENV = "SPCORE_EMBEDDED_CONFIG";
    /** The embedded database: this file and its companions (journal, WAL …). */
    private static final String DB_FILE_PREFIX = "spcore.db";
    private static final long TERM_WAIT_SECONDS = 5L;
    private static final long KILL_WAIT_SECONDS = 5L;

    private final ThreadGroup threadGroup;
    @NonNull
    private final String logPrefix;
    private final ProcessListener listener;
    private final int listenPort;
    private final String cmd;
    private final File dir;
    private final boolean dbFileDelete;
    private final SpCoreEmbeddedConfig config;

    private volatile boolean stopping;
    private Process process;
    private Thread watcher;

    /**
     * @param perController one instance per controller: it runs in a subdirectory of {@code dir} named by the
     *        controller's id, so that instances of the same model do not share a database
     * @param listenPort the driver's port the embedded controller connects to
     */
    public SpCoreEmbedded(@NonNull ThreadGroup threadGroup, @CheckForNull String logPrefix, boolean perController,
        @NonNull ProcessListener listener, int listenPort, @NonNull String cmd, @NonNull String dir, boolean dbFileDelete,
        @NonNull SpCoreEmbeddedConfig config)
    {
        this.threadGroup = threadGroup;
        this.logPrefix = logPrefix == null ? "" : logPrefix;
        this.listener = listener;
        this.listenPort = listenPort;
        this.cmd = cmd;
        String id = config.getId();
        this.dir = perController && !NullSafe.isNullOrBlank(id) ? new File(dir, id.replaceAll("[^A-Za-z0-9._-]", "_"))
            : new File(dir);
        this.dbFileDelete = dbFileDelete;
        this.config = config;
    }

    /**
     * The single instance for the whole driver, from the driver config (its embedded dir and DevMod already set).
     */
    public SpCoreEmbedded(@NonNull ThreadGroup threadGroup, @CheckForNull String logPrefix,
        @NonNull ProcessListener listener, @NonNull SpCoreDriverConfig driverConfig)
    {
        this(threadGroup, logPrefix, false, listener, driverConfig.getListenPort(),
            driverConfig.getEmbeddedCmd() != null ? driverConfig.getEmbeddedCmd()
                : DEFAULT_SPCORE_EMBEDDED_CMD(driverConfig.getEmbeddedConfig().getSpCoreDevMod()),
            driverConfig.getEmbeddedDir() != null ? driverConfig.getEmbeddedDir()
                : DEFAULT_SPCORE_EMBEDDED_DIR(driverConfig.getEmbeddedConfig().getSpCoreDevMod()),
            driverConfig.isEmbeddedDbFileDelete(), driverConfig.getEmbeddedConfig());
    }

    /** The controller software, started in the embedded directory; the model comes with the config. */
    @NonNull
    public static String DEFAULT_SPCORE_EMBEDDED_CMD(@CheckForNull DevMod devMod)
    {
        return "./spcore";
    }

    /** One directory per model, below the working directory. */
    @NonNull
    public static String DEFAULT_SPCORE_EMBEDDED_DIR(@CheckForNull DevMod devMod)
    {
        DevMod mod = devMod == null ? DEFAULT_SPCORE_EMBEDDED_DEVMOD : devMod;
        return "spcore-embedded" + File.separator + mod.name().toLowerCase(Locale.ROOT);
    }

    public synchronized void start() throws Exception
    {
        if (process != null || stopping)
        {
            throw new IllegalStateException("SpCoreEmbedded can be started once, and not after stop");
        }
        Files.createDirectories(dir.toPath());
        if (dbFileDelete)
        {
            deleteDbFiles();
        }
        File configFile = writeConfigFile();
        ProcessBuilder pb = new ProcessBuilder(command(cmd)).directory(dir).redirectErrorStream(true);
        pb.environment().put(CONFIG_ENV, configFile.getAbsolutePath());
        logger.info(logPrefix + "starting " + cmd + " in " + dir.getAbsolutePath());
        Process started = pb.start();
        process = started;
        started.getOutputStream().close();
        Thread pump = new Thread(threadGroup, () -> pumpOutput(started), "SpCoreEmbedded output");
        pump.setDaemon(true);
        pump.start();
        watcher = new Thread(threadGroup, () -> watch(started, pump), "SpCoreEmbedded watcher");
        watcher.setDaemon(true);
        watcher.start();
    }

    /**
     * Ends the process: SIGTERM, then after a few seconds by force. Safe to call more than once, and before start.
     */
    public void stop()
    {
        Process p;
        Thread w;
        synchronized (this)
        {
            stopping = true;
            p = process;
            w = watcher;
        }
        if (p == null)
        {
            return;
        }
        try
        {
            if (p.isAlive())
            {
                logger.info(logPrefix + "stopping process");
                p.destroy();
                if (!p.waitFor(TERM_WAIT_SECONDS, TimeUnit.SECONDS))
                {
                    logger.warn(logPrefix + "process did not end after SIGTERM, killing it");
                    p.destroyForcibly();
                    p.waitFor(KILL_WAIT_SECONDS, TimeUnit.SECONDS);
                }
            }
            if (w != null && w != Thread.currentThread())
            {
                w.join(TimeUnit.SECONDS.toMillis(KILL_WAIT_SECONDS));
            }
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }

    @NonNull
    private static List<String> command(@NonNull String cmd)
    {
        return Arrays.asList(cmd.trim().split("\\s+"));
    }

    private void deleteDbFiles() throws IOException
    {
        File[] files = dir.listFiles((d, name) -> name.startsWith(DB_FILE_PREFIX));
        if (files == null)
        {
            return;
        }
        for (File f : files)
        {
            logger.info(logPrefix + "deleting embedded database file " + f.getName());
            Files.deleteIfExists(f.toPath());
        }
    }

    /** Readable by the owner only where the file system allows it: it holds passwords. */
    @NonNull
    private File writeConfigFile() throws IOException
    {
        Properties p = new Properties();
        put(p, "spCoreDevMod", config.getSpCoreDevMod() == null ? null : config.getSpCoreDevMod().name());
        put(p, "id", config.getId());
        put(p, "password", config.getPassword());
        put(p, "deleteDbOnce", config.getDeleteDbOnce() == null ? null : config.getDeleteDbOnce().toString());
        put(p, "hostDriverMqttPassword", config.getHostDriverMqttPassword());
        put(p, "hostDriverAddress", "127.0.0.1");
        put(p, "hostDriverPort", Integer.toString(listenPort));
        File f = new File(dir, CONFIG_FILE_NAME);
        Files.deleteIfExists(f.toPath());
        try
        {
            Files.createFile(f.toPath(),
                PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
        }
        catch (UnsupportedOperationException e)
        {
            Files.createFile(f.toPath());
        }
        try (OutputStream out = Files.newOutputStream(f.toPath()))
        {
            p.store(out, null);
        }
        return f;
    }

    private static void put(@NonNull Properties p, @NonNull String key, @CheckForNull String value)
    {
        if (value != null)
        {
            p.setProperty(key, value);
        }
    }

    private void pumpOutput(@NonNull Process p)
    {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8)))
        {
            String line;
            while ((line = in.readLine()) != null)
            {
                logger.info(logPrefix + line);
            }
        }
        catch (IOException e)
        {
            if (logger.isDebugEnabled())
            {
                logger.debug(logPrefix + "output: " + e);
            }
        }
    }

    private void watch(@NonNull Process p, @NonNull Thread pump)
    {
        int exitCode;
        while (true)
        {
            try
            {
                exitCode = p.waitFor();
                // Let the last output lines reach the log before the exit is reported.
                pump.join(TimeUnit.SECONDS.toMillis(1));
                break;
            }
            catch (InterruptedException e)
            {
                // Only the end of the process ends the watch.
            }
        }
        logger.info(logPrefix + "process exited: exitCode=" + exitCode + " stopping=" + stopping);
        listener.onProcessExit(stopping, exitCode);
    }
}
