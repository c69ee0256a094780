// Stand-in for the platform's z9.drivers.LocalAddressFinder (the platform can't be had).
package z9.drivers;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.DatagramSocket;
import java.net.InetAddress;

public final class LocalAddressFinder
{
    private LocalAddressFinder()
    {
    }

    /**
     * The configured address when one is given; otherwise the local address the system routes through to reach
     * {@code address} (a UDP socket is connected, which sends nothing).
     */
    public static InetAddress getBestLocalAddress(String address, String preferred)
    {
        try
        {
            if (preferred != null && !preferred.isBlank())
                return InetAddress.getByName(preferred.trim());
            try (DatagramSocket socket = new DatagramSocket())
            {
                socket.connect(InetAddress.getByName(address), 9);
                InetAddress local = socket.getLocalAddress();
                if (local == null || local.isAnyLocalAddress())
                    throw new IOException("No route to " + address);
                return local;
            }
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }
}
