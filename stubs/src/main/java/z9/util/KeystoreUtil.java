// Stand-in for the platform's z9.util.KeystoreUtil (the platform can't be had).
package z9.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Base64;
import java.util.Collections;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import z9.config.KeystoreConfig;

public final class KeystoreUtil
{
    private static final Logger logger = LogManager.getLogger(KeystoreUtil.class);

    /** The openssl executable, looked up on the PATH. */
    public static final String OPENSSL_EXE = "openssl";

    private KeystoreUtil()
    {
    }

    /** "JKS" for *.jks, "PKCS12" for *.p12 / *.pfx, else the JDK default type. */
    static String typeForPath(String path)
    {
        String p = path.toLowerCase();
        if (p.endsWith(".jks"))
            return "JKS";
        if (p.endsWith(".p12") || p.endsWith(".pfx"))
            return "PKCS12";
        return KeyStore.getDefaultType();
    }

    /**
     * Creates the configured keystore with a self-signed RSA key pair (JDK keytool) when the file is missing; without
     * a configured keystore it only logs.
     */
    public static void generateKeystoreIfMissing(KeystoreConfig config) throws Exception
    {
        if (config == null || NullSafe.isNullOrBlank(config.getKeystore()))
        {
            logger.info("generateKeystoreIfMissing: no keystore configured");
            return;
        }
        File file = new File(config.getKeystore());
        if (file.exists())
            return;
        if (file.getAbsoluteFile().getParentFile() != null)
            file.getAbsoluteFile().getParentFile().mkdirs();
        String cn;
        try
        {
            cn = java.net.InetAddress.getLocalHost().getHostName();
        }
        catch (IOException e)
        {
            cn = "localhost";
        }
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        String password = config.getKeystorePassword();
        logger.info("generating keystore " + file.getPath() + " (self-signed, CN=" + cn + ")");
        Processes.executeProcess(new String[] { keytool, "-genkeypair", "-alias", "z9", "-keyalg", "RSA", "-keysize", "2048",
            "-validity", "3650", "-dname", "CN=" + cn, "-keystore", file.getPath(), "-storetype", typeForPath(file.getPath()),
            "-storepass", password, "-keypass", password }, logger, org.apache.logging.log4j.Level.DEBUG,
            org.apache.logging.log4j.Level.DEBUG, "generateKeystoreIfMissing: ");
    }

    public static KeyStore loadKeyStore(String path, String password, String type) throws IOException, GeneralSecurityException
    {
        KeyStore keyStore = KeyStore.getInstance(type);
        try (InputStream in = Files.newInputStream(new File(path).toPath()))
        {
            keyStore.load(in, password == null ? null : password.toCharArray());
        }
        return keyStore;
    }

    /** Writes the certificate of the keystore's first key entry to crtFile as PEM. */
    public static void extractCrtFile(String keystore, String password, File crtFile) throws IOException, GeneralSecurityException
    {
        KeyStore keyStore = loadKeyStore(keystore, password, typeForPath(keystore));
        for (String alias : Collections.list(keyStore.aliases()))
        {
            if (keyStore.isKeyEntry(alias))
            {
                Certificate cert = keyStore.getCertificate(alias);
                Files.write(crtFile.toPath(), exportToCrtString(cert.getEncoded()).getBytes(StandardCharsets.US_ASCII));
                return;
            }
        }
        throw new GeneralSecurityException("no key entry in " + keystore);
    }

    /** DER certificate bytes as PEM text. */
    public static String exportToCrtString(byte[] der)
    {
        return "-----BEGIN CERTIFICATE-----\n"
            + Base64.getMimeEncoder(64, new byte[] { '\n' }).encodeToString(der)
            + "\n-----END CERTIFICATE-----\n";
    }

    /** The public key of a PEM (or DER) X.509 certificate. */
    public static PublicKey getPublicKeyFromCrtPem(InputStream in) throws GeneralSecurityException
    {
        return CertificateFactory.getInstance("X.509").generateCertificate(in).getPublicKey();
    }

    /** Parses DER or PEM certificate bytes. */
    public static Certificate parseCertificate(byte[] bytes) throws GeneralSecurityException
    {
        return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(bytes));
    }
}
