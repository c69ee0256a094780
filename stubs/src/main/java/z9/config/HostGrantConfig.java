// Stand-in for the platform's host-grant settings of SpCoreDriverConfig (the platform can't be had).
package z9.config;

/** Whether access decisions may be asked of the host, and how long (ms) the target waits for one. */
public class HostGrantConfig
{
    private boolean enabled;
    private Integer timeout = 1000;

    public boolean isEnabled() { return enabled; }
    public Integer getTimeout() { return timeout; }
}
