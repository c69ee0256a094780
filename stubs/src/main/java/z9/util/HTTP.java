// Stand-in for the platform's z9.util.HTTP (the platform can't be had).
package z9.util;

import java.net.URI;
import java.net.URISyntaxException;

public final class HTTP
{
    private HTTP()
    {
    }

    /** Whether the path has a ".." segment (with / or \ separators). */
    public static boolean backtracking(String path)
    {
        if (path == null)
            return false;
        for (String segment : path.split("[/\\\\]"))
        {
            if (segment.equals(".."))
                return true;
        }
        return false;
    }

    public static void checkNoBacktracking(String path)
    {
        if (backtracking(path))
            throw new IllegalArgumentException("Backtracking path: " + path);
    }

    /** The URL with the password of its user info and the values of secret-looking query parameters replaced by "****". */
    public static String censorUrl(String url)
    {
        if (url == null)
            return null;
        try
        {
            URI uri = new URI(url);
            String userInfo = uri.getRawUserInfo();
            if (userInfo != null && userInfo.contains(":"))
                userInfo = userInfo.substring(0, userInfo.indexOf(':')) + ":****";
            StringBuilder sb = new StringBuilder();
            if (uri.getScheme() != null)
                sb.append(uri.getScheme()).append("://");
            if (userInfo != null)
                sb.append(userInfo).append('@');
            if (uri.getHost() != null)
                sb.append(uri.getHost());
            if (uri.getPort() >= 0)
                sb.append(':').append(uri.getPort());
            if (uri.getRawPath() != null)
                sb.append(uri.getRawPath());
            if (uri.getRawQuery() != null)
                sb.append('?').append(censorQuery(uri.getRawQuery()));
            return sb.toString();
        }
        catch (URISyntaxException e)
        {
            int q = url.indexOf('?');
            return q < 0 ? url : url.substring(0, q) + "?****";
        }
    }

    private static String censorQuery(String query)
    {
        StringBuilder sb = new StringBuilder();
        for (String param : query.split("&"))
        {
            if (sb.length() > 0)
                sb.append('&');
            int eq = param.indexOf('=');
            String name = (eq < 0 ? param : param.substring(0, eq)).toLowerCase();
            boolean secret = name.contains("pass") || name.contains("token") || name.contains("secret")
                || name.contains("key") || name.equals("otp");
            sb.append(secret && eq >= 0 ? param.substring(0, eq + 1) + "****" : param);
        }
        return sb.toString();
    }
}
