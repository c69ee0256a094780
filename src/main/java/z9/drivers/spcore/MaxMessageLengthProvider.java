package z9.drivers.spcore;

/**
 * Gives the largest serialized SpCoreMessage body that may be sent to the peer.
 */
public interface MaxMessageLengthProvider
{
    int getEffectiveMaxBodyLength();
}
