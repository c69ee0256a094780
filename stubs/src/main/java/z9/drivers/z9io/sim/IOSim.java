// Stand-in for the platform's z9.drivers.z9io.sim.IOSim (the platform can't be had).
package z9.drivers.z9io.sim;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** A simulated I/O board: listens on its port while started, accepting and closing connections. */
public class IOSim
{
    private static final Logger logger = LogManager.getLogger(IOSim.class);

    private final ThreadGroup threadGroup;
    private final int port;
    private final IOSimPlan plan;
    private ServerSocket serverSocket;
    private Thread acceptThread;

    public IOSim(ThreadGroup threadGroup, int port, IOSimPlan plan)
    {
        this.threadGroup = threadGroup;
        this.port = port;
        this.plan = plan;
    }

    public synchronized void start() throws IOException
    {
        if (serverSocket != null)
            return;
        ServerSocket ss = new ServerSocket(port);
        serverSocket = ss;
        Thread t = new Thread(threadGroup, () ->
        {
            while (!ss.isClosed())
            {
                try (Socket s = ss.accept())
                {
                    logger.debug("IOSim: connection from " + s.getRemoteSocketAddress());
                }
                catch (IOException e)
                {
                    if (!ss.isClosed())
                        logger.warn("IOSim: " + e);
                }
            }
        }, "IOSim:" + port);
        t.setDaemon(true);
        t.start();
        acceptThread = t;
        logger.info("IOSim listening on port " + port + " with " + plan.getClass().getSimpleName());
    }

    /** Closes the port; with {@code wait}, returns once the accepting thread has ended. */
    public void shutdown(boolean wait)
    {
        Thread t;
        synchronized (this)
        {
            if (serverSocket == null)
                return;
            try
            {
                serverSocket.close();
            }
            catch (IOException e)
            {
                logger.warn("IOSim: " + e);
            }
            serverSocket = null;
            t = acceptThread;
            acceptThread = null;
        }
        if (wait)
        {
            try
            {
                t.join(5000);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        }
    }
}
