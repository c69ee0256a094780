/*
 * Drives a started SpCore driver through a simulated controller connection and checks what the
 * database holds after event batches arrive. Each test identifies a ControllerPeer, drains the
 * driver's first EVT_CONTROL request, sends one EVT message, then waits for the next EVT_CONTROL
 * before querying, because that request is the driver's answer to the batch. The helpers build
 * wire events and signed ledger chain records, and read back saved Evt rows or HQL rows as
 * strings. The second test pins a ledger key at identification and covers a different way for each
 * chain record to fail verification.
 */
package z9.drivers.spcore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.google.protobuf.ByteString;

import z9.drivers.spcore.SpCoreDriverTestSupport.ControllerPeer;
import z9.drivers.spcore.ledger.LedgerChainVerify;
import z9.om.Account;
import z9.om.cred.Cred;
import z9.om.credholder.CredHolder;
import z9.om.dev.DevMod;
import z9.om.dev.types.Controller;
import z9.om.dev.types.Door;
import z9.om.evt.Evt;
import z9.om.evt.EvtCode;
import z9.om.loc.Loc;
import z9.om.sync.SyncObjType;
import z9.spcore.proto.SpCoreProto;
import z9.spcore.proto.SpCoreProto.SpCoreMessage;
import z9.spcore.proto.SpCoreProtoData;

/** Issue 15, jobs 29 and 30: the events a controller uploads, and the verification of its ledger chain. */
class SpCoreDriverEvtTest
{
    /**
     * Milliseconds each await allows for the driver's message before giving up.
     */
    private static final long WAIT = 20000;

    /**
     * The event code travels as the EvtCode ordinal, so it decodes to SOFTWARE_UPDATE only while
     * both sides agree on the enum order. The builder is returned unbuilt so that tests can add
     * refs or data, or change it after hashing.
     */
    static SpCoreProtoData.Evt.Builder evt(long unid, String uuid)
    {
        return SpCoreProtoData.Evt.newBuilder().setUnid(unid).setUuid(uuid).setEvtCode(EvtCode.SOFTWARE_UPDATE.ordinal());
    }

    /**
     * Wraps the given event builders, in order, in one EVT message, and leaves it a builder so
     * that chain records can still be added.
     */
    static SpCoreMessage.Builder evts(SpCoreProtoData.Evt.Builder... evts)
    {
        SpCoreMessage.Builder m = SpCoreMessage.newBuilder().setType(SpCoreMessage.Type.EVT);
        for (SpCoreProtoData.Evt.Builder e : evts)
        {
            m.addEvt(e);
        }
        return m;
    }

    /** The driver's answer to a batch: the next-batch request, with the consumed unids. */
    static List<Long> nextBatchRequest(ControllerPeer peer) throws InterruptedException
    {
        // Skips other message types until an EVT_CONTROL arrives, then returns the unids it asks
        // the controller to consume; an empty list means nothing is consumed.
        return peer.await(m -> m.getType() == SpCoreMessage.Type.EVT_CONTROL, WAIT).getEvtControl().getConsumeEvtList();
    }

    /**
     * Returns null if no event has this uuid; uniqueResult throws if more than one does.
     */
    static Evt savedEvt(SpCoreDriverTestSupport support, String uuid)
    {
        return support.inSession(s -> s.createQuery("from Evt where uuid = :u", Evt.class).setParameter("u", uuid)
                .uniqueResult());
    }

    /**
     * Runs an HQL query and renders each row as a string, so that results compare as plain lists.
     */
    static List<String> rows(SpCoreDriverTestSupport support, String hql)
    {
        return support.inSession(s ->
        {
            List<String> rows = new ArrayList<>();
            for (Object row : s.createQuery(hql).list())
            {
                // Two-column rows become "first second", so chainIndex 0 with VERIFIED gives "0
                // VERIFIED". Single values go through String.valueOf, so a count gives "1" and a
                // null column gives "null".
                rows.add(row instanceof Object[] ? ((Object[]) row)[0] + " " + ((Object[]) row)[1] : String.valueOf(row));
            }
            return rows;
        });
    }

    /**
     * Refs in an uploaded event are resolved against the database for the uploading controller's
     * account. A consuming controller's events are acknowledged, and a keeping controller's
     * duplicate uuid is not saved twice.
     */
    @Test
    void evtsAreSavedWithTheirRefsFromTheDatabaseAndDuplicatesSkipped() throws Exception
    {
        try (SpCoreDriverTestSupport support = new SpCoreDriverTestSupport())
        {
            Account account = support.addAccount();
            Account other = support.addAccount();
            Controller controller = support.addIncomingController(account, "00:1a:2b:3c:4d:11", "secret");
            // a controller that keeps its events (it does not let the driver consume them) gets duplicates checked
            Controller keeping = support.addController(account, DevMod.IO_CONTROLLER_Z9_SPCORE_ASCEND,
                    "00:1a:2b:3c:4d:12", "secret", true, null);
            Door door = support.inSession(s ->
            {
                Door d = new Door();
                d.setAccount(account);
                d.setName("Front door");
                d.setEnabled(true);
                d.setPhysicalParent(s.get(Controller.class, controller.getUnid()));
                s.save(d);
                return d;
            });
            CredHolder holder = SpCoreDriverSyncTest.addHolder(support, account);
            Cred cred = SpCoreDriverSyncTest.addCred(support, account, holder, "card");
            Cred foreign = SpCoreDriverSyncTest.addCred(support, other, null, "foreign");
            // Pre-saves an event with uuid dup-1, which makes the keeping controller's later
            // upload of that uuid a duplicate.
            support.inSession(s ->
            {
                Evt e = new Evt();
                e.setEvtCode(EvtCode.SOFTWARE_UPDATE);
                e.setUuid("dup-1");
                s.save(e);
                return null;
            });
            support.start();

            ControllerPeer peer = SpCoreDriverSyncTest.identified(support,
                    SpCoreDriverSyncTest.identification(controller, "secret").build());
            // Drains the EVT_CONTROL the driver sends on identification; without this call, the
            // next one would return that request instead of the answer to the batch.
            nextBatchRequest(peer);
            // e-1 names its door and holder by unid, but its cred only by card number, here 1000
            // as big-endian two's-complement bytes 0x03 0xE8. It carries no controller ref; the
            // assertions expect the driver to fill each ref from the database and the connection,
            // and to store "_3_fw.bin" as "fw.bin".
            peer.send(evts(evt(11, "e-1").setData("_3_fw.bin")
                            .setEvtDevRef(SpCoreProtoData.EvtDevRef.newBuilder().setUnid(door.getUnid()))
                            .setEvtCredRef(SpCoreProtoData.EvtCredRef.newBuilder()
                                    .setCredNum(ByteString.copyFrom(BigInteger.valueOf(1000).toByteArray())))
                            .setEvtCredHolderRef(SpCoreProtoData.EvtCredHolderRef.newBuilder().setUnid(holder.getUnid())),
                    evt(12, "e-2").setEvtCredRef(SpCoreProtoData.EvtCredRef.newBuilder().setUnid(foreign.getUnid()))));
            // Both unids are consumed, in the order sent, even though e-2's cred ref was not
            // resolved.
            assertEquals(List.of(11L, 12L), nextBatchRequest(peer));
            Evt saved = savedEvt(support, "e-1");
            assertEquals("Front door", saved.getEvtDevRef().getName());
            assertEquals(door.getUnid(), saved.getEvtDevRef().getUnid());
            assertEquals(controller.getUnid(), saved.getEvtControllerRef().getUnid());
            assertEquals(cred.getUnid(), saved.getEvtCredRef().getUnid());
            assertEquals(holder.getUnid(), saved.getEvtCredHolderRef().getUnid());
            assertEquals("fw.bin", saved.getData());
            // the other account's cred is not referred to (an empty ref loads as none)
            assertNull(savedEvt(support, "e-2").getEvtCredRef());

            ControllerPeer keeper = SpCoreDriverSyncTest.identified(support,
                    SpCoreDriverSyncTest.identification(keeping, "secret").build());
            nextBatchRequest(keeper);
            keeper.send(evts(evt(21, "dup-1"), evt(22, "e-3")));
            // The keeping controller is asked to consume nothing, yet e-3 is saved and dup-1 still
            // counts once.
            assertEquals(List.of(), nextBatchRequest(keeper));
            assertEquals(List.of("1"), rows(support, "select count(e) from Evt e where e.uuid = 'dup-1'"));
            assertEquals(keeping.getUnid(), savedEvt(support, "e-3").getEvtControllerRef().getUnid());

            // a controller that takes no locations: an event's location comes from its device, unless that is the
            // other account's
            Controller noLocs = support.addController(account, DevMod.IO_CONTROLLER_Z9_SPCORE_ZK_C5,
                    "00:1a:2b:3c:4d:14", "secret", true, null);
            // The foreign door has a saved location, so a missing location on e-4 shows that the
            // driver declined the other account's location rather than finding none.
            Door foreignDoor = new Door();
            foreignDoor.setAccount(other);
            SpCoreDriverTestSupport.set(foreignDoor, "loc", support.inSession(s ->
            {
                Loc loc = new Loc();
                s.save(loc);
                return loc;
            }));
            support.inSession(s -> s.save(foreignDoor));
            SpCoreProto.Identification.Builder noLocsIdentification = SpCoreDriverSyncTest.identification(noLocs, "secret");
            noLocsIdentification.getProtocolCapabilitiesBuilder().addSupportedEnumsSyncObjType(SyncObjType.DEV.ordinal());
            ControllerPeer noLocsPeer = SpCoreDriverSyncTest.identified(support, noLocsIdentification.build());
            nextBatchRequest(noLocsPeer);
            noLocsPeer.send(evts(evt(31, "e-4").setEvtDevRef(SpCoreProtoData.EvtDevRef.newBuilder()
                    .setUnid(foreignDoor.getUnid()))));
            // Waits for the answer to the batch so that e-4 is saved before it is queried.
            nextBatchRequest(noLocsPeer);
            assertEquals(List.of("null"), rows(support, "select e.evtLocRef.unid from Evt e where e.uuid = 'e-4'"));
        }
    }

    /** A ledger record as the controller signs it (the signature covers the canonical record bytes). */
    static SpCoreProtoData.ChainRecord record(String controllerUuid, long index, String uuid, String contentHash,
            String prevHash, PrivateKey key) throws Exception
    {
        // The record is built without a signature, so the canonical bytes signed below are those
        // of the unsigned record; the Base64 signature is added afterwards.
        SpCoreProtoData.ChainRecord.Builder r = SpCoreProtoData.ChainRecord.newBuilder().setControllerUuid(controllerUuid)
                .setChainIndex(index).setRecordUuid(uuid).setContentHash(contentHash).setPrevHash(prevHash);
        // canonicalRecordBytes is not accessible from here and is invoked with a null target, so
        // it is static. Reaching it by reflection lets the test sign exactly the bytes the
        // verifier checks.
        Method canonical = LedgerChainVerify.class.getDeclaredMethod("canonicalRecordBytes",
                SpCoreProtoData.ChainRecord.class);
        canonical.setAccessible(true);
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(key);
        signature.update((byte[]) canonical.invoke(null, r.build()));
        return r.setSignature(Base64.getEncoder().encodeToString(signature.sign())).build();
    }

    static KeyPair ecKey() throws Exception
    {
        // Fresh 256-bit EC key pairs stand for the pinned ledger key and a wrong one.
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(256);
        return g.generateKeyPair();
    }

    static String pem(KeyPair key)
    {
        // Wraps the X.509 encoding of the public key in PEM armour; the MIME encoder breaks the
        // Base64 into 76-character lines.
        return "-----BEGIN PUBLIC KEY-----\n" + Base64.getMimeEncoder().encodeToString(key.getPublic().getEncoded())
                + "\n-----END PUBLIC KEY-----\n";
    }

    /**
     * Five events go out with chain records in which only the first is intact. Each failed record
     * is expected to be stored as FAILED and to raise one LEDGER_INTEGRITY_FAILED event.
     */
    @Test
    void ledgerRecordsThatVerifyAreStoredVerifiedAndEveryBreakFailsWithAnAlarm() throws Exception
    {
        try (SpCoreDriverTestSupport support = new SpCoreDriverTestSupport())
        {
            Account account = support.addAccount();
            Controller controller = support.addIncomingController(account, "00:1a:2b:3c:4d:13", "secret");
            String uuid = controller.getUuid();
            // pinned is the key announced at identification; other signs r4 and is the key the
            // controller later comes back with.
            KeyPair pinned = ecKey();
            KeyPair other = ecKey();
            support.start();
            ControllerPeer peer = SpCoreDriverSyncTest.identified(support,
                    SpCoreDriverSyncTest.identification(controller, "secret").setLedgerPublicKeyPem(pem(pinned)).build());
            nextBatchRequest(peer);

            List<SpCoreProtoData.Evt.Builder> evts = new ArrayList<>();
            for (int i = 0; i < 5; i++)
            {
                evts.add(evt(30 + i, "l-" + i));
            }
            // Record 0 hashes an untouched event and points at the genesis hash, so it is the one
            // record expected to verify.
            String hash0 = LedgerChainVerify.contentHashHex(evts.get(0).build());
            SpCoreProtoData.ChainRecord r0 = record(uuid, 0, "l-0", hash0, LedgerChainVerify.genesisPrevHashHex(),
                    pinned.getPrivate());
            // signed over the event as it was, which then arrives changed
            SpCoreProtoData.ChainRecord r1 = record(uuid, 1, "l-1", LedgerChainVerify.contentHashHex(evts.get(1).build()),
                    LedgerChainVerify.recordHashHex(r0), pinned.getPrivate());
            // The builder is changed after r1 hashed it, and the message below builds from this
            // same builder, so the l-1 that is sent no longer matches r1's content hash.
            evts.get(1).setData("changed");
            // r2 jumps from index 1 to 3, which breaks the index sequence although its prev hash
            // is right.
            SpCoreProtoData.ChainRecord r2 = record(uuid, 3, "l-2", LedgerChainVerify.contentHashHex(evts.get(2).build()),
                    LedgerChainVerify.recordHashHex(r1), pinned.getPrivate());
            // r3 follows r2's index, but its prev hash is 64 'f' characters rather than r2's hash.
            SpCoreProtoData.ChainRecord r3 = record(uuid, 4, "l-3", LedgerChainVerify.contentHashHex(evts.get(3).build()),
                    "f".repeat(64), pinned.getPrivate());
            // r4 chains correctly onto r3 but is signed with a key other than the pinned one.
            SpCoreProtoData.ChainRecord r4 = record(uuid, 5, "l-4", LedgerChainVerify.contentHashHex(evts.get(4).build()),
                    LedgerChainVerify.recordHashHex(r3), other.getPrivate());
            peer.send(evts(evts.toArray(new SpCoreProtoData.Evt.Builder[0])).addChainRecord(r0).addChainRecord(r1)
                    .addChainRecord(r2).addChainRecord(r3).addChainRecord(r4));
            nextBatchRequest(peer);
            // Ordering by unid gives the save order; failed records are stored too, here with
            // indexes 0, 1, 3, 4 and 5.
            assertEquals(List.of("0 VERIFIED", "1 FAILED", "3 FAILED", "4 FAILED", "5 FAILED"),
                    rows(support, "select c.chainIndex, c.verificationStatus from ChainRecord c order by c.unid"));
            // The four failures, r1 to r4, give four integrity alarms.
            assertEquals(List.of("4"), rows(support, "select count(e) from Evt e where e.evtCode = 'LEDGER_INTEGRITY_FAILED'"));

            // the controller comes back with another key than the one pinned on first use
            peer.close();
            // The driver keeps the key pinned first, so record 6 fails although it chains onto r4
            // and is signed by the key now announced; the failure is reported as one
            // LEDGER_KEY_MISMATCH event.
            ControllerPeer again = SpCoreDriverSyncTest.identified(support,
                    SpCoreDriverSyncTest.identification(controller, "secret").setLedgerPublicKeyPem(pem(other)).build());
            nextBatchRequest(again);
            SpCoreProtoData.Evt.Builder e = evt(40, "l-5");
            again.send(evts(e).addChainRecord(record(uuid, 6, "l-5", LedgerChainVerify.contentHashHex(e.build()),
                    LedgerChainVerify.recordHashHex(r4), other.getPrivate())));
            nextBatchRequest(again);
            assertEquals(List.of("6 FAILED"), rows(support,
                    "select c.chainIndex, c.verificationStatus from ChainRecord c where c.chainIndex = 6"));
            assertEquals(List.of("1"), rows(support, "select count(e) from Evt e where e.evtCode = 'LEDGER_KEY_MISMATCH'"));
        }
    }
}
