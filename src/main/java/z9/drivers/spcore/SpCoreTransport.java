package z9.drivers.spcore;

import java.io.IOException;

import z9.spcore.proto.SpCoreProto;

/**
 * One bidirectional channel to one controller, carrying whole SpCoreMessages.
 */
public interface SpCoreTransport
{
    /**
     * Largest inbound body accepted: the maxBodyLength the driver advertises in its own Identification.
     */
    int MAX_INBOUND_BODY_LENGTH = 262143;

    /**
     * Blocks for the next message. End of stream, or a call after {@link #close}, throws
     * {@link java.io.EOFException}.
     */
    SpCoreProto.SpCoreMessage read() throws IOException;

    void write(SpCoreProto.SpCoreMessage m) throws IOException;

    /**
     * Idempotent; unblocks a pending {@link #read}.
     */
    void close() throws IOException;
}
