// Stand-in for the platform's z9.config.Z9DaemonConfig (the platform can't be had).
package z9.config;

/** The daemon's settings, one block per part; blocks that are not configured are null. */
public class Z9DaemonConfig
{
    private AllegionEngageDriverConfig allegionEngageDriverConfig;
    private ImportConfig importConfig = new ImportConfig();
    /** The port of the daemon's IPC HTTP publisher (0: a free one); null when the daemon runs none. */
    private Integer ipcHttpPort;
    private NodeConfig nodeConfig = new NodeConfig();
    private PolicyDriverConfig policyDriverConfig = new PolicyDriverConfig();
    private SoftwareUpdateConfig softwareUpdateConfig = new SoftwareUpdateConfig();
    private SpCoreDriverConfig spCoreDriverConfig = new SpCoreDriverConfig();

    public AllegionEngageDriverConfig getAllegionEngageDriverConfig() { return allegionEngageDriverConfig; }
    public void setAllegionEngageDriverConfig(AllegionEngageDriverConfig v) { allegionEngageDriverConfig = v; }
    public ImportConfig getImportConfig() { return importConfig; }
    public Integer getIpcHttpPort() { return ipcHttpPort; }
    public void setIpcHttpPort(Integer v) { ipcHttpPort = v; }
    public NodeConfig getNodeConfig() { return nodeConfig; }
    public PolicyDriverConfig getPolicyDriverConfig() { return policyDriverConfig; }
    public SoftwareUpdateConfig getSoftwareUpdateConfig() { return softwareUpdateConfig; }
    public SpCoreDriverConfig getSpCoreDriverConfig() { return spCoreDriverConfig; }
    public void setSpCoreDriverConfig(SpCoreDriverConfig v) { spCoreDriverConfig = v; }
}
