// Stand-in for the platform's z9.webserver.HttpStatusCodeException (the platform can't be had).
package z9.webserver;

/** An HTTP error answer; its message names the status code. */
public class HttpStatusCodeException extends Exception
{
    private static final long serialVersionUID = 1L;

    private HttpStatusCodeException(int statusCode)
    {
        super("HTTP response: " + statusCode);
    }

    public static HttpStatusCodeException forStatusCode(Integer statusCode)
    {
        return new HttpStatusCodeException(statusCode.intValue());
    }
}
