// Stand-in for the platform's z9.drivers.z9io.io.channel.socket.SocketConnector (the platform can't be had).
package z9.drivers.z9io.io.channel.socket;

public final class SocketConnector
{
    /** The TCP port of the I/O simulation. */
    public static final int DEFAULT_PORT = 9845;

    private SocketConnector()
    {
    }
}
