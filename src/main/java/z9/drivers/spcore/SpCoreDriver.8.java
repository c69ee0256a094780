package z9.drivers.spcore;

import com.google.protobuf.ByteString;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.Session;
import z9.config.SpCoreDriverConfig;
import z9.db.DbFacade;
import z9.db.SessionHolder;
import z9.drivers.DriverBase;
import z9.drivers.RoundRobinScheduledExecutorService;
import z9.license.LicenseException;
import z9.license.Quantifiable;
import z9.obfuscation.Obfuscate;
import z9.om.api.DevCreationTemplateType;
import z9.om.cred.priv.AppPrivRole;
import z9.om.cred.priv.app.permissions.AdminPermission;
import z9.om.cred.priv.app.permissions.AppPrivRolePermission;
import z9.om.cred.priv.app.permissions.DataPermission;
import z9.om.cred.priv.app.permissions.DevActionPermission;
import z9.om.cred.priv.app.permissions.ModulePermission;
import z9.om.cred.priv.app.permissions.ReportTemplatePermission;
import z9.om.dev.DevAddrSpace;
import z9.om.dev.DevLicense;
import z9.om.dev.DevMod;
import z9.om.dev.DevPlatform;
import z9.om.dev.DevUse;
import z9.om.dev.actions.DevActionParamsType;
import z9.om.dev.actions.DevActionType;
import z9.om.dev.state.DevAspect;
import z9.om.dev.types.ControllerConfig;
import z9.om.evt.EvtCode;
import z9.om.evt.EvtCodeAndSubCode;
import z9.om.evt.EvtDevRef;
import z9.om.evt.EvtSubCode;
import z9.om.policy.PolicyTemplateType;
import z9.om.report.ReportTemplateType;
import z9.om.sync.SyncObjType;
import z9.presentation.SoftwareVersion;
import z9.spcore.proto.SpCoreProto;
import z9.spcore.proto.SpCoreProto.ProtocolCapabilities;
import z9.spcore.proto.SpCoreProto.SpCoreMessage.Type;
import z9.spcore.proto.SpCoreProto.TerminationReason;
import z9.spcore.proto.SpCoreProtoData;
import z9.util.NullSafe;
import z9.xml.ControllerRef;

@Obfuscate
public class SpCoreDriver extends DriverBase {

	private static final Logger logger = LogManager.getLogger("z9.drivers.spcore.Z9OpenDriver");

	private EvtDevRef nodeDevEvtDevRef;
	private SpCoreDriverConfig driverConfig;

	private String identificationId = "";
	private RoundRobinScheduledExecutorService executor;
	/**
	 * This is volatile so a write from another thread is visible in failControllerState without
	 * locking.
	 */
	private volatile boolean stopping = false;
	private final SpCoreDriverTestHooks testHooks = new SpCoreDriverTestHooks();

	/**
	 * Handles one decoded message inside its own session. messageMillis may be null and is passed
	 * only to the identification and time handlers.
	 */
	private void processIncomingMessage(@NonNull final ControllerState controllerState, @NonNull SpCoreProto.SpCoreMessage message, @CheckForNull Long messageMillis) throws Exception {

		Type messageType = message.getType();

		// PING goes to trace and everything else to debug, so debug output shows only messages
		// that carry content.
		if (messageType == Type.PING) {
			if (logger.isTraceEnabled()) {
				logger.trace(controllerState.logPrefix + String.format("Read: %s", messageToString(message)));
			}
		} else {
			if (logger.isDebugEnabled()) {
				logger.debug(controllerState.logPrefix + String.format("Read: %s", messageToString(message)));
			}
		}

		List<Runnable> afterCommit = new ArrayList<>(); // tasks to run after commit
		SessionHolder sessionHolder = new SessionHolder(dbFacade, true);
		try {
			// The injected exception is thrown inside the try, so it follows the same logging,
			// rethrow and session-close path as a real handler failure.
			Exception injectedFailure = testHooks.takeIncomingMessageFailure();
			if (injectedFailure != null)
				throw injectedFailure;

			if (messageType == Type.PING) {
				onPing(controllerState, message);
			} else if (messageType == Type.IDENTIFICATION) {
				onIdentification(controllerState, message, messageMillis, sessionHolder);
			} else if (messageType == Type.TERMINATE) {
				onTerminate(controllerState, message, sessionHolder);
			} else if (messageType == Type.GET_TIME_RESP) {
				onGetTimeResp(controllerState, message, messageMillis, sessionHolder);
			} else if (messageType == Type.SET_TIME_RESP) {
				onSetTimeResp(controllerState, message, messageMillis, sessionHolder);
			} else {

				boolean anyHandler = false;

				// These checks are deliberately not an else-if chain. A MULTI message can carry
				// several payloads at once, and each payload present runs its handler, in the
				// order listed here. Only the event, data point and device state handlers receive
				// afterCommit.
				if (messageType == Type.EVT || (messageType == Type.MULTI && message.getEvtCount() > 0)) {
					onEvt(controllerState, message, sessionHolder, afterCommit);
					anyHandler = true;
				}
				if (messageType == Type.DATA_POINT || (messageType == Type.MULTI && message.getDataPointCount() > 0)) {
					onDataPoint(controllerState, message, sessionHolder, afterCommit);
					anyHandler = true;
				}
				if (messageType == Type.DEV_STATE_RECORD || (messageType == Type.MULTI && message.getDevStateRecordCount() > 0)) {
					onDevStateRecord(controllerState, message, sessionHolder, afterCommit);
					anyHandler = true;
				}
				if (messageType == Type.CRED_STATE_RECORD || (messageType == Type.MULTI && message.getCredStateRecordCount() > 0)) {
					onCredStateRecord(controllerState, message, sessionHolder);
					anyHandler = true;
				}
				if (messageType == Type.CRED_HOLDER_STATE_RECORD || (messageType == Type.MULTI && message.getCredHolderStateRecordCount() > 0)) {
					onCredHolderStateRecord(controllerState, message, sessionHolder);
					anyHandler = true;
				}

				if (messageType == Type.CONTROLLED_AREA_STATE_RECORD || (messageType == Type.MULTI && message.getControlledAreaStateRecordCount() > 0)) {
					onControlledAreaStateRecord(controllerState, message, sessionHolder);
					anyHandler = true;
				}

				if (messageType == Type.DB_CHANGE_MONITOR || (messageType == Type.MULTI && message.hasDbChangeMonitor())) {
					onDbChangeMonitor(controllerState, message, sessionHolder);
					anyHandler = true;
				}
				if (messageType == Type.HOST_GRANT_REQ || (messageType == Type.MULTI && message.hasHostGrantReq())) {
					onHostGrantReq(controllerState, message, sessionHolder);
					anyHandler = true;
				}
				if (messageType == Type.DEV_ACTION_RESP || (messageType == Type.MULTI && message.hasDevActionResp())) {
					onDevActionResp(controllerState, message, sessionHolder);
					anyHandler = true;
				}
				if (messageType == Type.DB_CHANGE_RESP || (messageType == Type.MULTI && message.hasDbChangeResp())) {
					onDbChangeResp(controllerState, message, sessionHolder);
					anyHandler = true;
				}
				if (messageType == Type.DB_QUERY_RESP || (messageType == Type.MULTI && message.hasDbQueryResp())) {
					onDbQueryResp(controllerState, message, sessionHolder);
					anyHandler = true;
				}
				if (messageType == Type.DISCOVERY_RESP || (messageType == Type.MULTI && message.hasDiscoveryResp())) {
					onDiscoveryResp(controllerState, message);
					anyHandler = true;
				}
				if (messageType == Type.DB_CHANGE_VALIDATION_REQ || (messageType == Type.MULTI && message.hasDbChangeValidationReq())) {
					onDbChangeValidationReq(controllerState, message, sessionHolder);
					anyHandler = true;
				}
				if (messageType == Type.PULL_FILE_CHUNK_RESP || (messageType == Type.MULTI && message.hasPullFileChunkResp())) {
					onPullFileChunkResp(controllerState, message, sessionHolder);
					anyHandler = true;
				}
				if (messageType == Type.PUSH_FILE_CHUNK_RESP || (messageType == Type.MULTI && message.hasPushFileChunkResp())) {
					onPushFileChunkResp(controllerState, message, sessionHolder);
					anyHandler = true;
				}
				if (messageType == Type.STREAM_CHUNK || (messageType == Type.MULTI && message.hasStreamChunk())) {
					onStreamChunk(controllerState, message, sessionHolder);
					anyHandler = true;
				}
				if (messageType == Type.STREAM_CHUNK_RESP || (messageType == Type.MULTI && message.hasStreamChunkResp())) {
					onStreamChunkResp(controllerState, message, sessionHolder);
					anyHandler = true;
				}
				if (messageType == Type.UPGRADE_RESP || (messageType == Type.MULTI && message.hasUpgradeResp())) {
					onUpgradeResp(controllerState, message, sessionHolder);
					anyHandler = true;
				}
				if (messageType == Type.DEVICE_FILE_TRANSFER_RESP || (messageType == Type.MULTI && message.hasDeviceFileTransferResp())) {
					onDeviceFileTransferResp(controllerState, message, sessionHolder);
					anyHandler = true;
				}
				if (messageType == Type.SEND_MAIL_REQ || (messageType == Type.MULTI && message.hasSendMailReq())) {
					onSendMailReq(controllerState, message, sessionHolder);
					anyHandler = true;
				}
				if (messageType == Type.SEND_SMS_REQ || (messageType == Type.MULTI && message.hasSendSmsReq())) {
					onSendSmsReq(controllerState, message, sessionHolder);
					anyHandler = true;
				}
				if (messageType == Type.REMOTE_AUTHENTICATE_REQ || (messageType == Type.MULTI && message.hasRemoteAuthenticateReq())) {
					onRemoteAuthenticateReq(controllerState, message, sessionHolder);
					anyHandler = true;
				}

				if (messageType == Type.DEV_ASPECT_STATE_POLICY_ASSERTION_RESP || (messageType == Type.MULTI && message.getDevAspectStatePolicyAssertionRespCount() > 0)) {
					onDevAspectStatePolicyAssertionResp(controllerState, message, sessionHolder);
					anyHandler = true;
				}

				// This also fires for a MULTI message that carries none of the payloads checked
				// above.
				if (!anyHandler) {
					logger.warn(controllerState.logPrefix + "unhandled message/type: " + messageType);
				}
			}

			// A commit happens only if some handler opened a session with an active transaction.
			// PING and unhandled types may leave the session null.
			Session session = sessionHolder.getSession();
			if (session != null && DbFacade.transactionActive(session)) {
				DbFacade.flushAndCommit(session);
			}
			// NOTE execute these only after successful flush and commit
			for (Runnable action : afterCommit) {
				action.run();
			}

		/** explicit TERMINATE */
		} catch (ReceivedTerminateMessageException e) {
			logger.info(controllerState.logPrefix + "ReceivedTerminateMessageException: "+e);
			throw e;
		} catch (LicenseException e) {
			logger.info(controllerState.logPrefix + "LicenseException: "+e);
			throw e;
		} catch (Exception e) {
			logger.info(controllerState.logPrefix + "Exception processing messageType="+messageType+": "+e);
			throw e;
		} finally {
			// The session is closed on every path, including rethrown exceptions. Work left
			// uncommitted by a failure is not committed here.
			sessionHolder.closeSession();
		}
	}

	private void failControllerState(@NonNull ControllerState controllerState, @NonNull Throwable e) {
		// The stopping flag is set before logging and closing, so anything that checks it sees the
		// failure before the socket goes away.
		controllerState.stopping = true;
		// Expected connection endings are logged without a stack trace, and a rejected
		// identification is logged at warn. Any other throwable gets warn with a full stack trace.
		if (e instanceof IOException
				|| e instanceof SpCoreIdentificationRejectedException
				|| e instanceof ReceivedTerminateMessageException
				|| e instanceof LicenseException)
		{
			if (e instanceof SpCoreIdentificationRejectedException) {
				logger.warn(controllerState.logPrefix+"failControllerState: " + e);
			} else {
				logger.info(controllerState.logPrefix+"failControllerState: " + e);
			}
		} else {
			logger.warn(controllerState.logPrefix + "failControllerState: " + e, e);
		}

		try {
			final var socketWorkerThread = controllerState.socketWorkerThread;
			if (socketWorkerThread != null && socketWorkerThread.isAlive()) {
				// The socket closes at once for outgoing connections, for peers that already
				// identified, and while the driver is stopping. Only an unidentified incoming peer
				// goes through the delay below.
				if (controllerState.outgoing // no hangup-delay for outgoing connections (or after identification)
						|| controllerState.remoteIdentifiedToLocal
						|| stopping	)
				{
					if (logger.isDebugEnabled()) {
						logger.debug(controllerState.logPrefix+"failControllerState: "+String.format("Closing socket worker thread %s", socketWorkerThread.getName()));
					}
					socketWorkerThread.shutdown();
				} else {
					// The delay defaults to 5 seconds when not configured. A value of zero or less
					// closes the socket immediately instead.
					int delaySecs = driverConfig.getIdentificationFailureHangupDelaySecs() != null ? driverConfig.getIdentificationFailureHangupDelaySecs() : 5;
					if (delaySecs > 0) {
						/**
						 * Pause before closing the socket of an incoming connection that has not identified.
						 */
						logger.info(controllerState.logPrefix+"failControllerState: "+String.format("Delaying socket close by %d seconds", delaySecs));
						// The delayed close is queued under the controller's unid, so it runs with
						// that controller's other scheduled work.
						executor.schedule(controllerState.controllerUnid, controllerState.logPrefix, new Runnable() {
							@Override public void run() {
								if (logger.isDebugEnabled()) {
									logger.debug(controllerState.logPrefix+"failControllerState: "+String.format("Closing socket worker thread %s (after delay)", socketWorkerThread.getName()));
								}
								socketWorkerThread.shutdown();
							}
						}, delaySecs, TimeUnit.SECONDS);
					} else {
						if (logger.isDebugEnabled()) {
							logger.debug(controllerState.logPrefix+"failControllerState: "+String.format("Closing socket worker thread %s", socketWorkerThread.getName()));
						}
						socketWorkerThread.shutdown();
					}
				}
			}
		} catch (Exception ex) {
			logger.warn(controllerState.logPrefix + "failControllerState: " + ex, ex);
		}
	}

	private void writeIdentification(@NonNull final ControllerState controllerState) throws IOException {

		SpCoreProto.SpCoreMessage.Builder out = SpCoreProto.SpCoreMessage.newBuilder();
		out.setType(Type.IDENTIFICATION);
		final SpCoreProto.Identification.Builder identification = SpCoreProto.Identification.newBuilder();
		identification.setId(identificationId);
		identification.setProtoChecksum("00000000000000000000000000000000");
		identification.setMaxBodyLength(262143);

		final String bootId = daemonGlobals.bootId;
		if (!NullSafe.isNullOrBlank(bootId)) {
			// bootId must parse as a decimal long. Otherwise NumberFormatException propagates out
			// of this method.
			identification.setBootId(Long.parseLong(bootId));
		}
		identification.setSoftwareVersion(SoftwareVersion.VERSION);
		identification.setSoftwareVersionTimestamp(SoftwareVersion.TIMESTAMP);
		identification.setSoftwareVersionProduct(SoftwareVersion.PRODUCT);
		if (logger.isDebugEnabled()) {
			logger.debug(controllerState.logPrefix+"writeIdentification: using softwareVersionBrand="+identification.getSoftwareVersionBrand()+" softwareVersionProduct="+identification.getSoftwareVersionProduct());
		}
		if (SoftwareVersion.BRANCH != null) {
			identification.setSoftwareVersionBranch(SoftwareVersion.BRANCH); // not set if null
		}
		identification.setProtocolVersion("0.1");

		// cc is null when there is no controller or the controller has no config. In both cases
		// the config password below is skipped.
		final ControllerConfig cc = controllerState.controller == null ? null : controllerState.controller.getControllerConfig();
		if (controllerState.controller != null && cc == null) {
			logger.warn(controllerState.logPrefix+"writeIdentification: Controller has no ControllerConfig, skipping config-dependent work: "+new ControllerRef(controllerState.controller));
		}

		// The password is chosen in this order: the alternate password, then a non-blank config
		// password, then none.
		if (controllerState.outgoingPasswordAlternate != null) { // use provided one when available
			identification.setPassword(controllerState.outgoingPasswordAlternate);
			if (logger.isDebugEnabled()) {
				logger.debug(controllerState.logPrefix+"writeIdentification: using (alternate) password=********");
			}
		} else if (cc != null && !NullSafe.isNullOrBlank(cc.getPassword())) { // else the password from the controller's config
			identification.setPassword(cc.getPassword());
			if (logger.isDebugEnabled()) {
				logger.debug(controllerState.logPrefix+"writeIdentification: using password=********");
			}
		} else {
			if (logger.isDebugEnabled()) {
				logger.debug(controllerState.logPrefix+"writeIdentification: controller=" + (controllerState.controller != null ? new ControllerRef(controllerState.controller).toString() : ""));
			}
			if (controllerState.controller != null && logger.isDebugEnabled()) {
				logger.debug(controllerState.logPrefix+"writeIdentification: password=" + ((cc != null && !NullSafe.isNullOrBlank(cc.getPassword())) ? "********" : ""));
			}
			if (logger.isDebugEnabled()) {
				logger.debug(controllerState.logPrefix+"writeIdentification: using no password");
			}
		}

		/** declare full capabilities of this SpCore driver */
		SpCoreProto.ProtocolCapabilities.Builder protocolCapabilities = SpCoreProto.ProtocolCapabilities.newBuilder();
		setProtocolCapabilities(protocolCapabilities);
		identification.setProtocolCapabilities(protocolCapabilities);

		if (nodeDevEvtDevRef != null) {
			try {
				SpCoreProtoData.EvtDevRef.Builder b = new Domain2SpCore().toEvtDevRef(nodeDevEvtDevRef);
				b.clearUnid(); // local UNIDs are not sent
				identification.setEvtDevRef(b);
			} catch (Exception e) {
				logger.error(controllerState.logPrefix+"writeIdentification: "+e, e);
			}
		}

		if (controllerState.identificationChallenge != null) {
			// copyFrom copies the bytes, so later changes to identificationChallenge do not alter
			// this message.
			identification.setIdentificationChallenge(ByteString.copyFrom(controllerState.identificationChallenge));
			if (logger.isDebugEnabled()) {
				logger.debug(controllerState.logPrefix+"writeIdentification: using identificationChallenge");
			}
		} else {
			if (logger.isDebugEnabled()) {
				logger.debug(controllerState.logPrefix+"writeIdentification: using no identificationChallenge");
			}
		}

		if (controllerState.devLicenses != null) {
			for (DevLicense devLicense : controllerState.devLicenses) {
				// The raw license bytes are decoded with the platform default charset.
				final String license = new String (devLicense.getRawLicenseBytes());
				if (logger.isTraceEnabled()) {
					logger.trace(controllerState.logPrefix+"writeIdentification: including license: "+license);
				}
				identification.addLicenses(license);
			}
			// An empty license list sends no licenses and logs nothing at info.
			if (!controllerState.devLicenses.isEmpty()) {
				logger.info(controllerState.logPrefix+"writeIdentification: including licenses: "+controllerState.devLicenses.size());
			}
		}

		out.setIdentification(identification);
		writeMessage(controllerState, out);
	}

	private static void setProtocolCapabilities(ProtocolCapabilities.Builder c) {
		// Each maximum is the highest ordinal, values().length - 1. For example, an enum with 4
		// constants advertises 3. Adding a constant raises the value, and reordering constants
		// changes which ordinal means what on the wire.
		c.setMaxEnumDevAddrSpace(DevAddrSpace.values().length -1);
        c.setMaxEnumDevMod(DevMod.values().length -1);
        c.setMaxEnumDevUse(DevUse.values().length -1);
        c.setMaxEnumDevActionParamsType(DevActionParamsType.values().length -1);
        c.setMaxEnumDevActionType(DevActionType.values().length -1);
        c.setMaxEnumDevAspect(DevAspect.values().length -1);
        c.setMaxEnumEvtCode(EvtCode.values().length -1);
        c.setMaxEnumEvtCodeAndSubCode(EvtCodeAndSubCode.values().length -1);
        c.setMaxEnumEvtSubCode(EvtSubCode.values().length -1);
        c.setMaxEnumPolicyTemplateType(PolicyTemplateType.values().length -1);
        c.setMaxEnumReportTemplateType(ReportTemplateType.values().length -1);
        c.setMaxEnumSyncObjType(SyncObjType.values().length -1);
        c.setMaxEnumDevCreationTemplateType(DevCreationTemplateType.values().length -1);
        c.setMaxEnumAppPrivRole(AppPrivRole.values().length -1);
        c.setMaxEnumAdminPermissionValue(AdminPermission.Value.values().length -1);
        c.setMaxEnumAppPrivRolePermissionValue(AppPrivRolePermission.Value.values().length -1);
        c.setMaxEnumDataPermissionValue(DataPermission.Value.values().length -1);
        c.setMaxEnumDataPermissionValue(DataPermission.Value.values().length -1);
        c.setMaxEnumDevActionPermissionValue(DevActionPermission.Value.values().length -1);
        c.setMaxEnumModulePermissionValue(ModulePermission.Value.values().length -1);
        c.setMaxEnumReportTemplatePermissionValue(ReportTemplatePermission.Value.values().length -1);
        c.setMaxEnumDevPlatform(DevPlatform.values().length -1);
        c.setMaxEnumQuantifiable(Quantifiable.values().length -1);

        c.setMaxEnumTerminationReason(TerminationReason.values().length -1);

        // Every SyncObjType ordinal is listed as supported, so this list grows automatically when
        // a constant is added.
        for (SyncObjType syncObjType : SyncObjType.values()) {
        	c.addSupportedEnumsSyncObjType(syncObjType.ordinal());
        }

        c.setSupportsIdentificationPassword(true);
        c.setSupportsIdentificationPasswordUpstream(true);
        c.setSupportsControlledAreaStateRecord(true);
        c.setSupportsAnalogSensors(true);
        c.setSupportsMqtt(true);
        c.setSupportsDevComPort(true);
	}

	private static boolean isPotentiallyInsecureFirmwareVersion_IdentificationPassword(
			@CheckForNull ProtocolCapabilities c, boolean outgoing) {
		if (!outgoing) {
			// An incoming connection is flagged when the peer sent no capabilities, left the
			// upstream password flag unset, or set it to false. Outgoing connections are never
			// flagged.
			if (c == null || (
					   (c.getSupportsIdentificationPasswordUpstreamPresenceCase() != ProtocolCapabilities.SupportsIdentificationPasswordUpstreamPresenceCase.SUPPORTSIDENTIFICATIONPASSWORDUPSTREAM)
					   || (!NullSafe.equals(c.getSupportsIdentificationPasswordUpstream(), true))))
			{
				return true;
			}
		}
		return false;
	}


}
