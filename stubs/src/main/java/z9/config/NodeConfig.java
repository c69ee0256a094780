// Stand-in for the platform's node settings of Z9DaemonConfig (the platform can't be had).
package z9.config;

public class NodeConfig
{
    private Long nodeId;
    private String defaultLocaleId;

    public Long getNodeId() { return nodeId; }
    public String getDefaultLocaleId() { return defaultLocaleId; }
}
