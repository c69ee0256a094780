// Stand-in for the platform's z9.drivers.ipchttp.IpcHttpPublisher (the platform can't be had).
package z9.drivers.ipchttp;

import io.javalin.Javalin;
import io.javalin.http.Handler;
import io.javalin.http.HandlerType;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import z9.daemon.Z9DaemonGlobals;
import z9.drivers.DriverBase;

/**
 * The driver that serves other drivers' HTTP endpoints to the daemon's other processes: an HTTP server on the
 * loopback address, port from the daemon's settings (0, the default, picks a free one).
 */
public class IpcHttpPublisher extends DriverBase
{
    private static final Logger logger = LogManager.getLogger(IpcHttpPublisher.class);

    private volatile Javalin app;

    public IpcHttpPublisher()
    {
        super(logger);
    }

    @Override
    public void run(Z9DaemonGlobals daemonGlobals, ThreadGroup threadGroup)
    {
        this.daemonGlobals = daemonGlobals;
        Integer port = daemonGlobals.daemonConfig.getIpcHttpPort();
        app = Javalin.create().start("127.0.0.1", port == null ? 0 : port);
        logger.info("IpcHttpPublisher listening on 127.0.0.1:" + app.port());
    }

    @Override
    public void stop()
    {
        Javalin a = app;
        app = null;
        if (a != null)
            a.stop();
    }

    public int port()
    {
        return app.port();
    }

    public void register(HandlerType handlerType, String path, Handler handler)
    {
        Javalin a = app;
        if (a == null)
            throw new IllegalStateException("IpcHttpPublisher is not running");
        a.addHttpHandler(handlerType, path, handler);
        logger.info("registered " + handlerType + " " + path);
    }
}
