// Stand-in for the platform's keystore settings of SpCoreDriverConfig (the platform can't be had).
package z9.config;

public class KeystoreConfig
{
    private String keystore;
    private String keystorePassword;

    public String getKeystore() { return keystore; }
    public void setKeystore(String keystore) { this.keystore = keystore; }
    public String getKeystorePassword() { return keystorePassword; }
    public void setKeystorePassword(String keystorePassword) { this.keystorePassword = keystorePassword; }
}
