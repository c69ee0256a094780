/*
 * Exercises the SpCore driver's services end to end through an SpCoreDriverTestSupport harness:
 * each test registers controllers in the test database, starts the driver, and plays the
 * controller side through a ControllerPeer that connects, identifies and answers protobuf
 * messages. The IPC HTTP tests also start an IpcHttpPublisher and call it on its loopback port
 * through one shared HttpClient. Results are checked through HTTP status and body, DevStateRecord
 * comm states and Evt counts queried in a session, the distributed cache, and driver fields read
 * by name through the harness. setUp builds a fresh harness and account for each test, and
 * tearDown stops the fake secondary API, the driver with its pull delivery pool, and the publisher
 * before closing the harness.
 */
package z9.drivers.spcore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.protobuf.ByteString;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import z9.daemon.Z9Daemon;
import z9.daemon.Z9DaemonGlobals;
import z9.drivers.DriverContainer;
import z9.drivers.apisync.DriverManagedStateDistributor;
import z9.drivers.ipchttp.IpcHttpPublisher;
import z9.drivers.redis.DistributedCache;
import z9.om.Account;
import z9.om.dev.DevUse;
import z9.om.dev.state.CommState;
import z9.om.dev.state.DevAspect;
import z9.om.dev.state.DevStateRecord;
import z9.om.dev.types.Controller;
import z9.om.evt.EvtCode;
import z9.spcore.proto.SpCoreProto;
import z9.spcore.proto.SpCoreProto.SpCoreMessage;
import z9.spcore.proto.SpCoreProto.SpCoreMessage.Type;
import z9.spcore.proto.SpCoreProtoData.KeyValuePair;
import z9.util.LoggingTaskIdUtil;
import z9.webapp.servlets.spcore.SpCoreFileServiceFactory;

/** Issue 13, jobs 10-19: IPC HTTP endpoints, owner claims, offline sweep, takeover, health check, stats. */
class SpCoreDriverServicesTest
{
    /**
     * Password given to every controller the tests add and sent in every identification; the
     * takeover test checks the stored password is still this value afterwards.
     */
    private static final String PW = "secret";

    /**
     * Rebuilt in setUp for each test; it owns the daemon globals, thread group, database sessions
     * and driver that the helpers below use.
     */
    private SpCoreDriverTestSupport support;
    /**
     * Owner of every controller a test adds.
     */
    private Account account;
    /**
     * Set only by tests that start an IpcHttpPublisher; uri() reads its port, so it must be set
     * before any HTTP call, and tearDown stops it when non-null.
     */
    private DriverContainer publisher;
    /**
     * Fake HTTP API of a secondary controller, created only by the takeover test and stopped in
     * tearDown.
     */
    private HttpServer secondaryApi;
    /**
     * One client for all tests; each request gets its full URI from the current publisher's port.
     */
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    /**
     * A new harness and account per test keeps controllers, events and claims from leaking between
     * tests.
     */
    @BeforeEach
    void setUp() throws Exception
    {
        support = new SpCoreDriverTestSupport();
        account = support.addAccount();
    }

    @AfterEach
    void tearDown() throws Exception
    {
        // The fake secondary API is stopped with no grace delay.
        if (secondaryApi != null)
        {
            secondaryApi.stop(0);
        }
        // Null when the test never started the harness driver, as in the first IPC test, which
        // runs its own driver.
        SpCoreDriver driver = support.driver();
        if (driver != null)
        {
            // The pull delivery pool (pullFile, proxy) is left to lapse by the driver; end it so close() need not wait.
            driver.stop();
            ((ExecutorService) SpCoreDriverTestSupport.get(driver, "pullDeliveryExecutor")).shutdown();
        }
        // The publisher is stopped after the driver, whose endpoints it serves.
        if (publisher != null)
        {
            publisher.stop();
        }
        // Closed last, once everything using its globals has stopped.
        support.close();
    }

    // ---- jobs 10-13: IPC HTTP ----

    @Test
    void ipcEndpointsAreRegisteredOnceThePublisherHasStarted(@TempDir Path dir) throws Exception
    {
        // the daemon's globals as the host builds them, with the publisher's port set
        int port;
        // Binds an ephemeral loopback port only to learn a free number, then releases it so the
        // publisher can bind that port itself.
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            port = probe.getLocalPort();
        }
        // The in-memory H2 database is named after the port so each run gets its own;
        // spcore.listenPort=0 gives the driver an ephemeral listener while ipchttp.port pins the
        // publisher.
        Path settings = Files.writeString(dir.resolve("host.properties"),
                "db.url=jdbc:h2:mem:spcore-host-" + port + "\nspcore.listenPort=0\nipchttp.port=" + port + "\n");
        // Builds the globals from the properties file the way the host does, rather than through
        // the harness.
        Z9DaemonGlobals globals = Z9Daemon.globals(settings.toString());
        SpCoreDriver driver = new SpCoreDriver();
        try
        {
            // After the driver runs, the publisher's container is found among the globals' driver
            // containers; the test starts it itself and checks it took the configured port.
            driver.run_Licensed(globals, support.threadGroup);
            publisher = globals.driverContainers.find(IpcHttpPublisher.class);
            publisher.start(globals, support.threadGroup);
            assertEquals(port, ((IpcHttpPublisher) publisher.getDriver()).port());
            // Polled because the endpoints can answer only after the publisher is up; an unknown
            // unid must give 404 with exactly this body.
            SpCoreDriverTestSupport.awaitCondition("prePullFile answers for an unknown controller", () ->
            {
                HttpResponse<String> r = post("/ipchttp/spcore/prePullFile?unid=987654&fileCategory=FileCategory_BACKUP");
                return r.statusCode() == 404 && r.body().equals("controller unid=987654 not found");
            });
        }
        finally
        {
            // The driver and daemon globals are stopped even when an assertion fails; the
            // publisher field is left to tearDown.
            driver.stop();
            Z9Daemon.stop(globals);
        }
    }

    @Test
    void prePullFileAnswers200Or404Or503() throws Exception
    {
        // Registered for incoming connections but not connected until identified() below.
        Controller controller = support.addIncomingController(account, "00:1a:2b:3c:4d:01", PW);
        startWithPublisher();
        // Only diagnostics pulls are declared; backup pulls stay unsupported.
        identified(controller, SpCoreProto.ProtocolCapabilities.newBuilder().setSupportsPullDiagnostics(true));
        String query = "/ipchttp/spcore/prePullFile?unid=" + controller.getUnid() + "&fileCategory=";

        // A supported category answers 200 with an empty body.
        HttpResponse<String> ok = post(query + "FileCategory_DIAGNOSTICS");
        assertEquals(200, ok.statusCode());
        assertEquals("", ok.body());
        // An unsupported category answers 503, and the body names the missing capability flag.
        HttpResponse<String> unsupported = post(query + "FileCategory_BACKUP");
        assertEquals(503, unsupported.statusCode());
        assertTrue(unsupported.body().contains("!supportsPullBackup"), unsupported.body());
        // An unknown unid answers 404, while a known but unconnected controller answers 503.
        assertEquals(404, post("/ipchttp/spcore/prePullFile?unid=987654&fileCategory=FileCategory_BACKUP").statusCode());
        Controller offline = support.addIncomingController(account, "00:1a:2b:3c:4d:02", PW);
        assertEquals(503, post("/ipchttp/spcore/prePullFile?unid=" + offline.getUnid()
                + "&fileCategory=FileCategory_DIAGNOSTICS").statusCode());
    }

    @Test
    void pullFileStreamsTheChunksTheControllerSends() throws Exception
    {
        Controller controller = support.addIncomingController(account, "00:1a:2b:3c:4d:03", PW);
        startWithPublisher();
        // No pull capability flag is set, yet the pullFile requests below still get 200 and 500
        // from the controller's answers.
        SpCoreDriverTestSupport.ControllerPeer peer = identified(controller, SpCoreProto.ProtocolCapabilities.newBuilder());

        // Sent asynchronously because the response completes only after this thread has played the
        // controller's chunks; a blocking send would wait forever.
        CompletableFuture<HttpResponse<String>> response = HTTP.sendAsync(HttpRequest.newBuilder(uri(
                "/ipchttp/spcore/pullFile?unid=" + controller.getUnid()
                        + "&fileCategory=FileCategory_DIAGNOSTICS&filename=diag.txt&contentType=text/plain")).GET().build(),
                HttpResponse.BodyHandlers.ofString());
        // The driver asks for the named file from offset 0.
        SpCoreProto.PullFileChunkReq first = peer.await(Type.PULL_FILE_CHUNK_REQ).getPullFileChunkReq();
        assertEquals("diag.txt", first.getFilename());
        assertEquals(0, first.getOffset());
        peer.send(pullFileChunkResp(first.getRequestId(), "hello ", false));
        SpCoreProto.PullFileChunkReq second = peer.await(Type.PULL_FILE_CHUNK_REQ).getPullFileChunkReq();
        // The next offset is 6, the byte length of "hello ", so the driver advances by the bytes
        // received.
        assertEquals(6, second.getOffset());
        // eof=true on the second chunk ends the transfer, giving the body "hello world".
        peer.send(pullFileChunkResp(second.getRequestId(), "world", true));

        HttpResponse<String> r = response.get(SpCoreDriverTestSupport.TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
        assertEquals(200, r.statusCode());
        // The Content-Type header echoes the contentType query parameter.
        assertEquals("text/plain", r.headers().firstValue("Content-Type").orElse(null));
        assertEquals("hello world", r.body());
        // the controller fails the pull before its first chunk
        response = HTTP.sendAsync(HttpRequest.newBuilder(uri("/ipchttp/spcore/pullFile?unid=" + controller.getUnid()
                + "&fileCategory=FileCategory_DIAGNOSTICS&filename=gone.txt")).GET().build(),
                HttpResponse.BodyHandlers.ofString());
        // This request omits contentType; the controller answers it with an exception instead of
        // bytes.
        long failed = peer.await(Type.PULL_FILE_CHUNK_REQ).getPullFileChunkReq().getRequestId();
        // An exception with no chunk delivered turns into HTTP 500.
        peer.send(SpCoreMessage.newBuilder().setType(Type.PULL_FILE_CHUNK_RESP).setPullFileChunkResp(
                SpCoreProto.PullFileChunkResp.newBuilder().setRequestId(failed).setException("no such file")));
        assertEquals(500, response.get(SpCoreDriverTestSupport.TIMEOUT_MILLIS, TimeUnit.MILLISECONDS).statusCode());
        // Registered but never connected, so pullFile answers 503 via GET too.
        Controller offline = support.addIncomingController(account, "00:1a:2b:3c:4d:05", PW);
        assertEquals(503, HTTP.send(HttpRequest.newBuilder(uri("/ipchttp/spcore/pullFile?unid=" + offline.getUnid()
                + "&fileCategory=FileCategory_DIAGNOSTICS&filename=diag.txt")).GET().build(),
                HttpResponse.BodyHandlers.ofString()).statusCode());
    }

    @Test
    void proxyForwardsTheRequestAndReturnsTheControllersResponse() throws Exception
    {
        Controller controller = support.addIncomingController(account, "00:1a:2b:3c:4d:04", PW);
        startWithPublisher();
        // Reverse proxy support must be declared for the proxy endpoint to forward.
        SpCoreDriverTestSupport.ControllerPeer peer = identified(controller,
                SpCoreProto.ProtocolCapabilities.newBuilder().setSupportsReverseProxy(true));

        // The X-Ipchttp-Orig-Header- prefix marks a header of the original request; the driver
        // passes it on as the pair Accept=application/json.
        CompletableFuture<HttpResponse<String>> response = HTTP.sendAsync(HttpRequest.newBuilder(uri(
                "/ipchttp/spcore/proxy?unid=" + controller.getUnid() + "&method=POST&path=/v1/things"))
                .header("X-Ipchttp-Orig-Header-Accept", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString("{\"a\":1}")).build(), HttpResponse.BodyHandlers.ofString());
        // The request opens a push stream whose category follows method=POST and whose path is the
        // path parameter.
        SpCoreProto.PushStreamControl push = peer.await(Type.PUSH_STREAM_CONTROL).getPushStreamControl();
        assertEquals(SpCoreProto.StreamCategory.StreamCategory_HTTP_POST, push.getCategory());
        assertEquals("/v1/things", push.getPath());
        assertEquals("Accept=application/json", push.getKeyValuePairs(0).getKeyStr() + "=" + push.getKeyValuePairs(0).getValueStr());
        // The whole body arrives in one chunk flagged eof.
        SpCoreProto.StreamChunk body = peer.await(Type.STREAM_CHUNK).getStreamChunk();
        assertEquals("{\"a\":1}", body.getBytes().toStringUtf8());
        assertTrue(body.getEof());
        // Acknowledging the chunk by stream id and sequence number lets the driver go on to open
        // the response stream.
        peer.send(SpCoreMessage.newBuilder().setType(Type.STREAM_CHUNK_RESP).setStreamChunkResp(
                SpCoreProto.StreamChunkResp.newBuilder().setStreamId(push.getStreamId()).setSequenceNo(body.getSequenceNo())));
        // The response stream uses the pull stream id announced in the push control and asks for
        // continuous flow.
        SpCoreProto.PullStreamControl pull = peer.await(Type.PULL_STREAM_CONTROL).getPullStreamControl();
        assertEquals(push.getPullStreamId(), pull.getStreamId());
        assertEquals(SpCoreProto.StreamFlowControl.StreamFlowControl_START_CONTINUOUS, pull.getFlowControl());
        // The first response chunk carries the body and the response head: the ":Status-Line" pair
        // gives status 201 and the other pairs become response headers.
        peer.send(SpCoreMessage.newBuilder().setType(Type.STREAM_CHUNK).setStreamChunk(SpCoreProto.StreamChunk.newBuilder()
                .setStreamId(pull.getStreamId()).setSequenceNo(0).setBytes(ByteString.copyFromUtf8("{\"id\":7}"))
                .addKeyValuePairs(kvp(":Status-Line", "HTTP/1.1 201 Created"))
                .addKeyValuePairs(kvp("Content-Type", "application/json"))
                .addKeyValuePairs(kvp("X-Thing", "seven"))));
        // An empty chunk with sequence 1 and eof completes the response.
        peer.send(SpCoreMessage.newBuilder().setType(Type.STREAM_CHUNK).setStreamChunk(SpCoreProto.StreamChunk.newBuilder()
                .setStreamId(pull.getStreamId()).setSequenceNo(1).setEof(true)));

        HttpResponse<String> r = response.get(SpCoreDriverTestSupport.TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
        assertEquals(201, r.statusCode());
        assertEquals("application/json", r.headers().firstValue("Content-Type").orElse(null));
        assertEquals("seven", r.headers().firstValue("X-Thing").orElse(null));
        assertEquals("{\"id\":7}", r.body());
        // PATCH to the same capable controller answers 503, so not every method is forwarded.
        assertEquals(503, post("/ipchttp/spcore/proxy?unid=" + controller.getUnid() + "&method=PATCH&path=/v1/things").statusCode());
    }

    // ---- jobs 14-16: owner claims, claims, offline sweep ----

    @Test
    void ownerClaimSweeperHoldsTheOnlineControllersKeyAndReleasesItOnStop() throws Exception
    {
        Controller controller = support.addIncomingController(account, "00:1a:2b:3c:4d:05", PW);
        support.start();
        identified(controller, SpCoreProto.ProtocolCapabilities.newBuilder());
        DistributedCache cache = support.daemonGlobals.driverCoordinator.getDistributedCache();
        // Owner key in the distributed cache, derived from the controller's unid.
        String key = SpCoreFileServiceFactory.spCoreOwnerKey(controller.getUnid());

        // The sweep the sweeper runs every 10 s, run now (its first ran at start, before the controller came).
        SpCoreDriverTestSupport.call(SpCoreDriverTestSupport.get(support.driver(), "ownerClaimSweeper"), "sweep", cache);
        // The owner recorded is the current logging task id, the same value the distributor test
        // below checks.
        assertEquals(LoggingTaskIdUtil.getTaskId(), cache.readOwner(key));
        // Stopping the harness must remove the owner entry, so readOwner gives null.
        support.stop();
        assertNull(cache.readOwner(key));
    }

    @Test
    void anIdentifiedControllerIsClaimedAndOnlineAndReleasedAndOfflineWhenItLeaves() throws Exception
    {
        Controller controller = support.addIncomingController(account, "00:1a:2b:3c:4d:06", PW);
        SpCoreDriver driver = support.start();
        SpCoreDriverTestSupport.ControllerPeer peer = identified(controller, SpCoreProto.ProtocolCapabilities.newBuilder());
        int unid = controller.getUnid();

        // Comm state is written asynchronously after identification, hence the polling.
        SpCoreDriverTestSupport.awaitCondition("ONLINE", () -> commState(unid) == CommState.ONLINE);
        // Exactly one CONTROLLER_ONLINE event for this controller.
        assertEquals(1L, evtCount(unid, EvtCode.CONTROLLER_ONLINE));
        // The distributor is keyed by the primary platform and the driver's class name; it records
        // the claim on the controller's unid.
        DriverManagedStateDistributor distributor = support.daemonGlobals.driverCoordinator
                .getDriverManagedStateDistributor(SpCoreDriverHelper.PRIMARY_PLATFORM, SpCoreDriver.class.getName());
        assertEquals(LoggingTaskIdUtil.getTaskId(), distributor.holder(unid));
        // The driver takes the controller's work while it holds the claim.
        assertTrue(driver.handlesControllerWork(unid));

        // Closing the connection is what drives the OFFLINE state, the event and the claim release
        // below.
        peer.close();
        SpCoreDriverTestSupport.awaitCondition("OFFLINE", () -> commState(unid) == CommState.OFFLINE);
        assertEquals(1L, evtCount(unid, EvtCode.CONTROLLER_OFFLINE));
        // Polled because the claim is released after the offline handling, not with the close
        // itself.
        SpCoreDriverTestSupport.awaitCondition("claim released", () -> distributor.holder(unid) == null);
    }

    @Test
    void offlineSweepReportsAnUnconnectedSecondaryOfflineButNotAConnectedOne() throws Exception
    {
        // Never connects, so only the offline sweep can mark it OFFLINE.
        Controller away = support.addIncomingController(account, "00:1a:2b:3c:4d:07", PW);
        Controller connected = support.addIncomingController(account, "00:1a:2b:3c:4d:08", PW);
        SpCoreDriver driver = support.start();
        identified(connected, SpCoreProto.ProtocolCapabilities.newBuilder());
        SpCoreDriverTestSupport.awaitCondition("connected ONLINE", () -> commState(connected.getUnid()) == CommState.ONLINE);

        // The first sweep marks the unconnected controller OFFLINE with one event.
        driver.runOfflineSweep();
        SpCoreDriverTestSupport.awaitCondition("unconnected OFFLINE", () -> commState(away.getUnid()) == CommState.OFFLINE);
        assertEquals(1L, evtCount(away.getUnid(), EvtCode.CONTROLLER_OFFLINE));
        // awaitLane waits until tasks already queued on the connected controller's lane have run,
        // so the checks after it see any effect the second sweep had on it.
        driver.runOfflineSweep();
        awaitLane(driver, connected.getUnid());
        assertEquals(CommState.ONLINE, commState(connected.getUnid()));
        // No offline event was ever written for the connected controller.
        assertEquals(0L, evtCount(connected.getUnid(), EvtCode.CONTROLLER_OFFLINE));
    }

    // ---- job 17: takeover ----

    @Test
    void takeoverAuthenticatesReadsDbMetadataAndStopsAtTheBlacklist() throws Exception
    {
        // Each request path seen by the fake API, with the session token appended for
        // /dbMetadata/list; copy-on-write because server threads add while the test thread reads.
        List<String> requests = new CopyOnWriteArrayList<>();
        // Port 0 gives an ephemeral loopback port, which the controllers below are registered at.
        secondaryApi = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        Controller controller = support.addController(account, z9.om.dev.DevMod.IO_CONTROLLER_Z9_SPCORE,
                "00:1a:2b:3c:4d:09", PW, true, secondaryApi.getAddress().getPort());
        // The authenticate answer carries session token tok-1 and reports this controller's DevMod
        // with the secondary DevUse.
        JSONObject authenticated = new JSONObject().put("authenticated", true).put("sessionToken", "tok-1")
                .put("timeZone", "UTC").put("dateTime", "2024-01-02T03:04:05Z")
                .put("evtDevRef", new JSONObject().put("devMod", controller.getDevMod().ordinal())
                        .put("devUse", DevUse.IO_CONTROLLER_SECONDARY.ordinal()));
        // One metadata instance whose config.id and config.spCoreDevUse match the controller
        // registered above.
        JSONObject dbMetadata = new JSONObject().put("instanceList", new JSONArray().put(new JSONObject().put("unid", 1)
                .put("keyValuePairs", new JSONArray()
                        .put(new JSONObject().put("keyStr", "config.id").put("valueStr", "00:1a:2b:3c:4d:09"))
                        .put(new JSONObject().put("keyStr", "config.spCoreDevUse").put("valueStr", "IO_CONTROLLER_SECONDARY")))));
        // Every path answers 200: /authenticate and /dbMetadata/list with their JSON, anything
        // else with an empty object.
        secondaryApi.createContext("/", exchange ->
        {
            String path = exchange.getRequestURI().getPath();
            // Recording the header only here lets the final check prove the token from
            // /authenticate was sent back on the metadata read.
            requests.add(path + (path.equals("/dbMetadata/list") ? " " + exchange.getRequestHeaders().getFirst("sessionToken") : ""));
            String body = path.equals("/authenticate") ? authenticated.toString()
                    : path.equals("/dbMetadata/list") ? dbMetadata.toString() : "{}";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The exact length is sent before the body is written.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        secondaryApi.start();
        // another model at the same address: authenticated, then refused for the model it reports
        Controller otherModel = support.addController(account, z9.om.dev.DevMod.IO_CONTROLLER_Z9_SPCORE_ZK_C5,
                "00:1a:2b:3c:4d:0c", PW, true, secondaryApi.getAddress().getPort());
        // Both controllers get takeover enabled in one session before the driver starts.
        support.inSession(s ->
        {
            for (Controller c : List.of(s.get(Controller.class, controller.getUnid()), s.get(Controller.class, otherModel.getUnid())))
            {
                ((z9.drivers.spcore.om.SpCoreControllerDevModConfig) c.getDevModConfig()).setTakeover(Boolean.TRUE);
            }
            return null;
        });
        // Plain HTTP because the fake API has no TLS.
        support.driverConfig.setSecondaryTakeoverUseHTTPS(false);
        List<String> logged = new CopyOnWriteArrayList<>();
        // Collects messages logged under the Z9OpenDriver logger while the driver runs, for the
        // masking check below.
        try (AutoCloseable capture = SpCoreDriverTestSupport.captureLog("z9.drivers.spcore.Z9OpenDriver", logged))
        {
            SpCoreDriver driver = support.start();
            // Three requests are awaited: one /authenticate per controller plus the metadata read
            // for the matching model only.
            SpCoreDriverTestSupport.awaitCondition("dbMetadata/list read", () -> requests.size() >= 3);
            ScheduledExecutorService takeover = (ScheduledExecutorService) SpCoreDriverTestSupport.get(driver, "executor_Takeover");
            // Waits for a no-op task submitted after the takeover work, so logging is done before
            // the capture closes.
            takeover.submit(() -> null).get(SpCoreDriverTestSupport.TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
        }
        // Sorted because the two controllers' requests can arrive in either order.
        assertEquals(List.of("/authenticate", "/authenticate", "/dbMetadata/list tok-1"), requests.stream().sorted().toList());
        // The stored password is unchanged after the takeover run.
        assertEquals(PW, support.inSession(s -> s.get(Controller.class, controller.getUnid()).getControllerConfig().getPassword()));
        // The other model is refused with a message containing "Expected DevMod".
        String refused = logged.stream().filter(m -> m.contains("Expected DevMod")).findFirst().orElseThrow();
        // That message masks the session token and never contains tok-1.
        assertTrue(refused.contains("\"sessionToken\":\"********\"") && !refused.contains("tok-1"), refused);
    }

    // ---- jobs 18, 19: health check, stats ----

    @Test
    void healthCheckProbesTheListener() throws Exception
    {
        // With the listener open the health check returns normally.
        SpCoreDriver driver = support.start();
        driver.healthCheck();
        ((ServerSocket) SpCoreDriverTestSupport.get(driver, "serverSocket")).close();
        // The sandbox's network may still take a connection for a few ms after the listener closed.
        SpCoreDriverTestSupport.awaitCondition("health check fails without the listener", () ->
        {
            // A normal return means the check still passed and polling goes on; only an
            // IOException ends the wait, and any other exception keeps polling until the timeout.
            try
            {
                driver.healthCheck();
                return false;
            }
            catch (Exception e)
            {
                return e instanceof IOException;
            }
        });
    }

    @Test
    void driverStatsCountConnectionsAndIdentifications() throws Exception
    {
        // Two incoming controllers are registered but only this one identifies.
        Controller controller = support.addIncomingController(account, "00:1a:2b:3c:4d:0a", PW);
        support.addIncomingController(account, "00:1a:2b:3c:4d:0b", PW);
        SpCoreDriver driver = support.start();
        Map<String, Object> before = driver.getDriverStats();
        // Before any connection: no controller states, one secondary incoming state per registered
        // controller, no identifications; counts compare as Integer and counters as Long.
        assertEquals(0, before.get("spcore.controllerStates.count"));
        assertEquals(2, before.get("spcore.secondaryIncomingStates.count"));
        assertEquals(0L, before.get("spcore.identifications.completed"));

        identified(controller, SpCoreProto.ProtocolCapabilities.newBuilder());
        // A second connection that never identifies, still counted as a controller state.
        support.connect();
        // Compared with Integer 2, the boxed type the stats map uses for this count.
        SpCoreDriverTestSupport.awaitCondition("two connections", () -> driver.getDriverStats().get("spcore.controllerStates.count").equals(2));
        Map<String, Object> after = driver.getDriverStats();
        // No state is stopping, and only the identified connection counts as completed.
        assertEquals(0, after.get("spcore.controllerStates.stopping"));
        assertEquals(1L, after.get("spcore.identifications.completed"));
        assertTrue((Long) after.get("spcore.controllerStateRunnable.runs") > 0, after.toString());
    }

    // ---- helpers ----

    private void startWithPublisher() throws Exception
    {
        // Adds the publisher to the harness globals and starts it before the driver.
        publisher = support.daemonGlobals.driverContainers.add(IpcHttpPublisher.class);
        publisher.start(support.daemonGlobals, support.threadGroup);
        support.start();
    }

    /** An incoming connection of the controller, identified with the given capabilities (and upstream password support). */
    private SpCoreDriverTestSupport.ControllerPeer identified(Controller controller,
            SpCoreProto.ProtocolCapabilities.Builder capabilities) throws Exception
    {
        // A fresh incoming connection to the driver's listener.
        SpCoreDriverTestSupport.ControllerPeer peer = support.connect();
        // Adds upstream password support to the caller's builder; identify returns the refusal as
        // an exception, or null when accepted.
        Exception refused = support.identify(peer, SpCoreDriverTestSupport.identification(controller, PW)
                .setProtocolCapabilities(capabilities.setSupportsIdentificationPasswordUpstream(true)).build());
        assertNull(refused);
        // Waits for the driver's own IDENTIFICATION reply before the peer is used.
        peer.await(Type.IDENTIFICATION);
        return peer;
    }

    private URI uri(String pathAndQuery)
    {
        // Requires publisher to be set; the host is the loopback address the publisher listens on.
        return URI.create("http://127.0.0.1:" + ((IpcHttpPublisher) publisher.getDriver()).port() + pathAndQuery);
    }

    private HttpResponse<String> post(String pathAndQuery)
    {
        try
        {
            // POST with an empty body; checked exceptions become IllegalStateException so this can
            // run inside awaitCondition lambdas.
            return HTTP.send(HttpRequest.newBuilder(uri(pathAndQuery)).POST(HttpRequest.BodyPublishers.noBody()).build(),
                    HttpResponse.BodyHandlers.ofString());
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    private static SpCoreMessage.Builder pullFileChunkResp(long requestId, String text, boolean eof)
    {
        // Returned as a builder, the form peer.send takes elsewhere in these tests.
        return SpCoreMessage.newBuilder().setType(Type.PULL_FILE_CHUNK_RESP).setPullFileChunkResp(SpCoreProto.PullFileChunkResp
                .newBuilder().setRequestId(requestId).setBytes(ByteString.copyFromUtf8(text)).setEof(eof));
    }

    private static KeyValuePair kvp(String key, String value)
    {
        // Built pair, as addKeyValuePairs takes it.
        return KeyValuePair.newBuilder().setKeyStr(key).setValueStr(value).build();
    }

    private CommState commState(int devUnid)
    {
        return support.inSession(s ->
        {
            // Null when the device has no state record or no PRIMARY aspect yet, which
            // awaitCondition treats as not reached.
            DevStateRecord r = s.createQuery("from DevStateRecord r where r.dev.unid = :u", DevStateRecord.class)
                    .setParameter("u", devUnid).uniqueResult();
            return r == null || r.getAspectStates().get(DevAspect.PRIMARY) == null ? null
                    : r.getAspectStates().get(DevAspect.PRIMARY).getCommState();
        });
    }

    private long evtCount(int devUnid, EvtCode evtCode)
    {
        // Counts events of one code for one device, as a Long.
        return support.inSession(s -> s.createQuery(
                "select count(e) from Evt e where e.evtDevRef.unid = :u and e.evtCode = :c", Long.class)
                .setParameter("u", devUnid).setParameter("c", evtCode).uniqueResult());
    }

    /** Waits until the tasks queued so far on the controller's lane have run. */
    private static void awaitLane(SpCoreDriver driver, int controllerUnid) throws Exception
    {
        // Completed by a task submitted on the controller's own lane, so it runs only after that
        // lane's earlier tasks.
        CompletableFuture<Void> ran = new CompletableFuture<>();
        ((z9.drivers.RoundRobinScheduledExecutorService) SpCoreDriverTestSupport.get(driver, "executor"))
                .submit(controllerUnid, "", () -> ran.complete(null));
        ran.get(SpCoreDriverTestSupport.TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
    }
}
