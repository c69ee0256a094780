package z9.drivers.spcore;

import edu.umd.cs.findbugs.annotations.NonNull;

import com.google.protobuf.CodedInputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

import org.apache.logging.log4j.Logger;

import z9.spcore.proto.SpCoreProto;
import z9.util.LogPrefixProvider;
import z9.util.UnobfuscatedLoggerFactory;

/**
 * SpCoreTransport over a plain or SSL socket. Each frame is a varint32 body length followed by the body, one
 * serialized SpCoreMessage (the protobuf writeDelimitedTo/parseDelimitedFrom form).
 *
 * <p>The constructor does no I/O (it runs under the ControllerState lock); the streams, and so the SSL
 * handshake, come with the first read or write. SSLHandshakeException and EOFException pass through
 * unwrapped.
 */
public class SpCoreTcpTransport implements SpCoreTransport
{
    private static final Logger logger = UnobfuscatedLoggerFactory.getLogger(
            SpCoreTcpTransport.class, "z9.drivers.spcore", "SpCoreTcpTransport");

    @NonNull
    private final Socket socket;
    @NonNull
    private final LogPrefixProvider logPrefixProvider;
    @NonNull
    private final MaxMessageLengthProvider maxMessageLengthProvider;

    private final Object readLock = new Object();
    private final Object writeLock = new Object();
    /** Guarded by readLock. */
    private DataInputStream in;
    /** Guarded by writeLock. */
    private OutputStream out;
    private volatile boolean closed;

    public SpCoreTcpTransport(@NonNull Socket socket, @NonNull LogPrefixProvider logPrefixProvider,
            @NonNull MaxMessageLengthProvider maxMessageLengthProvider)
    {
        this.socket = socket;
        this.logPrefixProvider = logPrefixProvider;
        this.maxMessageLengthProvider = maxMessageLengthProvider;
    }

    @Override
    public SpCoreProto.SpCoreMessage read() throws IOException
    {
        synchronized (readLock)
        {
            if (in == null)
            {
                in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            }
            int firstByte = in.read();
            if (firstByte < 0)
            {
                throw new EOFException("End of stream");
            }
            int length = CodedInputStream.readRawVarint32(firstByte, in);
            // A negative length is a varint above 2^31; either way the stream cannot be trusted any more.
            if (length < 0 || length > MAX_INBOUND_BODY_LENGTH)
            {
                throw new IOException("Refusing inbound frame of " + (length & 0xffffffffL) + " bytes (max "
                    + MAX_INBOUND_BODY_LENGTH + ")");
            }
            byte[] body = new byte[length];
            in.readFully(body);
            return SpCoreProto.SpCoreMessage.parseFrom(body);
        }
    }

    @Override
    public void write(SpCoreProto.SpCoreMessage m) throws IOException
    {
        maxMessageLengthProvider.checkBodyLength(m);
        synchronized (writeLock)
        {
            if (out == null)
            {
                out = new BufferedOutputStream(socket.getOutputStream());
            }
            m.writeDelimitedTo(out);
            out.flush();
        }
    }

    @Override
    public void close() throws IOException
    {
        if (closed)
        {
            return;
        }
        closed = true;
        if (logger.isDebugEnabled())
        {
            logger.debug(logPrefixProvider.getLogPrefix() + "SpCoreTcpTransport: closing socket");
        }
        // Closing the socket also ends a read blocked in another thread.
        socket.close();
    }
}
