/*
 * Checks that the driver starts and stops cleanly, in two ways. Starting the daemon host from the
 * sample spcore host settings must reach SpCoreDriver.run and then fail with a LicenseException.
 * The host must also release its IPC HTTP port. A driver started through SpCoreDriverTestSupport
 * skips that check. It must identify to an outgoing controller, accept an incoming one and mark a
 * disabled one offline. After stop, no thread it started may remain.
 */
package z9.drivers.spcore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import z9.daemon.Z9Daemon;
import z9.license.LicenseException;
import z9.om.Account;
import z9.om.dev.state.CommState;
import z9.om.dev.state.ConfigState;
import z9.om.dev.state.DevAspect;
import z9.om.dev.state.DevAspectState;
import z9.om.dev.types.Controller;
import z9.spcore.proto.SpCoreProto.SpCoreMessage;

/** Issue 12: the driver starts from the host, behind its licence check, and stops every thread it started. */
class SpCoreDriverStartTest
{
    @Test
    void hostReachesRunAndStopsAtTheLicenceCheck() throws Exception
    {
        // The licence check is expected to throw, so the start call only returns through this
        // exception.
        LicenseException e = assertThrows(LicenseException.class,
                () -> Z9Daemon.start("stubs/host/spcore-host.properties"));
        // A frame of SpCoreDriver.run in the stack trace shows the check failed inside the driver,
        // not before the host reached it. The exception text is the failure message.
        assertTrue(Arrays.stream(e.getStackTrace()).anyMatch(
                f -> f.getClassName().equals(SpCoreDriver.class.getName()) && f.getMethodName().equals("run")), e.toString());
        // the host stopped the IPC HTTP publisher it had started: its port (ipchttp.port of the sample settings) is free again
        new ServerSocket(9847, 1, InetAddress.getLoopbackAddress()).close();
    }

    @Test
    void runLicensedBringsTheDriverUpAndStopEndsItsThreads() throws Exception
    {
        // Threads alive before the driver starts are excluded from the leak check below.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        // Declared outside the try so the executor threads can still be checked after the support
        // is closed.
        List<Thread> executorThreads;
        try (SpCoreDriverTestSupport support = new SpCoreDriverTestSupport())
        {
            Account account = support.addAccount();
            Controller controller = support.addOutgoingController(account, "00:1a:2b:3c:4d:5e", "secret");
            Controller disabled = support.addIncomingController(account, "00:1a:2b:3c:4d:5f", "secret");
            // The incoming controller is disabled in its own session before start, so the driver
            // reads it as disabled.
            support.inSession(s -> { s.get(Controller.class, disabled.getUnid()).setEnabled(false); return null; });
            SpCoreDriver driver = support.start();
            DevAspectState disabledState = SpCoreDriverIdentificationTest.aspect(support, disabled, DevAspect.PRIMARY);
            assertEquals(CommState.OFFLINE, disabledState.getCommState());
            assertEquals(ConfigState.DISABLED, disabledState.getConfigState());
            // Taken before stop, while the driver still holds its executor threads.
            executorThreads = driver.getThreads();

            Object state = null;
            // The controller state whose controllerUnid field matches the outgoing controller is
            // kept.
            for (Object s : support.controllerStates())
            {
                if (controller.getUnid().equals(SpCoreDriverTestSupport.get(s, "controllerUnid")))
                {
                    state = s;
                }
            }
            assertNotNull(state, "the controller's ControllerState");
            // The driver dials the outgoing controller and identifies with the password "secret"
            // set above.
            SpCoreMessage identification = support.acceptFromDriver(controller).await(SpCoreMessage.Type.IDENTIFICATION);
            assertEquals("secret", identification.getIdentification().getPassword());

            SpCoreDriverTestSupport.ControllerPeer incoming = support.connect();
            Object incomingState = support.controllerState(incoming);
            assertEquals(Boolean.FALSE, SpCoreDriverTestSupport.get(incomingState, "outgoing"));

            // Stopped explicitly; closing the support then follows at the end of the try.
            support.stop();
        }
        Set<String> left = null;
        // Threads end asynchronously after stop, so the check polls every 100 ms for up to 15 s.
        long deadline = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < deadline)
        {
            left = Thread.getAllStackTraces().keySet().stream()
                    .filter(t -> t.isAlive() && !before.contains(t) && !isJvmOrLibraryDaemon(t))
                    .map(Thread::getName).collect(Collectors.toSet());
            // Leaves early once no new thread and no executor thread is alive.
            if (left.isEmpty() && executorThreads.stream().noneMatch(Thread::isAlive))
            {
                break;
            }
            Thread.sleep(100);
        }
        // Left holds the names from the last poll.
        assertEquals(Set.of(), left, "threads still alive after stop()");
        assertTrue(executorThreads.stream().noneMatch(Thread::isAlive));
    }

    /** Daemon threads of the JVM or a library (not the driver's), which outlive a driver by design. */
    private static boolean isJvmOrLibraryDaemon(Thread t)
    {
        // A daemon thread outside the "system" group still counts as the driver's.
        return t.isDaemon() && t.getThreadGroup() != null && "system".equals(t.getThreadGroup().getName());
    }
}
