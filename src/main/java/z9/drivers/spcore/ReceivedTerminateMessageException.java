package z9.drivers.spcore;

import z9.spcore.proto.SpCoreProto;

/**
 * The controller sent TERMINATE; ends the connection.
 */
public class ReceivedTerminateMessageException extends Exception
{
    private static final long serialVersionUID = 1L;

    /** The reason is part of the message. */
    public ReceivedTerminateMessageException(SpCoreProto.TerminationReason reason, String message)
    {
        super(message);
    }
}
