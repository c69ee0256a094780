/*
 * Wraps an embedded Moquette MQTT Server that the driver connects to as a client. The constructor
 * fixes the plain TCP host and port, and the optional setAuth and setTls calls only store an
 * authenticator with its policy and keystore settings. start reads those fields once to build an
 * in-memory Properties config and launch the server, so both setters must be called before start
 * to have any effect. stop shuts down only a server whose start completed, and getBrokerUrl gives
 * the tcp URL that clients use to reach the plain port.
 */
package z9.drivers.spcore;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import io.moquette.broker.Server;
import io.moquette.broker.config.IConfig;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.broker.security.IAuthenticator;
import io.moquette.broker.security.IAuthorizatorPolicy;

import java.io.IOException;
import java.util.Collections;
import java.util.Properties;

import z9.obfuscation.Obfuscate;

/**
 * Minimal embedded MQTT broker. It does not contain broker business logic; it
 * only lets the driver connect to a real MQTT server endpoint.
 */
@Obfuscate
public class EmbeddedSpCoreMqttBroker
{
    /**
     * 16 * 1024 * 1024 = 16777216 bytes, passed to the broker as netty.mqtt.message_size.
     */
    public static final int MAX_MQTT_MESSAGE_SIZE_BYTES = 16 * 1024 * 1024;

    private final Server server = new Server();
    @NonNull
    private final String host;
    private final int port;
    /**
     * Set true only after startServer returns without throwing; volatile so isStarted on other
     * threads sees the latest value.
     */
    private volatile boolean started;
    @CheckForNull
    private IAuthenticator authenticator;
    @CheckForNull
    private IAuthorizatorPolicy authorizatorPolicy;
    /**
     * -1 means no TLS listener; isTlsEnabled requires a positive port.
     */
    private int sslPort = -1;
    @CheckForNull
    private String keystorePath;
    @CheckForNull
    private String keystorePassword;
    @NonNull
    private String keystoreType = "JKS";

    public EmbeddedSpCoreMqttBroker(@NonNull String host, int port)
    {
        this.started = false;
        this.host = host;
        this.port = port;
    }

    public void setAuth(@NonNull IAuthenticator authenticator, @NonNull IAuthorizatorPolicy authorizatorPolicy)
    {
        this.authenticator = authenticator;
        this.authorizatorPolicy = authorizatorPolicy;
    }

    public void setTls(int sslPort, @NonNull String keystorePath, @NonNull String keystorePassword, @NonNull String keystoreType)
    {
        this.sslPort = sslPort;
        this.keystorePath = keystorePath;
        this.keystorePassword = keystorePassword;
        this.keystoreType = keystoreType;
    }

    public boolean isTlsEnabled()
    {
        // TLS needs both a stored keystore path and a positive port; for example, setTls with port
        // 0 stores the keystore but leaves TLS off.
        return this.keystorePath != null && this.sslPort > 0;
    }

    public void start() throws IOException
    {
        // Whether auth is on depends on the authenticator alone; setAuth always sets it together
        // with the policy.
        boolean authEnabled = this.authenticator != null;
        Properties props = new Properties();
        props.setProperty("host", host);
        props.setProperty("port", String.valueOf(port));
        // Anonymous clients are refused whenever an authenticator is set.
        props.setProperty("allow_anonymous", authEnabled ? "false" : "true");
        props.setProperty("persistence_enabled", "false");
        props.setProperty("netty.mqtt.message_size", String.valueOf(MAX_MQTT_MESSAGE_SIZE_BYTES));
        if (this.isTlsEnabled())
        {
            props.setProperty("ssl_port", String.valueOf(sslPort));
            props.setProperty("jks_path", keystorePath);
            props.setProperty("key_store_type", keystoreType);
            props.setProperty("key_store_password", keystorePassword);
            // The same password opens both the keystore and the key inside it.
            props.setProperty("key_manager_password", keystorePassword);
            props.setProperty("ssl_provider", "JDK");
        }
        IConfig config = new MemoryConfig(props);
        if (authEnabled)
        {
            // Passes no intercept handlers and a null SSL context creator, along with the stored
            // authenticator and policy.
            server.startServer(config, Collections.emptyList(), null, authenticator, authorizatorPolicy);
        }
        else
        {
            server.startServer(config);
        }
        // If startServer throws, started stays false, so stop will not call stopServer.
        started = true;
    }

    public void stop()
    {
        if (started)
        {
            server.stopServer();
            started = false;
        }
    }

    public boolean isStarted()
    {
        return started;
    }

    public boolean disconnectClient(@NonNull String clientId)
    {
        return this.server.disconnectClient(clientId);
    }

    @NonNull
    public String getBrokerUrl()
    {
        String connectHost = "0.0.0.0".equals(host) || "::".equals(host) ? "127.0.0.1" : host;
        return "tcp://" + connectHost + ":" + port;
    }
}
