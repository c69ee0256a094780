/*
 * An IOException that keeps the offending length and the limit as fields, so callers can read both
 * numbers instead of parsing the message text.
 */
package z9.drivers.spcore;

import java.io.IOException;

/**
 * A message whose serialized size is above the peer's maximum body length.
 */
public class SpCoreMessageTooLargeException extends IOException
{
    private static final long serialVersionUID = 1L;

    private final int messageLength;
    private final int maxLength;

    public SpCoreMessageTooLargeException(int messageLength, int maxLength)
    {
        // For example, 70000 and 65536 give "Message too large: 70000 bytes > max 65536".
        super("Message too large: " + messageLength + " bytes > max " + maxLength);
        this.messageLength = messageLength;
        this.maxLength = maxLength;
    }

    public int getMessageLength()
    {
        return messageLength;
    }

    public int getMaxLength()
    {
        return maxLength;
    }
}
