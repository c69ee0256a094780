package z9.drivers.spcore;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.Session;
import z9.config.SpCoreDriverConfig;
import z9.db.DbFacade;
import z9.db.EvtBuilder;
import z9.db.SessionHolder;
import z9.db.devstatedelta.ActivityStateDelta;
import z9.db.devstatedelta.DataDelta;
import z9.db.devstatedelta.DevAspectStateDelta;
import z9.drivers.ControllerCapabilitiesException;
import z9.drivers.DriverBase;
import z9.meta.intermediate.AlwaysUnresolvable_ObjRefResolver;
import z9.meta.intermediate.ObjRef;
import z9.obfuscation.Obfuscate;
import z9.om.dev.Dev;
import z9.om.dev.state.DevAspect;
import z9.om.dev.state.DevStateRecord;
import z9.om.dev.types.Controller;
import z9.om.evt.EvtCode;
import z9.om.evt.EvtDevRef;
import z9.om.sync.SyncObjType;
import z9.spcore.proto.SpCoreProto;
import z9.spcore.proto.SpCoreProto.DbChangeMonitor;
import z9.spcore.proto.SpCoreProto.DbQuery;
import z9.spcore.proto.SpCoreProto.DevStateRecordControl;
import z9.spcore.proto.SpCoreProto.DevStateRecordFlowControl;
import z9.spcore.proto.SpCoreProto.FileCategory;
import z9.spcore.proto.SpCoreProto.SaveEvtReq;
import z9.spcore.proto.SpCoreProto.SpCoreMessage;
import z9.spcore.proto.SpCoreProto.SpCoreMessage.Type;
import z9.spcore.proto.SpCoreProto.StreamCategory;
import z9.spcore.proto.SpCoreProto.StreamFlowControl;
import z9.spcore.proto.SpCoreProtoData;
import z9.util.Logging;
import z9.util.NullSafe;
import z9.xml.ControllerRef;
import z9.xml.DevRef;

/**
 * Implements the communication with SpCore controllers.
 */
@Obfuscate
public class SpCoreDriver extends DriverBase {
	private static final Logger logger = LogManager.getLogger("z9.drivers.spcore.Z9OpenDriver");

	private SpCoreDriverConfig driverConfig;

	/**
	 * An outstanding DbQuery, kept by request id with its submit time and its sync types in upload
	 * order.
	 */
	private static class PendingDbQuery {
		public final PendingDbQueryReason reason;
		public final long submittedMillis;
		public final long requestId;
		public final SyncObjType[] syncObjTypes;

		public PendingDbQuery(PendingDbQueryReason reason, long submittedMillis, long requestId, SyncObjType[] syncObjTypes) {
			this.reason = reason;
			this.submittedMillis = submittedMillis;
			this.requestId = requestId;
			this.syncObjTypes = syncObjTypes;
		}
	}

	private enum PendingDbQueryReason {
		SELECTIVE_DELETE,
		UPLOAD_ALL,
		UPLOAD_SOME,
		INSTALL_PUBLIC_KEY
	}

	public interface PullFileDestination {
		public void onBytes(@NonNull byte[] bytes, long offset) throws Exception;

		public void onEof();

		public void onException(Exception e);
	}

	public interface PullFileCompletionRunnable {
		public void onPullFileComplete(@NonNull SessionHolder sessionHolder, @CheckForNull Exception e);
	}

	/**
	 * Progress of one file pull. Offset starts at 0; runOnCompletion may be null.
	 */
	private static class PullFileState {
		public final SpCoreProto.FileCategory category;
		public final String filename;
		public final PullFileDestination destination;
		public long offset = 0;
		public Exception exception;
		@CheckForNull
		public PullFileCompletionRunnable runOnCompletion;

		public PullFileState(SpCoreProto.FileCategory category, String filename, PullFileDestination destination, @CheckForNull PullFileCompletionRunnable runOnCompletion) {
			this.category = category;
			this.filename = filename;
			this.destination = destination;
			this.runOnCompletion = runOnCompletion;
		}

		public PullFileState(SpCoreProto.FileCategory category, String filename, File destinationFile, @CheckForNull PullFileCompletionRunnable runOnCompletion) {
			this.category = category;
			this.filename = filename;
			this.destination = new FileDestination(destinationFile);
			this.runOnCompletion = runOnCompletion;
		}
	}

	public interface PullStreamDestination {
		public void onBytes(@NonNull byte[] bytes, @CheckForNull Map<String, String> headers) throws IOException;

		public void onEof();

		public void onException(Exception e);
	}

	/**
	 * One pull stream. pushStreamId is set only when the request has a body, and nextFlowControl
	 * stays null until the stream may start.
	 */
	private static class PullStreamState {
		public final SpCoreProto.StreamCategory category;
		public final String path;
		@CheckForNull
		public final Map<String, List<String>> headers;
		public final PullStreamDestination destination;
		public final long streamId;
		public final Long pushStreamId;
		public boolean headersSent = false;
		public SpCoreProto.StreamFlowControl nextFlowControl;
		public SpCoreProto.PullStreamControl lastPullStreamControl;
		public boolean paused;
		public Integer lastSequenceNo;
		public long offset = 0;
		public boolean eof;
		public Exception exception;

		public PullStreamState(SpCoreProto.StreamCategory category, String path, @CheckForNull Map<String, List<String>> headers, PullStreamDestination destination, long streamId, Long pushStreamId) {
			this.category = category;
			this.path = path;
			this.headers = headers;
			this.destination = destination;
			this.streamId = streamId;
			this.pushStreamId = pushStreamId;
		}
	}

	/**
	 * One push stream that sends a request body. pullStreamId links it to the pull stream waiting
	 * for its eof.
	 */
	private static class PushStreamState {
		public final SpCoreProto.StreamCategory category;
		public final String path;
		@CheckForNull
		public final Map<String, List<String>> headers;
		public final InputStream is;
		public final long streamId;
		public final Long pullStreamId;
		public boolean pushStreamControlSent = false;
		public SpCoreProto.StreamChunk lastStreamChunk;
		public Integer lastSequenceNo;
		public long offset = 0;
		public boolean eof;
		public Exception exception;

		public PushStreamState(SpCoreProto.StreamCategory category, String path, @CheckForNull Map<String, List<String>> headers, InputStream is, long streamId, Long pullStreamId) {
			this.category = category;
			this.path = path;
			this.headers = headers;
			this.is = is;
			this.streamId = streamId;
			this.pullStreamId = pullStreamId;
		}
	}

	@CheckForNull
	private File getControllerBackupUploadDestFile(@NonNull Controller controller, @NonNull String sourcePath) {
		File controllerBackupUploadDir = SpCoreDriverHelper.getControllerBackupUploadDir(controller, driverConfig);
		if (controllerBackupUploadDir == null)
			return null;

		File destFile = new File(controllerBackupUploadDir, sourcePath);
		Path basePath = controllerBackupUploadDir.toPath().toAbsolutePath().normalize();
		Path destPath = destFile.toPath().toAbsolutePath().normalize();
		// Both paths are made absolute and normalized, so ".." segments are resolved before the
		// prefix test. A sourcePath of "../x" under base /b becomes /x and is rejected. A
		// sourcePath of "" or "." resolves to the directory itself and is also rejected, because a
		// file target is needed.
		if (!destPath.startsWith(basePath) || destPath.equals(basePath)) {
			logger.warn("getControllerBackupUploadDestFile: " + new ControllerRef(controller) + ": path outside backup upload directory: " + sourcePath);
			return null;
		}
		return destFile;
	}

	/**
	 * Records the outcome of a pulled backup file as an Evt, saved on the controller
	 * if it supports pull backup, otherwise saved locally.
	 */
	class PullBackupFileCompletionRunnable implements PullFileCompletionRunnable {
		private final EvtDevRef evtDevRef;
		private final String sourcePath;

		public PullBackupFileCompletionRunnable(EvtDevRef evtDevRef, @NonNull String sourcePath) {
			this.evtDevRef = evtDevRef;
			this.sourcePath = sourcePath;
		}

		@Override
		public void onPullFileComplete(SessionHolder sessionHolder, Exception exception) {
			if (exception != null)
				logger.warn(String.format("PullBackupFileCompletionRunnable: %s: %s: completed with Exception: %s", evtDevRef, sourcePath, exception));

			ControllerState controllerState;
			try {
				// If the controller is not online, the outcome is dropped after logging; no Evt is
				// saved anywhere.
				controllerState = findOnlineControllerStateForControllerUnid(evtDevRef.getUnid());
			} catch (Exception e) {
				logger.warn("PullBackupFileCompletionRunnable: " + evtDevRef + ": " + e);
				return;
			}
			EvtBuilder evtBuilder = new EvtBuilder(exception == null
					? EvtCode.MIRROR_BACKUP_CLOUD
							: EvtCode.MIRROR_BACKUP_CLOUD_FAILED)
							.data(sourcePath);
			// Only a successful pull updates the last backup check and the LAST_DB_BACKUP aspect.
			// A failure records only the failed Evt.
			if (exception == null) {
				controllerState.lastDbBackupCheck = new Date();
				dbFacade.changeDevAspectState(controllerState.logPrefix, sessionHolder.getOrOpenSession(), controllerState.controller, new DevAspectStateDelta[] {
						new DataDelta(DevAspect.LAST_DB_BACKUP, sourcePath),
						new ActivityStateDelta(DevAspect.LAST_DB_BACKUP, isBackupOutOfDate(sourcePath))
						});
			}

			// NullSafe.equals(..., true) treats missing capabilities or a null flag as
			// unsupported.
			if (controllerState.protocolCapabilities != null && NullSafe.equals(controllerState.protocolCapabilities.getSupportsPullBackup(), true)) {
				if (logger.isDebugEnabled())
					logger.debug(controllerState.logPrefix + "Controller supports pull backup, saving Evt on Controller: " + Logging.evtToString(evtBuilder.getEvt()));

				SpCoreProto.SpCoreMessage.Builder out = SpCoreProto.SpCoreMessage.newBuilder();
				out.setType(Type.SAVE_EVT);
				try {
					// No refs allowed to record, as it exists only in memory
					SpCoreProtoData.Evt.Builder eb = controllerState.domain2SpCore.toEvt(evtBuilder.getEvt(), new AlwaysUnresolvable_ObjRefResolver());
					SaveEvtReq.Builder saveEvtReq = SaveEvtReq.newBuilder();
					// Each saved Evt gets a fresh request id from the controller's counter.
					saveEvtReq.setRequestId(controllerState.nextSaveEvtRequestId.getAndIncrement());
					saveEvtReq.addEvt(eb.build());
					out.setSaveEvtReq(saveEvtReq.build());
				} catch (Exception e) {
					logger.warn(controllerState.logPrefix + "PullBackupFileCompletionRunnable: " + evtDevRef + ": " + e);
					return;
				}
				// The queue update and the scheduling happen under the controllerState lock, like
				// the other producers of outgoingMessages.
				synchronized (controllerState) {
					controllerState.outgoingMessages.add(out);
					scheduleNextControllerStateRunnable_Unconditionally(controllerState, "PullBackupFileCompletionRunnable");
				}
			} else {
				// The dev is set only on the locally saved Evt; the Evt sent to the controller
				// carries no dev.
				evtBuilder.dev(controllerState.controller);
				logger.info(controllerState.logPrefix + "Controller does not support pull backup, saving Evt locally: " + Logging.evtToString(evtBuilder.getEvt()));
				dbFacade.saveEvt(controllerState.logPrefix, sessionHolder.getOrOpenSession(), evtBuilder);
			}
		}
	}

	/**
	 * Matching is exact and case-sensitive: "get" throws IllegalArgumentException.
	 */
	static StreamCategory toStreamCategory(@NonNull String httpMethod) {
		if (httpMethod.equals("GET"))
			return StreamCategory.StreamCategory_HTTP_GET;
		else if (httpMethod.equals("PUT"))
			return StreamCategory.StreamCategory_HTTP_PUT;
		else if (httpMethod.equals("POST"))
			return StreamCategory.StreamCategory_HTTP_POST;
		else if (httpMethod.equals("DELETE"))
			return StreamCategory.StreamCategory_HTTP_DELETE;
		else
			throw new IllegalArgumentException("Unknown/unsupported HTTP method: " + httpMethod);
	}

	/**
	 * True exactly for the four categories that toStreamCategory can return.
	 */
	static boolean isHttpStreamCategory(@NonNull StreamCategory category) {
		switch (category) {
		case StreamCategory_HTTP_GET:
		case StreamCategory_HTTP_PUT:
		case StreamCategory_HTTP_POST:
		case StreamCategory_HTTP_DELETE:
			return true;
		default:
			return false;
		}
	}

	/**
	 *
	 * @param controller target controller
	 * @param httpMethod HTTP request method
	 * @param sourcePath URI path and query string, eg "/v1.0/get-current-user"
	 * @param headers HTTP request headers
	 * @throws Exception
	 */
	public void pullHttpStream(@NonNull Controller controller, @NonNull String httpMethod, @NonNull String sourcePath, @CheckForNull Map<String, List<String>> headers, @CheckForNull byte[] requestBodyBytes, @NonNull final PullStreamDestination destination) throws Exception {
		ControllerState controllerState = findOnlineControllerStateFor(controller);
		// Missing capabilities count as no reverse proxy support, and the call fails before any
		// stream id is allocated.
		if (controllerState.protocolCapabilities == null || !NullSafe.equals(controllerState.protocolCapabilities.getSupportsReverseProxy(), true))
			throw new ControllerCapabilitiesException(String.format("%s: !supportsReverseProxy", new ControllerRef(controller)));

		long pullStreamId = controllerState.nextPullStreamId.getAndIncrement();
		Long pushStreamId;
		// An empty body counts as no body: no push stream id is consumed and the pull stream
		// starts at once.
		if (requestBodyBytes != null && requestBodyBytes.length > 0)
			pushStreamId = controllerState.nextPushStreamId.getAndIncrement();
		else
			pushStreamId = null;
		PullStreamState pullStreamState = new PullStreamState(
				toStreamCategory(httpMethod),
				sourcePath,
				headers,
				new SpCoreAsyncPullDestination.Stream(destination, pullDeliveryExecutor, newPullDeliveryStateChange(controllerState), controllerState.logPrefix + "pullStreamId=" + pullStreamId + ": "),
				pullStreamId,
				pushStreamId);
		PushStreamState pushStreamState;
		if (pushStreamId != null) {
			pushStreamState = new PushStreamState(
					toStreamCategory(httpMethod),
					sourcePath,
					headers,
					new ByteArrayInputStream(requestBodyBytes),
					pushStreamId,
					pullStreamId);
			// With a request body, nextFlowControl stays null, so the pull stream does not start
			// until the push stream reaches eof.
			logger.info(controllerState.logPrefix + "pullHttpStream: pushStreamId=" + pushStreamId + ": deferring start of pullStreamId=" + pullStreamId + " until eof of push stream");
		} else {
			pushStreamState = null;
			pullStreamState.nextFlowControl = StreamFlowControl.StreamFlowControl_START_CONTINUOUS;
		}
		// Both streams are added under one lock, so the scheduled runnable never sees a pull
		// stream without its paired push stream.
		synchronized (controllerState) {
			controllerState.pullStreams.add(pullStreamState);
			if (pushStreamState != null)
				controllerState.pushStreams.add(pushStreamState);
		}
		scheduleNextControllerStateRunnable_Unconditionally(controllerState, "pullHttpStream");
	}

	@NonNull
	private Runnable newPullDeliveryStateChange(final @NonNull ControllerState controllerState) {
		return new Runnable() {

			@Override
			public void run() {
				scheduleNextControllerStateRunnable_Unconditionally(controllerState, "pull delivery");
			}
		};
	}

	/**
	 * Fails early for diagnostics or backup pulls the controller does not support. Other
	 * categories pass without a check.
	 */
	public void prePullFile(@NonNull Controller controller, @NonNull FileCategory fileCategory) throws Exception {
		ControllerState controllerState = findOnlineControllerStateFor(controller);
		if (fileCategory == FileCategory.FileCategory_DIAGNOSTICS) {
			if (controllerState.protocolCapabilities == null || !NullSafe.equals(controllerState.protocolCapabilities.getSupportsPullDiagnostics(), true))
				throw new ControllerCapabilitiesException(String.format("%s: !supportsPullDiagnostics", new ControllerRef(controller)));
		} else if (fileCategory == FileCategory.FileCategory_BACKUP) {
			if (controllerState.protocolCapabilities == null || !NullSafe.equals(controllerState.protocolCapabilities.getSupportsPullBackup(), true))
				throw new ControllerCapabilitiesException(String.format("%s: !supportsPullBackup", new ControllerRef(controller)));
		}
	}

	/**
	 *
	 * @param controller
	 * @param fileCategory category
	 * @param filename e.g. "some-file.txt"
	 * @param destination receives the file contents
	 * @throws Exception
	 */
	public void pullFile(@NonNull Controller controller, @NonNull FileCategory fileCategory, @NonNull String filename, @NonNull final PullFileDestination destination) throws Exception {
		ControllerState controllerState = findOnlineControllerStateFor(controller);
		PullFileState pullFileState = new PullFileState(
				fileCategory,
				filename,
				new SpCoreAsyncPullDestination.File(destination, pullDeliveryExecutor, newPullDeliveryStateChange(controllerState), controllerState.logPrefix + "pull file " + filename + ": "),
				null);
		// Both locks are held, controllerState outer and pullFiles inner. Any other code that
		// takes both must use the same order to avoid deadlock.
		synchronized (controllerState) {
			synchronized (controllerState.pullFiles) {
				controllerState.pullFiles.add(pullFileState);
			}
		}
		scheduleNextControllerStateRunnable_Unconditionally(controllerState, "pullFile");
	}

	private void onDevStateRecord(@NonNull ControllerState controllerState, @NonNull SpCoreMessage in, @NonNull SessionHolder sessionHolder, @NonNull List<Runnable> afterCommit) {
		// With no syncConfig or uploadDevState off, nothing is saved and no SEND_ONE_BATCH control
		// is queued.
		if (controllerState.syncConfig == null || !controllerState.syncConfig.uploadDevState)
			return;
		int devStateRecordCount = in.getDevStateRecordCount();
		if (logger.isDebugEnabled())
			logger.debug(controllerState.logPrefix + "onDevStateRecord: devStateRecordCount=" + devStateRecordCount);
		Session session = sessionHolder.getOrOpenSession();
		boolean upload = NullSafe.equals(controllerState.upload, true);
		// A resolver is built only when uploading; otherwise devs are loaded directly from the
		// session.
		Upload_ObjRefResolver upload_objRefResolver = upload ? new Upload_ObjRefResolver(controllerState, session) : null;
		for (int i = 0; i < devStateRecordCount; i++) {
			Integer devUnid = null;
			Dev dev = null;
			DevStateRecord devStateRecord;
			try {
				SpCoreProtoData.DevStateRecord r = in.getDevStateRecord(i);
				devUnid = r.getDevUnid();
				if (upload && upload_objRefResolver != null) {
					dev = (Dev)upload_objRefResolver.resolve(null, new ObjRef(Dev.class, devUnid));
				} else
					dev = (Dev)session.get(Dev.class, devUnid);
				// Unknown devs are skipped: traced while uploading, warned otherwise.
				if (dev == null) {
					if (NullSafe.equals(controllerState.upload, true)) {
						if (logger.isTraceEnabled())
							logger.trace(controllerState.logPrefix + "onDevStateRecord: Ignoring unknown Dev: " + r.getDevUnid());
					} else
						logger.warn(controllerState.logPrefix + "onDevStateRecord: Ignoring unknown/unresolvable Dev: " + r.getDevUnid());
					continue;
				}
				devStateRecord = dbFacade.getOrCreateDevStateRecord(session, dev);
				// With no DevStateRecord, the record is skipped and nothing is saved.
				if (devStateRecord == null) {
					continue;
				}
				// For the controller's own record, the driver-managed controller state is kept and
				// not overwritten from the message.
				boolean excludeDriverManagedControllerState = NullSafe.equals(dev.getUnid(), controllerState.controllerUnid);
				Domain2SpCore.fromDevStateRecord(r, devStateRecord, excludeDriverManagedControllerState);
				if (logger.isDebugEnabled())
					logger.debug(controllerState.logPrefix + "onDevStateRecord: " + Logging.devStateRecordToString(devStateRecord));
			} catch (Exception e) {
				if (dev != null)
					logger.warn(controllerState.logPrefix + "Offending DevStateRecord is for: " + String.valueOf(new DevRef(dev)));
				else if (devUnid != null)
					logger.warn(controllerState.logPrefix + "Offending DevStateRecord is for: Dev unid=" + devUnid);
				logger.error(controllerState.logPrefix + "onDevStateRecord: " + e, e);
				continue;
			}
			session.saveOrUpdate(devStateRecord);
		}
		SpCoreMessage.Builder out = SpCoreMessage.newBuilder();
		out.setType(Type.DEV_STATE_RECORD_CONTROL);
		DevStateRecordControl.Builder devStateRecordControl = DevStateRecordControl.newBuilder();
		devStateRecordControl.setDevStateRecordFlowControl(DevStateRecordFlowControl.DevStateRecordFlowControl_SEND_ONE_BATCH);
		out.setDevStateRecordControl(devStateRecordControl);
		// The next batch is requested only after the commit, so the controller never sends more
		// device state until this batch is persisted. The request is sent even if every record in
		// the batch was skipped.
		afterCommit.add(() -> {
			synchronized (controllerState) {
				controllerState.outgoingMessages.add(out);
				scheduleNextControllerStateRunnable_Unconditionally(controllerState, "onDevStateRecord");
			}
		});
	}

	private void onDbChangeMonitor(@NonNull ControllerState controllerState, @NonNull SpCoreMessage in, @NonNull SessionHolder sessionHolder) throws Exception {
		if (!in.hasDbChangeMonitor())
			return;
		DbChangeMonitor m = in.getDbChangeMonitor();
		if (logger.isDebugEnabled())
			logger.debug(controllerState.logPrefix + "onDbChangeMonitor");
		SpCoreMessage.Builder out = SpCoreMessage.newBuilder();
		out.setType(SpCoreMessage.Type.DB_QUERY);
		DbQuery.Builder dbQuery = DbQuery.newBuilder();
		// The request id is consumed even when no query is sent, so ids seen by the controller may
		// skip values.
		dbQuery.setRequestId(controllerState.nextDbQueryRequestId.getAndIncrement());
		Set<SyncObjType> dbQuerySyncObjTypes = new HashSet<SyncObjType>();
		Session session = sessionHolder.getOrOpenSession();
		// The transaction is opened before any local deletes below, so they join one transaction
		// in this session.
		DbFacade.beginTransactionIfNotActive(session);
		// This relies on syncConfig being non-null; unlike onDevStateRecord, it is not checked
		// here.
		for (SyncObjType syncObjType : controllerState.syncConfig.uploadTypes.allSet) {
			Class domainClass = syncObjType.domainClass;
			if (Domain2SpCore.getDbChangeMonitorAll(m, domainClass))
				logger.info(controllerState.logPrefix + " " + domainClass.getSimpleName() + " all=true");
			int deleteCount = Domain2SpCore.getDbChangeMonitorDeleteCount(m, domainClass);
			for (int i = 0; i < deleteCount; i++) {
				Integer remoteUnid = Domain2SpCore.getDbChangeMonitorDelete(m, domainClass, i);
				logger.info(controllerState.logPrefix + " " + domainClass.getSimpleName() + " delete unid=" + remoteUnid);
				String externalId = buildExternalId(controllerState, remoteUnid);
				// Deletes are matched by the external id built from the remote unid. A row already
				// missing locally is only logged.
				Object local = findLocal(session, controllerState.controller, domainClass, externalId);
				if (local == null)
					logger.info("  " + syncObjType + ": not found in db: externalId=" + externalId);
				else {
					logger.info("  " + syncObjType + ": found in db: externalId=" + externalId);
					session.delete(local);
				}
			}
			int unidsCount = Domain2SpCore.getDbChangeMonitorUnidsCount(m, domainClass);
			for (int i = 0; i < unidsCount; i++) {
				Integer remoteUnid = Domain2SpCore.getDbChangeMonitorUnids(m, domainClass, i);
				logger.info(controllerState.logPrefix + " " + domainClass.getSimpleName() + " unid=" + remoteUnid);
				Domain2SpCore.addDbQueryUnids(dbQuery, domainClass, remoteUnid);
				// The set removes duplicates: many unids of one type add that type once.
				dbQuerySyncObjTypes.add(syncObjType);
			}
		}
		if (!dbQuerySyncObjTypes.isEmpty()) {
			out.setDbQuery(dbQuery);
			// Keep the sync types in the configured upload order
			List<SyncObjType> syncObjTypes_List = new ArrayList<SyncObjType>();
			for (SyncObjType t : controllerState.syncConfig.uploadTypes.allSet)
				if (dbQuerySyncObjTypes.contains(t))
					syncObjTypes_List.add(t);
			if (!syncObjTypes_List.isEmpty()) {
				if (logger.isDebugEnabled())
					logger.debug(controllerState.logPrefix + String.format("onDbChangeMonitor writing DbQuery (requestId=%s)", dbQuery.getRequestId()));
				// The query is written before it is registered. Replies are matched to the pending
				// entry by requestId.
				writeMessage(controllerState, out);
				PendingDbQuery pendingDbQuery = new PendingDbQuery(
						PendingDbQueryReason.UPLOAD_SOME,
						System.currentTimeMillis(),
						dbQuery.getRequestId(),
						syncObjTypes_List.toArray(new SyncObjType[syncObjTypes_List.size()]));
				synchronized (controllerState.pendingDbQueries) {
					controllerState.pendingDbQueries.put(pendingDbQuery.requestId, pendingDbQuery);
				}
			}
		}
	}
}
