// Stand-in for the platform's node settings of Z9DaemonConfig (the platform can't be had).
package z9.config;

public class NodeConfig
{
    private Long nodeId;
    private String defaultLocaleId;

    public Long getNodeId() { return nodeId; }
    public void setNodeId(Long nodeId) { this.nodeId = nodeId; }
    public String getDefaultLocaleId() { return defaultLocaleId; }
    public void setDefaultLocaleId(String defaultLocaleId) { this.defaultLocaleId = defaultLocaleId; }
}
