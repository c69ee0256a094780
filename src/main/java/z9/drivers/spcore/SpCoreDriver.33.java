package z9.drivers.spcore;
import edu.umd.cs.findbugs.annotations.NonNull;
import java.io.File;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import z9.db.SessionHolder;
import z9.db.devstatedelta.ActivityStateDelta;
import z9.db.devstatedelta.DevAspectStateDelta;
import z9.drivers.DevActionBadRequestException;
import z9.drivers.DriverBase;
import z9.obfuscation.Obfuscate;
import z9.om.dev.actions.DeviceFileTransferDevActionParams;
import z9.om.dev.actions.RestoreBackupDevActionParams;
import z9.om.dev.state.ActivityState;
import z9.om.dev.state.CommState;
import z9.om.dev.state.DevAspect;
import z9.om.dev.state.DevAspectState;
import z9.om.dev.types.Controller;
import z9.om.dev.types.CredReader;
import z9.om.devicefile.DeviceFile;
import z9.om.evt.EvtDevRef;
import z9.spcore.proto.SpCoreProto;
import z9.util.HTTP;
import z9.util.NullSafe;

@Obfuscate
public class SpCoreDriver extends DriverBase {

	private static final Logger logger = LogManager.getLogger("z9.drivers.spcore.Z9OpenDriver");

	static enum PushFileReason {
		UPGRADE,
		INSTALL_PUBLIC_KEY,
		RESTORE_BACKUP,
		DEVICE_FILE_TRANSFER
	}

	/**
	 * Volatile, so runnables on other threads see the stop flag once it is set.
	 */
	private volatile boolean stopping = false;

	protected void credReaderDeviceFileTransfer_singleDev(final @NonNull SessionHolder sessionHolder, CredReader credReader, final @NonNull DeviceFileTransferDevActionParams params) throws Exception {
		if (params.getDeviceFile()==null) throw new IllegalArgumentException("Missing DeviceFile");
		DeviceFile deviceFile = params.getDeviceFile();
		if (deviceFile.getFilename()==null) throw new IllegalArgumentException("Missing DeviceFile filename");
		File fullPathAndFilename = new File(new File(daemonGlobals.daemonConfig.getSoftwareUpdateConfig().getSoftwareUpdatePath(), DeviceFile.getDefaultPath(deviceFile)), deviceFile.getFilename());
		// A missing file fails the request before any controller lookup or queuing.
		if (!fullPathAndFilename.exists()) throw new Exception("File does not exist: " + fullPathAndFilename.getAbsolutePath());
		ControllerState controllerState = this.findOnlineControllerStateFor(sessionHolder, credReader);
		logger.info(controllerState.logPrefix + "credReaderDeviceFileTransfer_singleDev: name=" + deviceFile.getName() + " fullPathAndFilename=" + fullPathAndFilename.getAbsolutePath());
		EvtDevRef devRef = new EvtDevRef(credReader);
		DevAspectState devAspectState = this.dbFacade.getDevAspectState(sessionHolder.getOrOpenSession(), credReader, DevAspect.PRIMARY, new DevAspectState());
		if (devAspectState.getFreshCommState() != CommState.ONLINE) throw new DevActionBadRequestException("Device file transfer request for offline devRef=" + devRef);
		DevAspectState devAspectState_DEVICE_FILE_TRANSFER = this.dbFacade.getDevAspectState(sessionHolder.getOrOpenSession(), credReader, DevAspect.DEVICE_FILE_TRANSFER, new DevAspectState());
		// A second transfer is refused while this device's transfer aspect is still ACTIVE.
		if (devAspectState_DEVICE_FILE_TRANSFER.getFreshActivityState() == ActivityState.ACTIVE) throw new DevActionBadRequestException("Device file transfer already in progress for devRef=" + devRef);
		// The device file unid prefixes the name, e.g. unid 42 and "fw.bin" give "42_fw.bin", so
		// files that share a name stay distinct on the device.
		String destFilename = deviceFile.getUnid() + "_" + deviceFile.getFilename();
		PushFileState pushFileState = new PushFileState(SpCoreProto.FileCategory.FileCategory_DEVICE_FILE, deviceFile.getFilename(), destFilename, devRef, fullPathAndFilename, PushFileReason.DEVICE_FILE_TRANSFER);
		pushFileState.externalFileType = deviceFile.getExternalFileType();
		// The conflict check and the add share one lock on controllerState, so two concurrent
		// requests cannot both pass the check and queue clashing pushes.
		synchronized (controllerState) {
			if (anyConflict(controllerState.pushFiles, pushFileState)) throw new DevActionBadRequestException("Push file already in progress for devRef=" + pushFileState.devRef + " reason=" + pushFileState.reason);
			controllerState.pushFiles.add(pushFileState);
		}
		// Scheduling happens outside the lock, once the push is already in the list.
		this.scheduleNextControllerStateRunnable_Unconditionally(controllerState, "credReaderDeviceFileTransfer_singleDev");
	}

	protected void controllerDeviceFileTransfer_singleDev(final @NonNull SessionHolder sessionHolder, Controller controller, final @NonNull DeviceFileTransferDevActionParams params) throws Exception {
		if (params.getDeviceFile()==null) throw new IllegalArgumentException("Missing DeviceFile");
		DeviceFile deviceFile = params.getDeviceFile();
		if (deviceFile.getFilename()==null) throw new IllegalArgumentException("Missing DeviceFile filename");
		File fullPathAndFilename = new File(new File(daemonGlobals.daemonConfig.getSoftwareUpdateConfig().getSoftwareUpdatePath(), DeviceFile.getDefaultPath(deviceFile)), deviceFile.getFilename());
		if (!fullPathAndFilename.exists()) throw new Exception("File does not exist: " + fullPathAndFilename.getAbsolutePath());
		ControllerState controllerState = this.findOnlineControllerStateFor(sessionHolder, controller);
		logger.info(controllerState.logPrefix + "controllerDeviceFileTransfer_singleDev: name=" + deviceFile.getName() + " fullPathAndFilename=" + fullPathAndFilename.getAbsolutePath());
		// devRef stays null when the target is the connected controller itself
		boolean local = NullSafe.equals(controller.getUnid(), controllerState.controllerUnid);
		EvtDevRef devRef;
		if (local) {
			devRef = null;
		} else {
			devRef = new EvtDevRef(controller);
		}
		// The local controller skips the PRIMARY comm-state check; only a remote device must
		// report ONLINE.
		if (devRef != null) {
			DevAspectState devAspectState = this.dbFacade.getDevAspectState(sessionHolder.getOrOpenSession(), controller, DevAspect.PRIMARY, new DevAspectState());
			if (devAspectState.getFreshCommState() != CommState.ONLINE) throw new DevActionBadRequestException("Device file transfer request for offline devRef=" + devRef);
		}
		DevAspectState devAspectState_DEVICE_FILE_TRANSFER = this.dbFacade.getDevAspectState(sessionHolder.getOrOpenSession(), controller, DevAspect.DEVICE_FILE_TRANSFER, new DevAspectState());
		if (devAspectState_DEVICE_FILE_TRANSFER.getFreshActivityState() == ActivityState.ACTIVE) throw new DevActionBadRequestException("Device file transfer already in progress for devRef=" + devRef);
		String destFilename = deviceFile.getUnid() + "_" + deviceFile.getFilename();
		PushFileState pushFileState = new PushFileState(SpCoreProto.FileCategory.FileCategory_DEVICE_FILE, deviceFile.getFilename(), destFilename, devRef, fullPathAndFilename, PushFileReason.DEVICE_FILE_TRANSFER);
		pushFileState.externalFileType = deviceFile.getExternalFileType();
		// The conflict check and the add share one lock on controllerState, so two concurrent
		// requests cannot both pass the check and queue clashing pushes.
		synchronized (controllerState) {
			if (anyConflict(controllerState.pushFiles, pushFileState)) throw new DevActionBadRequestException("Push file already in progress for devRef=" + pushFileState.devRef + " reason=" + pushFileState.reason);
			controllerState.pushFiles.add(pushFileState);
		}
		this.scheduleNextControllerStateRunnable_Unconditionally(controllerState, "controllerDeviceFileTransfer_singleDev");
		// Only a transfer to the connected controller itself marks its DEVICE_FILE_TRANSFER aspect
		// ACTIVE here, after the push is queued. A remote device gets no such mark in this method,
		// so its in-progress check at line 85 relies on state set elsewhere.
		if (devRef == null) {
			this.dbFacade.changeDevAspectState(controllerState.logPrefix, sessionHolder.getOrOpenSession(), controller, new DevAspectStateDelta[] {new ActivityStateDelta(DevAspect.DEVICE_FILE_TRANSFER, ActivityState.ACTIVE)});
		}
	}

	protected void controllerRestoreBackup_singleDev(final @NonNull SessionHolder sessionHolder, Controller controller, RestoreBackupDevActionParams args) throws Exception {
		String path = args.getPath();
		if (NullSafe.isNullOrBlank(path)) throw new DevActionBadRequestException("no path");
		// Paths that backtrack are rejected before being resolved against the backup upload
		// directory.
		if (HTTP.backtracking(path)) throw new DevActionBadRequestException("Backtracking: " + path);
		File f = this.getControllerBackupUploadDestFile(controller, path);
		if (!f.exists()) throw new Exception("Does not exist: " + f.getPath());
		// A backup restore carries no destination filename and no devRef.
		PushFileState pushFileState = new PushFileState(SpCoreProto.FileCategory.FileCategory_BACKUP, path, /* destFilename */ null, /* devRef */ null, f, PushFileReason.RESTORE_BACKUP);
		ControllerState controllerState = this.findOnlineControllerStateFor(sessionHolder, controller);
		// The conflict check and the add share one lock on controllerState, so two concurrent
		// requests cannot both pass the check and queue clashing pushes.
		synchronized (controllerState) {
			if (anyConflict(controllerState.pushFiles, pushFileState)) throw new DevActionBadRequestException("Push file already in progress for devRef=" + pushFileState.devRef + " reason=" + pushFileState.reason);
			controllerState.pushFiles.add(pushFileState);
		}
		this.scheduleNextControllerStateRunnable_Unconditionally(controllerState, "controllerRestoreBackup_singleDev");
	}

	/**
	 * Runs a takeover for one controller, identified by controllerUnid.
	 */
	class SecondaryIncomingStateTakeoverRunnable implements Runnable {

		private final int controllerUnid;

		private final String logPrefix;
		
		/**
		 * Connection timeout of 20 s and socket timeout of 10 s.
		 */
		static final int CONNECTION_TIMEOUT_MILLIS = 20000;
		static final int SOCKET_TIMEOUT_MILLIS = 10000;

		public SecondaryIncomingStateTakeoverRunnable(int controllerUnid, String logPrefix) {
			this.controllerUnid = controllerUnid;
			this.logPrefix = logPrefix;
		}
		
		@Override
		public void run() {
			try {
				// Once stopping is set, the run returns without doing any work.
				if (stopping) return;
				if (stopping) return;
				runSafe();
			} catch (Exception e) {
				logger.error(this.logPrefix + "SecondaryIncomingStateTakeoverRunnable: " + e, e);
			}
		}
	}

}
