package z9.drivers.spcore;

/**
 * Told once when a {@link SpCoreMessageWriterThread} fails and stops writing.
 */
public interface SpCoreMessageWriterThreadObserver
{
    void onException(Exception e);
}
