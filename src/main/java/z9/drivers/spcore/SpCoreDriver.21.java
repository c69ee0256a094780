package z9.drivers.spcore;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;
import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.Session;
import org.joda.time.DateTime;
import z9.db.DbFacade;
import z9.db.EvtBuilder;
import z9.db.SessionHolder;
import z9.drivers.ControllerCapabilitiesException;
import z9.drivers.DriverBase;
import z9.drivers.spcore.ledger.LedgerAnchorPolicy;
import z9.drivers.spcore.ledger.LedgerChainVerify;
import z9.drivers.spcore.ledger.LedgerVerifier;
import z9.obfuscation.Obfuscate;
import z9.om.dev.Dev;
import z9.om.dev.state.ActivityState;
import z9.om.dev.state.DevAspect;
import z9.om.dev.types.Controller;
import z9.om.evt.Evt;
import z9.om.evt.EvtCode;
import z9.om.evt.EvtDevRef;
import z9.om.ledger.ChainRecord;
import z9.om.ledger.LedgerChainAnchor;
import z9.om.ledger.LedgerRecordType;
import z9.om.ledger.LedgerVerificationStatus;
import z9.spcore.proto.SpCoreProto;
import z9.spcore.proto.SpCoreProtoData;
import z9.spcore.proto.SpCoreProtoEnums;
import z9.spcore.sdk.SpCoreProtoUtil;
import z9.util.HTTP;
import z9.util.Logging;
import z9.util.NullSafe;

@Obfuscate
public class SpCoreDriver extends DriverBase {

	private static final Logger logger = LogManager.getLogger("z9.drivers.spcore.Z9OpenDriver");

	private void processChainRecord( @NonNull final ControllerState controllerState,
			@NonNull final Session session,
			@NonNull final SpCoreProtoData.ChainRecord record,
			@NonNull final java.util.Map<String, SpCoreProtoData.Evt> evtByUuid,
			@NonNull final java.util.Map<String, SpCoreProtoData.DirectiveEvaluation> directiveEvalByUuid )
	{
		// -1 marks an absent chain index. Such records are never skipped by the check below and
		// are stored with index -1.
		final long chainIndex = record.hasChainIndex() ? record.getChainIndex() : -1L;

		// Seed the per-controller chain-verification state once (lazily).
		if (!controllerState.ledgerChainStateLoaded)
			seedLedgerChainState(controllerState, session,
					record.hasControllerUuid() ? record.getControllerUuid() : null);

		// Skip records already stored (by chain_index).
		if (record.hasChainIndex() && chainIndex <= controllerState.ledgerLastStoredIndex) {
			if (logger.isDebugEnabled()) logger.debug(controllerState.logPrefix
					+ "onChainRecords: skipping already-stored ChainRecord chainIndex=" + chainIndex
					+ " (lastStored " + controllerState.ledgerLastStoredIndex + ")");
			return;
		}

		// Resolve the expected content hash of the target record:
		//   1. a matching Evt / DirectiveEvaluation in this batch -> hash computed from it;
		//   2. else the cached pristine content hash for the record uuid, if any;
		//   3. else null.
		final String recordUuid = record.hasRecordUuid() ? record.getRecordUuid() : null;
		final LedgerRecordType recordType = fromWireLedgerRecordType(record);
		String contentLabel;
		String expectedContentHash;
		if (recordType == LedgerRecordType.DIRECTIVE_EVALUATION) {
			contentLabel = "directive evaluation";
			SpCoreProtoData.DirectiveEvaluation de = (recordUuid == null) ? null : directiveEvalByUuid.get(recordUuid);
			expectedContentHash = (de != null) ? LedgerChainVerify.contentHashHex(de)
					: (recordUuid == null) ? null : controllerState.ledgerPristineContentHashByUuid.get(recordUuid);
		} else {
			contentLabel = "event";
			SpCoreProtoData.Evt evt = (recordUuid == null) ? null : evtByUuid.get(recordUuid);
			expectedContentHash = (evt != null) ? LedgerChainVerify.contentHashHex(evt)
					: (recordUuid == null) ? null : controllerState.ledgerPristineContentHashByUuid.get(recordUuid);
		}

		// Seal verdict (VERIFIED / PENDING / FAILED), delegated to LedgerVerifier.
		final LedgerVerifier.Result result = LedgerVerifier.verifyResolved(expectedContentHash, contentLabel, record,
				controllerState.ledgerPinnedPublicKeyPem, controllerState.ledgerExpectedChainIndex,
				controllerState.ledgerExpectedPrevHash);
		final LedgerVerificationStatus verificationStatus;
		final String detail;
		if (controllerState.ledgerKeyMismatch) {
			// A signing-key mismatch overrides every other verdict.
			verificationStatus = LedgerVerificationStatus.FAILED;
			detail = "ledger signing key does not match the key pinned on first use";
		} else if (result.isVerified()) {
			verificationStatus = LedgerVerificationStatus.VERIFIED;
			detail = null;
		} else if (result.isPending()) {
			verificationStatus = LedgerVerificationStatus.PENDING;
			detail = result.detail;
		} else {
			verificationStatus = LedgerVerificationStatus.FAILED;
			detail = result.detail;
		}
		final boolean verified = (verificationStatus == LedgerVerificationStatus.VERIFIED);

		// Persist the ChainRecord row, whatever the verdict.
		final ChainRecord om = new ChainRecord();
		// An absent canonical version is stored as 0. The tail rebuild in seedLedgerChainState
		// reads this column back.
		om.setCanonicalVersion(record.hasCanonicalVersion() ? record.getCanonicalVersion() : 0);
		om.setRecordType(recordType);
		om.setRecordUuid(recordUuid);
		om.setChainIndex(chainIndex);
		om.setContentHash(record.hasContentHash() ? record.getContentHash() : null);
		om.setPrevHash(record.hasPrevHash() ? record.getPrevHash() : null);
		om.setSignature(record.hasSignature() ? record.getSignature() : null);
		om.setControllerUuid(record.hasControllerUuid() ? record.getControllerUuid() : null);
		om.setVerificationStatus(verificationStatus);
		om.setVerificationDetail(detail);
		om.setReceivedTime(new java.util.Date());
		om.setAccountUnid(controllerState.evtAccountRef == null ? null : controllerState.evtAccountRef.getUnid());
		session.save(om);

		// The skip point rises with every stored record, whatever its verdict, so a FAILED or
		// PENDING record that is delivered again is skipped rather than stored twice.
		if (record.hasChainIndex() && chainIndex > controllerState.ledgerLastStoredIndex)
			controllerState.ledgerLastStoredIndex = chainIndex;
		// The high-water mark only moves on VERIFIED records and only when an anchor exists.
		// Without a controller uuid there is no anchor, so the mark is never persisted.
		if (verified) {
			if (logger.isDebugEnabled()) logger.debug(controllerState.logPrefix
					+ "onChainRecords: VERIFIED chainIndex=" + chainIndex
					+ " recordUuid=" + om.getRecordUuid());
			// Monotonic high-water mark, the baseline for rollback detection.
			if (record.hasChainIndex() && controllerState.ledgerAnchor != null &&
				(controllerState.ledgerHighWaterChainIndex == null
						|| chainIndex > controllerState.ledgerHighWaterChainIndex))
			{
				controllerState.ledgerHighWaterChainIndex = chainIndex;
				controllerState.ledgerAnchor.setHighWaterChainIndex(chainIndex);
				DbFacade.saveOrUpdateLedgerChainAnchor(session, controllerState.ledgerAnchor);
			}
		} else if (verificationStatus == LedgerVerificationStatus.PENDING) {
			// Recorded, but no alarm event is raised.
			if (logger.isDebugEnabled()) logger.debug(controllerState.logPrefix
					+ "onChainRecords: PENDING chainIndex=" + chainIndex
					+ " recordUuid=" + om.getRecordUuid()
					+ ": " + detail);
		} else {
			// FAILED: raise the LEDGER_INTEGRITY_FAILED alarm event.
			logger.error(controllerState.logPrefix
					+ "onChainRecords: LEDGER INTEGRITY FAILED chainIndex=" + chainIndex
					+ " recordUuid=" + om.getRecordUuid()
					+ ": " + detail);
			// A failure to save the alarm is only logged. The ChainRecord row saved above stays in
			// the session and the chain state still advances.
			try {
				dbFacade.saveEvt(controllerState.logPrefix, session,
					new EvtBuilder(EvtCode.LEDGER_INTEGRITY_FAILED)
						.uuid(UUID.randomUUID().toString())
						.evtDevRef(controllerState.evtDevRef)
						.evtControllerRef(controllerState.evtDevRef)
						.evtAccountRef(controllerState.evtAccountRef)
						.evtPartitionRef(controllerState.evtPartitionRef)
						.data("chainIndex=" + chainIndex + " recordUuid=" + om.getRecordUuid() + ": " + detail));
			} catch (Exception ex) {
				logger.error(controllerState.logPrefix
						+ "onChainRecords: failed to raise LEDGER_INTEGRITY_FAILED alarm event: " + ex, ex);
			}
		}

		// Advance the hash-chain expectation regardless of verdict.
		controllerState.ledgerExpectedChainIndex = chainIndex + 1;
		// The next record is checked against this record's hash as received, even when this record
		// failed, so the chain continues from the latest stored record rather than from the last
		// verified one. For a record without a chain index the expected index becomes -1 + 1 = 0.
		controllerState.ledgerExpectedPrevHash = LedgerChainVerify.recordHashHex(record);
	}

	/**
	 * Raise a ledger alarm event (rollback or key mismatch). Best-effort: a persistence failure
	 * is only logged.
	 */
	private void raiseLedgerAlarm( @NonNull final ControllerState controllerState,
			@NonNull final Session session, @NonNull final EvtCode evtCode, @NonNull final String data)
	{
		try {
			dbFacade.saveEvt(controllerState.logPrefix, session,
				new EvtBuilder(evtCode)
					.evtDevRef(controllerState.evtDevRef)
					.evtControllerRef(controllerState.evtDevRef)
					.evtAccountRef(controllerState.evtAccountRef)
					.evtPartitionRef(controllerState.evtPartitionRef)
					.data(data));
		} catch (Exception ex) {
			logger.error(controllerState.logPrefix
					+ "onChainRecords: failed to raise " + evtCode + " alarm event: " + ex, ex);
		}
	}

	/**
	 * Seed the per-controller chain-verification state:
	 *  <ul>
	 *    <li>expected hash-chain tail (from the last stored record, or the genesis hash if none);</li>
	 *    <li>high-water mark and rollback detection (stored max below the mark);</li>
	 *    <li>key pin on first use vs mismatch (persisted in the anchor for the controller uuid).</li>
	 *  </ul>
	 * Without a controller uuid only the defaults are set.
	 */
	private void seedLedgerChainState( @NonNull final ControllerState controllerState,
			@NonNull final Session session, @CheckForNull final String controllerUuid)
	{
		// This is marked loaded before any lookup, so seeding runs at most once per controller
		// state, even when the uuid is blank or a later lookup throws.
		controllerState.ledgerChainStateLoaded = true;
		controllerState.ledgerExpectedChainIndex = 0L;
		controllerState.ledgerExpectedPrevHash = LedgerChainVerify.genesisPrevHashHex();
		controllerState.ledgerKeyMismatch = false;
		controllerState.ledgerAnchor = null;
		controllerState.ledgerHighWaterChainIndex = null;
		controllerState.ledgerLastStoredIndex = -1L;

		final String presentedKey = (controllerState.identification != null
				&& controllerState.identification.hasLedgerPublicKeyPem())
				? controllerState.identification.getLedgerPublicKeyPem() : null;
		// Default (overridden below when an anchor is found).
		controllerState.ledgerPinnedPublicKeyPem = presentedKey;

		// Without a controller uuid there is no anchor and no stored tail. The presented key,
		// possibly null, is used as is, and the chain starts at index 0 from the genesis hash.
		if (NullSafe.isNullOrBlank(controllerUuid))
			return;

		LedgerChainAnchor anchor = DbFacade.findLedgerChainAnchor(session, controllerUuid);
		// A new anchor is persisted only by the PIN_NEW branch below or later when the high-water
		// mark advances. Otherwise it lives only in controllerState.
		if (anchor == null) {
			anchor = new LedgerChainAnchor();
			anchor.setControllerUuid(controllerUuid);
			anchor.setAccountUnid(controllerState.evtAccountRef == null ? null
					: controllerState.evtAccountRef.getUnid());
		}

		// Key pin-on-first-use vs mismatch (decision logic in LedgerAnchorPolicy).
		final String pinnedKey = anchor.getPinnedLedgerPublicKeyPem();
		switch (LedgerAnchorPolicy.decideKey(pinnedKey, presentedKey)) {
			case PIN_NEW:
				anchor.setPinnedLedgerPublicKeyPem(presentedKey);
				anchor.setPinnedTime(new java.util.Date());
				controllerState.ledgerPinnedPublicKeyPem = presentedKey;
				controllerState.ledgerKeyMismatch = false;
				DbFacade.saveOrUpdateLedgerChainAnchor(session, anchor);
				break;
			// The anchor keeps the originally pinned key, so every reseed reports the mismatch
			// again while the controller presents a different key. Verification also runs against
			// the pinned key.
			case MISMATCH:
				controllerState.ledgerKeyMismatch = true;
				controllerState.ledgerPinnedPublicKeyPem = pinnedKey;
				logger.error(controllerState.logPrefix
						+ "onChainRecords: LEDGER KEY MISMATCH -- controller presented a ledger "
						+ "signing key different from the one pinned on first use");
				raiseLedgerAlarm(controllerState, session, EvtCode.LEDGER_KEY_MISMATCH,
						"controller presented a ledger signing key different from the one pinned on first use");
				break;
			default:
				controllerState.ledgerPinnedPublicKeyPem = pinnedKey;
				controllerState.ledgerKeyMismatch = false;
				break;
		}

		controllerState.ledgerAnchor = anchor;
		final Long highWater = anchor.getHighWaterChainIndex();
		controllerState.ledgerHighWaterChainIndex = highWater;

		// Stored maximum: seeds both the skip point and the hash-chain expected tail.
		final ChainRecord last = DbFacade.findLastChainRecord(session, controllerUuid);
		// No stored row gives -1, so chain index 0 is processed. A stored row with a null chain
		// index counts as index 0.
		final long lastIndex = (last == null) ? -1L : (last.getChainIndex() == null ? 0L : last.getChainIndex());
		controllerState.ledgerLastStoredIndex = lastIndex;
		// This is not simply lastIndex + 1. The policy also takes the high-water mark into
		// account, which can lie above the stored maximum.
		controllerState.ledgerExpectedChainIndex = LedgerAnchorPolicy.expectedChainIndexFrom(lastIndex, highWater);
		// With no stored row the tail stays the genesis hash. The rebuilt hash must equal what
		// recordHashHex gave for the same record, or the next record fails its prev-hash check.
		if (last != null) {
			// Rebuild the tail's record hash from the fields of the persisted row.
			controllerState.ledgerExpectedPrevHash = LedgerChainVerify.recordHashHexFromFields(
					last.getCanonicalVersion(), lastIndex, toWireLedgerRecordTypeNumber(last.getRecordType()),
					last.getRecordUuid() == null ? "" : last.getRecordUuid(),
					last.getContentHash() == null ? "" : last.getContentHash(),
					last.getPrevHash() == null ? "" : last.getPrevHash());
		}

		// Rollback detection against the high-water mark (decision in LedgerAnchorPolicy).
		if (LedgerAnchorPolicy.isRollback(lastIndex, highWater)) {
			logger.error(controllerState.logPrefix
					+ "onChainRecords: LEDGER ROLLBACK DETECTED -- stored chain max "
					+ lastIndex + " is below durable high-water mark " + highWater);
			raiseLedgerAlarm(controllerState, session, EvtCode.LEDGER_ROLLBACK_DETECTED,
					"stored chain max " + lastIndex + " is below durable high-water mark " + highWater);
		}

		if (logger.isDebugEnabled()) logger.debug(controllerState.logPrefix
				+ "onChainRecords: seeded ledger chain state, expectedChainIndex="
				+ controllerState.ledgerExpectedChainIndex
				+ " highWater=" + highWater + " keyMismatch=" + controllerState.ledgerKeyMismatch);
	}

	/**
	 * Inverse of toWireLedgerRecordTypeNumber. Anything other than DIRECTIVE_EVALUATION is treated
	 * as EVT.
	 */
	private static LedgerRecordType fromWireLedgerRecordType( @NonNull final SpCoreProtoData.ChainRecord record )
	{
		if (record.hasRecordType()) {
			switch (record.getRecordType()) {
				case LedgerRecordType_EVT:
					return LedgerRecordType.EVT;
				case LedgerRecordType_DIRECTIVE_EVALUATION:
					return LedgerRecordType.DIRECTIVE_EVALUATION;
				default:
					break;
			}
		}
		// Missing or unknown wire record types count as events.
		return LedgerRecordType.EVT;
	}

	/**
	 * A null or non-directive type maps to the EVT number, matching the fallback in
	 * fromWireLedgerRecordType.
	 */
	private static int toWireLedgerRecordTypeNumber( @CheckForNull final LedgerRecordType recordType )
	{
		if (recordType == null)
			return SpCoreProtoEnums.LedgerRecordType.LedgerRecordType_EVT.getNumber();
		switch (recordType) {
			case DIRECTIVE_EVALUATION:
				return SpCoreProtoEnums.LedgerRecordType.LedgerRecordType_DIRECTIVE_EVALUATION.getNumber();
			default:
				return SpCoreProtoEnums.LedgerRecordType.LedgerRecordType_EVT.getNumber();
		}
	}

	/**
	 * One pending file pull. The offset starts at 0, and the File constructor wraps the file in a
	 * FileDestination.
	 */
	private static class PullFileState {
		public final SpCoreProto.FileCategory category;
		public final String filename;
		public final PullFileDestination destination;
		public long offset=0;
		public Exception exception;
		@CheckForNull public PullFileCompletionRunnable runOnCompletion;
		public PullFileState(
				SpCoreProto.FileCategory category,
				String filename,
				PullFileDestination destination,
				@CheckForNull PullFileCompletionRunnable runOnCompletion)
		{
			this.category=category;
			this.filename=filename;
			this.destination=destination;
			this.runOnCompletion=runOnCompletion;
		}
		public PullFileState(
				SpCoreProto.FileCategory category,
				String filename,
				File destinationFile,
				@CheckForNull PullFileCompletionRunnable runOnCompletion)
		{
			this.category=category;
			this.filename=filename;
			this.destination=new FileDestination(destinationFile);
			this.runOnCompletion=runOnCompletion;
		}
	}

	//------------------------------------------------------------------
	// PRIVATE onDataPoint
	//
	//------------------------------------------------------------------

	private void onDataPoint( @NonNull final ControllerState controllerState,
			@NonNull final SpCoreProto.SpCoreMessage in,
			@NonNull final SessionHolder sessionHolder,
			@NonNull final List<Runnable> afterCommit )
	{
		// Only handled while event upload is enabled in the sync config.
		if (controllerState.syncConfig == null || !controllerState.syncConfig.uploadEvt) return;
		final int dataPointCount = in.getDataPointCount();
		// An empty message sends no DataPointControl at all.
		if (dataPointCount==0) return;

		if (logger.isTraceEnabled()) logger.trace(controllerState.logPrefix+"onDataPoint: dataPointCount="+dataPointCount);

		Session session = sessionHolder.getOrOpenSession();

		// DevAspect of each sensor, from the message's Acquisitions
		final java.util.Map<java.lang.Integer, DevAspect> aspectBySensorUnid =
				new java.util.HashMap<Integer, DevAspect>();
		for (int i=0; i<in.getAcquisitionCount(); ++i) {
			final SpCoreProtoData.Acquisition wireAcq = in.getAcquisition(i);
			// Acquisitions without a unid are ignored. For a repeated unid, the last entry wins.
			if (wireAcq.hasUnid())
				aspectBySensorUnid.put(wireAcq.getUnid(),
						wireAcq.hasDevAspect()
						? Domain2SpCore.fromDevAspect(wireAcq.getDevAspect()) : DevAspect.PRIMARY);
		}

		// Every received DataPoint is consumed, whether it could be persisted or not.
		final List<java.lang.Long> toConsume = new ArrayList<Long>();
		dataPoints: for (int i=0; i<dataPointCount; ++i) {
			final SpCoreProtoData.DataPoint dp = in.getDataPoint(i);
			toConsume.add(dp.getUnid());
			try {
				final int sensorUnid = dp.getAcquisitionUnid();
				// The acquisition unid is used directly as the Dev key. An unknown one skips the
				// point but still consumes it.
				final Dev dev = (Dev) session.get(Dev.class, sensorUnid);
				if (dev == null) {
					logger.warn(controllerState.logPrefix+"onDataPoint: unknown sensor unid="+sensorUnid+", skipping DataPoint unid="+dp.getUnid());
					continue dataPoints;
				}
				final DevAspect devAspect = aspectBySensorUnid.containsKey(sensorUnid)
						? aspectBySensorUnid.get(sensorUnid) : DevAspect.PRIMARY;
				final DateTime hwDateTime = EvtBuilder.correctFutureHwTimeToNow(
						SpCoreProtoUtil.fromDateTimeDataAndMillis(
								dp.hasHwTime() ? dp.getHwTime() : null, null, false),
						System.currentTimeMillis());
				final BigDecimal rawValue    = dp.hasRawValue()    ? BigDecimal.valueOf(dp.getRawValue())    : null;
				final BigDecimal cookedValue = dp.hasCookedValue() ? BigDecimal.valueOf(dp.getCookedValue()) : null;
				final ActivityState activityState = dp.hasActivityState()
						? Domain2SpCore.fromActivityState(dp.getActivityState()) : null;
				dbFacade.saveDataPoint(controllerState.logPrefix, dev, devAspect, session,
						hwDateTime, rawValue, cookedValue, activityState);
			} catch (Exception ex) {
				// A failure on one point is logged and the loop goes on. The point stays in
				// toConsume.
				logger.warn(controllerState.logPrefix+"onDataPoint: failed to persist DataPoint index="+i+": "+ex, ex);
			}
		}

		// This is sent even when every DataPoint failed, because each received unid was added to
		// toConsume before its try block.
		final SpCoreProto.SpCoreMessage.Builder out = SpCoreProto.SpCoreMessage.newBuilder();
		out.setType(SpCoreProto.SpCoreMessage.Type.DATA_POINT_CONTROL);
		final SpCoreProto.DataPointControl.Builder dataPointControl = SpCoreProto.DataPointControl.newBuilder();
		for (final java.lang.Long l: toConsume) {
			final long consume = l;
			dataPointControl.addConsumeDataPoint(consume);
		}
		out.setDataPointControl(dataPointControl);

		// Queue the outgoing message after commit and schedule TX.
		afterCommit.add(() -> {
			synchronized (controllerState) {
				controllerState.outgoingMessages.add(out);
			}
			scheduleNextControllerStateRunnable_Unconditionally(controllerState, "onDataPoint");
		});
	}

	//------------------------------------------------------------------
	// PRIVATE onTerminate
	//
	//------------------------------------------------------------------

	private void onTerminate( @NonNull final ControllerState controllerState,
			@NonNull final SpCoreProto.SpCoreMessage in,
			@NonNull final SessionHolder sessionHolder ) throws Exception
	{
		// An absent termination reason is reported as TerminationReason_NONE.
		final SpCoreProto.TerminationReason reason = (
				in.getTerminationReasonPresenceCase() == SpCoreProto.SpCoreMessage.TerminationReasonPresenceCase.TERMINATIONREASON
				? in.getTerminationReason()
				: SpCoreProto.TerminationReason.TerminationReason_NONE
		);
		logger.info(controllerState.logPrefix+"onTerminate: reason="+reason);
		// This always throws. Termination is signalled to the caller only through this exception.
		throw new ReceivedTerminateMessageException(reason, "TERMINATE message received, reason="+reason);
	}

	//------------------------------------------------------------------
	// PRIVATE onEvts_BACKUP
	//
	//------------------------------------------------------------------


	/**
	 * Create PullFile requests for all BACKUP events in a given list of events.
	 *
	 * @return true if any PullFile requests were created; false otherwise (in case of error,
	 * no BACKUP events, ...)
	 */
	private boolean onEvts_BACKUP(ControllerState controllerState, Session session, List<Evt> evts) {
		boolean anyPullFilesAdded=false;
		List<PullFileState> pullFileStates=new ArrayList<PullFileState>();
		for (Evt evt : evts) {
			PullBackupFileCompletionRunnable pullBackupFileCompletionRunnable=null;
			try {
				if (evt.getEvtCode()!=EvtCode.BACKUP) continue;

				logger.info(controllerState.logPrefix+"onEvts_BACKUP: processing: "+Logging.evtToString(evt));

				String sourcePath = evt.getData();
				if (NullSafe.isNullOrBlank(sourcePath) ) throw new Exception("no sourcePath, not uploading backup: "+Logging.evtToString(evt));

				// A missing Controller aborts the whole batch with false. Pull requests already
				// collected for earlier events are dropped.
				final Controller controller = (Controller) session.get(Controller.class, controllerState.controllerUnid);
				if (controller==null) {
					logger.warn(controllerState.logPrefix+"Controller not in database");
					return false;
				}
				// The runnable is created before the capability check so every later failure can
				// report completion with its exception. Failures raised before this line get no
				// completion call.
				pullBackupFileCompletionRunnable=new PullBackupFileCompletionRunnable(new EvtDevRef(controller), sourcePath);
				if (controllerState.protocolCapabilities==null ||
						!NullSafe.equals(controllerState.protocolCapabilities.getSupportsPullBackup(), true)) {
					throw new ControllerCapabilitiesException(
							"Controller does not support pull backup, not uploading backup: "+Logging.evtToString(evt));
				}
				final String controllerUuid = controller.getUuid();
				if (NullSafe.isNullOrBlank(controllerUuid)) throw new Exception("no Controller UUID, not uploading backup: "+sourcePath);
				final File destFile=getControllerBackupUploadDestFile(controller, sourcePath);
				if (destFile==null) throw new Exception("cannot determine destination path to upload to, not uploading backup: "+sourcePath);
				logger.info(controllerState.logPrefix+"onEvts_BACKUP: sourcePath="+sourcePath+" destFile="+destFile.getAbsolutePath());
				// The path is checked before any delete or mkdirs touches the file system.
				HTTP.checkNoBacktracking(destFile.getPath());
				if (destFile.exists()) {
					logger.warn(controllerState.logPrefix+"onEvts_BACKUP: destFile already exists, overwriting: "+destFile.getAbsolutePath());
					// A leftover file from an earlier pull is removed so the new pull starts from
					// an empty destination.
					destFile.delete();
				} else {
					destFile.getParentFile().mkdirs();
				}

				PullFileState pullFileState = new PullFileState(SpCoreProto.FileCategory.FileCategory_BACKUP, sourcePath, destFile, pullBackupFileCompletionRunnable);
				pullFileStates.add(pullFileState);
			} catch (ControllerCapabilitiesException e) {
				logger.info(controllerState.logPrefix+"onEvts_BACKUP: "+e);
				if (pullBackupFileCompletionRunnable!=null) {
					pullBackupFileCompletionRunnable.onPullFileComplete(new SessionHolder(dbFacade,session), e);
				}
			} catch (Exception e) {
				logger.warn(controllerState.logPrefix+"onEvts_BACKUP: "+e, e);
				if (pullBackupFileCompletionRunnable!=null) {
					pullBackupFileCompletionRunnable.onPullFileComplete(new SessionHolder(dbFacade,session), e);
				}
			}
		}
		if (!pullFileStates.isEmpty()) {
			// Locks are taken in the order controllerState, then pullFiles.
			synchronized(controllerState) {
				synchronized(controllerState.pullFiles) {
					controllerState.pullFiles.addAll(pullFileStates);
				}
				anyPullFilesAdded=true;
			}
		}
		return anyPullFilesAdded;
	}

}
