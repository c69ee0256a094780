// Stand-in for the platform's z9.util.SSLUtil (the platform can't be had).
package z9.util;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class SSLUtil
{
    private SSLUtil()
    {
    }

    /**
     * A TLS context whose key comes from the keystore; peers are trusted by the same keystore, or not checked at all
     * when skipCertificateChecking.
     */
    public static SSLContext createSSLContext(String keystore, String password, boolean skipCertificateChecking)
        throws IOException, GeneralSecurityException
    {
        KeyStore keyStore = KeystoreUtil.loadKeyStore(keystore, password, KeystoreUtil.typeForPath(keystore));
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password == null ? null : password.toCharArray());
        TrustManager[] trustManagers;
        if (skipCertificateChecking)
        {
            trustManagers = new TrustManager[] { new X509TrustManager()
            {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType)
                {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType)
                {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers()
                {
                    return new X509Certificate[0];
                }
            } };
        }
        else
        {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);
            trustManagers = tmf.getTrustManagers();
        }
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), trustManagers, null);
        return context;
    }
}
