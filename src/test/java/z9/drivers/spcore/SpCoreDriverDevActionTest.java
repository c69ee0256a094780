/*
 * Tests SpCoreDriver.executeDevAction by running each action the way the platform does and then
 * playing the controller's side of the protocol. Each test creates rows through a fresh support
 * with one account, starts the driver and connects a controller that declares wide protocol
 * capabilities. It then calls act and answers the driver's file chunks, upgrade, file transfer and
 * DB sync messages. Assertions check the messages received, the exceptions thrown by act, and the
 * Evt, SyncStateElement and controller rows afterwards. A per-test temporary folder serves as the
 * software update path or the backup upload directory, as each test needs.
 */
package z9.drivers.spcore;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.Random;

import com.google.protobuf.Descriptors.FieldDescriptor;

import org.hibernate.Session;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import z9.db.DbFacade;
import z9.db.SessionHolder;
import z9.db.devstatedelta.CommStateDelta;
import z9.db.devstatedelta.DevAspectStateDelta;
import z9.drivers.ControllerOfflineException;
import z9.drivers.DevActionBadRequestException;
import z9.drivers.spcore.om.SpCoreControllerDevModConfig;
import z9.om.Account;
import z9.om.cred.encryptionkeys.EncryptionKey;
import z9.om.cred.encryptionkeys.EncryptionKeyRef;
import z9.om.dev.Dev;
import z9.om.dev.DevUse;
import z9.om.dev.actions.DevActionParams;
import z9.om.dev.actions.DevActionType;
import z9.om.dev.actions.DeviceFileTransferDevActionParams;
import z9.om.dev.actions.RestoreBackupDevActionParams;
import z9.om.dev.actions.SoftwareUpdateDevActionParams;
import z9.om.dev.state.CommState;
import z9.om.dev.state.DevAspect;
import z9.om.dev.state.DevAspectState;
import z9.om.dev.types.Controller;
import z9.om.dev.types.CredReader;
import z9.om.dev.types.Door;
import z9.om.devicefile.DeviceFile;
import z9.om.evt.EvtCode;
import z9.om.softwareupdate.SoftwareUpdate;
import z9.om.sync.SyncObjType;
import z9.om.sync.SyncStateElement;
import z9.platform.z9security.SoftwareUpdateDowngradeException;
import z9.spcore.proto.SpCoreProto.DbChangeResp;
import z9.spcore.proto.SpCoreProto.DbQueryResp;
import z9.spcore.proto.SpCoreProto.DevActionReq;
import z9.spcore.proto.SpCoreProto.DeviceFileTransferReq;
import z9.spcore.proto.SpCoreProto.DeviceFileTransferResp;
import z9.spcore.proto.SpCoreProto.FileCategory;
import z9.spcore.proto.SpCoreProto.Identification;
import z9.spcore.proto.SpCoreProto.ProtocolCapabilities;
import z9.spcore.proto.SpCoreProto.PushFileChunkReq;
import z9.spcore.proto.SpCoreProto.PushFileChunkResp;
import z9.spcore.proto.SpCoreProto.SpCoreMessage;
import z9.spcore.proto.SpCoreProto.SpCoreMessage.Type;
import z9.spcore.proto.SpCoreProto.UpgradeReq;
import z9.spcore.proto.SpCoreProto.UpgradeResp;

/** Issue 16: device actions the platform asks of the driver (jobs 39-44). */
class SpCoreDriverDevActionTest
{
    /**
     * JUnit creates this folder for each test and deletes it afterwards, so files written here
     * never carry over between tests.
     */
    @TempDir
    Path updateFolder;
    private SpCoreDriverTestSupport support;
    private Account account;

    @BeforeEach
    void setUp() throws Exception
    {
        // A new support per test keeps the driver, the database rows and the peers from leaking
        // into the next test. It is closed in tearDown even when a test fails.
        support = new SpCoreDriverTestSupport();
        account = support.addAccount();
    }

    @AfterEach
    void tearDown() throws Exception
    {
        support.close();
    }

    private DbFacade dbFacade() throws Exception
    {
        return (DbFacade) SpCoreDriverTestSupport.get(support.driver(), "dbFacade");
    }

    /**
     * Calls the driver's private getSecondaryIncomingState by name with the controller's unid. The
     * forget test compares the object it returns before and after the action.
     */
    private Object secondaryIncomingState(Controller controller) throws Exception
    {
        return SpCoreDriverTestSupport.call(support.driver(), "getSecondaryIncomingState", controller.getUnid());
    }

    /** Runs the action as the platform does: on a dev loaded in its own session, committed afterwards. */
    private void act(DevActionType type, Class<? extends Dev> devClass, int devUnid, DevActionParams params)
            throws Exception
    {
        // The session is opened lazily and the dev is loaded into it, so the action works on an
        // entity attached to the same session it may write through.
        SessionHolder sessionHolder = new SessionHolder(dbFacade());
        try
        {
            Dev dev = sessionHolder.getOrOpenSession().get(devClass, devUnid);
            support.driver().executeDevAction(sessionHolder, type, dev, params);
            Session session = sessionHolder.getSession();
            // The commit happens only if the action left a transaction open. An action that throws
            // skips the commit, and the exception reaches the caller's assertThrows. The finally
            // block closes the session in every case.
            if (DbFacade.transactionActive(session))
            {
                DbFacade.flushAndCommit(session);
            }
        }
        finally
        {
            sessionHolder.closeSession();
        }
    }

    /** Connects and identifies the controller, which knows every enum value and upgrades by dev unid. */
    private SpCoreDriverTestSupport.ControllerPeer connect(Controller controller, String softwareVersion) throws Exception
    {
        SpCoreDriverTestSupport.ControllerPeer peer = support.connect();
        Identification.Builder identification = SpCoreDriverTestSupport.identification(controller, "pw")
                .setSoftwareVersion(softwareVersion).setSoftwareVersionTimestamp("20240101000000");
        ProtocolCapabilities.Builder capabilities = identification.getProtocolCapabilitiesBuilder();
        // The loop walks the message descriptor and sets every field whose name starts with
        // maxEnum to 1000, without naming those fields one by one.
        for (FieldDescriptor field : ProtocolCapabilities.getDescriptor().getFields())
        {
            if (field.getName().startsWith("maxEnum"))
            {
                capabilities.setField(field, 1000);
            }
        }
        // Lets the driver address upgrades by dev unid, which the software update test relies on.
        capabilities.setSupportsUpgradeReqByDevUnid(true);
        // A null result from identify is taken as an accepted identification.
        assertNull(support.identify(peer, identification.build()));
        // Waits for the driver's own IDENTIFICATION, so that actions are issued only after the
        // session is up.
        peer.await(Type.IDENTIFICATION);
        return peer;
    }

    /** Answers the driver's chunks of one pushed file until its last; returns the file's bytes as received. */
    private static byte[] receivePushedFile(SpCoreDriverTestSupport.ControllerPeer peer, FileCategory category,
            String filenameSuffix) throws Exception
    {
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        PushFileChunkReq chunk;
        do
        {
            chunk = peer.await(Type.PUSH_FILE_CHUNK_REQ).getPushFileChunkReq();
            assertEquals(category, chunk.getCategory());
            assertTrue(chunk.getFilename().endsWith(filenameSuffix), chunk.getFilename());
            // Each chunk's offset must equal the byte count received so far, so chunks arrive in
            // order with no gap. For example, after a first chunk of 100 bytes at offset 0, the
            // next one must start at 100.
            assertEquals(received.size(), chunk.getOffset());
            chunk.getBytes().writeTo(received);
            // Every chunk, the eof one included, is acknowledged by requestId before the next is
            // awaited.
            peer.send(SpCoreMessage.newBuilder().setType(Type.PUSH_FILE_CHUNK_RESP)
                    .setPushFileChunkResp(PushFileChunkResp.newBuilder().setRequestId(chunk.getRequestId())));
        }
        while (!chunk.getEof());
        return received.toByteArray();
    }

    private long countEvts(EvtCode evtCode, int devUnid)
    {
        // Counts the Evt rows with this code whose evtDevRef is the dev with this unid.
        return support.inSession(s -> s.createQuery(
                "select count(e) from Evt e where e.evtCode = :c and e.evtDevRef.unid = :u", Long.class)
                .setParameter("c", evtCode).setParameter("u", devUnid).uniqueResult());
    }

    private void awaitEvt(EvtCode evtCode, int devUnid, long count) throws InterruptedException
    {
        // The label, for example "SOFTWARE_UPDATE x1", appears in the failure message if the count
        // is never reached.
        SpCoreDriverTestSupport.awaitCondition(evtCode + " x" + count, () -> countEvts(evtCode, devUnid) == count);
    }

    /** A software update of the file with the bytes, in its default folder below the software update folder. */
    private SoftwareUpdate addSoftwareUpdate(String filename, String versionNumber, byte[] bytes) throws Exception
    {
        SoftwareUpdate softwareUpdate = support.inSession(s ->
        {
            SoftwareUpdate su = new SoftwareUpdate();
            su.setFilename(filename);
            su.setVersionNumber(versionNumber);
            su.setVersionTime(new Date());
            s.save(su);
            return su;
        });
        // The file is written under the update folder at the entity's default path. The hash is
        // computed from the file on disk, so the returned object carries the hash of exactly these
        // bytes.
        Path file = updateFolder.resolve(SoftwareUpdate.getDefaultPath(softwareUpdate)).resolve(filename);
        Files.createDirectories(file.getParent());
        Files.write(file, bytes);
        softwareUpdate.setContentHash(SpCoreDriver.sha256Hex(file.toFile()));
        return softwareUpdate;
    }

    /** Plays a controller that takes every download: answers DB_QUERYs and DB_CHANGEs until one carries the dev. */
    private static void syncUntilDownloaded(SpCoreDriverTestSupport.ControllerPeer peer, int devUnid) throws Exception
    {
        while (true)
        {
            // Any DB_QUERY gets an empty response and the loop goes on. Each DB_CHANGE is
            // acknowledged, and the method returns after acknowledging the first change whose dev
            // list holds the unid. If nothing arrives within TIMEOUT_MILLIS, the await fails.
            SpCoreMessage m = peer.await(x -> x.getType() == Type.DB_CHANGE || x.getType() == Type.DB_QUERY,
                    SpCoreDriverTestSupport.TIMEOUT_MILLIS);
            if (m.getType() == Type.DB_QUERY)
            {
                peer.send(SpCoreMessage.newBuilder().setType(Type.DB_QUERY_RESP)
                        .setDbQueryResp(DbQueryResp.newBuilder().setRequestId(m.getDbQuery().getRequestId())));
                continue;
            }
            peer.send(SpCoreMessage.newBuilder().setType(Type.DB_CHANGE_RESP)
                    .setDbChangeResp(DbChangeResp.newBuilder().setRequestId(m.getDbChange().getRequestId())));
            if (m.getDbChange().getDevList().stream().anyMatch(d -> d.getUnid() == devUnid))
            {
                return;
            }
        }
    }

    private long countSyncStateElements(int controllerUnid, SyncObjType syncObjType, int objUnid)
    {
        // Counts the sync state rows for one controller, object type and object unid. The resync
        // test expects 1 for a synced door and 0 once its extra row has been cleared.
        return support.inSession(s -> s.createQuery("select count(e) from SyncStateElement e where e.controllerUnid = :c"
                + " and e.syncObjType = :t and e.objUnid = :o", Long.class).setParameter("c", controllerUnid)
                .setParameter("t", syncObjType).setParameter("o", objUnid).uniqueResult());
    }

    /**
     * The door's physical parent is the controller, which is how actions on the door find the
     * controller to send to.
     */
    private Door addDoor(Controller parent)
    {
        return support.inSession(s ->
        {
            Door door = new Door();
            door.setAccount(account);
            door.setName("door");
            door.setEnabled(true);
            door.setPhysicalParent(parent);
            s.save(door);
            return door;
        });
    }

    @Test
    void devActionGoesToTheDoorsControllerOrFailsOffline() throws Exception
    {
        // The second controller is never connected, so its door's controller is offline.
        Controller controller = support.addIncomingController(account, "00:1a:2b:3c:4d:01", "pw");
        Controller offline = support.addIncomingController(account, "00:1a:2b:3c:4d:02", "pw");
        Door door = addDoor(controller);
        Door offlineDoor = addDoor(offline);
        support.start();
        SpCoreDriverTestSupport.ControllerPeer peer = connect(controller, "1.0");

        // an action DriverBase does not take goes to the door's controller (the stand-in knows controller actions only)
        act(DevActionType.CONTROLLER_RESTORE_BACKUP, Door.class, door.getUnid(), new RestoreBackupDevActionParams("b.tgz"));
        // The request carries the action type as its ordinal, the door's unid as devUnid, and the
        // backup path from the params.
        SpCoreMessage req = peer.await(Type.DEV_ACTION_REQ);
        assertEquals(DevActionType.CONTROLLER_RESTORE_BACKUP.ordinal(), req.getDevActionReq().getDevActionType());
        assertEquals(door.getUnid().intValue(), req.getDevActionReq().getDevUnid());
        assertEquals("b.tgz", req.getDevActionReq().getDevActionParams().getPath());

        // A backup asked of the controller itself arrives as a BACKUP_NOW_REQ, not as a
        // DEV_ACTION_REQ.
        act(DevActionType.CONTROLLER_BACKUP, Controller.class, controller.getUnid(), null);
        peer.await(Type.BACKUP_NOW_REQ);

        // With no connection to the door's controller, act throws instead of queuing the action.
        assertThrows(ControllerOfflineException.class,
                () -> act(DevActionType.CONTROLLER_BACKUP, Door.class, offlineDoor.getUnid(), null));
    }

    @Test
    void softwareUpdateIsCheckedPushedAndUpgraded() throws Exception
    {
        Controller controller = support.addIncomingController(account, "00:1a:2b:3c:4d:03", "pw");
        support.daemonGlobals.daemonConfig.getSoftwareUpdateConfig().setSoftwareUpdatePath(updateFolder.toString());
        support.start();
        SpCoreDriverTestSupport.ControllerPeer peer = connect(controller, "1.5");
        DbFacade dbFacade = dbFacade();
        // The controller reported version 1.5. Waiting until the driver stores SOFTWARE_VERSION
        // means the downgrade check below has a version to compare against.
        SpCoreDriverTestSupport.awaitCondition("SOFTWARE_VERSION", () -> support.inSession(s -> dbFacade.getDevAspectState(
                s, controller, DevAspect.SOFTWARE_VERSION, new DevAspectState()).getData()) != null);

        byte[] bytes = new byte[200000];
        // The seed makes the content the same on every run.
        new Random(1).nextBytes(bytes);
        SoftwareUpdate update = addSoftwareUpdate("fw.bin", "2.0", bytes);
        SoftwareUpdate corrupt = addSoftwareUpdate("bad.bin", "2.0", bytes);
        // This replaces the real hash with another 64-character hex string, the length of a
        // SHA-256 hex digest, so the file on disk no longer matches it.
        corrupt.setContentHash("0".repeat(64));
        SoftwareUpdate outside = addSoftwareUpdate("out.bin", "2.0", bytes);
        // A filename with parent steps must be refused as a bad request, not read from outside the
        // update folder.
        outside.setFilename("../../../out.bin");
        // Version 1.0 is below the controller's 1.5, so this update is refused as a downgrade.
        SoftwareUpdate older = addSoftwareUpdate("old.bin", "1.0", bytes);

        Exception e = assertThrows(Exception.class, () -> act(DevActionType.CONTROLLER_SOFTWARE_UPDATE, Controller.class,
                controller.getUnid(), new SoftwareUpdateDevActionParams(corrupt)));
        assertTrue(e.getMessage().contains("hash mismatch"), e.toString());
        Door door = addDoor(controller);
        // An update asked of a door checks the hash the same way as one asked of a controller.
        e = assertThrows(Exception.class, () -> act(DevActionType.DOOR_SOFTWARE_UPDATE, Door.class, door.getUnid(),
                new SoftwareUpdateDevActionParams(corrupt)));
        assertTrue(e.getMessage().contains("hash mismatch"), e.toString());
        assertThrows(DevActionBadRequestException.class, () -> act(DevActionType.CONTROLLER_SOFTWARE_UPDATE,
                Controller.class, controller.getUnid(), new SoftwareUpdateDevActionParams(outside)));
        assertThrows(SoftwareUpdateDowngradeException.class, () -> act(DevActionType.CONTROLLER_SOFTWARE_UPDATE,
                Controller.class, controller.getUnid(), new SoftwareUpdateDevActionParams(older)));

        // Two rounds: an empty exception string in UPGRADE_RESP is taken as success and yields
        // SOFTWARE_UPDATE, while "flash failed" yields SOFTWARE_UPDATE_FAILED. Each code is
        // expected exactly once because each is produced in one round only.
        for (String answer : new String[] {"", "flash failed"})
        {
            act(DevActionType.CONTROLLER_SOFTWARE_UPDATE, Controller.class, controller.getUnid(),
                    new SoftwareUpdateDevActionParams(update));
            // The pushed name only has to end with "_fw.bin", so a prefix added by the driver is
            // allowed. The upgrade request must name that file and carry the update's hash.
            assertArrayEquals(bytes, receivePushedFile(peer, FileCategory.FileCategory_SOFTWARE_UPDATE, "_fw.bin"));
            UpgradeReq upgrade = peer.await(Type.UPGRADE_REQ).getUpgradeReq();
            assertTrue(upgrade.getFilename().endsWith("_fw.bin"), upgrade.getFilename());
            assertEquals(update.getContentHash(), upgrade.getContentHash());
            peer.send(SpCoreMessage.newBuilder().setType(Type.UPGRADE_RESP)
                    .setUpgradeResp(UpgradeResp.newBuilder().setRequestId(upgrade.getRequestId()).setException(answer)));
            awaitEvt(answer.isEmpty() ? EvtCode.SOFTWARE_UPDATE : EvtCode.SOFTWARE_UPDATE_FAILED, controller.getUnid(), 1);
        }
    }

    @Test
    void deviceFileIsPushedThenTransferredAndAFailureSaved() throws Exception
    {
        Controller controller = support.addIncomingController(account, "00:1a:2b:3c:4d:04", "pw");
        CredReader reader = support.inSession(s ->
        {
            CredReader r = new CredReader();
            r.setAccount(account);
            r.setName("reader");
            r.setEnabled(true);
            r.setPhysicalParent(controller);
            s.save(r);
            return r;
        });
        support.daemonGlobals.daemonConfig.getSoftwareUpdateConfig().setSoftwareUpdatePath(updateFolder.toString());
        support.start();
        SpCoreDriverTestSupport.ControllerPeer peer = connect(controller, "1.0");
        DbFacade dbFacade = dbFacade();
        support.inSession(s ->
        {
            // Sets the reader's comm state to ONLINE in the database before the transfer is asked
            // of it.
            dbFacade.changeDevAspectState("", s, s.get(CredReader.class, reader.getUnid()),
                    new DevAspectStateDelta[] {new CommStateDelta(CommState.ONLINE)});
            return null;
        });
        DeviceFile deviceFile = support.inSession(s ->
        {
            DeviceFile df = new DeviceFile();
            df.setFilename("keys.dat");
            // The external file type set here must come through unchanged in the transfer request.
            df.setExternalFileType(7);
            s.save(df);
            return df;
        });
        Path file = updateFolder.resolve(DeviceFile.getDefaultPath(deviceFile)).resolve("keys.dat");
        Files.createDirectories(file.getParent());
        Files.write(file, new byte[] {1, 2, 3});

        act(DevActionType.CRED_READER_DEVICE_FILE_TRANSFER, CredReader.class, reader.getUnid(),
                new DeviceFileTransferDevActionParams(deviceFile));
        // The pushed name ends with the device file's unid, an underscore and the file name.
        assertArrayEquals(new byte[] {1, 2, 3},
                receivePushedFile(peer, FileCategory.FileCategory_DEVICE_FILE, deviceFile.getUnid() + "_keys.dat"));
        DeviceFileTransferReq transfer = peer.await(Type.DEVICE_FILE_TRANSFER_REQ).getDeviceFileTransferReq();
        // A transfer for the reader names the reader's unid as devUnid.
        assertEquals(reader.getUnid().intValue(), transfer.getDevUnid());
        assertEquals(7, transfer.getExternalFileType());
        peer.send(SpCoreMessage.newBuilder().setType(Type.DEVICE_FILE_TRANSFER_RESP).setDeviceFileTransferResp(
                DeviceFileTransferResp.newBuilder().setRequestId(transfer.getRequestId())));

        // to the connected controller itself: no devUnid, and its failure is saved on the controller
        act(DevActionType.CONTROLLER_DEVICE_FILE_TRANSFER, Controller.class, controller.getUnid(),
                new DeviceFileTransferDevActionParams(deviceFile));
        receivePushedFile(peer, FileCategory.FileCategory_DEVICE_FILE, deviceFile.getUnid() + "_keys.dat");
        transfer = peer.await(Type.DEVICE_FILE_TRANSFER_REQ).getDeviceFileTransferReq();
        // For the controller itself, devUnid is 0. The "no space" answer below must add a failure
        // event on the controller and none on the reader.
        assertEquals(0, transfer.getDevUnid());
        peer.send(SpCoreMessage.newBuilder().setType(Type.DEVICE_FILE_TRANSFER_RESP).setDeviceFileTransferResp(
                DeviceFileTransferResp.newBuilder().setRequestId(transfer.getRequestId()).setException("no space")));
        awaitEvt(EvtCode.DEVICE_FILE_TRANSFER_FAILED, controller.getUnid(), 1);
        assertEquals(0, countEvts(EvtCode.DEVICE_FILE_TRANSFER_FAILED, reader.getUnid()));
    }

    @Test
    void backupIsPushedThenRestored() throws Exception
    {
        Controller controller = support.addIncomingController(account, "00:1a:2b:3c:4d:05", "pw");
        support.driverConfig.setBackupUploadDir(updateFolder.toString());
        support.start();
        SpCoreDriverTestSupport.ControllerPeer peer = connect(controller, "1.0");
        // Backups live under the upload directory, in a folder named by the controller's uuid.
        Path backup = updateFolder.resolve(controller.getUuid()).resolve("backup-1.tgz");
        Files.createDirectories(backup.getParent());
        Files.write(backup, new byte[] {4, 5});

        // This path would resolve back to the very same file, yet it must still be refused as a
        // bad request because it contains a parent step.
        assertThrows(DevActionBadRequestException.class, () -> act(DevActionType.CONTROLLER_RESTORE_BACKUP,
                Controller.class, controller.getUnid(),
                new RestoreBackupDevActionParams("../" + controller.getUuid() + "/backup-1.tgz")));
        // A plain file name is pushed in the BACKUP category first and then followed by the
        // restore DEV_ACTION_REQ.
        act(DevActionType.CONTROLLER_RESTORE_BACKUP, Controller.class, controller.getUnid(),
                new RestoreBackupDevActionParams("backup-1.tgz"));
        assertArrayEquals(new byte[] {4, 5}, receivePushedFile(peer, FileCategory.FileCategory_BACKUP, "backup-1.tgz"));
        DevActionReq restore = peer.await(Type.DEV_ACTION_REQ).getDevActionReq();
        assertEquals(DevActionType.CONTROLLER_RESTORE_BACKUP.ordinal(), restore.getDevActionType());
        assertEquals(1, restore.getDevUnid());
        assertEquals("backup-1.tgz", restore.getDevActionParams().getPath());
    }

    @Test
    void resyncClearsTheSyncStateAndDownloadsAgain() throws Exception
    {
        Controller controller = support.addIncomingController(account, "00:1a:2b:3c:4d:06", "pw");
        Door door = addDoor(controller);
        support.start();
        SpCoreDriverTestSupport.ControllerPeer peer = connect(controller, "1.0");
        // The first full sync must record the door before the resync, so that the test can see it
        // being downloaded again.
        syncUntilDownloaded(peer, door.getUnid());
        SpCoreDriverTestSupport.awaitCondition("door synced",
                () -> countSyncStateElements(controller.getUnid(), SyncObjType.DEV, door.getUnid()) == 1);
        support.inSession(s ->
        {
            // A CRED element that this controller's sync never produced. It must be gone once the
            // resync has run.
            SyncStateElement stale = new SyncStateElement();
            stale.setControllerUnid(controller.getUnid());
            stale.setSyncObjType(SyncObjType.CRED);
            stale.setObjUnid(9999);
            return s.save(stale);
        });

        act(DevActionType.CONTROLLER_RESYNC, Controller.class, controller.getUnid(), null);
        // After the resync the driver sends the door again, and the resync event is recorded once.
        syncUntilDownloaded(peer, door.getUnid());
        awaitEvt(EvtCode.CONTROLLER_RESYNC, controller.getUnid(), 1);
        assertEquals(0, countSyncStateElements(controller.getUnid(), SyncObjType.CRED, 9999));
    }

    @Test
    void forgetSilencesTheControllerClearsItsIdentityAndAwaitsItAsNewSecondary() throws Exception
    {
        // a primary in use gets STFU; a secondary that is not connected has its password cleared
        Controller primary = support.addIncomingController(account, "00:1a:2b:3c:4d:07", "pw");
        Controller secondary = support.addIncomingController(account, "00:1a:2b:3c:4d:08", "pw");
        support.inSession(s ->
        {
            // Marking the controller as a primary in use is the case where forget sends STFU to
            // the connected controller.
            s.get(Controller.class, primary.getUnid()).setDevUse(DevUse.IO_CONTROLLER_PRIMARY);
            s.get(Controller.class, secondary.getUnid()).setAddress(null); // no address: its takeover has nowhere to go
            return null;
        });
        support.start();
        SpCoreDriverTestSupport.ControllerPeer peer = connect(primary, "1.0");
        // The secondary's state object is kept here, so the end of the test can show that forget
        // replaced it.
        Object oldSecondaryState = secondaryIncomingState(secondary);
        support.inSession(s ->
        {
            // Both controllers get takeover set and their own stored identity key. The count of
            // EncryptionKey rows at the end shows that forget deleted both keys.
            for (Controller c : List.of(s.get(Controller.class, primary.getUnid()),
                    s.get(Controller.class, secondary.getUnid())))
            {
                ((SpCoreControllerDevModConfig) c.getDevModConfig()).setTakeover(true);
                EncryptionKey key = new EncryptionKey("AES", 128, "identity", new byte[16]);
                s.save(key);
                EncryptionKeyRef keyRef = new EncryptionKeyRef(key);
                s.save(keyRef);
                c.getControllerConfig().setEncryptionKeyRef(keyRef);
            }
            return null;
        });

        act(DevActionType.CONTROLLER_FORGET, Controller.class, primary.getUnid(), null);
        // The connected primary is told STFU, its connection closes, and it is recorded offline
        // once before the secondary is forgotten.
        peer.await(Type.STFU);
        assertTrue(peer.awaitClosed(SpCoreDriverTestSupport.TIMEOUT_MILLIS));
        awaitEvt(EvtCode.CONTROLLER_OFFLINE, primary.getUnid(), 1);
        act(DevActionType.CONTROLLER_FORGET, Controller.class, secondary.getUnid(), null);

        support.inSession(s ->
        {
            for (Controller c : List.of(s.get(Controller.class, primary.getUnid()),
                    s.get(Controller.class, secondary.getUnid())))
            {
                // Both controllers lose their MAC address and key reference. Only the secondary,
                // which was not connected, also has its password cleared.
                assertNull(c.getMacAddress());
                assertNull(c.getControllerConfig().getEncryptionKeyRef());
            }
            assertEquals("pw", s.get(Controller.class, primary.getUnid()).getControllerConfig().getPassword());
            assertNull(s.get(Controller.class, secondary.getUnid()).getControllerConfig().getPassword());
            assertEquals(0L, s.createQuery("select count(k) from EncryptionKey k", Long.class).uniqueResult());
            return null;
        });
        // Afterwards both controllers have a secondary incoming state, and the secondary's is a
        // new object rather than the one held before.
        assertNotNull(secondaryIncomingState(primary));
        Object newSecondaryState = secondaryIncomingState(secondary);
        assertNotNull(newSecondaryState);
        assertNotSame(oldSecondaryState, newSecondaryState);
    }
}
