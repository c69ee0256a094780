// Stand-in for the platform's z9.util.Processes (the platform can't be had).
package z9.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Arrays;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

public final class Processes
{
    private Processes()
    {
    }

    /** The process ended with a non-zero exit code. */
    public static class ExitCodeException extends Exception
    {
        private static final long serialVersionUID = 1L;

        public ExitCodeException(String[] cmd, int exitCode, String stderr)
        {
            super("exit code " + exitCode + " from " + Arrays.toString(cmd) + (NullSafe.isNullOrBlank(stderr) ? "" : ": " + stderr.trim()));
        }
    }

    /** Runs cmd, logs its stdout and stderr lines at the given levels; throws on a non-zero exit. */
    public static void executeProcess(String[] cmd, Logger logger, Level stdoutLevel, Level stderrLevel, String logPrefix)
        throws IOException, InterruptedException, ExitCodeException
    {
        String[] out = run(cmd, logger, logPrefix);
        log(logger, stdoutLevel, logPrefix, out[0]);
        log(logger, stderrLevel, logPrefix, out[1]);
    }

    /** Runs cmd and returns its stdout; throws on a non-zero exit. */
    public static String executeProcessStringResult(String[] cmd, Logger logger, String logPrefix)
        throws IOException, InterruptedException, ExitCodeException
    {
        String[] out = run(cmd, logger, logPrefix);
        log(logger, Level.DEBUG, logPrefix, out[1]);
        return out[0];
    }

    private static String[] run(String[] cmd, Logger logger, String logPrefix)
        throws IOException, InterruptedException, ExitCodeException
    {
        if (logger.isDebugEnabled())
            logger.debug(logPrefix + "executing: " + Arrays.toString(cmd));
        Process process = new ProcessBuilder(cmd).start();
        process.getOutputStream().close();
        ByteArrayOutputStream stderr = new ByteArrayOutputStream();
        // stderr is drained on its own thread so that a full pipe can't block the process.
        Thread stderrReader = new Thread(() -> copy(process.getErrorStream(), stderr), "Processes-stderr");
        stderrReader.start();
        String stdout;
        try (InputStream in = process.getInputStream())
        {
            stdout = new String(in.readAllBytes(), Charset.defaultCharset());
        }
        int exitCode = process.waitFor();
        stderrReader.join();
        String stderrStr = new String(stderr.toByteArray(), Charset.defaultCharset());
        if (exitCode != 0)
            throw new ExitCodeException(cmd, exitCode, stderrStr);
        return new String[] { stdout, stderrStr };
    }

    private static void copy(InputStream in, ByteArrayOutputStream out)
    {
        try (InputStream i = in)
        {
            i.transferTo(out);
        }
        catch (IOException e)
        {
            // The process went away; what was read so far is kept.
        }
    }

    private static void log(Logger logger, Level level, String logPrefix, String text)
    {
        if (text.isEmpty() || !logger.isEnabled(level))
            return;
        for (String line : text.split("\\R"))
            logger.log(level, logPrefix + line);
    }
}
