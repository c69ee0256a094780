package z9.drivers.spcore;

import z9.spcore.proto.SpCoreProto;

/**
 * Gives the largest serialized SpCoreMessage body that may be sent to the peer.
 */
public interface MaxMessageLengthProvider
{
    int getEffectiveMaxBodyLength();

    /**
     * @throws SpCoreMessageTooLargeException the message's serialized size is above the effective maximum
     */
    default void checkBodyLength(SpCoreProto.SpCoreMessage m) throws SpCoreMessageTooLargeException
    {
        int length = m.getSerializedSize();
        int maxLength = getEffectiveMaxBodyLength();
        if (length > maxLength)
        {
            throw new SpCoreMessageTooLargeException(length, maxLength);
        }
    }
}
