/*
 * Checks SpCoreTcpTransport over a real loopback TCP connection, with one end sending through an
 * SpCoreMessageWriterThread and the other reading with read(). Messages must arrive in the order
 * they were queued, and closing the sender must make the reader get EOFException. A message over
 * the writer's limit must be refused when it is queued, and a length prefix above
 * SpCoreTransport.MAX_INBOUND_BODY_LENGTH must be refused on read.
 */
package z9.drivers.spcore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.protobuf.CodedOutputStream;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

import z9.spcore.proto.SpCoreProto;
import z9.util.LogPrefixProvider;

class SpCoreTcpTransportTest
{
    private static final LogPrefixProvider PREFIX = () -> "[test] ";
    /**
     * A limit far above any message these tests build, used wherever the size limit is not itself
     * under test.
     */
    private static final MaxMessageLengthProvider DEFAULT_MAX = () -> 131071;

    static SpCoreProto.SpCoreMessage.Builder identification(String id)
    {
        return SpCoreProto.SpCoreMessage.newBuilder()
            .setType(SpCoreProto.SpCoreMessage.Type.IDENTIFICATION)
            .setIdentification(SpCoreProto.Identification.newBuilder().setId(id));
    }

    @Test
    void messagesQueuedOnOneTransportAreReadInOrderByTheOther() throws Exception
    {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // Port 0 picks a free port. The client connects before accept() is called, and the backlog
        // of 1 holds that connection, so accept() returns at once on this single thread.
        try (ServerSocket server = new ServerSocket(0, 1, loopback);
                Socket client = new Socket(loopback, server.getLocalPort());
                Socket accepted = server.accept())
        {
            // Only this end reads, so a message that never arrives ends the test after 10 s with a
            // timeout instead of hanging it.
            accepted.setSoTimeout(10000);
            SpCoreTcpTransport sender = new SpCoreTcpTransport(client, PREFIX, DEFAULT_MAX);
            SpCoreTcpTransport receiver = new SpCoreTcpTransport(accepted, PREFIX, DEFAULT_MAX);
            // The list must be thread-safe because the failure handler can be called from the
            // writer thread while the test thread reads the list.
            List<Exception> failures = new CopyOnWriteArrayList<>();
            SpCoreMessageWriterThread writer = new SpCoreMessageWriterThread(Thread.currentThread().getThreadGroup(),
                "[test] Writer Thread", DEFAULT_MAX, sender, failures::add);
            writer.start();

            writer.queueOutgoingMessage(identification("first"));
            writer.queueOutgoingMessage(identification("second"));
            assertEquals(identification("first").build(), receiver.read());
            assertEquals("second", receiver.read().getIdentification().getId());

            writer.terminate();
            sender.close();
            assertThrows(EOFException.class, receiver::read);
            // No join is made, so this assertion needs the writer to have stopped by the time
            // terminate() and close() have returned.
            assertFalse(writer.isAlive());
            assertTrue(failures.isEmpty(), failures::toString);
        }
    }

    @Test
    void tooLargeMessagesAreRefused() throws Exception
    {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        try (ServerSocket server = new ServerSocket(0, 1, loopback);
                Socket client = new Socket(loopback, server.getLocalPort());
                Socket accepted = server.accept())
        {
            accepted.setSoTimeout(10000);
            // Outbound: refused when queued, above the peer's maximum.
            SpCoreTcpTransport sender = new SpCoreTcpTransport(client, PREFIX, () -> 64);
            SpCoreMessageWriterThread writer = new SpCoreMessageWriterThread(Thread.currentThread().getThreadGroup(),
                "[test] Writer Thread", () -> 64, sender, e -> { });
            // The writer is never started here, so the refusal must come from queueOutgoingMessage
            // itself, on the calling thread.
            SpCoreMessageTooLargeException e = assertThrows(SpCoreMessageTooLargeException.class,
                () -> writer.queueOutgoingMessage(identification("x".repeat(100))));
            assertEquals(64, e.getMaxLength());
            assertTrue(e.getMessageLength() > 100);

            // Inbound: a frame announcing more than the driver's own maximum.
            CodedOutputStream out = CodedOutputStream.newInstance(client.getOutputStream());
            // Only a varint length prefix is written, straight onto the client socket that the
            // unused sender wraps, so any refusal must come from the announced length alone.
            out.writeUInt32NoTag(SpCoreTransport.MAX_INBOUND_BODY_LENGTH + 1);
            // CodedOutputStream buffers its output; without the flush the receiver would see
            // nothing and time out.
            out.flush();
            SpCoreTcpTransport receiver = new SpCoreTcpTransport(accepted, PREFIX, DEFAULT_MAX);
            IOException refused = assertThrows(IOException.class, receiver::read);
            // The socket is still open, so the error must be the refusal of the length and not an
            // end of stream.
            assertFalse(refused instanceof EOFException);
        }
    }
}
