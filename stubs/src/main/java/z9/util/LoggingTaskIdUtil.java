// Stand-in for the platform's z9.util.LoggingTaskIdUtil (the platform can't be had).
package z9.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

public final class LoggingTaskIdUtil
{
    private static final String TASK_ID = computeTaskId();

    private LoggingTaskIdUtil()
    {
    }

    /** The id of this daemon instance in a cluster: "pid@host", or the z9.taskId system property when set. */
    public static String getTaskId()
    {
        return TASK_ID;
    }

    private static String computeTaskId()
    {
        String configured = System.getProperty("z9.taskId");
        if (!NullSafe.isNullOrBlank(configured))
            return configured;
        String host;
        try
        {
            host = InetAddress.getLocalHost().getHostName();
        }
        catch (UnknownHostException e)
        {
            host = "localhost";
        }
        return ProcessHandle.current().pid() + "@" + host;
    }
}
