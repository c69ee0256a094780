package z9.drivers.spcore;

import z9.spcore.proto.SpCoreProto;

/**
 * The controller sent TERMINATE; ends the connection.
 */
public class ReceivedTerminateMessageException extends Exception
{
    private static final long serialVersionUID = 1L;

    private final SpCoreProto.TerminationReason reason;

    public ReceivedTerminateMessageException(SpCoreProto.TerminationReason reason, String message)
    {
        super(message);
        this.reason = reason;
    }

    public SpCoreProto.TerminationReason getReason()
    {
        return reason;
    }
}
