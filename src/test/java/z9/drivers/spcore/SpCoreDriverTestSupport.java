package z9.drivers.spcore;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Predicate;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.Property;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

import z9.config.SpCoreDriverConfig;
import z9.config.Z9DaemonConfig;
import z9.daemon.DbMgr;
import z9.daemon.Z9DaemonGlobals;
import z9.db.DbFacade;
import z9.db.SessionHolder;
import z9.drivers.DriverBase;
import z9.drivers.RoundRobinScheduledExecutorService;
import z9.drivers.spcore.om.SpCoreControllerDevModConfig;
import z9.license.LicenseException;
import z9.om.Account;
import z9.om.AccountType;
import z9.om.Node;
import z9.om.OmEntities;
import z9.om.dev.DevMod;
import z9.om.dev.DevUse;
import z9.om.dev.types.Controller;
import z9.om.dev.types.ControllerConfig;
import z9.om.dev.types.NodeDev;
import z9.spcore.proto.SpCoreProto;
import z9.spcore.proto.SpCoreProto.SpCoreMessage;
import z9.util.NullSafe;
import z9.validation.HeadlessValidationMgr;

/**
 * Shared by the driver's tests: a fresh in-memory H2 database with the daemon globals on it, an SP-Core driver
 * config with a free loopback listen port (plain TCP), the driver brought up behind its licence check
 * (run_Licensed), and the controller's end of a connection played over loopback.
 *
 * <p>The controller's identification is entered at onIdentification_Licensed on the controller's own lane, the
 * way the driver's pump hands an IDENTIFICATION to processIncomingMessage (the licence server stand-in refuses
 * every identification that comes through the socket); the rest of the conversation flows through the socket.
 */
public final class SpCoreDriverTestSupport implements AutoCloseable
{
    public static final long TIMEOUT_MILLIS = 10000;

    private static final AtomicInteger DB_COUNTER = new AtomicInteger();
    /** Queued by a peer's reader when the driver closed the connection. */
    private static final SpCoreMessage CLOSED = SpCoreMessage.newBuilder().build();

    public final String jdbcUrl;
    public final SessionFactory sessionFactory;
    public final Z9DaemonGlobals daemonGlobals;
    /** The driver's settings; change them before start(). */
    public final SpCoreDriverConfig driverConfig;
    public final int listenPort;
    public final ThreadGroup threadGroup;
    private SpCoreDriver driver;
    /** Holds the in-memory database open until close(). */
    private final Connection keeper;
    private final Map<Integer, ServerSocket> outgoingListeners = new HashMap<>();
    private final List<ControllerPeer> peers = new ArrayList<>();

    public SpCoreDriverTestSupport() throws Exception
    {
        int n = DB_COUNTER.incrementAndGet();
        jdbcUrl = "jdbc:h2:mem:spcore-test-" + n + "-" + UUID.randomUUID();
        keeper = DriverManager.getConnection(jdbcUrl);
        List<Class<?>> classes = new ArrayList<>(Arrays.asList(OmEntities.CLASSES));
        classes.add(SpCoreControllerDevModConfig.class);
        sessionFactory = DbMgr.buildSessionFactory(jdbcUrl, classes);
        driverConfig = new SpCoreDriverConfig();
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            listenPort = probe.getLocalPort();
        }
        driverConfig.setListenPort(listenPort);
        driverConfig.setUseSSL(false);
        driverConfig.setIdentificationFailureHangupDelaySecs(0);
        Z9DaemonConfig daemonConfig = new Z9DaemonConfig();
        daemonConfig.setSpCoreDriverConfig(driverConfig);
        daemonGlobals = new Z9DaemonGlobals(daemonConfig, sessionFactory);
        threadGroup = new ThreadGroup("SpCoreDriverTest-" + n);
    }

    // ---- database ----

    /** Runs the work in a session and transaction of its own and commits. */
    public <T> T inSession(Function<Session, T> work)
    {
        try (Session session = sessionFactory.openSession())
        {
            session.beginTransaction();
            T result = work.apply(session);
            session.getTransaction().commit();
            return result;
        }
    }

    public Account addAccount()
    {
        return inSession(s ->
        {
            Account account = new Account();
            account.setAccountType(AccountType.CUSTOMER);
            account.setEnabled(Boolean.TRUE);
            s.save(account);
            return account;
        });
    }

    /** An enabled SP-Core controller that connects to the driver (devInitiatesConnection). */
    public Controller addIncomingController(Account account, String macAddress, String password)
    {
        return addController(account, DevMod.IO_CONTROLLER_Z9_SPCORE, macAddress, password, true, null);
    }

    /** An enabled SP-Core controller the driver connects to: 127.0.0.1 at a loopback port this support listens on. */
    public Controller addOutgoingController(Account account, String macAddress, String password) throws IOException
    {
        ServerSocket listener = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Controller controller = addController(account, DevMod.IO_CONTROLLER_Z9_SPCORE, macAddress, password, false,
                listener.getLocalPort());
        outgoingListeners.put(controller.getUnid(), listener);
        return controller;
    }

    /**
     * An enabled controller of the DevMod in use IO_CONTROLLER_SECONDARY (the use that syncs; a PRIMARY
     * IO_CONTROLLER_Z9_SPCORE gets the EMPTY sync profile), at 127.0.0.1, with an SpCoreControllerDevModConfig
     * whose takeover is FALSE (no takeover attempts at startup; change it for takeover tests).
     */
    public Controller addController(Account account, DevMod devMod, String macAddress, String password,
            boolean incoming, Integer port)
    {
        return inSession(s ->
        {
            Controller controller = new Controller();
            controller.setAccount(account);
            controller.setDevMod(devMod);
            controller.setDevPlatform(devMod.getPlatform());
            controller.setDevUse(DevUse.IO_CONTROLLER_SECONDARY);
            controller.setName("SP-Core " + macAddress);
            controller.setUuid(UUID.randomUUID().toString());
            controller.setEnabled(true);
            controller.setMacAddress(macAddress.toLowerCase());
            controller.setAddress("127.0.0.1");
            controller.setPort(port);
            controller.setVersion(0);
            ControllerConfig config = new ControllerConfig();
            config.setDevInitiatesConnection(incoming);
            config.setPassword(password);
            controller.setControllerConfig(config);
            SpCoreControllerDevModConfig devModConfig = new SpCoreControllerDevModConfig(controller);
            devModConfig.setTakeover(Boolean.FALSE);
            controller.setDevModConfig(devModConfig);
            s.save(controller);
            return controller;
        });
    }

    /** A NodeDev of the account's Node (made when missing): the root the platform places controllers under. */
    public NodeDev addNodeDev(Account account)
    {
        return inSession(s ->
        {
            Account a = s.get(Account.class, account.getUnid());
            if (a.getNode() == null)
            {
                Node node = new Node();
                s.save(node);
                a.setNode(node);
            }
            NodeDev nodeDev = new NodeDev();
            nodeDev.setAccount(a);
            nodeDev.setNode(a.getNode());
            s.save(nodeDev);
            return nodeDev;
        });
    }

    /** Puts the controller under a new NodeDev of its account (the driver's DB change handling services only those). */
    public Controller placeUnderNodeDev(Controller controller)
    {
        NodeDev nodeDev = addNodeDev(controller.getAccount());
        return inSession(s ->
        {
            Controller c = s.get(Controller.class, controller.getUnid());
            c.setPhysicalParent(nodeDev);
            c.setNode(nodeDev.getNode());
            return c;
        });
    }

    // ---- driver ----

    /** Brings the driver up behind its licence check (run_Licensed). */
    public SpCoreDriver start() throws Exception
    {
        driver = new SpCoreDriver();
        driver.run_Licensed(daemonGlobals, threadGroup);
        return driver;
    }

    public SpCoreDriver driver()
    {
        return driver;
    }

    /** Stops the driver, then closes the peers and waits (up to 10 s) for the driver's threads to end; the database stays until close(). */
    public void stop() throws InterruptedException
    {
        if (driver != null)
        {
            driver.stop();
        }
        for (ControllerPeer peer : peers)
        {
            peer.close();
        }
        long deadline = System.currentTimeMillis() + TIMEOUT_MILLIS;
        while (threadGroup.activeCount() > 0 && System.currentTimeMillis() < deadline)
        {
            Thread.sleep(20);
        }
    }

    @Override
    public void close() throws Exception
    {
        stop();
        for (ServerSocket listener : outgoingListeners.values())
        {
            listener.close();
        }
        sessionFactory.close();
        keeper.close();
    }

    // ---- the controller's end ----

    /** Connects to the driver's listener, as an incoming controller does. */
    public ControllerPeer connect() throws IOException
    {
        return addPeer(new Socket(InetAddress.getLoopbackAddress(), listenPort));
    }

    /** Accepts the driver's connection to the outgoing controller (the driver sends its IDENTIFICATION first). */
    public ControllerPeer acceptFromDriver(Controller controller) throws IOException
    {
        ServerSocket listener = outgoingListeners.get(controller.getUnid());
        listener.setSoTimeout((int) TIMEOUT_MILLIS);
        return addPeer(listener.accept());
    }

    private ControllerPeer addPeer(Socket socket)
    {
        ControllerPeer peer = new ControllerPeer(socket);
        peers.add(peer);
        return peer;
    }

    /**
     * A connection of the controller that the driver has accepted as identified: for an incoming controller the peer
     * connects, for an outgoing one it accepts the driver's connection and reads the driver's IDENTIFICATION; then
     * identify() with identification(controller, password), and for an incoming one the driver's IDENTIFICATION is read.
     */
    public ControllerPeer connectIdentified(Controller controller, String password) throws Exception
    {
        boolean incoming = Boolean.TRUE.equals(controller.getControllerConfig().getDevInitiatesConnection());
        ControllerPeer peer = incoming ? connect() : acceptFromDriver(controller);
        if (!incoming)
        {
            peer.await(SpCoreMessage.Type.IDENTIFICATION);
        }
        Exception refused = identify(peer, identification(controller, password).build());
        if (refused != null)
        {
            throw new AssertionError("identification refused: " + refused, refused);
        }
        if (incoming)
        {
            peer.await(SpCoreMessage.Type.IDENTIFICATION);
        }
        return peer;
    }

    /** Waits (up to TIMEOUT_MILLIS) until the condition holds, e.g. until the driver saved something. */
    public static void awaitCondition(String what, BooleanSupplier condition) throws InterruptedException
    {
        long deadline = System.currentTimeMillis() + TIMEOUT_MILLIS;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > deadline)
            {
                throw new AssertionError("timed out waiting for: " + what);
            }
            Thread.sleep(20);
        }
    }

    /** An identification as an SP-Core controller sends it (id = MAC address, password, its DevMod). */
    public static SpCoreProto.Identification.Builder identification(Controller controller, String password)
    {
        return SpCoreProto.Identification.newBuilder()
                .setId(controller.getMacAddress())
                .setPassword(password == null ? "" : password)
                .setSpCoreDevMod(controller.getDevMod().ordinal())
                .setMaxBodyLength(SpCoreTransport.MAX_INBOUND_BODY_LENGTH)
                .setSoftwareVersion("1.0")
                .setProtocolCapabilities(SpCoreProto.ProtocolCapabilities.newBuilder()
                        .setSupportsIdentificationPasswordUpstream(true));
    }

    /**
     * Hands the peer's identification to the driver as its pump hands an IDENTIFICATION to processIncomingMessage:
     * routed to the controller's lane (by MAC, as routeIdentificationToControllerThread does), under the
     * ControllerState's lock, the driver's checks before the licence server's (spCoreLicensed, the DevMod's
     * platform), then onIdentification_Licensed with a SessionHolder that is committed and closed; a failure
     * goes to failControllerState and a follow-up pass is scheduled when work is pending.
     *
     * @return null when the driver accepted the identification, else what it threw
     */
    public Exception identify(ControllerPeer peer, SpCoreProto.Identification identification) throws Exception
    {
        return identify(controllerState(peer), identification);
    }

    /** As identify(peer, …), for a ControllerState found otherwise (e.g. one serviced over MQTT). */
    public Exception identify(Object state, SpCoreProto.Identification identification) throws Exception
    {
        SpCoreMessage message = SpCoreMessage.newBuilder().setType(SpCoreMessage.Type.IDENTIFICATION)
                .setIdentification(identification).build();
        Long messageMillis = System.currentTimeMillis();
        if (!(Boolean) get(state, "outgoing") && call(driver, "controllerUnidForExecutor", state) == null)
        {
            Object mapped = call(driver, "findEnabledControllerUnidByMacAddress", identification.getId());
            if (mapped != null)
            {
                set(state, "unverifiedControllerUnidFromIdentification", mapped);
            }
        }
        Integer lane = (Integer) call(driver, "controllerUnidForExecutor", state);
        CompletableFuture<Exception> done = new CompletableFuture<>();
        RoundRobinScheduledExecutorService executor = (RoundRobinScheduledExecutorService) get(driver, "executor");
        executor.submit(lane, (String) get(state, "logPrefix"), () ->
        {
            try
            {
                if ((Boolean) get(state, "stopping"))
                {
                    done.complete(new IllegalStateException("ControllerState stopping"));
                    return;
                }
                Exception failure = null;
                boolean pending = false;
                synchronized (state)
                {
                    try
                    {
                        enterIdentification(state, message, messageMillis);
                        pending = (Boolean) call(driver, "shouldScheduleNextControllerStateRunnable", state, false);
                    }
                    catch (Exception e)
                    {
                        failure = e;
                    }
                }
                if (failure != null)
                {
                    call(driver, "failControllerState", state, failure);
                }
                else if (pending)
                {
                    call(driver, "scheduleNextControllerStateRunnable_Unconditionally", state, "test identification");
                }
                done.complete(failure);
            }
            catch (Throwable t)
            {
                done.completeExceptionally(t);
            }
        });
        return done.get(TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
    }

    private void enterIdentification(Object state, SpCoreMessage message, Long messageMillis) throws Exception
    {
        HeadlessValidationMgr.setHeadless(true);
        SpCoreProto.Identification identification = message.getIdentification();
        if (!(Boolean) get(state, "outgoing") && !NullSafe.isNullOrBlank(identification.getId()))
        {
            call(state, "setLogPrefixFromId", identification.getId());
        }
        if (identification.getSpCoreLicensedPresenceCase()
                == SpCoreProto.Identification.SpCoreLicensedPresenceCase.SPCORELICENSED
                && !identification.getSpCoreLicensed())
        {
            throw new LicenseException("!spCoreLicensed");
        }
        DevMod devMod = Domain2SpCore.fromDevMod(identification.getSpCoreDevMod());
        if (!SpCoreDriver.isLicensedSpCoreDevMod(devMod))
        {
            throw new LicenseException("DevMod not licensed: " + devMod);
        }
        SessionHolder sessionHolder = new SessionHolder((DbFacade) get(driver, "dbFacade"), true);
        try
        {
            call(driver, "onIdentification_Licensed", state, message, messageMillis, sessionHolder,
                    get(state, "logPrefix"), identification, devMod);
            Session session = sessionHolder.getSession();
            if (session != null && DbFacade.transactionActive(session))
            {
                DbFacade.flushAndCommit(session);
            }
        }
        finally
        {
            sessionHolder.closeSession();
        }
    }

    /** The driver's ControllerState (SpCoreDriver.ControllerState, private) on the peer's connection, once its writer is up. */
    public Object controllerState(ControllerPeer peer) throws Exception
    {
        long deadline = System.currentTimeMillis() + TIMEOUT_MILLIS;
        while (true)
        {
            for (Object state : controllerStates())
            {
                Object worker = get(state, "socketWorkerThread");
                Socket socket = worker == null ? null : (Socket) get(worker, "socket");
                if (socket != null && socket.getPort() == peer.socket.getLocalPort()
                        && socket.getLocalPort() == peer.socket.getPort() && get(state, "writerThread") != null)
                {
                    return state;
                }
            }
            if (System.currentTimeMillis() > deadline)
            {
                throw new AssertionError("no ControllerState for the connection from port " + peer.socket.getLocalPort());
            }
            Thread.sleep(20);
        }
    }

    /** A copy of the driver's ControllerStates. */
    public List<Object> controllerStates() throws Exception
    {
        List<?> states = (List<?>) get(driver, "controllerStates");
        synchronized (states)
        {
            return new ArrayList<>(states);
        }
    }

    /** Adds what the logger logs from INFO up to the list, until the returned handle is closed. */
    public static AutoCloseable captureLog(String loggerName, List<String> logged)
    {
        Level level = LogManager.getLogger(loggerName).getLevel();
        AbstractAppender capture = new AbstractAppender("capture", null, null, true, Property.EMPTY_ARRAY)
        {
            @Override
            public void append(LogEvent event)
            {
                logged.add(event.getMessage().getFormattedMessage());
            }
        };
        capture.start();
        Configurator.setLevel(loggerName, Level.INFO);
        org.apache.logging.log4j.core.Logger coreLogger = (org.apache.logging.log4j.core.Logger) LogManager.getLogger(loggerName);
        coreLogger.addAppender(capture);
        return () ->
        {
            coreLogger.removeAppender(capture);
            Configurator.setLevel(loggerName, level);
        };
    }

    // ---- reflection on the driver's private parts ----

    /** The value of a field of the object (of its class or a superclass), whatever its access. */
    public static Object get(Object target, String name) throws Exception
    {
        return field(target.getClass(), name).get(target);
    }

    public static void set(Object target, String name, Object value) throws Exception
    {
        field(target.getClass(), name).set(target, value);
    }

    /** Calls the object's method of that name and number of arguments, whatever its access; unwraps what it throws. */
    public static Object call(Object target, String name, Object... args) throws Exception
    {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass())
        {
            for (Method m : c.getDeclaredMethods())
            {
                if (m.getName().equals(name) && m.getParameterCount() == args.length)
                {
                    m.setAccessible(true);
                    try
                    {
                        return m.invoke(target, args);
                    }
                    catch (InvocationTargetException e)
                    {
                        if (e.getCause() instanceof Exception)
                        {
                            throw (Exception) e.getCause();
                        }
                        throw (Error) e.getCause();
                    }
                }
            }
        }
        throw new NoSuchMethodException(target.getClass().getName() + "." + name);
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException
    {
        for (Class<?> c = type; c != null; c = c.getSuperclass())
        {
            try
            {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            }
            catch (NoSuchFieldException e)
            {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(type.getName() + "." + name);
    }

    /** The controller's end of one connection: sends frames, and reads the driver's on a thread of its own. */
    public static final class ControllerPeer implements AutoCloseable
    {
        public final Socket socket;
        private final SpCoreTcpTransport transport;
        private final LinkedBlockingQueue<SpCoreMessage> inbox = new LinkedBlockingQueue<>();
        private final Thread reader;

        ControllerPeer(Socket socket)
        {
            this.socket = socket;
            this.transport = new SpCoreTcpTransport(socket, () -> "[test controller] ",
                    () -> SpCoreTransport.MAX_INBOUND_BODY_LENGTH);
            this.reader = new Thread(this::readLoop, "SpCoreTestControllerPeer-" + socket.getLocalPort());
            reader.setDaemon(true);
            reader.start();
        }

        private void readLoop()
        {
            try
            {
                while (true)
                {
                    inbox.add(transport.read());
                }
            }
            catch (IOException e)
            {
                inbox.add(CLOSED);
            }
        }

        public void send(SpCoreMessage.Builder message) throws IOException
        {
            transport.write(message.build());
        }

        /** The driver's next message of the type, skipping others; fails after the timeout or at connection end. */
        public SpCoreMessage await(SpCoreMessage.Type type) throws InterruptedException
        {
            return await(m -> m.getType() == type, TIMEOUT_MILLIS);
        }

        public SpCoreMessage await(Predicate<SpCoreMessage> wanted, long timeoutMillis) throws InterruptedException
        {
            long deadline = System.currentTimeMillis() + timeoutMillis;
            while (true)
            {
                SpCoreMessage m = inbox.poll(Math.max(0, deadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
                if (m == null)
                {
                    throw new AssertionError("no wanted message from the driver within " + timeoutMillis + " ms");
                }
                if (m == CLOSED)
                {
                    inbox.add(CLOSED);
                    throw new AssertionError("the driver closed the connection");
                }
                if (wanted.test(m))
                {
                    return m;
                }
            }
        }

        /** Whether the driver closed the connection within the timeout (messages until then are skipped). */
        public boolean awaitClosed(long timeoutMillis) throws InterruptedException
        {
            long deadline = System.currentTimeMillis() + timeoutMillis;
            SpCoreMessage m;
            do
            {
                m = inbox.poll(Math.max(0, deadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
            }
            while (m != null && m != CLOSED);
            return m == CLOSED;
        }

        @Override
        public void close()
        {
            try
            {
                transport.close();
                reader.join(TIMEOUT_MILLIS);
            }
            catch (IOException | InterruptedException e)
            {
                // closing anyway
            }
        }
    }
}
