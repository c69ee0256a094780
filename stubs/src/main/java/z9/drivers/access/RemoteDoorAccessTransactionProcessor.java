// Stand-in for the platform's z9.drivers.access.RemoteDoorAccessTransactionProcessor (the platform can't be had).
package z9.drivers.access;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.Session;
import org.joda.time.DateTime;
import z9.db.DbFacade;
import z9.drivers.access.dataformat.BitBuffer;
import z9.drivers.access.dataformat.DecodedReadFields_Tuple;
import z9.drivers.access.dataformat.DecodedRead_DataLayout_Tuple;
import z9.meta.ObjectModel;
import z9.om.ThreatLvl;
import z9.om.cred.CredPresentation;
import z9.om.cred.datalayout.DataLayout;
import z9.om.dev.Dev;
import z9.om.dev.state.ConfigState;
import z9.om.dev.types.CredReader;
import z9.om.dev.types.Door;
import z9.om.dev.types.DoorMode;

/**
 * Hands a door access decision to a DoorAccessTransaction on its own thread and session, working
 * on a copy of the sequence. Answers true only for a grant reached within the timeout (in
 * milliseconds); the grant is then copied into the caller's sequence. Anything else leaves the
 * caller's sequence untouched and answers false.
 */
public class RemoteDoorAccessTransactionProcessor
{
    private static final Logger logger = LogManager.getLogger(RemoteDoorAccessTransactionProcessor.class);

    private interface Decision
    {
        void decide(DoorAccessTransaction t, Session session, SchedRestrictionEvaluator evaluator, Door door);
    }

    private final DbFacade dbFacade;
    private final ExecutorService executor = Executors.newCachedThreadPool(r ->
    {
        Thread thread = new Thread(r, "RemoteDoorAccessTransactionProcessor");
        thread.setDaemon(true);
        return thread;
    });

    public RemoteDoorAccessTransactionProcessor(DbFacade dbFacade)
    {
        this.dbFacade = dbFacade;
    }

    public boolean processCredRead(int timeout, DoorAccessTransactionSequence s, BitBuffer bits, DecodedReadFields_Tuple fields,
            DataLayout dataLayout, CredPresentation credPresentation, Door door, DoorMode doorMode,
            SerializableDoorPersistentState doorPersistentState, Boolean privacy, ThreatLvl threatLvl,
            ConfigState controlledAreaAccessControlConfigState, DateTime dateTime)
    {
        return process(timeout, s, door, (t, session, evaluator, d) -> t.processCredRead(dbFacade, session, evaluator, bits, fields,
                dataLayout, credPresentation, d, doorMode, t.getDoorPersistentState(), privacy, threatLvl,
                controlledAreaAccessControlConfigState, dateTime));
    }

    public boolean processKey(int timeout, DoorAccessTransactionSequence s, char key, Door door, DoorMode doorMode,
            SerializableDoorPersistentState doorPersistentState, Boolean privacy, ThreatLvl threatLvl,
            ConfigState controlledAreaAccessControlConfigState, DateTime dateTime)
    {
        return process(timeout, s, door, (t, session, evaluator, d) -> t.processKey(dbFacade, session, evaluator, key, d, doorMode,
                t.getDoorPersistentState(), privacy, threatLvl, controlledAreaAccessControlConfigState, dateTime));
    }

    public boolean processCardReadUnknownFormat(int timeout, DoorAccessTransactionSequence s, BitBuffer bits, CredReader credReader,
            Door door, DoorMode doorMode, SerializableDoorPersistentState doorPersistentState, Boolean privacy, ThreatLvl threatLvl,
            ConfigState controlledAreaAccessControlConfigState, DateTime dateTime)
    {
        Integer credReaderUnid = credReader.getUnid();
        return process(timeout, s, door, (t, session, evaluator, d) ->
        {
            CredReader reader = ObjectModel.proxySafeCast(session.get(Dev.class, credReaderUnid), CredReader.class);
            DecodedRead_DataLayout_Tuple tuple = reader == null ? null
                    : DoorAccessTransaction.decode(reader, bits, "RemoteDoorAccessTransactionProcessor: ", session);
            if (tuple != null && tuple.decodedRead != null)
            {
                t.processCredRead(dbFacade, session, evaluator, bits, DoorAccessTransaction.extractDecodedReadFields_Tuple(tuple.decodedRead),
                        tuple.dataLayout, null, d, doorMode, t.getDoorPersistentState(), privacy, threatLvl,
                        controlledAreaAccessControlConfigState, dateTime);
            }
            else
            {
                t.processCardReadUnknownFormat(dbFacade, session, evaluator, bits, d, doorMode, t.getDoorPersistentState(), privacy,
                        threatLvl, controlledAreaAccessControlConfigState, dateTime);
            }
        });
    }

    private boolean process(int timeoutMillis, DoorAccessTransactionSequence s, Door door, Decision decision)
    {
        DoorAccessTransactionSequence copy = new DoorAccessTransactionSequence();
        copy.applySerializableDoorAccessTransactionSequence(s.toSerializableDoorAccessTransactionSequence(false), false);
        Integer doorUnid = door.getUnid();
        Future<Boolean> future = executor.submit(() ->
        {
            Session session = dbFacade.openSessionNoCache();
            try
            {
                Door d = ObjectModel.proxySafeCast(session.get(Dev.class, doorUnid), Door.class);
                if (d == null)
                {
                    logger.warn("door unid=" + doorUnid + " not found");
                    return false;
                }
                Dev controller = DbFacade.getControllerAncestor_NonSub(d);
                SchedRestrictionEvaluator evaluator = new SchedRestrictionEvaluator(
                        DbFacade.getSchedEvaluationTimeZone(controller != null ? controller : d));
                DoorAccessTransaction t = copy.getDoorAccessTransaction();
                decision.decide(t, session, evaluator, d);
                return t.getState() == DoorAccessTransaction.State.GRANT;
            }
            finally
            {
                dbFacade.closeSession(session);
            }
        });
        try
        {
            if (!future.get(timeoutMillis, TimeUnit.MILLISECONDS))
            {
                return false;
            }
        }
        catch (TimeoutException e)
        {
            future.cancel(true);
            logger.warn("door unid=" + doorUnid + ": no decision within " + timeoutMillis + " ms");
            return false;
        }
        catch (InterruptedException e)
        {
            future.cancel(true);
            Thread.currentThread().interrupt();
            return false;
        }
        catch (ExecutionException e)
        {
            logger.warn("door unid=" + doorUnid + ": " + e.getCause(), e.getCause());
            return false;
        }
        s.applySerializableDoorAccessTransactionSequence(copy.toSerializableDoorAccessTransactionSequence(false), false);
        return true;
    }
}
