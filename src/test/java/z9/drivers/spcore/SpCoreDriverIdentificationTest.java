/*
 * Checks the driver's handshake with a controller and what it sends right after it. Covered are
 * refusals, an accepted identification with its software version and serial recorded, a
 * signed-nonce challenge, adding unknown controllers from a claim, pushing the driver certificate
 * with a restart, and time correction. Each test saves its rows, starts the driver, then plays the
 * controller through a ControllerPeer, mostly via support.identify, which returns the exception
 * the driver raised or null. Results are read from DevStateRecord aspects, Evt rows and the
 * driver's reply messages, and temporary key directories are removed in finally blocks.
 */
package z9.drivers.spcore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static z9.drivers.spcore.SpCoreDriverTestSupport.TIMEOUT_MILLIS;
import static z9.drivers.spcore.SpCoreDriverTestSupport.awaitCondition;
import static z9.drivers.spcore.SpCoreDriverTestSupport.identification;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import com.google.protobuf.ByteString;

import z9.config.KeystoreConfig;
import z9.drivers.spcore.SpCoreDriverTestSupport.ControllerPeer;
import z9.om.Account;
import z9.om.dev.DevMod;
import z9.om.dev.DevUse;
import z9.om.dev.claim.AddDevClaimAction;
import z9.om.dev.claim.DevClaim;
import z9.om.dev.state.CommState;
import z9.om.dev.state.DevAspect;
import z9.om.dev.state.DevAspectState;
import z9.om.dev.state.DevStateRecord;
import z9.om.dev.types.Controller;
import z9.om.evt.Evt;
import z9.om.evt.EvtCode;
import z9.presentation.SoftwareVersion;
import z9.spcore.proto.SpCoreProto;
import z9.spcore.proto.SpCoreProto.Identification;
import z9.spcore.proto.SpCoreProto.SpCoreMessage;
import z9.spcore.proto.SpCoreProtoData;

/** Issue 14, jobs 22-25: what a controller gets at and right after its identification. */
class SpCoreDriverIdentificationTest
{
    /**
     * Covers four refusals, then one accepted identification whose version and serial are stored
     * as device aspects.
     */
    @Test
    void aKnownControllerWithItsPasswordGoesOnlineAndTheRestAreRefused() throws Exception
    {
        try (SpCoreDriverTestSupport support = new SpCoreDriverTestSupport())
        {
            Account account = support.addAccount();
            Controller controller = support.addIncomingController(account, "00:00:00:00:22:01", "pw");
            Controller disabled = support.addIncomingController(account, "00:00:00:00:22:02", "pw");
            support.inSession(s ->
            {
                // The disabled controller is set up like the first one, so its refusal rests on
                // the enabled flag.
                s.get(Controller.class, disabled.getUnid()).setEnabled(false);
                return null;
            });
            support.start();

            ControllerPeer viaSocket = support.connect();
            // A bare IDENTIFICATION message, sent without support.identify, ends with the
            // connection closed.
            viaSocket.send(SpCoreMessage.newBuilder().setType(SpCoreMessage.Type.IDENTIFICATION)
                    .setIdentification(identification(controller, "pw")));
            assertTrue(viaSocket.awaitClosed(TIMEOUT_MILLIS), "the licence checks refuse an identification");

            assertRefused(support, identification(controller, "wrong"));
            assertRefused(support, identification(disabled, "pw").setSpCoreDevUse(disabled.getDevUse().ordinal()));
            // Empty protocol capabilities are refused even with the right password.
            assertRefused(support, identification(controller, "pw")
                    .setProtocolCapabilities(SpCoreProto.ProtocolCapabilities.getDefaultInstance()));
            // None of the refused attempts may leave the controller online.
            assertFalse(online(support, controller));

            ControllerPeer peer = support.connect();
            assertNull(support.identify(peer, identification(controller, "pw").setSoftwareVersion("2.5.1")
                    .setSerialNumber("SN-2201").build()));
            // The driver answers with its own IDENTIFICATION, which carries the software version
            // brand.
            assertEquals(SoftwareVersion.BRAND,
                    peer.await(SpCoreMessage.Type.IDENTIFICATION).getIdentification().getSoftwareVersionBrand());
            awaitCondition("ONLINE", () -> online(support, controller));
            // Only the prefix is checked, so the stored version may carry more after 2.5.1.
            assertTrue(aspect(support, controller, DevAspect.SOFTWARE_VERSION).getData().startsWith("2.5.1"));
            assertEquals("SN-2201", aspect(support, controller, DevAspect.SERIAL_NUMBER).getData());
        }
    }

    /**
     * The controller presents a certificate and is sent a nonce to sign. A signature by another
     * key is rejected, and one by the certificate's key is accepted.
     */
    @Test
    void theIdentificationChallengeIsAnsweredWithTheControllersKey() throws Exception
    {
        Path dir = Files.createTempDirectory("spcore-controller-key");
        try (SpCoreDriverTestSupport support = new SpCoreDriverTestSupport())
        {
            File p12 = dir.resolve("controller.p12").toFile();
            // Runs the JDK's keytool to create a PKCS12 store holding a self-signed secp256r1
            // certificate that is valid for two days; error output is merged into standard output.
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "c", "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=controller", "-validity", "2",
                    "-keystore", p12.getPath(), "-storetype", "PKCS12", "-storepass", "secret", "-keypass", "secret")
                    .redirectErrorStream(true).start();
            // waitFor returns false on a timeout, and the && keeps exitValue from being read
            // before the process has ended.
            assertTrue(keytool.waitFor(60, TimeUnit.SECONDS) && keytool.exitValue() == 0, "keytool");
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(p12))
            {
                keyStore.load(in, "secret".toCharArray());
            }
            PrivateKey key = (PrivateKey) keyStore.getKey("c", "secret".toCharArray());
            // A second generator on the same curve supplies a key that does not match the
            // certificate.
            KeyPairGenerator otherKeys = KeyPairGenerator.getInstance("EC");
            otherKeys.initialize(new ECGenParameterSpec("secp256r1"));

            Account account = support.addAccount();
            Controller controller = support.addIncomingController(account, "00:00:00:00:22:11", "pw");
            support.start();
            // This identification announces challenge support, carries the certificate's DER
            // encoding, and is sent first on both connections.
            Identification first = identification(controller, "pw")
                    .setProtocolCapabilities(SpCoreProto.ProtocolCapabilities.newBuilder()
                            .setSupportsIdentificationPasswordUpstream(true).setSupportsIdentificationChallenge(true))
                    .setIdentificationCertificate(ByteString.copyFrom(keyStore.getCertificate("c").getEncoded())).build();

            ControllerPeer bad = support.connect();
            // Each connection fetches its own nonce, and each attempt signs the nonce of its own
            // connection.
            byte[] nonce = challenge(support, bad, first);
            Exception refused = support.identify(bad, first.toBuilder()
                    .setIdentificationChallengeResponse(sign(otherKeys.generateKeyPair().getPrivate(), nonce)).build());
            assertInstanceOf(SpCoreIdentificationRejectedException.class, refused);

            ControllerPeer good = support.connect();
            nonce = challenge(support, good, first);
            assertNull(support.identify(good, first.toBuilder().setIdentificationChallengeResponse(sign(key, nonce)).build()));
            // On success, the driver's reply carries no further challenge.
            assertTrue(good.await(SpCoreMessage.Type.IDENTIFICATION).getIdentification().getIdentificationChallenge().isEmpty());
            awaitCondition("ONLINE", () -> online(support, controller));
        }
        finally
        {
            // Removes the files in the directory, then the directory itself, whether or not the
            // test passed.
            for (File f : dir.toFile().listFiles())
            {
                f.delete();
            }
            dir.toFile().delete();
        }
    }

    /**
     * With auto-add on, a controller whose MAC matches an open claim is created under the claim's
     * account and name, and the claim is used up. An unclaimed primary is told to stop and logged,
     * and an unclaimed secondary is refused.
     */
    @Test
    void anUnknownControllerIsAddedByItsClaimOrRejected() throws Exception
    {
        try (SpCoreDriverTestSupport support = new SpCoreDriverTestSupport())
        {
            support.driverConfig.setAutoAddUnknown(true);
            Account account = support.addAccount();
            support.addNodeDev(account);
            support.inSession(s ->
            {
                DevClaim claim = new DevClaim();
                claim.setAccount(account);
                claim.getDevInfo().setMacAddress("00:00:00:00:23:01");
                // The claim expires one hour (3600000 ms) from now, so it is still open during the
                // test.
                claim.setExpires(new Date(System.currentTimeMillis() + 3600000));
                claim.setLastModified(new Date());
                AddDevClaimAction add = new AddDevClaimAction();
                add.setAccount(account);
                add.setName("claimed");
                claim.setAction(add);
                s.save(claim);
                return null;
            });
            support.start();

            ControllerPeer claimed = support.connect();
            // The password is empty because no password is stored for an unknown controller.
            assertNull(support.identify(claimed, identification(unknown("00:00:00:00:23:01"), "").setSerialNumber("SN-2301").build()));
            Controller added = support.inSession(s -> (Controller) s.createQuery(
                    "from Controller where macAddress = :mac").setParameter("mac", "00:00:00:00:23:01").uniqueResult());
            assertEquals("claimed", added.getName());
            assertEquals(account.getUnid(), added.getAccount().getUnid());
            // The used claim is deleted.
            assertEquals(0L, (long) support.inSession(s -> s.createQuery("select count(*) from DevClaim").uniqueResult()));

            ControllerPeer primary = support.connect();
            // An unclaimed primary still identifies without error, but then gets STFU, and its MAC
            // is logged as the data of an UNKNOWN_CONTROLLER_REJECTED event.
            assertNull(support.identify(primary, identification(unknown("00:00:00:00:23:02"), "").setSerialNumber("SN-2302").build()));
            primary.await(SpCoreMessage.Type.STFU);
            assertEquals(List.of("00:00:00:00:23:02"), support.inSession(s -> s.createQuery(
                    "select data from Evt where evtCode = :code").setParameter("code", EvtCode.UNKNOWN_CONTROLLER_REJECTED).list()));

            ControllerPeer secondary = support.connect();
            // An unclaimed secondary raises SpCoreUnknownControllerException at identification,
            // and its connection closes.
            assertInstanceOf(SpCoreUnknownControllerException.class, support.identify(secondary,
                    identification(unknown("00:00:00:00:23:03"), "").setSerialNumber("SN-2303").setSpCoreDevUse(DevUse.IO_CONTROLLER_SECONDARY.ordinal()).build()));
            assertTrue(secondary.awaitClosed(TIMEOUT_MILLIS));
        }
    }

    /**
     * A controller that reports certificate checking off is sent the driver's certificate in
     * chunks. Its metadata is then read and written back with certificate validation on, together
     * with a restart.
     */
    @Test
    void aControllerWithoutCertificateCheckingGetsTheDriversCertificateThenARestart() throws Exception
    {
        Path dir = Files.createTempDirectory("spcore-driver-key");
        try (SpCoreDriverTestSupport support = new SpCoreDriverTestSupport())
        {
            // The test creates neither the keystore nor the certificate file; it later reads
            // driver.p12.crt from the same directory.
            KeystoreConfig keystoreConfig = new KeystoreConfig();
            keystoreConfig.setKeystore(dir.resolve("driver.p12").toString());
            keystoreConfig.setKeystorePassword("secret");
            support.driverConfig.setKeystoreConfig(keystoreConfig);
            Account account = support.addAccount();
            Controller controller = support.addIncomingController(account, "00:00:00:00:24:01", "pw");
            support.start();

            ControllerPeer peer = support.connect();
            assertNull(support.identify(peer, identification(controller, "pw").setClientSideCertificateCheckingEnabled(false).build()));
            ByteString pushed = ByteString.EMPTY;
            boolean eof = false;
            // Each chunk is answered with a PUSH_FILE_CHUNK_RESP echoing its request id before the
            // next chunk is awaited. The loop ends on the chunk flagged eof, and the chunk bytes
            // are joined in arrival order.
            while (!eof)
            {
                SpCoreProto.PushFileChunkReq req = peer.await(SpCoreMessage.Type.PUSH_FILE_CHUNK_REQ).getPushFileChunkReq();
                assertEquals(SpCoreProto.FileCategory.FileCategory_KEYS, req.getCategory());
                assertEquals("spcore_upstream/cert.crt", req.getFilename());
                pushed = pushed.concat(req.getBytes());
                eof = req.getEof();
                peer.send(SpCoreMessage.newBuilder().setType(SpCoreMessage.Type.PUSH_FILE_CHUNK_RESP)
                        .setPushFileChunkResp(SpCoreProto.PushFileChunkResp.newBuilder().setRequestId(req.getRequestId())));
            }
            // The pushed bytes must equal the certificate file written beside the keystore.
            assertEquals(ByteString.copyFrom(Files.readAllBytes(dir.resolve("driver.p12.crt"))), pushed);

            SpCoreProto.DbQuery query = peer.await(SpCoreMessage.Type.DB_QUERY).getDbQuery();
            assertTrue(query.getDbMetadataAll());
            // Answers with one metadata entry, unid 7, holding an unrelated key, config.x, to show
            // that existing keys survive the write-back.
            peer.send(SpCoreMessage.newBuilder().setType(SpCoreMessage.Type.DB_QUERY_RESP)
                    .setDbQueryResp(SpCoreProto.DbQueryResp.newBuilder().setRequestId(query.getRequestId())
                            .addDbMetadata(SpCoreProtoData.DbMetadata.newBuilder().setUnid(7).addKeyValuePairs(
                                    SpCoreProtoData.KeyValuePair.newBuilder().setKeyStr("config.x").setValueStr("y")))));
            // The write-back comes as one MULTI message with the restart flag set. Its db change
            // carries entry 7 with config.hostDriverValidateCert set to true, alongside the kept
            // config.x.
            SpCoreMessage multi = peer.await(SpCoreMessage.Type.MULTI);
            assertTrue(multi.getRestart());
            SpCoreProtoData.DbMetadata metadata = multi.getDbChange().getDbMetadata(0);
            assertEquals(7, metadata.getUnid());
            assertTrue(metadata.getKeyValuePairsList().contains(SpCoreProtoData.KeyValuePair.newBuilder()
                    .setKeyStr("config.hostDriverValidateCert").setValueStr("true").build()));
            assertTrue(metadata.getKeyValuePairsList().contains(SpCoreProtoData.KeyValuePair.newBuilder()
                    .setKeyStr("config.x").setValueStr("y").build()));
        }
        finally
        {
            for (File f : dir.toFile().listFiles())
            {
                f.delete();
            }
            dir.toFile().delete();
        }
    }

    /**
     * After identification, the driver asks the controller for its time. It sends SET_TIME_REQ
     * only when the clock is too far off or the zone differs from the configured one; here 30 s
     * off is tolerated and 120 s is not.
     */
    @Test
    void aControllerOffInTimeOrZoneGetsSetTime() throws Exception
    {
        try (SpCoreDriverTestSupport support = new SpCoreDriverTestSupport())
        {
            Account account = support.addAccount();
            Controller controller = support.addIncomingController(account, "00:00:00:00:25:01", "pw");
            support.inSession(s ->
            {
                // The configured zone that the controller's reported zone is compared with.
                s.get(Controller.class, controller.getUnid()).setTimeZone("Europe/Berlin");
                return null;
            });
            support.start();
            ControllerPeer peer = support.connectIdentified(controller, "pw");
            // Waits for the driver's time request; the three time replies below are then sent one
            // after another.
            peer.await(SpCoreMessage.Type.GET_TIME_REQ);

            List<SpCoreMessage.Type> seen = new ArrayList<>();
            sendTime(peer, System.currentTimeMillis() - 30000, "Europe/Berlin");
            // The DB_CHANGE_VALIDATION round trip acts as a marker: every message type is recorded
            // until its response, so a SET_TIME_REQ sent in reply to the earlier time would show
            // up in seen.
            peer.send(SpCoreMessage.newBuilder().setType(SpCoreMessage.Type.DB_CHANGE_VALIDATION_REQ));
            // List.add always returns true for an ArrayList, so the predicate matches only the
            // response type while recording every type on the way.
            peer.await(m -> seen.add(m.getType()) && m.getType() == SpCoreMessage.Type.DB_CHANGE_VALIDATION_RESP, TIMEOUT_MILLIS);
            assertFalse(seen.contains(SpCoreMessage.Type.SET_TIME_REQ), "30 s off in the right zone is in time");

            sendTime(peer, System.currentTimeMillis() - 120000, "Europe/Berlin");
            SpCoreProtoData.DateTimeConfig set = peer.await(SpCoreMessage.Type.SET_TIME_REQ).getDateTimeConfig();
            // The corrected time is the driver's current time, within one minute of the test's
            // clock.
            assertTrue(Math.abs(set.getDateTime().getMillis() - System.currentTimeMillis()) < 60000);

            // The right time in the wrong zone still triggers a correction, which restores
            // Europe/Berlin.
            sendTime(peer, System.currentTimeMillis(), "Etc/UTC");
            assertEquals("Europe/Berlin", peer.await(SpCoreMessage.Type.SET_TIME_REQ).getDateTimeConfig().getTimeZone());
        }
    }

    private static void sendTime(ControllerPeer peer, long millis, String zone) throws Exception
    {
        // Sends a GET_TIME_RESP with the given epoch milliseconds and zone, with daylight saving
        // not ignored.
        peer.send(SpCoreMessage.newBuilder().setType(SpCoreMessage.Type.GET_TIME_RESP)
                .setDateTimeConfig(SpCoreProtoData.DateTimeConfig.newBuilder()
                        .setDateTime(SpCoreProtoData.DateTimeData.newBuilder().setMillis(millis))
                        .setTimeZone(zone).setIgnoreDaylightSavings(false)));
    }

    /** Identifies with the first identification and returns the nonce of the driver's challenge. */
    private static byte[] challenge(SpCoreDriverTestSupport support, ControllerPeer peer, Identification first)
            throws Exception
    {
        // The first identification is expected to pass without error and to be answered with a
        // challenge.
        assertNull(support.identify(peer, first));
        byte[] nonce = peer.await(SpCoreMessage.Type.IDENTIFICATION).getIdentification().getIdentificationChallenge()
                .toByteArray();
        // The driver's nonce is expected to be 16 bytes long.
        assertEquals(16, nonce.length);
        return nonce;
    }

    private static ByteString sign(PrivateKey key, byte[] nonce) throws Exception
    {
        // Signs the raw nonce with SHA256withECDSA, which yields a DER-encoded signature.
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(key);
        signature.update(nonce);
        return ByteString.copyFrom(signature.sign());
    }

    private static void assertRefused(SpCoreDriverTestSupport support, Identification.Builder identification)
            throws Exception
    {
        // Each refusal uses a fresh connection, which is expected to close after the rejection.
        ControllerPeer peer = support.connect();
        assertInstanceOf(SpCoreIdentificationRejectedException.class, support.identify(peer, identification.build()));
        assertTrue(peer.awaitClosed(TIMEOUT_MILLIS));
    }

    /** A controller the database does not know, as its identification presents it. */
    private static Controller unknown(String macAddress)
    {
        // Not saved; it only supplies the MAC and model that the identification presents.
        Controller controller = new Controller();
        controller.setMacAddress(macAddress);
        controller.setDevMod(DevMod.IO_CONTROLLER_Z9_SPCORE);
        return controller;
    }

    private static boolean online(SpCoreDriverTestSupport support, Controller controller)
    {
        DevAspectState primary = aspect(support, controller, DevAspect.PRIMARY);
        // A missing state record or a missing PRIMARY aspect counts as offline.
        return primary != null && primary.getCommState() == CommState.ONLINE;
    }

    static DevAspectState aspect(SpCoreDriverTestSupport support, Controller controller, DevAspect aspect)
    {
        // Looks up the device state record by the controller's unid and returns null when none
        // exists yet; otherwise returns the aspect's entry in its map, which may itself be null.
        DevStateRecord record = support.inSession(s -> (DevStateRecord) s.createQuery(
                "from DevStateRecord where dev.unid = :unid").setParameter("unid", controller.getUnid()).uniqueResult());
        return record == null ? null : record.getAspectStates().get(aspect);
    }
}
