/*
 * Checks three sync flows between the driver and a simulated controller. In download, the driver
 * sends DB_CHANGE messages for the controller, its holder and creds, answered one by one. It
 * splits creds that exceed the body limit and records SyncEvts and sync state. In selective
 * delete, the driver pages through the controller's holders. It deletes unids the platform lacks
 * and asks for the page above the last unid. In upload, the driver queries the controller's
 * records and creates tagged platform objects. It then follows the controller's change reports.
 * Static helpers build identifications, rows, replies and queries; each test owns its support
 * through try-with-resources.
 */
package z9.drivers.spcore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.google.protobuf.ByteString;

import z9.drivers.spcore.SpCoreDriverTestSupport.ControllerPeer;
import z9.drivers.spcore.om.SpCoreControllerDevModConfig;
import z9.om.Account;
import z9.om.cred.Cred;
import z9.om.cred.UserWithEncryptedPass;
import z9.om.credholder.CredHolder;
import z9.om.dev.DevMod;
import z9.om.dev.DevType;
import z9.om.dev.DevUse;
import z9.om.dev.types.Controller;
import z9.om.dev.types.Door;
import z9.om.evt.EvtCode;
import z9.om.sync.SyncEvt;
import z9.om.sync.SyncObjType;
import z9.om.sync.SyncStateElement;
import z9.spcore.proto.SpCoreProto;
import z9.spcore.proto.SpCoreProto.SpCoreMessage;
import z9.spcore.proto.SpCoreProtoData;

/** Issue 14, jobs 26-28: download to a controller, selective delete on it, and upload from it. */
class SpCoreDriverSyncTest
{
    /**
     * Timeout in milliseconds for every await in these tests.
     */
    private static final long WAIT = 20000;

    /**
     * A controller's identification announcing the enum ranges it knows, as the driver announces its own (without
     * them a controller knows only ordinal 0: SyncObjType CRED).
     */
    static SpCoreProto.Identification.Builder identification(Controller controller, String password)
    {
        // Each maximum is the last ordinal of its enum. With 4 values, for example, it is 3.
        SpCoreProto.Identification.Builder b = SpCoreDriverTestSupport.identification(controller, password);
        b.getProtocolCapabilitiesBuilder().setMaxEnumSyncObjType(SyncObjType.values().length - 1)
                .setMaxEnumDevMod(DevMod.values().length - 1).setMaxEnumDevUse(DevUse.values().length - 1)
                .setMaxEnumEvtCode(EvtCode.values().length - 1);
        return b;
    }

    /** Connects as the controller, identifies with the identification and reads the driver's. */
    static ControllerPeer identified(SpCoreDriverTestSupport support, SpCoreProto.Identification identification)
            throws Exception
    {
        ControllerPeer peer = support.connect();
        // The test expects identify to return null for this identification. It then reads the
        // driver's own identification.
        assertNull(support.identify(peer, identification));
        peer.await(SpCoreMessage.Type.IDENTIFICATION);
        return peer;
    }

    static SpCoreMessage await(ControllerPeer peer, SpCoreMessage.Type type) throws InterruptedException
    {
        // Waits up to WAIT for the first message of the given type.
        return peer.await(m -> m.getType() == type, WAIT);
    }

    static CredHolder addHolder(SpCoreDriverTestSupport support, Account account)
    {
        return support.inSession(s ->
        {
            CredHolder h = new CredHolder();
            h.setAccount(account);
            s.save(h);
            return h;
        });
    }

    /**
     * Every cred gets cred number 1000. The tag doubles as the username, so a long tag makes the
     * whole cred long.
     */
    static Cred addCred(SpCoreDriverTestSupport support, Account account, CredHolder holder, String tag)
    {
        return support.inSession(s ->
        {
            Cred c = new Cred();
            c.setAccount(account);
            c.setCredHolder(holder);
            c.setCredNum(BigInteger.valueOf(1000));
            c.setEnabled(true);
            c.setTag(tag);
            c.setUserWithEncryptedPass(new UserWithEncryptedPass());
            c.getUserWithEncryptedPass().setUsername(tag);
            s.save(c);
            return c;
        });
    }

    static <T> List<T> list(SpCoreDriverTestSupport support, Class<T> type)
    {
        // The HQL names the entity by its simple class name, so this works only where the two
        // match.
        return support.inSession(s -> s.createQuery("from " + type.getSimpleName(), type).list());
    }

    /**
     * An empty exception string is the success answer. Any other text marks the change as failed.
     */
    static SpCoreMessage.Builder dbChangeResp(long requestId, String exception)
    {
        return SpCoreMessage.newBuilder().setType(SpCoreMessage.Type.DB_CHANGE_RESP)
                .setDbChangeResp(SpCoreProto.DbChangeResp.newBuilder().setRequestId(requestId).setException(exception));
    }

    static SpCoreMessage.Builder queryResp(SpCoreProto.DbQueryResp.Builder resp)
    {
        return SpCoreMessage.newBuilder().setType(SpCoreMessage.Type.DB_QUERY_RESP).setDbQueryResp(resp);
    }

    @Test
    void downloadSendsTheProfileRecordsAnswersAndSplitsWhatIsTooLarge() throws Exception
    {
        try (SpCoreDriverTestSupport support = new SpCoreDriverTestSupport())
        {
            Account account = support.addAccount();
            Controller controller = support.addIncomingController(account, "00:1a:2b:3c:4d:01", "secret");
            support.inSession(s ->
            {
                Controller c = s.get(Controller.class, controller.getUnid());
                // Turns on SyncEvt tracking, so the driver writes the SyncEvts counted below.
                c.getControllerConfig().setSyncEvtTracking(true);
                return null;
            });
            CredHolder holder = addHolder(support, account);
            // two creds that fit the controller's maximum body length only one at a time
            Cred first = addCred(support, account, holder, "a".repeat(250));
            Cred second = addCred(support, account, holder, "b".repeat(250));
            support.start();
            // A 700-byte body limit forces the two 250-character creds into separate changes.
            ControllerPeer peer = identified(support, identification(controller, "secret").setMaxBodyLength(700).build());

            SpCoreProto.DbChange devChange = null;
            SpCoreProto.DbChange holderChange = null;
            List<SpCoreProto.DbChange> credChanges = new ArrayList<>();
            // Changes may come in any order, and each is answered at once. Dev and holder changes
            // are remembered. The loop ends at the second change carrying a cred.
            while (credChanges.size() < 2)
            {
                SpCoreProto.DbChange change = await(peer, SpCoreMessage.Type.DB_CHANGE).getDbChange();
                String exception = "";
                if (change.getDevCount() > 0)
                {
                    devChange = change;
                }
                if (change.getCredHolderCount() > 0)
                {
                    holderChange = change;
                }
                if (change.getCredCount() > 0)
                {
                    credChanges.add(change);
                    // The first cred change succeeds. The second is refused with "no room".
                    exception = credChanges.size() == 2 ? "no room" : "";
                }
                peer.send(dbChangeResp(change.getRequestId(), exception));
            }
            // The first dev sent is the controller itself, and nothing is deleted.
            assertEquals(controller.getUnid(), devChange.getDev(0).getUnid());
            assertEquals(0, devChange.getDevDeleteCount());
            assertEquals(holder.getUnid(), holderChange.getCredHolder(0).getUnid());
            // One cred per change shows the driver split the creds instead of sending both
            // together.
            assertEquals(1, credChanges.get(0).getCredCount());
            assertEquals(1, credChanges.get(1).getCredCount());
            Integer failedUnid = credChanges.get(1).getCred(0).getUnid();
            Integer syncedUnid = credChanges.get(0).getCred(0).getUnid();
            // Either cred may go first, so only the set of unids is compared.
            assertEquals(Set.of(first.getUnid(), second.getUnid()), Set.of(failedUnid, syncedUnid));

            // Three events are expected: the holder synced, one cred synced and one failed.
            SpCoreDriverTestSupport.awaitCondition("the SyncEvts", () -> list(support, SyncEvt.class).size() == 3);
            List<String> evts = new ArrayList<>();
            for (SyncEvt e : list(support, SyncEvt.class))
            {
                evts.add(e.getSyncObjType() + " " + e.getSyncEvtCode() + " " + e.getFailureReason());
            }
            assertTrue(evts.containsAll(List.of("CRED_HOLDER SYNC null", "CRED SYNC null", "CRED SYNC_FAILED no room")),
                    evts.toString());
            List<Integer> syncedCreds = new ArrayList<>();
            // Only top-level CRED elements are collected. The refused cred must not appear among
            // them.
            for (SyncStateElement e : list(support, SyncStateElement.class))
            {
                if (e.getSyncObjType() == SyncObjType.CRED && e.getParentUnid() == null)
                {
                    syncedCreds.add(e.getObjUnid());
                }
            }
            assertEquals(List.of(syncedUnid), syncedCreds);
        }
    }

    @Test
    void selectiveDeleteRemovesWhatIsGoneHereAndQueriesTheNextPage() throws Exception
    {
        try (SpCoreDriverTestSupport support = new SpCoreDriverTestSupport())
        {
            Account account = support.addAccount();
            Controller controller = support.addIncomingController(account, "00:1a:2b:3c:4d:02", "secret");
            CredHolder kept = addHolder(support, account);
            support.start();
            ControllerPeer peer = identified(support, identification(controller, "secret").build());

            // Waits for the query asking for all holders.
            SpCoreProto.DbQuery query = peer.await(m -> m.getType() == SpCoreMessage.Type.DB_QUERY
                    && m.getDbQuery().getCredHolderAll(), WAIT).getDbQuery();
            // a full page: the kept holder and 99 the platform no longer has
            SpCoreProto.DbQueryResp.Builder resp = SpCoreProto.DbQueryResp.newBuilder().setRequestId(query.getRequestId());
            List<Integer> gone = new ArrayList<>();
            // Sends unids from kept to kept+99, 100 entries. The test treats that as a full page,
            // so the driver asks for another.
            for (int unid = kept.getUnid(); unid < kept.getUnid() + 100; unid++)
            {
                resp.addCredHolder(SpCoreProtoData.CredHolder.newBuilder().setUnid(unid));
                if (unid != kept.getUnid())
                {
                    gone.add(unid);
                }
            }
            peer.send(queryResp(resp));

            SpCoreProto.DbChange delete = peer.await(m -> m.getType() == SpCoreMessage.Type.DB_CHANGE
                    && m.getDbChange().getCredHolderDeleteCount() > 0, WAIT).getDbChange();
            // The delete lists all 99 unknown unids, in the order they were sent.
            assertEquals(gone, delete.getCredHolderDeleteList());
            SpCoreProto.DbQuery next = peer.await(m -> m.getType() == SpCoreMessage.Type.DB_QUERY
                    && m.getDbQuery().getCredHolderAll(), WAIT).getDbQuery();
            // The next page starts above the highest unid received, kept+99.
            assertEquals(kept.getUnid() + 99, next.getCredHolderPagination().getAboveUnid());
        }
    }

    @Test
    void uploadInsertsUpdatesAndDeletesTheControllersRecords() throws Exception
    {
        try (SpCoreDriverTestSupport support = new SpCoreDriverTestSupport())
        {
            Account account = support.addAccount();
            Controller controller = support.addController(account, DevMod.IO_CONTROLLER_Z9_SPCORE_ZK_C5,
                    "00:1a:2b:3c:4d:03", "secret", true, null);
            // Turns on upload in the controller's model configuration, which starts the upload
            // flow.
            support.inSession(s ->
            {
                Controller c = s.get(Controller.class, controller.getUnid());
                ((SpCoreControllerDevModConfig) c.getDevModConfig()).setUpload(true);
                return null;
            });
            support.start();
            ControllerPeer peer = identified(support, identification(controller, "secret").build());
            // The monitor control comes before any of the upload queries.
            await(peer, SpCoreMessage.Type.DB_CHANGE_MONITOR_CONTROL);

            // the full upload asks for each type; the holder is answered before the cred that refers to it
            SpCoreProto.DbQuery holderQuery = null;
            SpCoreProto.DbQuery credQuery = null;
            SpCoreProto.DbQuery devQuery = null;
            // The three all-queries are collected in any order. A single query could set more than
            // one flag.
            while (holderQuery == null || credQuery == null || devQuery == null)
            {
                SpCoreProto.DbQuery q = await(peer, SpCoreMessage.Type.DB_QUERY).getDbQuery();
                holderQuery = q.getCredHolderAll() ? q : holderQuery;
                credQuery = q.getCredAll() ? q : credQuery;
                devQuery = q.getDevAll() ? q : devQuery;
            }
            // Device type DOOR is expected to become a Door tagged with the controller-side unid
            // 9.
            peer.send(queryResp(SpCoreProto.DbQueryResp.newBuilder().setRequestId(devQuery.getRequestId())
                    .addDev(SpCoreProtoData.Dev.newBuilder().setUnid(9).setName("Front door")
                            .setDevType(DevType.DOOR.ordinal()).setEnabled(true))));
            peer.send(queryResp(SpCoreProto.DbQueryResp.newBuilder().setRequestId(holderQuery.getRequestId())
                    .addCredHolder(SpCoreProtoData.CredHolder.newBuilder().setUnid(7).setFirstName("Ann"))));
            // The cred number is sent as BigInteger.toByteArray bytes. For 42 that is one byte,
            // 0x2A.
            peer.send(queryResp(SpCoreProto.DbQueryResp.newBuilder().setRequestId(credQuery.getRequestId())
                    .addCred(SpCoreProtoData.Cred.newBuilder().setUnid(8).setCredHolderUnid(7).setEnabled(true)
                            .setCredNum(ByteString.copyFrom(BigInteger.valueOf(42).toByteArray())))));
            // Tags are the controller unid, a dot and the controller-side unid. Controller 5 with
            // holder 7 gives "5.7".
            String holderTag = controller.getUnid() + ".7";
            String credTag = controller.getUnid() + ".8";
            SpCoreDriverTestSupport.awaitCondition("the uploaded cred", () -> list(support, Cred.class).size() == 1);
            Cred cred = list(support, Cred.class).get(0);
            assertEquals(credTag, cred.getTag());
            assertEquals(BigInteger.valueOf(42), cred.getCredNum());
            // The cred's holder unid 7 is resolved to the platform holder tagged ".7".
            assertEquals(holderTag, cred.getCredHolder().getTag());
            assertEquals(account.getUnid(), cred.getAccount().getUnid());
            SpCoreDriverTestSupport.awaitCondition("the uploaded door", () -> list(support, Door.class).size() == 1);
            Door door = list(support, Door.class).get(0);
            assertEquals(controller.getUnid() + ".9", door.getTag());
            assertEquals(account.getUnid(), door.getAccount().getUnid());

            // the controller reports the holder changed and the cred deleted
            peer.send(SpCoreMessage.newBuilder().setType(SpCoreMessage.Type.DB_CHANGE_MONITOR).setDbChangeMonitor(
                    SpCoreProto.DbChangeMonitor.newBuilder().addCredHolderUnids(7).addCredDelete(8)));
            // The driver queries only holder 7.
            SpCoreProto.DbQuery some = peer.await(m -> m.getType() == SpCoreMessage.Type.DB_QUERY
                    && m.getDbQuery().getCredHolderUnidsCount() > 0, WAIT).getDbQuery();
            assertEquals(List.of(7), some.getCredHolderUnidsList());
            // The deleted cred is removed without any further query.
            SpCoreDriverTestSupport.awaitCondition("the cred deleted", () -> list(support, Cred.class).isEmpty());
            // The changed holder's answer carries the new first name.
            peer.send(queryResp(SpCoreProto.DbQueryResp.newBuilder().setRequestId(some.getRequestId())
                    .addCredHolder(SpCoreProtoData.CredHolder.newBuilder().setUnid(7).setFirstName("Bea"))));
            SpCoreDriverTestSupport.awaitCondition("the holder updated",
                    () -> "Bea".equals(list(support, CredHolder.class).get(0).getFirstName()));
            // The update changes the existing holder instead of adding a second one.
            assertEquals(1, list(support, CredHolder.class).size());
        }
    }
}
