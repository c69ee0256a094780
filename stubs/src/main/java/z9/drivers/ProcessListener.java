// Stand-in for the platform's z9.drivers.ProcessListener (the platform can't be had).
package z9.drivers;

public interface ProcessListener
{
    void onProcessExit(boolean stopping, int exitCode);
}
