/*
 * Tests how the driver answers requests from a connected controller. A backup event makes it pull
 * the file into a per-controller folder and record it. A PING renews the controller's claim and
 * TERMINATE closes the connection. Host grant decides door access, remote authentication checks a
 * login, and mail and SMS requests are passed on. Each test gets a fresh support and account from
 * setUp and has them closed in tearDown. Controllers and data are added before start, identified
 * connects a peer with chosen capabilities, and each helper sends a request with an id and checks
 * the reply repeats it.
 */
package z9.drivers.spcore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.math.BigInteger;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.protobuf.ByteString;

import z9.drivers.ClaimKeeper;
import z9.drivers.access.AccessDeniedReason;
import z9.drivers.access.DoorAccessTransaction;
import z9.drivers.access.SerializableDoorAccessTransactionSequence;
import z9.drivers.apisync.DriverManagedStateDistributor;
import z9.config.PolicyDriverConfig;
import z9.om.Account;
import z9.om.cred.Cred;
import z9.om.cred.UserWithEncryptedPass;
import z9.om.cred.datalayout.DataLayout;
import z9.om.cred.priv.Priv;
import z9.om.cred.priv.PrivBinding;
import z9.om.cred.priv.PrivType;
import z9.om.cred.priv.app.permissions.Permission;
import z9.om.credholder.CredHolder;
import z9.om.credholder.CredHolderPhone;
import z9.om.credholder.CredHolderPhoneType;
import z9.om.dev.DevUse;
import z9.om.dev.state.DevAspect;
import z9.om.dev.state.DevAspectState;
import z9.om.dev.state.DevStateRecord;
import z9.om.dev.types.Controller;
import z9.om.dev.types.Door;
import z9.om.evt.EvtCode;
import z9.om.evt.EvtDevRef;
import z9.spcore.proto.SpCoreProto;
import z9.spcore.proto.SpCoreProto.SpCoreMessage;
import z9.spcore.proto.SpCoreProtoData;
import z9.spcore.proto.SpCoreProtoEnums;

/** Issue 15, jobs 34-38: the driver answers what a controller asks of it. */
class SpCoreDriverRequestsTest
{
    /**
     * Rebuilt before each test, so no controllers or data carry over between tests.
     */
    private SpCoreDriverTestSupport support;
    private Account account;

    @BeforeEach
    void setUp() throws Exception
    {
        support = new SpCoreDriverTestSupport();
        account = support.addAccount();
    }

    @AfterEach
    void tearDown() throws Exception
    {
        support.close();
    }

    /** Connects the incoming controller and has its identification, with these capabilities, accepted. */
    private SpCoreDriverTestSupport.ControllerPeer identified(Controller controller,
            SpCoreProto.ProtocolCapabilities.Builder capabilities) throws Exception
    {
        SpCoreDriverTestSupport.ControllerPeer peer = support.connect();
        // A null result means accepted; the driver's own IDENTIFICATION is then awaited so later
        // awaits do not see it.
        Exception refused = support.identify(peer,
                SpCoreDriverTestSupport.identification(controller, "secret").setProtocolCapabilities(capabilities).build());
        assertNull(refused);
        peer.await(SpCoreMessage.Type.IDENTIFICATION);
        return peer;
    }

    private static SpCoreProto.ProtocolCapabilities.Builder capabilities()
    {
        // Max event code is the highest ordinal, so every EvtCode may be sent: with n codes it is
        // n - 1.
        return SpCoreProto.ProtocolCapabilities.newBuilder().setSupportsIdentificationPasswordUpstream(true)
                .setMaxEnumEvtCode(EvtCode.values().length - 1);
    }

    /** Asks for a DB_CHANGE_VALIDATION_RESP: once it comes, everything sent before is handled and committed. */
    private static SpCoreMessage validation(SpCoreDriverTestSupport.ControllerPeer peer, long requestId) throws Exception
    {
        peer.send(SpCoreMessage.newBuilder().setType(SpCoreMessage.Type.DB_CHANGE_VALIDATION_REQ)
                .setDbChangeValidationReq(SpCoreProto.DbChangeValidationReq.newBuilder().setRequestId(requestId)));
        // Matched on request id, so an older validation response cannot end the wait.
        return peer.await(m -> m.getType() == SpCoreMessage.Type.DB_CHANGE_VALIDATION_RESP
                && m.getDbChangeValidationResp().getRequestId() == requestId, SpCoreDriverTestSupport.TIMEOUT_MILLIS);
    }

    private static SpCoreMessage.Builder backupEvt(long unid, String path)
    {
        // The event code travels as the enum ordinal; the data is the backup file name the
        // controller offers.
        return SpCoreMessage.newBuilder().setType(SpCoreMessage.Type.EVT).addEvt(SpCoreProtoData.Evt.newBuilder()
                .setUnid(unid).setEvtCode(EvtCode.BACKUP.ordinal()).setData(path));
    }

    private static EvtCode savedEvtCode(SpCoreMessage saveEvt)
    {
        // Maps the first saved event's ordinal back to its EvtCode.
        return EvtCode.values()[saveEvt.getSaveEvtReq().getEvt(0).getEvtCode()];
    }

    @Test
    void backupEventPullsTheFileIntoTheControllersFolder(@TempDir Path backups) throws Exception
    {
        // Backups land in a JUnit temporary folder, which is removed after the test.
        support.driverConfig.setBackupUploadDir(backups.toString());
        Controller controller = support.addIncomingController(account, "00:1a:2b:3c:4d:37", "secret");
        support.start();
        // Pull backup is switched on in the capabilities sent with the identification.
        SpCoreDriverTestSupport.ControllerPeer peer = identified(controller, capabilities().setSupportsPullBackup(true));
        String name = "2026-01-02-030405.dbbackup";
        byte[] content = "backup bytes".getBytes(StandardCharsets.UTF_8);

        peer.send(backupEvt(1, name));
        // The driver asks for the file in the backup category, using the same file name as the
        // event.
        SpCoreMessage req = peer.await(SpCoreMessage.Type.PULL_FILE_CHUNK_REQ);
        assertEquals(SpCoreProto.FileCategory.FileCategory_BACKUP, req.getPullFileChunkReq().getCategory());
        assertEquals(name, req.getPullFileChunkReq().getFilename());
        // One chunk with eof true holds the whole file and ends the pull.
        peer.send(SpCoreMessage.newBuilder().setType(SpCoreMessage.Type.PULL_FILE_CHUNK_RESP)
                .setPullFileChunkResp(SpCoreProto.PullFileChunkResp.newBuilder()
                        .setRequestId(req.getPullFileChunkReq().getRequestId())
                        .setBytes(ByteString.copyFrom(content)).setEof(true)));
        // A finished pull is reported by saving a MIRROR_BACKUP_CLOUD event.
        assertEquals(EvtCode.MIRROR_BACKUP_CLOUD, savedEvtCode(peer.await(SpCoreMessage.Type.SAVE_EVT)));
        // The file is stored under the controller's uuid inside the backup folder.
        File pulled = backups.resolve(controller.getUuid()).resolve(name).toFile();
        assertTrue(pulled.isFile());
        assertEquals("backup bytes", Files.readString(pulled.toPath()));
        // The controller's state record keeps the file name as the LAST_DB_BACKUP aspect.
        DevAspectState lastBackup = support.inSession(s -> s.createQuery(
                "from DevStateRecord where dev.unid = :u", DevStateRecord.class).setParameter("u", controller.getUnid())
                .uniqueResult().getAspectStates().get(DevAspect.LAST_DB_BACKUP));
        assertEquals(name, lastBackup.getData());

        // A name that climbs out of the folder is answered with a failed-backup event, and no file
        // appears in the backup folder itself.
        peer.send(backupEvt(2, "../escape.dbbackup"));
        SpCoreMessage refused = peer.await(SpCoreMessage.Type.SAVE_EVT);
        assertEquals(EvtCode.MIRROR_BACKUP_CLOUD_FAILED, savedEvtCode(refused));
        assertFalse(backups.resolve("escape.dbbackup").toFile().exists());
    }

    @Test
    void pingRenewsTheClaimTerminateClosesAndValidationIsAnswered() throws Exception
    {
        Controller controller = support.addIncomingController(account, "00:1a:2b:3c:4d:38", "secret");
        SpCoreDriver driver = support.start();
        SpCoreDriverTestSupport.ControllerPeer peer = identified(controller, capabilities());
        ((ClaimKeeper<?>) SpCoreDriverTestSupport.get(driver, "claimKeeper")).stop();
        DriverManagedStateDistributor distributor =
                (DriverManagedStateDistributor) SpCoreDriverTestSupport.get(driver, "driverManagedStateDistributor");
        Map<?, ?> claims = (Map<?, ?>) SpCoreDriverTestSupport.get(distributor, "claims");
        // The claims map is cleared while holding the distributor's monitor.
        synchronized (distributor)
        {
            claims.clear();
        }
        Object state = support.controllerState(peer);
        // No PING has arrived yet, so lastPing is still null.
        assertNull(SpCoreDriverTestSupport.get(state, "lastPing"));

        peer.send(SpCoreMessage.newBuilder().setType(SpCoreMessage.Type.PING));
        // The validation reply comes after the PING has been handled, so the claim and lastPing
        // can be checked without polling.
        assertEquals(38, validation(peer, 38).getDbChangeValidationResp().getRequestId());
        assertNotNull(distributor.holder(controller.getUnid()), "claim renewed");
        assertNotNull(SpCoreDriverTestSupport.get(state, "lastPing"));

        // TERMINATE from the controller makes the driver close the connection.
        peer.send(SpCoreMessage.newBuilder().setType(SpCoreMessage.Type.TERMINATE));
        assertTrue(peer.awaitClosed(SpCoreDriverTestSupport.TIMEOUT_MILLIS));
    }

    @Test
    void hostGrantGrantsAnEnabledCredWithAPrivOnTheDoorAndDeniesAnUnknownCard() throws Exception
    {
        Controller controller = support.addIncomingController(account, "00:1a:2b:3c:4d:34", "secret");
        // A door under the controller, an enabled layout, a priv on the door and an enabled cred
        // numbered 1234 bound to that priv.
        Object[] o = support.inSession(s ->
        {
            Door door = new Door();
            door.setAccount(account);
            door.setPhysicalParent(s.get(Controller.class, controller.getUnid()));
            s.save(door);
            DataLayout layout = new DataLayout();
            layout.setEnabled(true);
            s.save(layout);
            Priv priv = new Priv();
            priv.setAccount(account);
            priv.getDevs().add(door);
            s.save(priv);
            Cred cred = new Cred();
            cred.setAccount(account);
            cred.setEnabled(true);
            cred.setCredNum(BigInteger.valueOf(1234));
            cred.getPrivBindings().add(new PrivBinding(priv));
            s.save(cred);
            return new Object[] {door, layout, cred};
        });
        support.start();
        SpCoreDriverTestSupport.ControllerPeer peer = identified(controller, capabilities());
        SerializableDoorAccessTransactionSequence question = new SerializableDoorAccessTransactionSequence();
        question.evtDevRef = new EvtDevRef((Door) o[0]);
        question.dataLayoutUnid = ((DataLayout) o[1]).getUnid();
        // The question names the door and layout and is turned into the bytes the host grant
        // request carries.
        ByteString sequence = new Domain2SpCore().toSerializableDoorAccessTransactionSequence(question);

        // Card 1234 matches the cred and is granted with its reference; 999 matches none and is
        // denied with UNKNOWN_CRED only.
        SerializableDoorAccessTransactionSequence granted = hostGrant(peer, 1, sequence, 1234);
        assertEquals(DoorAccessTransaction.State.GRANT, granted.state);
        assertEquals(((Cred) o[2]).getUnid(), granted.evtCredRef.getUnid());
        SerializableDoorAccessTransactionSequence denied = hostGrant(peer, 2, sequence, 999);
        assertEquals(DoorAccessTransaction.State.DENY, denied.state);
        assertEquals(List.of(AccessDeniedReason.UNKNOWN_CRED), denied.accessDeniedReasons);
    }

    private static SerializableDoorAccessTransactionSequence hostGrant(SpCoreDriverTestSupport.ControllerPeer peer,
            long requestId, ByteString sequence, long credNum) throws Exception
    {
        peer.send(SpCoreMessage.newBuilder().setType(SpCoreMessage.Type.HOST_GRANT_REQ).setHostGrantReq(
                SpCoreProto.HostGrantReq.newBuilder().setRequestId(requestId)
                        .setType(SpCoreProtoEnums.HostGrantReqType.HostGrantReqType_CRED_READ)
                        .setTransactionSequence(sequence)
                        .setCredNum(ByteString.copyFrom(BigInteger.valueOf(credNum).toByteArray()))));
        SpCoreProto.HostGrantResp resp = peer.await(SpCoreMessage.Type.HOST_GRANT_RESP).getHostGrantResp();
        assertEquals(requestId, resp.getRequestId());
        // An empty exception text means the request was handled without error.
        assertEquals("", resp.getException());
        return Domain2SpCore.fromSerializableDoorAccessTransactionSequence(resp.getTransactionSequence());
    }

    @Test
    void remoteAuthenticationGrantsAGoodLoginWithItsPermissionsOnlyForAPrimary() throws Exception
    {
        Controller primary = support.addIncomingController(account, "00:1a:2b:3c:4d:35", "secret");
        Controller secondary = support.addIncomingController(account, "00:1a:2b:3c:4d:36", "secret");
        support.inSession(s ->
        {
            // Only this controller is made primary; the second stays without that use.
            s.get(Controller.class, primary.getUnid()).setDevUse(DevUse.IO_CONTROLLER_PRIMARY);
            Priv priv = new Priv();
            priv.setAccount(account);
            priv.setPrivType(PrivType.APP);
            // An APP priv's permissions are what a successful login returns.
            priv.getPermissions().add(new Permission("doors.view"));
            s.save(priv);
            Cred cred = new Cred();
            cred.setAccount(account);
            cred.setEnabled(true);
            UserWithEncryptedPass user = new UserWithEncryptedPass();
            user.setUsername("alice");
            // The stored hash is made from the username and the password "right", so only that
            // password passes.
            user.setEncryptedPasswordHex(UserWithEncryptedPass.hashToHex("alice", "right"));
            cred.setUserWithEncryptedPass(user);
            cred.getPrivBindings().add(new PrivBinding(priv));
            s.save(cred);
            return cred;
        });
        support.start();
        SpCoreDriverTestSupport.ControllerPeer peer = identified(primary, capabilities());

        SpCoreProto.RemoteAuthenticateResp granted = authenticate(peer, 1, "right");
        assertEquals("", granted.getException());
        assertTrue(granted.getAuthenticateResult().getAuthenticated());
        assertEquals(List.of("doors.view"), granted.getAuthenticateResult().getPermissionsList());
        SpCoreProto.RemoteAuthenticateResp denied = authenticate(peer, 2, "wrong");
        assertFalse(denied.getAuthenticateResult().getAuthenticated());
        // The deny reason travels as the enum ordinal, and a reason text comes with it.
        assertEquals(List.of(AccessDeniedReason.INVALID_PASSWORD.ordinal()), denied.getAccessDeniedReasonsList());
        assertEquals("Invalid password", denied.getAuthenticateResult().getNotAuthenticatedReasonText());

        // A non-primary controller gets an exception and no authentication result at all.
        SpCoreProto.RemoteAuthenticateResp refused = authenticate(identified(secondary, capabilities()), 3, "right");
        assertTrue(refused.getException().contains("not allowed"), refused.getException());
        assertFalse(refused.hasAuthenticateResult());
    }

    private static SpCoreProto.RemoteAuthenticateResp authenticate(SpCoreDriverTestSupport.ControllerPeer peer,
            long requestId, String password) throws Exception
    {
        peer.send(SpCoreMessage.newBuilder().setType(SpCoreMessage.Type.REMOTE_AUTHENTICATE_REQ)
                .setRemoteAuthenticateReq(SpCoreProto.RemoteAuthenticateReq.newBuilder().setRequestId(requestId)
                        .setUsername("alice").setPassword(password)));
        SpCoreProto.RemoteAuthenticateResp resp = peer.await(SpCoreMessage.Type.REMOTE_AUTHENTICATE_RESP)
                .getRemoteAuthenticateResp();
        assertEquals(requestId, resp.getRequestId());
        return resp;
    }

    @Test
    void mailAndSmsAreHandedOnAndAnsweredInvalidOnesWithTheError() throws Exception
    {
        // Mail and SMS are switched on and configured in the daemon config before start.
        PolicyDriverConfig policy = support.daemonGlobals.daemonConfig.getPolicyDriverConfig();
        policy.getMailServerConfig().setEnabled(true);
        policy.getMailServerConfig().setHost("mail.example.com");
        policy.getMailServerConfig().setFromAddress("controller@example.com");
        policy.getSmsProviderConfig().setEnabled(true);
        policy.getSmsProviderConfig().setProviderUrl("https://sms.example.com");
        policy.getSmsProviderConfig().setFromNumber("+15550000000");
        Controller primary = support.addIncomingController(account, "00:1a:2b:3c:4d:3a", "secret");
        support.inSession(s ->
        {
            s.get(Controller.class, primary.getUnid()).setDevUse(DevUse.IO_CONTROLLER_PRIMARY);
            CredHolder holder = new CredHolder();
            holder.setAccount(account);
            // A cred holder with a mobile phone, reachable through the cred's username that the
            // SMS request names.
            holder.getPhones().add(new CredHolderPhone(CredHolderPhoneType.MOBILE, "+15557654321"));
            s.save(holder);
            Cred cred = new Cred();
            cred.setAccount(account);
            cred.setCredHolder(holder);
            UserWithEncryptedPass user = new UserWithEncryptedPass();
            user.setUsername("bob");
            cred.setUserWithEncryptedPass(user);
            s.save(cred);
            return cred;
        });
        support.start();
        SpCoreDriverTestSupport.ControllerPeer peer = identified(primary, capabilities());

        // A valid address gives an empty exception; a malformed one comes back with the error
        // text.
        assertEquals("", mail(peer, 1, "ops@example.com"));
        assertTrue(mail(peer, 2, "not-an-address").contains("Email address not valid"));
        assertEquals("", sms(peer, 3, "+15551234567"));
        // A number with no digits makes the SMS fail, and the failure text is returned.
        assertTrue(sms(peer, 4, "abc").contains("Failed to send text/SMS"));
    }

    private static String mail(SpCoreDriverTestSupport.ControllerPeer peer, long requestId, String to) throws Exception
    {
        peer.send(SpCoreMessage.newBuilder().setType(SpCoreMessage.Type.SEND_MAIL_REQ).setSendMailReq(
                SpCoreProto.SendMailReq.newBuilder().setRequestId(requestId).addSendTo(to).setSubject("Door forced")
                        .setBody("Front door forced open")));
        SpCoreProto.SendMailResp resp = peer.await(SpCoreMessage.Type.SEND_MAIL_RESP).getSendMailResp();
        assertEquals(requestId, resp.getRequestId());
        return resp.getException();
    }

    private static String sms(SpCoreDriverTestSupport.ControllerPeer peer, long requestId, String to) throws Exception
    {
        peer.send(SpCoreMessage.newBuilder().setType(SpCoreMessage.Type.SEND_SMS_REQ).setSendSmsReq(
                SpCoreProto.SendSmsReq.newBuilder().setRequestId(requestId).addSendTo(to).addSendToUsernames("bob")
                        .setMessage("Front door forced open")));
        SpCoreProto.SendSmsResp resp = peer.await(SpCoreMessage.Type.SEND_SMS_RESP).getSendSmsResp();
        assertEquals(requestId, resp.getRequestId());
        return resp.getException();
    }
}
