// Stand-in for the platform's z9.tools.Z9HealthCheck (the platform can't be had).
package z9.tools;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/** Checks that a service answers: "tcp://host:port" must accept a connection, "tls://host:port" also a handshake. */
public final class Z9HealthCheck
{
    public static final Z9HealthCheck INSTANCE = new Z9HealthCheck();

    private static final int TIMEOUT_MILLIS = 5000;

    private Z9HealthCheck()
    {
    }

    public void healthCheck(String url) throws IOException, GeneralSecurityException
    {
        URI uri = URI.create(url);
        if (uri.getHost() == null || uri.getPort() < 0)
            throw new IllegalArgumentException("Not a health check url: " + url);
        try (Socket socket = new Socket())
        {
            socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort()), TIMEOUT_MILLIS);
            socket.setSoTimeout(TIMEOUT_MILLIS);
            if ("tls".equals(uri.getScheme()))
            {
                // Only reachability is checked here; the certificate is not.
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(null, new TrustManager[] { new X509TrustManager()
                {
                    @Override
                    public void checkClientTrusted(X509Certificate[] chain, String authType) { }

                    @Override
                    public void checkServerTrusted(X509Certificate[] chain, String authType) { }

                    @Override
                    public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
                } }, null);
                try (SSLSocket ssl = (SSLSocket) context.getSocketFactory().createSocket(socket, uri.getHost(), uri.getPort(), false))
                {
                    ssl.startHandshake();
                }
            }
            else if (!"tcp".equals(uri.getScheme()))
            {
                throw new IllegalArgumentException("Unknown health check scheme: " + url);
            }
        }
    }
}
