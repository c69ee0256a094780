// Stand-in for the controllers' HTTP JSON API client z9.spcore.JsonApi_SpCore (the controllers' software can't be had).
package z9.spcore;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.HttpEntity;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Client of a controller's HTTP JSON API at {@code http[s]://address:port[/basePath]/path?query}. Every request carries
 * the additional header properties (e.g. the session token); responses other than 2xx throw an IOException.
 */
public class JsonApi_SpCore
{
    private final String baseUrl;
    private final Map<String, String> additionalHeaderProperties = new HashMap<>();
    private HttpClient httpClient;

    public JsonApi_SpCore(@NonNull String address, int port, boolean https, @CheckForNull String sessionToken,
            @CheckForNull Map<String, String> additionalHeaderProperties, @CheckForNull String basePath)
    {
        String host = address.indexOf(':') >= 0 && !address.startsWith("[") ? "[" + address + "]" : address;
        StringBuilder b = new StringBuilder(https ? "https://" : "http://").append(host).append(':').append(port);
        if (basePath != null && !basePath.isBlank())
        {
            b.append('/').append(strip(basePath));
        }
        this.baseUrl = b.toString();
        if (additionalHeaderProperties != null)
        {
            this.additionalHeaderProperties.putAll(additionalHeaderProperties);
        }
        if (sessionToken != null)
        {
            this.additionalHeaderProperties.put("sessionToken", sessionToken);
        }
    }

    /** Sets the client used for all later requests. */
    public void bind(@NonNull HttpClient httpClient)
    {
        this.httpClient = httpClient;
    }

    /** The headers sent with every request; callers may change it. */
    @NonNull
    public Map<String, String> getAdditionalHeaderProperties()
    {
        return this.additionalHeaderProperties;
    }

    /** The URL of {@code path} under the base path, with the parameters as URL-encoded query (sorted by name). */
    @NonNull
    public String buildUrl(@NonNull String path, @CheckForNull Map<String, String> params)
    {
        StringBuilder b = new StringBuilder(this.baseUrl).append('/').append(strip(path));
        if (params != null && !params.isEmpty())
        {
            char sep = '?';
            for (Map.Entry<String, String> e : new TreeMap<>(params).entrySet())
            {
                b.append(sep).append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8)).append('=');
                if (e.getValue() != null)
                {
                    b.append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
                }
                sep = '&';
            }
        }
        return b.toString();
    }

    /** GET; the response body as UTF-8 text. */
    @NonNull
    public String invoke(@NonNull String url) throws IOException
    {
        return new String(execute(new HttpGet(url)), StandardCharsets.UTF_8);
    }

    /** GET; the response body as a JSON object. */
    @NonNull
    public JSONObject invoke_ReturnJSONObject(@NonNull String url) throws IOException
    {
        return new JSONObject(invoke(url));
    }

    /** GET; the raw response body. */
    @NonNull
    public byte[] invoke_ReturnBytes(@NonNull String url) throws IOException
    {
        return execute(new HttpGet(url));
    }

    /** Multipart POST; the response body as a JSON object. */
    @NonNull
    public JSONObject postEntity_ReturnJSONObject(@NonNull String url, @NonNull MultipartEntity entity)
            throws IOException
    {
        HttpPost post = new HttpPost(url);
        post.setEntity(entity);
        return new JSONObject(new String(execute(post), StandardCharsets.UTF_8));
    }

    private byte[] execute(HttpUriRequest request) throws IOException
    {
        if (this.httpClient == null)
        {
            throw new IllegalStateException("no HttpClient bound");
        }
        for (Map.Entry<String, String> e : this.additionalHeaderProperties.entrySet())
        {
            request.setHeader(e.getKey(), e.getValue());
        }
        return this.httpClient.execute(request, response ->
        {
            HttpEntity entity = response.getEntity();
            byte[] body = entity != null ? EntityUtils.toByteArray(entity) : new byte[0];
            int status = response.getStatusLine().getStatusCode();
            if (status < 200 || status >= 300)
            {
                // The query may hold credentials, so only the path is named.
                throw new IOException(request.getMethod() + " " + request.getURI().getPath() + ": HTTP " + status);
            }
            return body;
        });
    }

    private static String strip(String path)
    {
        int from = 0;
        int to = path.length();
        while (from < to && path.charAt(from) == '/')
        {
            from++;
        }
        while (to > from && path.charAt(to - 1) == '/')
        {
            to--;
        }
        return path.substring(from, to);
    }
}
