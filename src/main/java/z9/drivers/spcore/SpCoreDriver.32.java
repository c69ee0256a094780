package z9.drivers.spcore;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Date;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.Session;
import z9.db.DbFacade;
import z9.db.SessionHolder;
import z9.db.devstatedelta.ActivityStateDelta;
import z9.db.devstatedelta.DevAspectStateDelta;
import z9.drivers.DevActionBadRequestException;
import z9.drivers.DriverBase;
import z9.drivers.spcore.om.SpCoreControllerDevModConfig;
import z9.meta.ObjectModel;
import z9.obfuscation.Obfuscate;
import z9.om.cred.encryptionkeys.EncryptionKey;
import z9.om.cred.encryptionkeys.EncryptionKeyRef;
import z9.om.dev.DevModConfig;
import z9.om.dev.DevModConfigType;
import z9.om.dev.actions.SoftwareUpdateDevActionParams;
import z9.om.dev.state.ActivityState;
import z9.om.dev.state.CommState;
import z9.om.dev.state.DevAspect;
import z9.om.dev.state.DevAspectState;
import z9.om.dev.types.Controller;
import z9.om.dev.types.ControllerConfig;
import z9.om.dev.types.CredReader;
import z9.om.dev.types.Door;
import z9.om.evt.EvtDevRef;
import z9.om.softwareupdate.SoftwareUpdate;
import z9.platform.z9security.SoftwareUpdateCompatibility;
import z9.platform.z9security.SoftwareUpdateDowngradeException;
import z9.platform.z9security.Z9SoftwareUpdateFilenameParser;
import z9.spcore.proto.SpCoreProto;
import z9.util.NullSafe;
import z9.xml.ControllerRef;
import z9.xml.DevRef;
import z9.xml.EncryptionKeyRefRef;

@Obfuscate
public class SpCoreDriver extends DriverBase {

    private static final Logger logger = LogManager.getLogger("z9.drivers.spcore.Z9OpenDriver");
    
    enum PushFileReason {
        UPGRADE,
        INSTALL_PUBLIC_KEY,
        RESTORE_BACKUP,
        DEVICE_FILE_TRANSFER,
    }

    void forgetControllerInDb(@NonNull String logPrefix, @NonNull Session session, @NonNull Controller controller, @NonNull Controller controllerReloaded, @CheckForNull SecondaryIncomingState newSecondaryIncomingState) throws Exception {
        final DevModConfig devModConfig = controllerReloaded.getDevModConfig();
        final SpCoreControllerDevModConfig spCoreControllerDevModConfig;
        if (devModConfig != null && devModConfig.getType() == DevModConfigType.CONTROLLER_Z9_SPCORE)
            spCoreControllerDevModConfig = (SpCoreControllerDevModConfig) ObjectModel.proxySafeCast(devModConfig, SpCoreControllerDevModConfig.class);
        else
            spCoreControllerDevModConfig = null;
        // Takeover applies unless the SpCore config explicitly disables it
        final boolean takeover = spCoreControllerDevModConfig == null
                || !NullSafe.equals(spCoreControllerDevModConfig.getTakeover(), Boolean.FALSE);
        final ControllerConfig reloadedCc = controllerReloaded.getControllerConfig();
        if (reloadedCc == null)
            logger.warn(logPrefix + "controllerForget_singleDev: Controller has no ControllerConfig, "
                    + "skipping config-dependent work: " + new ControllerRef(controller));
        if (controllerReloaded.getMacAddress() != null || (reloadedCc != null && reloadedCc.getEncryptionKeyRef() != null)) {
            boolean controllerReloadedUpdated = false;
            if (controllerReloaded.getMacAddress() != null) {
                if (takeover) {
                    logger.info(logPrefix + "controllerForget_singleDev: takeover=true, clearing macAddress: " + new ControllerRef(controller) + ", was: " + controllerReloaded.getMacAddress());
                    controllerReloaded.setMacAddress(null);
                    controllerReloadedUpdated = true;
                } else {
                    logger.info(logPrefix + "controllerForget_singleDev: takeover=false, not clearing macAddress: " + new ControllerRef(controller));
                }
            }
            if (reloadedCc != null && reloadedCc.getArch() != null) {
                logger.info(logPrefix + "controllerForget_singleDev: clearing arch: " + new ControllerRef(controller) + ", was: " + reloadedCc.getArch());
                reloadedCc.setArch(null);
                controllerReloadedUpdated = true;
            }
            if (reloadedCc != null && reloadedCc.getEncryptionKeyRef() != null) {
                EncryptionKeyRef encryptionKeyRefReloaded = session.load(EncryptionKeyRef.class, reloadedCc.getEncryptionKeyRef().getUnid());
                EncryptionKey encryptionKey = null;
                if (NullSafe.equals(encryptionKeyRefReloaded.getKeystoreIdentifier(), "DB")) {
                    encryptionKey = dbFacade.loadEncryptionKey(session, encryptionKeyRefReloaded);
                }
                logger.info(logPrefix + "controllerForget_singleDev: clearing identityKey (ref): " + new ControllerRef(controller));
                reloadedCc.setEncryptionKeyRef(null);
                controllerReloadedUpdated = true;
                logger.info(logPrefix + "controllerForget_singleDev: deleting: " + new EncryptionKeyRefRef(encryptionKeyRefReloaded));
                session.delete(encryptionKeyRefReloaded);
                if (encryptionKey != null) {
                    logger.info(logPrefix + "controllerForget_singleDev: deleting: " + new z9.xml.EncryptionKeyRef(encryptionKey));
                    session.delete(encryptionKey);
                }
            }
            if (newSecondaryIncomingState != null && newSecondaryIncomingState.syncConfig != null && newSecondaryIncomingState.syncConfig.autoSetPassword) {
                if (reloadedCc != null && reloadedCc.getPassword() != null) {
                    logger.info(logPrefix + "controllerForget_singleDev: clearing password: " + new ControllerRef(controller) + ", was: ********");
                    reloadedCc.setPassword(null);
                    controllerReloadedUpdated = true;
                }
            }
            if (controllerReloadedUpdated)
                session.update(controllerReloaded);
        }
        DbFacade.clearSyncState(session, controller);
    }

    /**
     * If {@code softwareUpdate} carries a non-blank {@link SoftwareUpdate#getContentHash() contentHash},
     * verify that {@code file}'s SHA-256 matches it; throw if it does not. If contentHash is
     * null/blank, do nothing.
     */
    static void verifySoftwareUpdateContentHash(@NonNull SoftwareUpdate softwareUpdate, @NonNull File file) throws Exception {
        final String expected = softwareUpdate.getContentHash();
        if (NullSafe.isNullOrBlank(expected))
            return;
        final String actual = sha256Hex(file);
        if (!expected.equalsIgnoreCase(actual))
            throw new Exception("SoftwareUpdate content hash mismatch for " + file.getName()
                + ": expected " + expected + " but the on-disk file hashes to " + actual
                + " -- refusing to push (the file may be corrupt or altered on disk)");
    }

    /** Lowercase-hex SHA-256 of the file's bytes. */
    static String sha256Hex(@NonNull File file) throws Exception {
        final MessageDigest md = MessageDigest.getInstance("SHA-256");
        final byte[] buf = new byte[65536];
        final InputStream in = new BufferedInputStream(new FileInputStream(file));
        try {
            int n;
            while ((n = in.read(buf)) != -1)
                md.update(buf, 0, n);
        } finally {
            in.close();
        }
        final byte[] digest = md.digest();
        final StringBuilder sb = new StringBuilder(digest.length * 2);
        for (byte b : digest)
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        return sb.toString();
    }

    /** Throws if {@code file} does not resolve to a location inside {@code folder}. */
    private static void checkInsideFolder(@NonNull File folder, @NonNull File file) throws Exception {
        final String folderPath = folder.getCanonicalPath();
        final String prefix = folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator;
        if (!file.getCanonicalPath().startsWith(prefix))
            throw new DevActionBadRequestException("SoftwareUpdate file is outside the software update folder: " + file.getPath());
    }

    @Override
    protected void controllerSoftwareUpdate_singleDev(@NonNull SessionHolder sessionHolder, Controller controller, @NonNull SoftwareUpdateDevActionParams params) throws Exception {
        if (params.getSoftwareUpdate() == null)
            throw new IllegalArgumentException("Missing SoftwareUpdate");
        final SoftwareUpdate softwareUpdate = params.getSoftwareUpdate();
        if (softwareUpdate.getFilename() == null)
            throw new IllegalArgumentException("Missing SoftwareUpdate filename");
        // TODO: check devMod and firmwareType versus current controller
        // TODO: if supersedingSoftwareUpdate, check for compatible state and delete it

        // The PushFile command to be generated below has two file path/names:
        // the path/filename of the file on the appliance running this daemon,
        // and the destination path/filename on the controller filesystem.
        // Before checking if the file exists, it is necessary to determine its
        // fullPathAndFilename.
        // TODO: we allow the path of the SoftwareUpdate entity to override the
        // default, should folderMgmt allow this?  If a path can be set by the
        // user, it needs security checks.
        final String softwareUpdatePath = NullSafe.isNullOrBlank(softwareUpdate.getPath()) ? SoftwareUpdate.getDefaultPath(softwareUpdate) : softwareUpdate.getPath();
        final File softwareUpdateFolder = new File(daemonGlobals.daemonConfig.getSoftwareUpdateConfig().getSoftwareUpdatePath(), "");
        final File fullPathAndFilename = new File(new File(daemonGlobals.daemonConfig.getSoftwareUpdateConfig().getSoftwareUpdatePath(), softwareUpdatePath), softwareUpdate.getFilename());
        checkInsideFolder(softwareUpdateFolder, fullPathAndFilename);
        // Parse the properties:
        final String softwareUpdateVersionNumber = softwareUpdate.getVersionNumber();
        final Date softwareUpdateVersionTime = softwareUpdate.getVersionTime();
        final String softwareUpdateBuildTimestampString = softwareUpdateVersionTime != null ? Z9SoftwareUpdateFilenameParser.formatBuildTimestampString(softwareUpdateVersionTime) : null;
        if (!fullPathAndFilename.exists())
            throw new Exception("File does not exist: " + fullPathAndFilename.getAbsolutePath());
        // Refuse to push a file whose bytes don't match the expected content hash.
        verifySoftwareUpdateContentHash(softwareUpdate, fullPathAndFilename);

        final ControllerState controllerState = findOnlineControllerStateFor(sessionHolder, controller);

        logger.info(controllerState.logPrefix + "controllerSoftwareUpdate_singleDev: name=" + softwareUpdate.getName()
                + " versionNumber=" + softwareUpdateVersionNumber
                + " versionTime=" + softwareUpdate.getVersionTime()
                + " buildTimestampString=" + softwareUpdateBuildTimestampString
                + " fullPathAndFilename=" + fullPathAndFilename.getAbsolutePath()
                );

        final EvtDevRef devRef;
        if (NullSafe.equals(controller.getUnid(), controllerState.controllerUnid))
            devRef = null;
        else
            devRef = new EvtDevRef(controller);

        if (devRef != null) {
            final DevAspectState devAspectState_PRIMARY = dbFacade.getDevAspectState(sessionHolder.getOrOpenSession(), controller, DevAspect.PRIMARY, new DevAspectState());
            if (devAspectState_PRIMARY.getFreshCommState() != CommState.ONLINE)
                throw new DevActionBadRequestException("Software update request for offline devRef=" + devRef);
        }
        final DevAspectState devAspectState_SOFTWARE_UPDATE = dbFacade.getDevAspectState(sessionHolder.getOrOpenSession(), controller, DevAspect.SOFTWARE_UPDATE, new DevAspectState());
        if (devAspectState_SOFTWARE_UPDATE.getFreshActivityState() == ActivityState.ACTIVE)
            throw new DevActionBadRequestException("Software update already in progress for devRef=" + devRef);
        // TODO: add an 'estimated max completion time' field (to configure) and
        // enforce it to reset SOFTWARE_UPDATE=>INACTIVE after a timeout.

        // If applicable, satisfy SoftwareUpdate (firmware) downgrade prevention:
        // Parse the versions of the controller and the SoftwareUpdate
        String softwareVersionSingleStringFromIdentification = null;
        String softwareVersionFromIdentification = null;
        Date softwareVersionDateFromIdentification = null;
        final DevAspectState devAspectState_SOFTWARE_VERSION = dbFacade.getDevAspectState(sessionHolder.getOrOpenSession(), controller, DevAspect.SOFTWARE_VERSION, new DevAspectState());
        if (devAspectState_SOFTWARE_VERSION != null && !NullSafe.isNullOrBlank(devAspectState_SOFTWARE_VERSION.getData())) {
            softwareVersionSingleStringFromIdentification = devAspectState_SOFTWARE_VERSION.getData();
            logger.info(controllerState.logPrefix + "controllerSoftwareUpdate_singleDev: SOFTWARE_VERSION: " + devAspectState_SOFTWARE_VERSION.getData());
            // SOFTWARE_VERSION is expected in the format "<version> <timestamp>"
            final String[] softwareVersionComponents = softwareVersionSingleStringFromIdentification.split(" ");
            if (softwareVersionComponents.length != 2) {
                logger.warn(controllerState.logPrefix + "controllerSoftwareUpdate_singleDev: unable to parse SOFTWARE_VERSION: " + devAspectState_SOFTWARE_VERSION.getData());
            } else {
                softwareVersionFromIdentification = softwareVersionComponents[0];
                // Parse its timestamp:
                final String softwareVersionTimestampFromIdentification = softwareVersionComponents[1];
                try {
                    softwareVersionDateFromIdentification = Z9SoftwareUpdateFilenameParser.parseBuildTimestamp(softwareVersionTimestampFromIdentification);
                } catch (Exception e) {
                    logger.warn(controllerState.logPrefix + "controllerSoftwareUpdate_singleDev: unable to parse build timestamp: " + softwareVersionTimestampFromIdentification);
                }
            }
        } else {
            logger.warn(controllerState.logPrefix + "controllerSoftwareUpdate_singleDev: SOFTWARE_VERSION unknown");
        }
        // If the controller's SOFTWARE_VERSION, and the SoftwareUpdate's versionNumber and versionTime, were successfully parsed, compare them
        if (softwareVersionFromIdentification != null && softwareVersionDateFromIdentification != null) {
            if (softwareUpdateVersionNumber != null && softwareUpdateVersionTime != null) {
                // If the SoftwareUpdate IS allowed to update this controller, then ok:
                if (SoftwareUpdateCompatibility.isAllowed(
                        softwareVersionFromIdentification,
                        softwareVersionDateFromIdentification,
                        softwareUpdateVersionNumber,
                        softwareUpdateVersionTime
                        )) {
                    logger.info(controllerState.logPrefix + "controllerSoftwareUpdate_singleDev: Controller has software version "
                            + softwareVersionSingleStringFromIdentification
                            + " vs requested SoftwareUpdate versionNumber=" + softwareUpdateVersionNumber
                            + " versionTime=" + softwareUpdateBuildTimestampString
                            + ", OK");
                } else {
                    logger.warn(controllerState.logPrefix + "controllerSoftwareUpdate_singleDev: Controller has software version "
                            + softwareVersionSingleStringFromIdentification
                            + " which is newer than requested SoftwareUpdate versionNumber=" + softwareUpdateVersionNumber
                            + " versionTime=" + softwareUpdateBuildTimestampString
                            + ", disallowing");
                    throw new SoftwareUpdateDowngradeException();
                }
            } else {
                logger.warn(controllerState.logPrefix + "controllerSoftwareUpdate_singleDev: Controller has software version "
                        + softwareVersionSingleStringFromIdentification
                        + " which cannot be compared to requested SoftwareUpdate versionNumber=" + softwareUpdateVersionNumber
                        + " versionTime=" + softwareUpdateBuildTimestampString
                        + ", allowing");
                // TODO: disallow this if softwareUpdate.filterByDeviceModel=true
            }
        } else {
            logger.warn(controllerState.logPrefix + "controllerSoftwareUpdate_singleDev: Controller has software version "
                    + softwareVersionSingleStringFromIdentification
                    + " which cannot be compared to requested SoftwareUpdate versionNumber=" + softwareUpdateVersionNumber
                    + " versionTime=" + softwareUpdateBuildTimestampString
                    + ", allowing");
            // TODO: disallow this if softwareUpdate.filterByDeviceModel=true
        }

        // Add PushFile states for copying the file to the controller:
        final PushFileState pushFileState = new PushFileState(SpCoreProto.FileCategory.FileCategory_SOFTWARE_UPDATE, softwareUpdate.getFilename(), generateUniqueSoftwareUpdateDestFilename(softwareUpdate.getFilename()), devRef, fullPathAndFilename, PushFileReason.UPGRADE);
        pushFileState.contentHash = softwareUpdate.getContentHash();
        synchronized (controllerState) {
            if (anyConflict(controllerState.pushFiles, pushFileState))
                throw new DevActionBadRequestException("Push file already in progress for devRef=" + pushFileState.devRef + " reason=" + pushFileState.reason);
            controllerState.pushFiles.add(pushFileState);
        }

        scheduleNextControllerStateRunnable_Unconditionally(controllerState, "controllerSoftwareUpdate_singleDev");
        // Mark SOFTWARE_UPDATE active only when the target is this state's own controller
        if (devRef == null)
            dbFacade.changeDevAspectState(controllerState.logPrefix, sessionHolder.getOrOpenSession(), controller, new DevAspectStateDelta[]{new ActivityStateDelta(DevAspect.SOFTWARE_UPDATE, ActivityState.ACTIVE)});
    }

    protected void credReaderSoftwareUpdate_singleDev(@NonNull SessionHolder sessionHolder, CredReader credReader, @NonNull SoftwareUpdateDevActionParams params) throws Exception {
        if (params.getSoftwareUpdate() == null)
            throw new IllegalArgumentException("Missing SoftwareUpdate");
        final SoftwareUpdate softwareUpdate = params.getSoftwareUpdate();
        if (softwareUpdate.getFilename() == null)
            throw new IllegalArgumentException("Missing SoftwareUpdate filename");
        // TODO: check devMod and firmwareType versus current controller
        // TODO: if supersedingSoftwareUpdate, check for compatible state and delete it

        // TODO: we allow the path of the SoftwareUpdate entity to override the
        // default, should folderMgmt allow this?  If a path can be set by the
        // user, it needs security checks.
        final String softwareUpdatePath = NullSafe.isNullOrBlank(softwareUpdate.getPath()) ? SoftwareUpdate.getDefaultPath(softwareUpdate) : softwareUpdate.getPath();
        final File softwareUpdateFolder = new File(daemonGlobals.daemonConfig.getSoftwareUpdateConfig().getSoftwareUpdatePath(), "");
        final File fullPathAndFilename = new File(new File(daemonGlobals.daemonConfig.getSoftwareUpdateConfig().getSoftwareUpdatePath(), softwareUpdatePath), softwareUpdate.getFilename());
        checkInsideFolder(softwareUpdateFolder, fullPathAndFilename);
        if (!fullPathAndFilename.exists())
            throw new Exception("File does not exist: " + fullPathAndFilename.getAbsolutePath());
        // Refuse to push a file whose bytes don't match the expected content hash.
        verifySoftwareUpdateContentHash(softwareUpdate, fullPathAndFilename);

        final ControllerState controllerState = findOnlineControllerStateFor(sessionHolder, credReader);

        logger.info(controllerState.logPrefix + "credReaderSoftwareUpdate_singleDev: name=" + softwareUpdate.getName()
                + " versionNumber=" + softwareUpdate.getVersionNumber()
                + " fullPathAndFilename=" + fullPathAndFilename.getAbsolutePath()
                );

        // This is for CredReaders only, so devRef is guaranteed non-null.
        final EvtDevRef devRef = new EvtDevRef(credReader);

        final DevAspectState devAspectState_PRIMARY = dbFacade.getDevAspectState(sessionHolder.getOrOpenSession(), credReader, DevAspect.PRIMARY, new DevAspectState());
        if (devAspectState_PRIMARY.getFreshCommState() != CommState.ONLINE)
            throw new DevActionBadRequestException("Software update request for offline devRef=" + devRef);
        final DevAspectState devAspectState_SOFTWARE_UPDATE = dbFacade.getDevAspectState(sessionHolder.getOrOpenSession(), credReader, DevAspect.SOFTWARE_UPDATE, new DevAspectState());
        if (devAspectState_SOFTWARE_UPDATE.getFreshActivityState() == ActivityState.ACTIVE)
            throw new DevActionBadRequestException("Software update already in progress for devRef=" + devRef);
        // TODO: add an 'estimated max completion time' field (to configure) and
        // enforce it to reset SOFTWARE_UPDATE=>INACTIVE after a timeout.

        final PushFileState pushFileState = new PushFileState(SpCoreProto.FileCategory.FileCategory_SOFTWARE_UPDATE, softwareUpdate.getFilename(), generateUniqueSoftwareUpdateDestFilename(softwareUpdate.getFilename()), devRef, fullPathAndFilename, PushFileReason.UPGRADE);
        pushFileState.contentHash = softwareUpdate.getContentHash();
        synchronized (controllerState) {
            if (anyConflict(controllerState.pushFiles, pushFileState))
                throw new DevActionBadRequestException("Push file already in progress for devRef=" + pushFileState.devRef + " reason=" + pushFileState.reason);
            controllerState.pushFiles.add(pushFileState);
        }

        scheduleNextControllerStateRunnable_Unconditionally(controllerState, "credReaderSoftwareUpdate_singleDev");
    }

    protected void doorSoftwareUpdate_singleDev(@NonNull SessionHolder sessionHolder, Door door, @NonNull SoftwareUpdateDevActionParams params) throws Exception {
        if (params.getSoftwareUpdate() == null)
            throw new IllegalArgumentException("Missing SoftwareUpdate");
        final SoftwareUpdate softwareUpdate = params.getSoftwareUpdate();
        if (softwareUpdate.getFilename() == null)
            throw new IllegalArgumentException("Missing SoftwareUpdate filename");
        // Refuse a bundle whose model does not match this door's model.
        // A bundle or door without a model is allowed.
        if (softwareUpdate.getDevMod() != null && door.getDevMod() != null
                && !NullSafe.equals(softwareUpdate.getDevMod(), door.getDevMod())) {
            throw new IllegalArgumentException("SoftwareUpdate model " + softwareUpdate.getDevMod()
                    + " (bundle '" + softwareUpdate.getFilename() + "') does not match door model "
                    + door.getDevMod() + " for " + new DevRef(door));
        }
        // TODO: if supersedingSoftwareUpdate, check for compatible state and delete it

        // TODO: we allow the path of the SoftwareUpdate entity to override the
        // default, should folderMgmt allow this?  If a path can be set by the
        // user, it needs security checks.
        final String softwareUpdatePath = NullSafe.isNullOrBlank(softwareUpdate.getPath()) ? SoftwareUpdate.getDefaultPath(softwareUpdate) : softwareUpdate.getPath();
        final File softwareUpdateFolder = new File(daemonGlobals.daemonConfig.getSoftwareUpdateConfig().getSoftwareUpdatePath(), "");
        final File fullPathAndFilename = new File(new File(daemonGlobals.daemonConfig.getSoftwareUpdateConfig().getSoftwareUpdatePath(), softwareUpdatePath), softwareUpdate.getFilename());
        checkInsideFolder(softwareUpdateFolder, fullPathAndFilename);
        if (!fullPathAndFilename.exists())
            throw new Exception("File does not exist: " + fullPathAndFilename.getAbsolutePath());

        final ControllerState controllerState = findOnlineControllerStateFor(sessionHolder, door);

        logger.info(controllerState.logPrefix + "doorSoftwareUpdate_singleDev: name=" + softwareUpdate.getName()
                + " versionNumber=" + softwareUpdate.getVersionNumber()
                + " fullPathAndFilename=" + fullPathAndFilename.getAbsolutePath()
                );

        // This is for Doors only, so devRef is guaranteed non-null.
        final EvtDevRef devRef = new EvtDevRef(door);

        final DevAspectState devAspectState_PRIMARY = dbFacade.getDevAspectState(sessionHolder.getOrOpenSession(), door, DevAspect.PRIMARY, new DevAspectState());
        if (devAspectState_PRIMARY.getFreshCommState() != CommState.ONLINE)
            throw new DevActionBadRequestException("Software update request for offline devRef=" + devRef);
        final DevAspectState devAspectState_SOFTWARE_UPDATE = dbFacade.getDevAspectState(sessionHolder.getOrOpenSession(), door, DevAspect.SOFTWARE_UPDATE, new DevAspectState());
        if (devAspectState_SOFTWARE_UPDATE.getFreshActivityState() == ActivityState.ACTIVE)
            throw new DevActionBadRequestException("Software update already in progress for devRef=" + devRef);
        // TODO: add an 'estimated max completion time' field (to configure) and
        // enforce it to reset SOFTWARE_UPDATE=>INACTIVE after a timeout.

        final PushFileState pushFileState = new PushFileState(SpCoreProto.FileCategory.FileCategory_SOFTWARE_UPDATE, softwareUpdate.getFilename(), generateUniqueSoftwareUpdateDestFilename(softwareUpdate.getFilename()), devRef, fullPathAndFilename, PushFileReason.UPGRADE);
        synchronized (controllerState) {
            if (anyConflict(controllerState.pushFiles, pushFileState))
                throw new DevActionBadRequestException("Push file already in progress for devRef=" + pushFileState.devRef + " reason=" + pushFileState.reason);
            controllerState.pushFiles.add(pushFileState);
        }

        scheduleNextControllerStateRunnable_Unconditionally(controllerState, "doorSoftwareUpdate_singleDev");
    }

    @Override
    public boolean supportsCredReaderDeviceFileTransfer() {
        return true;
    }

    @Override
    public boolean supportsCredReaderSoftwareUpdate() {
        return true;
    }

}
