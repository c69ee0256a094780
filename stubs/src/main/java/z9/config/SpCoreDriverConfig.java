// Stand-in for the platform's z9.config.SpCoreDriverConfig (the platform can't be had).
package z9.config;

import z9.drivers.spcore.om.DefaultControllerConfig;
import z9.drivers.spcore.om.DefaultSpCoreControllerDevModConfig;

/**
 * Settings of the SP-Core driver. Defaults are the ones the driver states: one executor thread, TLS on,
 * no PII downloaded, strict firmware security, 5 s hang-up delay, 180 s challenge timeout, 20 s long-processing
 * warning, HTTPS without certificate validation for takeover. A listen port of 0 means no listener.
 */
public class SpCoreDriverConfig
{
    private Boolean autoAddUnknown;
    private String backupUploadDir;
    private DefaultControllerConfig defaultControllerConfig;
    private DefaultSpCoreControllerDevModConfig defaultDevModConfig;
    private String embeddedCmd;
    private SpCoreEmbeddedConfig embeddedConfig = new SpCoreEmbeddedConfig();
    private boolean embeddedDbFileDelete;
    private String embeddedDir;
    private boolean embeddedRun;
    private Boolean failDaemonOnFail;
    private HostGrantConfig hostGrantConfig = new HostGrantConfig();
    private Integer identificationChallengeResponseTimeoutSecs = 180;
    private Integer identificationFailureHangupDelaySecs = 5;
    private KeystoreConfig keystoreConfig;
    private int listenPort;
    private Integer longProcessingWarningSecs = 20;
    private SpCoreMqttConfig mqttConfig;
    private Boolean noDownloadPII = true;
    private Boolean noOutboundConnections;
    private Boolean noTakeover;
    private Integer numExecutorThreads = 1;
    private String secondaryConnectToAddress;
    private String secondaryConnectToAddress_Secondary;
    private Boolean secondaryTakeoverUseHTTPS = true;
    private Boolean secondaryTakeoverValidateCert = false;
    private int socketReadTimeout;
    private Boolean strictFirmwareVersionSecurity = true;
    private Boolean strictFirmwareVersionSecurity_IdentificationChallenge;
    private Boolean useSSL = true;
    private boolean z9ioSim;
    private String z9ioSimClassName;

    public SpCoreDriverConfig()
    {
    }

    /** Copy; the parts the driver changes or compares (embedded and default configs) are copied too. */
    public SpCoreDriverConfig(SpCoreDriverConfig o)
    {
        autoAddUnknown = o.autoAddUnknown;
        backupUploadDir = o.backupUploadDir;
        defaultControllerConfig = o.defaultControllerConfig == null ? null : new DefaultControllerConfig(o.defaultControllerConfig);
        defaultDevModConfig = o.defaultDevModConfig == null ? null : new DefaultSpCoreControllerDevModConfig(o.defaultDevModConfig);
        embeddedCmd = o.embeddedCmd;
        embeddedConfig = o.embeddedConfig == null ? null : new SpCoreEmbeddedConfig(o.embeddedConfig);
        embeddedDbFileDelete = o.embeddedDbFileDelete;
        embeddedDir = o.embeddedDir;
        embeddedRun = o.embeddedRun;
        failDaemonOnFail = o.failDaemonOnFail;
        hostGrantConfig = o.hostGrantConfig;
        identificationChallengeResponseTimeoutSecs = o.identificationChallengeResponseTimeoutSecs;
        identificationFailureHangupDelaySecs = o.identificationFailureHangupDelaySecs;
        keystoreConfig = o.keystoreConfig;
        listenPort = o.listenPort;
        longProcessingWarningSecs = o.longProcessingWarningSecs;
        mqttConfig = o.mqttConfig;
        noDownloadPII = o.noDownloadPII;
        noOutboundConnections = o.noOutboundConnections;
        noTakeover = o.noTakeover;
        numExecutorThreads = o.numExecutorThreads;
        secondaryConnectToAddress = o.secondaryConnectToAddress;
        secondaryConnectToAddress_Secondary = o.secondaryConnectToAddress_Secondary;
        secondaryTakeoverUseHTTPS = o.secondaryTakeoverUseHTTPS;
        secondaryTakeoverValidateCert = o.secondaryTakeoverValidateCert;
        socketReadTimeout = o.socketReadTimeout;
        strictFirmwareVersionSecurity = o.strictFirmwareVersionSecurity;
        strictFirmwareVersionSecurity_IdentificationChallenge = o.strictFirmwareVersionSecurity_IdentificationChallenge;
        useSSL = o.useSSL;
        z9ioSim = o.z9ioSim;
        z9ioSimClassName = o.z9ioSimClassName;
    }

    public Boolean getAutoAddUnknown() { return autoAddUnknown; }
    public void setAutoAddUnknown(Boolean v) { autoAddUnknown = v; }
    public String getBackupUploadDir() { return backupUploadDir; }
    public void setBackupUploadDir(String v) { backupUploadDir = v; }
    public DefaultControllerConfig getDefaultControllerConfig() { return defaultControllerConfig; }
    public DefaultSpCoreControllerDevModConfig getDefaultDevModConfig() { return defaultDevModConfig; }
    public String getEmbeddedCmd() { return embeddedCmd; }
    public void setEmbeddedCmd(String v) { embeddedCmd = v; }
    public SpCoreEmbeddedConfig getEmbeddedConfig() { return embeddedConfig; }
    public boolean isEmbeddedDbFileDelete() { return embeddedDbFileDelete; }
    public String getEmbeddedDir() { return embeddedDir; }
    public void setEmbeddedDir(String v) { embeddedDir = v; }
    public boolean isEmbeddedRun() { return embeddedRun; }
    public void setEmbeddedRun(boolean v) { embeddedRun = v; }
    public Boolean getFailDaemonOnFail() { return failDaemonOnFail; }
    public HostGrantConfig getHostGrantConfig() { return hostGrantConfig; }
    public Integer getIdentificationChallengeResponseTimeoutSecs() { return identificationChallengeResponseTimeoutSecs; }
    public Integer getIdentificationFailureHangupDelaySecs() { return identificationFailureHangupDelaySecs; }
    public void setIdentificationFailureHangupDelaySecs(Integer v) { identificationFailureHangupDelaySecs = v; }
    public KeystoreConfig getKeystoreConfig() { return keystoreConfig; }
    public void setKeystoreConfig(KeystoreConfig v) { keystoreConfig = v; }
    public int getListenPort() { return listenPort; }
    public void setListenPort(int v) { listenPort = v; }
    public Integer getLongProcessingWarningSecs() { return longProcessingWarningSecs; }
    public SpCoreMqttConfig getMqttConfig() { return mqttConfig; }
    public void setMqttConfig(SpCoreMqttConfig v) { mqttConfig = v; }
    public Boolean getNoDownloadPII() { return noDownloadPII; }
    public Boolean getNoOutboundConnections() { return noOutboundConnections; }
    public Boolean getNoTakeover() { return noTakeover; }
    public Integer getNumExecutorThreads() { return numExecutorThreads; }
    public String getSecondaryConnectToAddress() { return secondaryConnectToAddress; }
    public String getSecondaryConnectToAddress_Secondary() { return secondaryConnectToAddress_Secondary; }
    public Boolean getSecondaryTakeoverUseHTTPS() { return secondaryTakeoverUseHTTPS; }
    public void setSecondaryTakeoverUseHTTPS(Boolean v) { secondaryTakeoverUseHTTPS = v; }
    public Boolean getSecondaryTakeoverValidateCert() { return secondaryTakeoverValidateCert; }
    public int getSocketReadTimeout() { return socketReadTimeout; }
    public Boolean getStrictFirmwareVersionSecurity() { return strictFirmwareVersionSecurity; }
    public Boolean getStrictFirmwareVersionSecurity_IdentificationChallenge() { return strictFirmwareVersionSecurity_IdentificationChallenge; }
    public Boolean getUseSSL() { return useSSL; }
    public void setUseSSL(Boolean v) { useSSL = v; }
    public boolean isZ9ioSim() { return z9ioSim; }
    public void setZ9ioSim(boolean v) { z9ioSim = v; }
    public String getZ9ioSimClassName() { return z9ioSimClassName; }
    public void setZ9ioSimClassName(String v) { z9ioSimClassName = v; }
}
