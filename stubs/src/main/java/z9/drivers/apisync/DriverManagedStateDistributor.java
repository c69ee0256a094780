// Stand-in for the platform's z9.drivers.apisync.DriverManagedStateDistributor (the platform can't be had).
package z9.drivers.apisync;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import z9.om.evt.EvtDevRef;
import z9.util.LoggingTaskIdUtil;

/**
 * Which daemon instance manages the state of which device: claims keyed by device unid, held by a task id and
 * lapsing when not renewed within {@link #CLAIM_TTL_MILLIS}. Held in this process only.
 */
public class DriverManagedStateDistributor
{
    private static final Logger logger = LogManager.getLogger(DriverManagedStateDistributor.class);

    public static final long CLAIM_TTL_MILLIS = 30_000L;

    private static final class Claim
    {
        final String holder;
        final long expiresMillis;

        Claim(String holder, long expiresMillis)
        {
            this.holder = holder;
            this.expiresMillis = expiresMillis;
        }
    }

    private final String name;
    private final Map<Integer, Claim> claims = new HashMap<>();

    public DriverManagedStateDistributor(String name)
    {
        this.name = name;
    }

    private Claim live(Integer unid)
    {
        Claim c = claims.get(unid);
        if (c != null && c.expiresMillis <= System.currentTimeMillis())
        {
            claims.remove(unid);
            return null;
        }
        return c;
    }

    private boolean take(EvtDevRef ref, String reason, boolean renew)
    {
        if (ref == null || ref.getUnid() == null)
            return false;
        String self = LoggingTaskIdUtil.getTaskId();
        Claim c = live(ref.getUnid());
        if (c != null && (!renew || !self.equals(c.holder)))
            return false;
        claims.put(ref.getUnid(), new Claim(self, System.currentTimeMillis() + CLAIM_TTL_MILLIS));
        if (c == null && logger.isDebugEnabled())
            logger.debug(name + ": claimed unid=" + ref.getUnid() + " (" + reason + ")");
        return true;
    }

    /** Takes the claim only if nobody, this instance included, holds it. */
    public synchronized boolean claim(EvtDevRef ref, String reason)
    {
        return take(ref, reason, false);
    }

    /** Takes the claim if free, or renews it if this instance holds it. */
    public synchronized boolean claimOrRenew(EvtDevRef ref, String reason)
    {
        return take(ref, reason, true);
    }

    /** The task id holding the device's claim, or null. */
    public synchronized String holder(Integer controllerUnid)
    {
        Claim c = controllerUnid == null ? null : live(controllerUnid);
        return c == null ? null : c.holder;
    }

    /** Gives up the claim if this instance holds it. */
    public synchronized boolean release(EvtDevRef ref, String reason)
    {
        if (ref == null || ref.getUnid() == null)
            return false;
        Claim c = live(ref.getUnid());
        if (c == null || !LoggingTaskIdUtil.getTaskId().equals(c.holder))
            return false;
        claims.remove(ref.getUnid());
        if (logger.isDebugEnabled())
            logger.debug(name + ": released unid=" + ref.getUnid() + " (" + reason + ")");
        return true;
    }
}
