package z9.drivers.spcore;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import io.javalin.http.Context;
import io.javalin.http.Handler;
import io.javalin.http.HandlerType;
import io.javalin.http.HttpStatus;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.apache.logging.log4j.Logger;
import org.hibernate.Session;

import z9.daemon.Z9DaemonGlobals;
import z9.drivers.DriverContainer;
import z9.drivers.ipchttp.IpcHttpPublisher;
import z9.om.dev.types.Controller;
import z9.spcore.proto.SpCoreProto;
import z9.util.UnobfuscatedLoggerFactory;

/**
 * Registers the SP-Core endpoints on the hub's shared
 * {@link IpcHttpPublisher}.
 *
 * <p>Each request names a controller by {@code unid}; this class loads the
 * controller and delegates to {@link SpCoreDriver#prePullFile},
 * {@link SpCoreDriver#pullFile} or {@link SpCoreDriver#pullHttpStream}.
 *
 * <p><b>Ordering.</b> If no {@link IpcHttpPublisher} driver is present at
 * all, nothing is registered. If one is present and already started, the
 * routes are registered immediately; if it is present but not yet started,
 * a small daemon thread waits for it to start and then registers.
 *
 * <p><b>Wire protocol.</b>
 *
 * <ul>
 *   <li>{@code POST /ipchttp/spcore/prePullFile?unid=&fileCategory=} &mdash;
 *       asks the driver to pre pull the given file category of the
 *       controller. On success, the reply is the empty 200; an unknown
 *       controller gives 404, a driver failure 503.</li>
 *
 *   <li>{@code GET /ipchttp/spcore/pullFile?unid=&fileCategory=&filename=
 *       &contentType=} &mdash; {@code pullFile} with streaming delivery:
 *       each chunk is written to the response as it arrives.
 *       {@code contentType} is optional and, when given, becomes the
 *       response's content type.</li>
 *
 *   <li>{@code POST /ipchttp/spcore/proxy?unid=&method=&path=} &mdash; the
 *       response is streamed as received, per chunk. Original request
 *       headers travel with the {@code X-Ipchttp-Orig-Header-*} prefix;
 *       the request body, if not empty, is passed on.</li>
 * </ul>
 */
public final class SpCoreIpcHttpEndpoints
{
	private static final Logger logger = UnobfuscatedLoggerFactory.getLogger(SpCoreIpcHttpEndpoints.class, "z9.drivers.spcore", "SpCoreIpcHttpEndpoints");

	private static final String PATH_PRE_PULL_FILE = "/ipchttp/spcore/prePullFile";
	private static final String PATH_PULL_FILE = "/ipchttp/spcore/pullFile";
	private static final String PATH_PROXY = "/ipchttp/spcore/proxy";

	/** Header prefix for the ORIGINAL (proxied) request headers. */
	private static final String HEADER_PREFIX_ORIG = "X-Ipchttp-Orig-Header-";

	/** How long the deferred registration thread waits for the
	 *  {@link IpcHttpPublisher} driver to start before giving up. */
	static final long PUBLISHER_WAIT_MILLIS = 150_000L;
	private static final long PUBLISHER_POLL_MILLIS = 500L;

	private SpCoreIpcHttpEndpoints()
	{
	}

	/** Registers the endpoints on the hub's {@link IpcHttpPublisher}. If it is
	 *  already started this registers immediately on the calling thread; if
	 *  it is present but not started, a small daemon thread in
	 *  {@code threadGroup} waits for it and then registers. The returned
	 *  thread is that deferred registrar, or {@code null} if registration
	 *  happened inline or was skipped because no publisher is present.
	 *
	 *  <p>The deferred thread is bounded: it stops early once this driver is
	 *  {@code stopping}, and gives up after {@link #PUBLISHER_WAIT_MILLIS}. */
	@CheckForNull
	public static Thread register (@NonNull Z9DaemonGlobals daemonGlobals, @NonNull SpCoreDriver spCoreDriver,
			@NonNull ThreadGroup threadGroup, @NonNull BooleanSupplier stopping)
	{
		// A null container means no publisher exists in this deployment at all; that case returns
		// without starting a waiter.
		DriverContainer container = daemonGlobals.driverContainers.find(IpcHttpPublisher.class);
		if (container == null)
		{
			// No IpcHttp driver instance present at all.
			logger.info("register: no IpcHttpPublisher present; skipping (monolith deployment)");
			return null;
		}

		// getDriver() is null until the publisher has started, so a non-null driver lets the
		// routes be registered on the calling thread.
		IpcHttpPublisher publisher = (IpcHttpPublisher) container.getDriver();
		if (publisher != null)
		{
			registerOn(publisher::register, daemonGlobals, spCoreDriver);
			logger.info("register: SP-Core IpcHttp endpoints registered");
			return null;
		}

		// Re-reads the container on every poll and binds the registrar to the publisher instance
		// seen started at that moment.
		Supplier<EndpointRegistrar> startedRegistrar = () ->
		{
			IpcHttpPublisher started = (IpcHttpPublisher) container.getDriver();
			return started == null ? null : started::register;
		};
		return registerWhenStarted(threadGroup, startedRegistrar, stopping,
				registrar -> registerOn(registrar, daemonGlobals, spCoreDriver),
				PUBLISHER_WAIT_MILLIS, PUBLISHER_POLL_MILLIS);
	}

	/** Starts a daemon thread (named {@code SpCoreIpcHttpEndpoints-register},
	 *  in {@code threadGroup}) that polls {@code startedRegistrar} every
	 *  {@code pollMillis} until it yields a {@link EndpointRegistrar}, then
	 *  hands that registrar to {@code registerAll}. Stops early if
	 *  {@code stopping} becomes true; gives up after {@code waitMillis}. */
	@NonNull
	static Thread registerWhenStarted (@NonNull ThreadGroup threadGroup,
			@NonNull Supplier<EndpointRegistrar> startedRegistrar,
			@NonNull BooleanSupplier stopping,
			@NonNull Consumer<EndpointRegistrar> registerAll, long waitMillis, long pollMillis)
	{
		Thread waiter = new Thread (threadGroup, () ->
		{
			// The wait is measured from when the thread runs, not from the call to register. With
			// the defaults, 150000 ms at 500 ms per poll gives about 300 polls.
			long deadline = System.currentTimeMillis () + waitMillis;
			while (true)
			{
				// Checked before every poll, so a stopping driver never registers, even if the
				// publisher has meanwhile started.
				if (stopping.getAsBoolean())
				{
					logger.info ("register: SP-Core driver stopping; SP-Core IpcHttp endpoints not registered");
					return;
				}
				EndpointRegistrar registrar = startedRegistrar.get ();
				if (registrar != null)
				{
					registerAll.accept (registrar);
					logger.info ("register: SP-Core IpcHttp endpoints registered once IpcHttpPublisher had started");
					return;
				}
				// The deadline is checked only after a poll, so at least one poll happens even
				// when waitMillis is 0.
				if (System.currentTimeMillis () >= deadline)
				{
					logger.warn ("register: IpcHttpPublisher did not start within "
							+ (waitMillis / 1000L) + "s; SP-Core IpcHttp endpoints not registered, "
							+ "so peers cannot reach this instance's controllers");
					return;
				}
				try
				{
					Thread.sleep (pollMillis);
				}
				catch (InterruptedException e)
				{
					// Keeps the interrupt flag set; an interrupted waiter gives up without
					// registering.
					Thread.currentThread ().interrupt ();
					return;
				}
			}
		}, "SpCoreIpcHttpEndpoints-register");
		// Daemon, so a waiter still polling does not keep the JVM alive.
		waiter.setDaemon (true);
		waiter.start ();
		return waiter;
	}

	/** Registers the endpoints on any {@link EndpointRegistrar} (the
	 *  production binding is {@code publisher::register}). */
	public static void registerOn (@NonNull EndpointRegistrar registrar,
			@NonNull Z9DaemonGlobals daemonGlobals, @NonNull SpCoreDriver spCoreDriver)
	{
		registrar.add (HandlerType.POST, PATH_PRE_PULL_FILE,
				ctx -> handlePrePullFile (daemonGlobals, spCoreDriver, ctx));
		registrar.add (HandlerType.GET, PATH_PULL_FILE,
				ctx -> handlePullFile (daemonGlobals, spCoreDriver, ctx));
		registrar.add (HandlerType.POST, PATH_PROXY,
				ctx -> handleProxy (daemonGlobals, spCoreDriver, ctx));
	}

	/** The slice of the publisher's API this class needs. */
	@FunctionalInterface
	public interface EndpointRegistrar
	{
		void add (@NonNull HandlerType type, @NonNull String path, @NonNull Handler handler);
	}

	// ---------------------------------------------------------------------
	// handlers
	// ---------------------------------------------------------------------

	private static void handlePrePullFile (Z9DaemonGlobals daemonGlobals, SpCoreDriver spCoreDriver, Context ctx)
			throws Exception
	{
		// A missing or non-numeric unid, or a fileCategory that is missing or not a FileCategory
		// name, throws out of the handler before any status is set here.
		int unid = Integer.parseInt (ctx.queryParam ("unid"));
		SpCoreProto.FileCategory fileCategory = SpCoreProto.FileCategory.valueOf (ctx.queryParam ("fileCategory"));

		Controller controller = loadController(daemonGlobals, unid);
		if (controller == null)
		{
			ctx.status (HttpStatus.NOT_FOUND).result ("controller unid=" + unid + " not found");
			return;
		}
		try
		{
			spCoreDriver.prePullFile (controller, fileCategory);
			// Success is an explicit 200 with an empty body.
			ctx.status (HttpStatus.OK);
		}
		catch (Exception e)
		{
			logger.warn ("prePullFile unid=" + unid + ": " + e);
			// Any driver exception becomes 503, with the exception's text as the body.
			ctx.status (HttpStatus.SERVICE_UNAVAILABLE).result (e.toString ());
		}
	}

	private static void handlePullFile (Z9DaemonGlobals daemonGlobals, SpCoreDriver spCoreDriver, Context ctx)
			throws Exception
	{
		int unid = Integer.parseInt (ctx.queryParam ("unid"));
		SpCoreProto.FileCategory fileCategory = SpCoreProto.FileCategory.valueOf (ctx.queryParam ("fileCategory"));
		String filename = ctx.queryParam ("filename");
		String contentType = ctx.queryParam ("contentType");
		// Checked after unid and fileCategory are parsed, so a bad unid or category fails first.
		if (filename == null)
		{
			ctx.status (HttpStatus.BAD_REQUEST).result ("missing filename");
			return;
		}

		Controller controller = loadController(daemonGlobals, unid);
		if (controller == null)
		{
			ctx.status (HttpStatus.NOT_FOUND).result ("controller unid=" + unid + " not found");
			return;
		}

		// Set before the output stream is obtained and written, since headers cannot change once
		// the response is committed.
		if (contentType != null)
		{
			ctx.contentType (contentType);
		}

		// Bytes go straight to the servlet stream, not through ctx.result, so each chunk reaches
		// the client as it is written.
		OutputStream out = ctx.res ().getOutputStream ();
		StreamingFileDestination destination = new StreamingFileDestination (ctx.res (), out, "[unid=" + unid + "] ");
		try
		{
			// pullFile may keep delivering through the destination's callbacks after it returns; a
			// normal return is followed by awaitCompletion below.
			spCoreDriver.pullFile (controller, fileCategory, filename, destination);
		}
		catch (Exception e)
		{
			logger.warn ("pullFile unid=" + unid + ": " + e);
			// Once any bytes are committed the status can no longer change, and the client sees a
			// truncated body instead. Set before failFromCaller, whose close commits the response.
			if (!ctx.res ().isCommitted ())
			{
				ctx.status (HttpStatus.SERVICE_UNAVAILABLE);
			}
			destination.failFromCaller();
			return;
		}
		// Holds the request thread until onEof, onException or failFromCaller has run, so the
		// response is not completed while chunks are still being written.
		destination.awaitCompletion ();
	}

	private static void handleProxy (Z9DaemonGlobals daemonGlobals, SpCoreDriver spCoreDriver, Context ctx)
			throws Exception
	{
		int unid = Integer.parseInt (ctx.queryParam ("unid"));
		String method = ctx.queryParam ("method");
		String path = ctx.queryParam ("path");
		if (method == null || path == null)
		{
			ctx.status (HttpStatus.BAD_REQUEST).result ("missing method or path");
			return;
		}

		Controller controller = loadController(daemonGlobals, unid);
        if (controller == null)
        {
            ctx.status (HttpStatus.NOT_FOUND).result ("controller unid=" + unid + " not found");
            return;
        }

		// Original request headers travel prefixed (see HEADER_PREFIX_ORIG).
		Map<String, List<String>> origHeaders = new HashMap<> ();
		// headerMap gives one value per name. The prefix match is case-sensitive, and the name
		// after the prefix is passed on as it stands.
		for (Map.Entry<String, String> e : ctx.headerMap ().entrySet ())
		{
			if (e.getKey ().startsWith (HEADER_PREFIX_ORIG))
			{
				String origName = e.getKey ().substring (HEADER_PREFIX_ORIG.length ());
				// Values are split on every comma without trimming: "a, b" becomes ["a", " b"].
				origHeaders.put (origName, new ArrayList<> (Arrays.asList (e.getValue ().split (","))));
			}
		}
		byte[] bodyBytes = ctx.bodyAsBytes ();
		// An empty body is passed on as null, not as a zero-length array.
		byte[] requestBodyBytes = bodyBytes.length == 0 ? null : bodyBytes;

		HttpServletResponse servletResponse = ctx.res ();
		OutputStream out = servletResponse.getOutputStream ();
		// The destination gets the servlet response as well as the stream, so it can apply the
		// upstream status and headers before the body.
		StreamingProxyDestination destination = new StreamingProxyDestination (servletResponse, out, "[unid=" + unid + "] ");
		try
		{
			spCoreDriver.pullHttpStream (controller, method, path, origHeaders, requestBodyBytes, destination);
		}
		catch (Exception e)
		{
			logger.warn ("pullHttpStream unid=" + unid + ": " + e);
			if (!servletResponse.isCommitted ())
			{
				ctx.status (HttpStatus.SERVICE_UNAVAILABLE);
			}
			destination.failFromCaller();
			return;
		}
		destination.awaitCompletion();
	}

	private static Controller loadController (Z9DaemonGlobals daemonGlobals, int unid)
	{
		// The session is closed in finally, so the returned controller is detached and its lazily
		// loaded associations cannot be fetched later. session.get returns null for an unknown
		// unid, which the handlers turn into 404.
		Session session = daemonGlobals.dbMgr.getSessionFactory().openSession ();
		try
		{
			return session.get (Controller.class, unid);
		}
		finally
		{
			session.close();
		}
	}

	/**
	 * A 500 can still be sent only while nothing has been committed; after that the response can
	 * only be closed truncated. sendError commits the response, so a flush and close after it only
	 * end it.
	 */
	private static void sendErrorIfUncommitted (HttpServletResponse servletResponse, Exception e)
	{
		try
		{
			if (!servletResponse.isCommitted ())
			{
				servletResponse.sendError (HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.toString ());
			}
		}
		catch (Exception ignore)
		{
		}
	}

	/**
	 * Writes the pulled file bytes directly to the response output stream
	 * as they arrive, and signals completion once the pull has ended with
	 * EOF or an error.
	 */
	private static class StreamingFileDestination implements SpCoreDriver.PullFileDestination
	{
		private final HttpServletResponse servletResponse;
		private final OutputStream out;
		private final String logPrefix;
		/**
		 * done is guarded by doneLock because the callbacks may run on a driver thread while
		 * awaitCompletion waits on the request thread.
		 */
		private final Object doneLock = new Object ();
		private boolean done = false;

		StreamingFileDestination (HttpServletResponse servletResponse, OutputStream out, String logPrefix)
		{
			this.servletResponse = servletResponse;
			this.out = out;
			this.logPrefix = logPrefix;
		}

		@Override
		public void onBytes (byte[] bytes, long offset) throws IOException
		{
			// offset is not used; chunks are written in the order they arrive.
			out.write (bytes);
		}

		@Override
		public void onEof ()
		{
			// Close errors are swallowed so that signalDone always runs; otherwise awaitCompletion
			// would never return.
			try
			{
				out.flush ();
				out.close ();
			}
			catch (Exception ignore)
			{
			}
			signalDone ();
		}

		@Override
		public void onException (Exception e)
		{
			logger.info (logPrefix + "onException: " + e);
			sendErrorIfUncommitted (servletResponse, e);
			try
			{
				out.flush ();
				out.close ();
			}
			catch (Exception ignore)
			{
			}
			signalDone ();
		}

		/** Called when {@code pullFile} itself threw: closes the stream and
		 *  releases any waiter. */
		void failFromCaller ()
		{
			// Unlike onEof, this does not flush before closing.
			try
			{
				out.close ();
			}
			catch (Exception ignore)
			{
			}
			signalDone ();
		}

		/** Blocks the request handler thread until the pull has ended. */
		void awaitCompletion () throws InterruptedException
		{
			synchronized (doneLock)
			{
				// done never goes back to false, so a signal sent before awaitCompletion starts is
				// not lost; the loop also covers spurious wakeups.
				while (!done)
				{
					doneLock.wait ();
				}
			}
		}

		private void signalDone ()
		{
			synchronized (doneLock)
			{
				done = true;
				doneLock.notifyAll ();
			}
		}
	}

	/**
	 * Streams a http proxied request's response.
	 */
	private static class StreamingProxyDestination implements SpCoreDriver.PullStreamDestination
	{
		/** Pseudo-header carrying the upstream status line,
		 *  e.g. {@code HTTP/1.1 201 Created}. */
		private static final String STATUS_PSEUDO_HEADER = ":Status-Line";

		private final HttpServletResponse servletResponse;
		private final OutputStream out;
		private final String logPrefix;
		private final Object doneLock = new Object ();
		private boolean done = false;
		/**
		 * Serves only as a "body started" flag; it counts bytes, not chunks.
		 */
		private int bytesWritten = 0;

		StreamingProxyDestination (HttpServletResponse servletResponse, OutputStream out, String logPrefix)
		{
			this.servletResponse = servletResponse;
			this.out = out;
			this.logPrefix = logPrefix;
		}

		@Override
		public void onBytes (byte[] bytes, Map<String, String> keyValuePairs) throws IOException
		{
			// Headers are applied only before any body bytes have been written.
			if (bytesWritten == 0 && keyValuePairs != null)
			{
				applyHeaders (keyValuePairs);
			}
			out.write (bytes);
			// A zero-length chunk leaves this at 0, so headers on the next chunk are applied as
			// well and may override those already set.
			bytesWritten += bytes.length;
		}

		@Override
		public void onEof ()
		{
			try
			{
				out.flush ();
				out.close ();
			}
			catch (Exception ignore)
			{
			}
			signalDone ();
		}

		@Override
		public void onException (Exception e)
		{
			logger.info (logPrefix + "onException: " + e);
			sendErrorIfUncommitted (servletResponse, e);
			try
			{
				out.flush ();
				out.close ();
			}
			catch (Exception ignore)
			{
			}
			signalDone ();
		}

		/** Called when {@code pullHttpStream} itself threw: closes the stream
		 *  and releases any waiter. */
		void failFromCaller ()
		{
			try
			{
				out.close ();
			}
			catch (Exception ignore)
			{
			}
			signalDone ();
		}

		void awaitCompletion () throws InterruptedException
		{
			synchronized (doneLock)
			{
				while (!done)
				{
					doneLock.wait ();
				}
			}
		}

		private void applyHeaders (Map<String, String> keyValuePairs)
		{
			// Connection is not copied; Content-Type, Content-Length and the
			// status pseudo-header are applied through the typed setters below.
			for (Map.Entry<String, String> e : keyValuePairs.entrySet ())
			{
				// Keys are compared case-sensitively: a lowercase "content-type" is copied by
				// setHeader rather than skipped. Connection is a hop-by-hop header in HTTP and is
				// not forwarded.
				String key = e.getKey ();
				if ("Connection".equals (key) || "Content-Type".equals (key)
						|| "Content-Length".equals (key) || STATUS_PSEUDO_HEADER.equals (key))
				{
					continue;
				}
				servletResponse.setHeader (key, e.getValue ());
			}
			String contentType = keyValuePairs.get ("Content-Type");
			if (contentType != null)
			{
				servletResponse.setContentType (contentType);
			}
			String contentLength = keyValuePairs.get ("Content-Length");
			if (contentLength != null)
			{
				try
				{
					// A value above Integer.MAX_VALUE also throws NumberFormatException here and
					// is skipped.
					servletResponse.setContentLength (Integer.parseInt (contentLength));
				}
				catch (NumberFormatException nfe)
				{
					// Malformed upstream value: leave framing to the server.
				}
			}
			String statusPseudo = keyValuePairs.get (STATUS_PSEUDO_HEADER);
			if (statusPseudo != null)
			{
				// "HTTP/1.1 201 Created" -> 201; the reason phrase is ignored.
				String[] parts = statusPseudo.split (" ", 3);
				// A status line without a space, such as "HTTP/1.1", yields one part and leaves
				// the status unchanged.
				if (parts.length >= 2)
				{
					try
					{
						servletResponse.setStatus (Integer.parseInt (parts[1]));
					}
					catch (NumberFormatException nfe)
					{
						// Malformed status line: keep the current status.
					}
				}
			}
		}

		private void signalDone ()
		{
			synchronized (doneLock)
			{
				done = true;
				doneLock.notifyAll ();
			}
		}
	}
}
