// Stand-in for the platform's z9.db.EvtBuilder (the platform can't be had).
package z9.db;

import org.joda.time.DateTime;

import z9.om.credholder.CredHolder;
import z9.om.dev.Dev;
import z9.om.evt.Evt;
import z9.om.evt.EvtAccountRef;
import z9.om.evt.EvtCode;
import z9.om.evt.EvtCredHolderRef;
import z9.om.evt.EvtCredRef;
import z9.om.evt.EvtDevRef;
import z9.om.evt.EvtLocRef;
import z9.om.evt.EvtPartitionRef;

/** Fills a new Evt step by step; DbFacade.saveEvt stamps its times and saves it. */
public class EvtBuilder
{
    private final Evt evt = new Evt();

    public EvtBuilder()
    {
    }

    public EvtBuilder(EvtCode evtCode)
    {
        evt.setEvtCode(evtCode);
    }

    /** A hardware time later than now (a controller clock running ahead) becomes now; null stays null. */
    public static DateTime correctFutureHwTimeToNow(DateTime hwTime, long nowMillis)
    {
        if (hwTime != null && hwTime.getMillis() > nowMillis)
            return new DateTime(nowMillis);
        return hwTime;
    }

    public Evt getEvt()
    {
        return evt;
    }

    /** The device ref, and the device's account and partition refs. */
    public EvtBuilder dev(Dev dev)
    {
        evt.setEvtDevRef(new EvtDevRef(dev));
        if (dev.getAccount() != null)
            evt.setEvtAccountRef(new EvtAccountRef(dev.getAccount()));
        if (dev.getPartition() != null)
            evt.setEvtPartitionRef(new EvtPartitionRef(dev.getPartition()));
        return this;
    }

    public EvtBuilder credHolder(CredHolder credHolder)
    {
        evt.setEvtCredHolderRef(new EvtCredHolderRef(credHolder));
        return this;
    }

    public EvtBuilder data(String data)
    {
        evt.setData(data);
        return this;
    }

    public EvtBuilder evtAccountRef(EvtAccountRef ref)
    {
        evt.setEvtAccountRef(ref);
        return this;
    }

    public EvtBuilder evtControllerRef(EvtDevRef ref)
    {
        evt.setEvtControllerRef(ref);
        return this;
    }

    public EvtBuilder evtCredRef(EvtCredRef ref)
    {
        evt.setEvtCredRef(ref);
        return this;
    }

    public EvtBuilder evtDevRef(EvtDevRef ref)
    {
        evt.setEvtDevRef(ref);
        return this;
    }

    public EvtBuilder evtLocRef(EvtLocRef ref)
    {
        evt.setEvtLocRef(ref);
        return this;
    }

    public EvtBuilder evtPartitionRef(EvtPartitionRef ref)
    {
        evt.setEvtPartitionRef(ref);
        return this;
    }

    /** The controller's sequence number of the event. */
    public EvtBuilder seqno(long seqNo)
    {
        evt.setSeqNo(seqNo);
        return this;
    }

    public EvtBuilder uuid(String uuid)
    {
        evt.setUuid(uuid);
        return this;
    }
}
