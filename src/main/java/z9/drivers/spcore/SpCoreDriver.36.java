package z9.drivers.spcore;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.jcip.annotations.GuardedBy;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.joda.time.DateTime;
import z9.db.DbFacade;
import z9.db.SessionHolder;
import z9.db.devstatedelta.ActivityStateDelta;
import z9.db.devstatedelta.DataDelta;
import z9.db.devstatedelta.DevAspectStateDelta;
import z9.drivers.DriverBase;
import z9.drivers.RoundRobinScheduledExecutorService;
import z9.drivers.UnconvertableDomainObjectException;
import z9.drivers.policy.ActivePolicyAssertions;
import z9.drivers.policy.ExpressionEvaluator;
import z9.drivers.policy.PolicyActionContext;
import z9.drivers.redis.DistributedCache;
import z9.meta.ObjectModel;
import z9.obfuscation.Obfuscate;
import z9.om.ObjPropertyAuto;
import z9.om.dev.Dev;
import z9.om.dev.DevType;
import z9.om.dev.SpecificDevRestriction;
import z9.om.dev.state.ActivityState;
import z9.om.dev.state.DevAspect;
import z9.om.dev.types.ControlledArea;
import z9.om.dev.types.Controller;
import z9.om.evt.Evt;
import z9.om.evt.EvtCode;
import z9.om.policy.DevAspectStatePolicyAssertion;
import z9.om.policy.Policy;
import z9.spcore.proto.SpCoreProto;
import z9.util.Logging;
import z9.util.NullSafe;

@Obfuscate
public class SpCoreDriver extends DriverBase {
	private static final Logger logger = LogManager.getLogger("z9.drivers.spcore.Z9OpenDriver");

	private RoundRobinScheduledExecutorService executor;

	@CheckForNull
	private DistributedCache distributedCache;

	/**
	 * Last boot id seen per controller, used when no distributed cache is configured.
	 * Key: controllerUnid; value: bootId.
	 */
	private final Map<Integer, Long> lastBootIdByControllerUnid = new ConcurrentHashMap<>();

	/**
	 * For each enabled ControlledArea in the expression that this driver manages, find its
	 * IoController ancestor and send one DevAspectStatePolicyAssertionReq for the area to that
	 * controller. Returns the number of requests sent.
	 * If onlyControllerUnid is non-null, sends only to that controller.
	 */
	private int forwardDevAspectStatePolicyAssertion_ControlledArea(Policy policy, PolicyActionContext context, boolean state, DevAspectStatePolicyAssertion assertion, SessionHolder sessionHolder, String logPrefix, @CheckForNull Integer onlyControllerUnid) throws Exception {
		int sent = 0;

		Set<Dev> devs = ExpressionEvaluator.getDevs(context, assertion.getDevExpression(), sessionHolder);
		for (ControlledArea dev : DbFacade.getDevOrMembers(devs, new DevType[]{ DevType.CONTROLLED_AREA })) {
			if (!dev.getEnabled())
				continue;
			if (!managedByThisDriver(dev, sessionHolder))
				continue;

			// find the controller that owns this area
			Controller controller = (Controller) ObjectModel.proxySafeCast(DbFacade.getAncestorWithType(sessionHolder, dev, DevType.IO_CONTROLLER), Controller.class);
			if (controller == null) {
				logger.warn(logPrefix + "executeDevAspectStatePolicyAssertion_ControlledArea: no Controller for ControlledArea " + Logging.toRefString(dev));
				continue;
			}
			if (onlyControllerUnid != null && !onlyControllerUnid.equals(controller.getUnid()))
				continue;

			ControllerState controllerState = getControllerState(controller.getUnid());
			// A controller state without a controllerUnid receives nothing. Areas whose controller
			// is absent, disabled by filter, or not the requested one are skipped rather than
			// failing the call.
			if (controllerState == null || controllerState.controllerUnid == null)
				continue;

			SpCoreProto.SpCoreMessage.Builder out = SpCoreProto.SpCoreMessage.newBuilder();
			out.setType(SpCoreProto.SpCoreMessage.Type.DEV_ASPECT_STATE_POLICY_ASSERTION_REQ);
			SpCoreProto.DevAspectStatePolicyAssertionReq.Builder devAspectStatePolicyAssertionReq = SpCoreProto.DevAspectStatePolicyAssertionReq.newBuilder();
			// The request id is taken before conversion, so an unconvertable assertion still
			// consumes an id and leaves a gap.
			devAspectStatePolicyAssertionReq.setRequestId(controllerState.nextDevAspectStatePolicyAssertionRequestId.getAndIncrement());
			devAspectStatePolicyAssertionReq.setState(state);
			devAspectStatePolicyAssertionReq.setDevUnid(dev.getUnid());
			try {
				devAspectStatePolicyAssertionReq.setPolicyAssertion(controllerState.domain2SpCore.toPolicyAssertion(assertion));
			} catch (UnconvertableDomainObjectException e) {
				logger.info(logPrefix + controllerState.logPrefix + "executeDevAspectStatePolicyAssertion_ControlledArea: " + e);
				continue;
			}
			if (policy.getPolicyPriority() != null)
				devAspectStatePolicyAssertionReq.setPolicyPriority(controllerState.domain2SpCore.toPolicyPriority(policy.getPolicyPriority()));
			devAspectStatePolicyAssertionReq.setTemporary(context.temporary);
			out.addDevAspectStatePolicyAssertionReq(devAspectStatePolicyAssertionReq);

			// Writes happen under the same sendLock that replayActivePolicyAssertions holds, so a
			// live send waits until any replay to this controller finishes.
			synchronized (controllerState.policyAssertionReplay.sendLock) {
				writeMessage(controllerState, out);
				sent++;
			}
		}
		return sent;
	}

	/**
	 * Dispatches the assertion to the members of the dev expression, forwards it to the
	 * controllers when it applies to IoControllers, and then applies it to the NodeDev state.
	 */
	protected void executeDevAspectStatePolicyAssertion_NodeDev(Policy policy, PolicyActionContext context, boolean state, DevAspectStatePolicyAssertion assertion, SessionHolder sessionHolder, String logPrefix) throws Exception {
		// The order is members first, then controllers, then the NodeDev's own state.
		logger.info(logPrefix + "executeDevAspectStatePolicyAssertion_NodeDev");
		dispatchDevAspectStatePolicyAssertionToMembers(policy, context, state, assertion, sessionHolder, logPrefix);
		if (DbFacade.devAspectStatePolicyAssertionAppliesToDevType(assertion, DevType.IO_CONTROLLER))
			executeDevAspectStatePolicyAssertion_Controller(policy, context, state, assertion, sessionHolder, logPrefix);
		applyDevAspectStatePolicyAssertion_NodeDevState(context, assertion, sessionHolder, logPrefix);
	}

	/**
	 * Forwards this assertion to every connected controller in the dev expression.
	 */
	protected void executeDevAspectStatePolicyAssertion_Controller(Policy policy, PolicyActionContext context, boolean state, DevAspectStatePolicyAssertion assertion, SessionHolder sessionHolder, String logPrefix) throws Exception {
		logger.info(logPrefix + "executeDevAspectStatePolicyAssertion_Controller");
		forwardDevAspectStatePolicyAssertion_Controller(policy, context, state, assertion, sessionHolder, logPrefix, null);
	}

	/**
	 * Send one policy-assertion message to each enabled, connected IoController in the
	 * dev expression. Returns the number of messages actually sent. If
	 * {@code onlyControllerUnid} is non-null, only that controller is targeted.
	 */
	private int forwardDevAspectStatePolicyAssertion_Controller(Policy policy, PolicyActionContext context, boolean state, DevAspectStatePolicyAssertion assertion, SessionHolder sessionHolder, String logPrefix, @CheckForNull Integer onlyControllerUnid) throws Exception {
		int sent = 0;

		Set<Dev> devs = ExpressionEvaluator.getDevs(context, assertion.getDevExpression(), sessionHolder);
		for (Controller dev : DbFacade.getDevOrMembers(devs, new DevType[]{ DevType.IO_CONTROLLER })) {
			if (!dev.getEnabled())
				continue;
			if (onlyControllerUnid != null && !onlyControllerUnid.equals(dev.getUnid()))
				continue;

			ControllerState controllerState = getControllerState(dev.getUnid());
			if (controllerState == null || controllerState.controllerUnid == null)
				continue;

			// copy the assertion, replacing NodeDev entries of the specific restriction with this controller
			DevAspectStatePolicyAssertion secondarySpecificAssertion = new DevAspectStatePolicyAssertion(assertion);
			if (secondarySpecificAssertion.getDevExpression() != null && secondarySpecificAssertion.getDevExpression().getGeneralDevRestriction() != null && secondarySpecificAssertion.getDevExpression().getGeneralDevRestriction().getSpecificDevRestriction() != null) {
				SpecificDevRestriction secondarySpecificDevRestriction = secondarySpecificAssertion.getDevExpression().getGeneralDevRestriction().getSpecificDevRestriction();
				secondarySpecificDevRestriction.getDevs().clear();
				for (Dev specificDev : assertion.getDevExpression().getGeneralDevRestriction().getSpecificDevRestriction().getDevs()) {
					if (specificDev.getDevType() == DevType.NODE_DEV) {
						logger.info(controllerState.logPrefix + "executeDevAspectStatePolicyAssertion_Controller: changing " + Logging.toRefString(specificDev) + " to " + Logging.toRefString(dev));
						secondarySpecificDevRestriction.getDevs().add(dev);
					} else
						secondarySpecificDevRestriction.getDevs().add(specificDev);
				}
			}

			SpCoreProto.SpCoreMessage.Builder out = SpCoreProto.SpCoreMessage.newBuilder();
			out.setType(SpCoreProto.SpCoreMessage.Type.DEV_ASPECT_STATE_POLICY_ASSERTION_REQ);
			SpCoreProto.DevAspectStatePolicyAssertionReq.Builder devAspectStatePolicyAssertionReq = SpCoreProto.DevAspectStatePolicyAssertionReq.newBuilder();
			// The request id is taken before conversion, so an unconvertable assertion still
			// consumes an id and leaves a gap.
			devAspectStatePolicyAssertionReq.setRequestId(controllerState.nextDevAspectStatePolicyAssertionRequestId.getAndIncrement());
			devAspectStatePolicyAssertionReq.setState(state);
			devAspectStatePolicyAssertionReq.setDevUnid(dev.getUnid());
			try {
				devAspectStatePolicyAssertionReq.setPolicyAssertion(controllerState.domain2SpCore.toPolicyAssertion(secondarySpecificAssertion));
			} catch (UnconvertableDomainObjectException e) {
				logger.info(logPrefix + controllerState.logPrefix + "executeDevAspectStatePolicyAssertion_Controller: " + e);
				continue;
			}
			if (policy.getPolicyPriority() != null)
				devAspectStatePolicyAssertionReq.setPolicyPriority(controllerState.domain2SpCore.toPolicyPriority(policy.getPolicyPriority()));
			devAspectStatePolicyAssertionReq.setTemporary(context.temporary);
			out.addDevAspectStatePolicyAssertionReq(devAspectStatePolicyAssertionReq);

			synchronized (controllerState.policyAssertionReplay.sendLock) {
				writeMessage(controllerState, out);
				sent++;
			}
		}
		return sent;
	}

	/**
	 * Return true unless the given boot id is set and equals the boot id last recorded
	 * for this controller.
	 */
	boolean controllerRestartedSinceLastSeen(int controllerUnid, @CheckForNull Long bootId, String logPrefix) {
		boolean restarted = controllerRestartedSinceLastSeen(distributedCache,
				lastBootIdByControllerUnid, controllerUnid, bootId, logPrefix);
		logger.info(logPrefix + "controllerRestartedSinceLastSeen: bootId=" + bootId
				+ " restarted=" + restarted);
		return restarted;
	}

	/**
	 * Looks the last boot id up in the distributed cache if there is one, otherwise in the
	 * local map. A missing or zero boot id, or a cache failure, counts as a restart.
	 */
	static boolean controllerRestartedSinceLastSeen(@CheckForNull DistributedCache cache, @NonNull Map<Integer, Long> local, int controllerUnid, @CheckForNull Long bootId, String logPrefix) {
		if (bootId == null || bootId.longValue() == 0L)
			return true;

		Long previous;
		if (cache != null) {
			try {
				// This key must match the one written in rememberControllerBootId, e.g. unid 42
				// gives "spcore:lastBootId:42".
				Serializable stored = cache.get("spcore:lastBootId:" + controllerUnid);
				previous = stored instanceof Long ? (Long) stored : null;
			} catch (Exception e) {
				logger.warn(logPrefix + "controllerRestartedSinceLastSeen: " + e);
				return true;
			}
		} else
			previous = local.get(controllerUnid);

		return previous == null || !previous.equals(bootId);
	}

	/**
	 * Record the boot id of the controller identified by {@code controllerUnid}.
	 *
	 * If a distributed cache is configured the id is written there, otherwise to the
	 * local map. A cache failure is logged and not rethrown.
	 *
	 * @param controllerUnid target controller unid
	 * @param bootId         boot id reported by the controller
	 * @param logPrefix      prefix for log messages
	 */
	void rememberControllerBootId(int controllerUnid, @CheckForNull Long bootId, String logPrefix) {
		rememberControllerBootId(distributedCache, lastBootIdByControllerUnid,
				controllerUnid, bootId, logPrefix);
	}

	/**
	 * Null and 0 are skipped so that the next check, which treats them as a restart, still
	 * replays.
	 */
	static void rememberControllerBootId(@CheckForNull DistributedCache cache, @NonNull Map<Integer, Long> local, int controllerUnid, @CheckForNull Long bootId, String logPrefix) {
		// a missing or zero boot id is never recorded
		if (bootId == null || bootId.longValue() == 0L)
			return;

		if (cache != null) {
			try {
				cache.set("spcore:lastBootId:" + controllerUnid, bootId);
			} catch (Exception e) {
				logger.warn(logPrefix + "rememberControllerBootId: " + e);
			}
		} else
			local.put(controllerUnid, bootId);
	}

	/**
	 * The caller must hold the controllerState lock. pendingDbChanges is locked separately inside
	 * it, so the lock order is controllerState, then pendingDbChanges.
	 */
	@GuardedBy("controllerState")
	private static boolean downloadDrained(@NonNull ControllerState controllerState) {
		// no queued sync requests and no pending db changes
		if (controllerState.deleteAll.isEmpty() && controllerState.deleteSelective.isEmpty() && controllerState.downloadAll.isEmpty() && controllerState.downloadChanges.isEmpty()) {
			synchronized (controllerState.pendingDbChanges) {
				return controllerState.pendingDbChanges.isEmpty();
			}
		}
		return false;
	}

	/**
	 * Schedule a replay of the active policy assertions to the controller on the executor.
	 */
	protected void pushPolicyState_Device(@NonNull Integer controllerUnid, @NonNull String reason) {
		ControllerState controllerState = getControllerState(controllerUnid);
		if (controllerState == null)
			return;
		logger.info(controllerState.logPrefix + "pushPolicyState_Device: " + reason);
		// Tasks are submitted keyed by controllerUnid. With no state for the unid nothing is
		// scheduled.
		executor.submit(controllerUnid, controllerState.logPrefix, new ReplayPolicyAssertionsRunnable(controllerState));
	}

	/**
	 * Replays the active policy assertions to a controller that is still current and, on
	 * success, records the boot id that was pending for it.
	 */
	private final class ReplayPolicyAssertionsRunnable implements Runnable {
		private final ControllerState controllerState;

		ReplayPolicyAssertionsRunnable(@NonNull ControllerState controllerState) {
			this.controllerState = controllerState;
		}

		@Override
		public void run() {
			// A task queued for a controller state that has since been replaced or lost its unid
			// does nothing, so a stale replay never records a boot id for a newer connection.
			Integer controllerUnid = controllerState.controllerUnid;
			if (controllerUnid == null || getControllerState(controllerUnid) != controllerState)
				return;
			SessionHolder sessionHolder = new SessionHolder(dbFacade);
			try {
				replayActivePolicyAssertions(controllerState, sessionHolder, controllerState.logPrefix);
				// The pending boot id is taken and cleared under the controllerState lock and
				// stored only after the replay returned without throwing. On failure it stays
				// pending and nothing is remembered.
				Long bootId;
				synchronized (controllerState) {
					bootId = controllerState.policyAssertionReplay.bootId;
					controllerState.policyAssertionReplay.bootId = null;
				}
				rememberControllerBootId(controllerUnid, bootId, controllerState.logPrefix);
			} catch (Throwable t) {
				logger.error(controllerState.logPrefix + "ReplayPolicyAssertionsRunnable: " + t, t);
			} finally {
				sessionHolder.closeSession();
			}
		}
	}

	/**
	 * Send each active policy assertion that concerns this controller to it. Returns the count
	 * replayed; throws if any entry failed, so the boot id is not recorded and the next
	 * connection replays again.
	 */
	int replayActivePolicyAssertions(@NonNull ControllerState controllerState, @NonNull SessionHolder sessionHolder, @NonNull String logPrefix) throws Exception {
		Integer controllerUnid = controllerState.controllerUnid;

		int replayed = 0;
		int failed = 0;

		// hold the send lock for the whole replay
		synchronized (controllerState.policyAssertionReplay.sendLock) {
			// The iteration runs over a snapshot of the active assertions. State is always true
			// here because only currently active assertions are replayed.
			for (ActivePolicyAssertions.Entry entry : daemonGlobals.driverCoordinator.getPolicyState().getActiveAssertions().snapshot()) {
				PolicyActionContext context = entry.newContext();
				String entryLogPrefix = logPrefix + "replayActivePolicyAssertions [" + entry.policy.getName() + "]: ";

				try {
					// resolve expression-root device type once so we run exactly one branch
					DevType devType = ExpressionEvaluator.getDevType(context, entry.assertion.getDevExpression(), sessionHolder);
					if (devType == null)
						continue;

					switch (devType) {
						case NODE_DEV:
							// This mirrors executeDevAspectStatePolicyAssertion_NodeDev, which
							// forwards a NodeDev assertion to controllers only when it applies to
							// IoControllers.
							if (!DbFacade.devAspectStatePolicyAssertionAppliesToDevType(entry.assertion, DevType.IO_CONTROLLER))
								continue;

							replayed += forwardDevAspectStatePolicyAssertion_Controller(entry.policy, context, true, entry.assertion, sessionHolder, entryLogPrefix, controllerUnid);
							break;

						case IO_CONTROLLER:
							replayed += forwardDevAspectStatePolicyAssertion_Controller(entry.policy, context, true, entry.assertion, sessionHolder, entryLogPrefix, controllerUnid);
							break;

						case CONTROLLED_AREA:
							// resolves each area's parent IoController
							replayed += forwardDevAspectStatePolicyAssertion_ControlledArea(entry.policy, context, true, entry.assertion, sessionHolder, entryLogPrefix, controllerUnid);
							break;

						default:
							break;
					}
				} catch (Exception e) {
					logger.warn(entryLogPrefix + e, e);
					failed++;
				}
			}
		}

		logger.info(logPrefix + "replayActivePolicyAssertions: sent " + replayed + " assertion(s) from " + daemonGlobals.driverCoordinator.getPolicyState().getActiveAssertions().size() + " active, " + failed + " failed");
		if (failed > 0)
			throw new Exception(failed + " active assertion(s) not replayed; the next connection replays again");
		return replayed;
	}

	static Date parseBackupFilename(String filename) throws ParseException {
		if (NullSafe.isNullOrBlank(filename))
			return null;

		// A new SimpleDateFormat is built on each call because instances are not thread-safe. Text
		// that does not match the pattern throws ParseException.
		SimpleDateFormat backupFilenameFormat = new SimpleDateFormat("yyyy-MM-dd-HHmmss'.dbbackup'");
		return backupFilenameFormat.parse(filename);
	}

	/**
	 * @return ActivityState.ACTIVE if no backup filename is given, ActivityState.INACTIVE if the
	 * backup is from within the last month, and ActivityState.WARNING if the backup is older than
	 * one month or its filename cannot be parsed.
	 */
	static ActivityState isBackupOutOfDate(String filename) {
		// A null or blank filename, including when no backup event exists, gives ACTIVE.
		if (NullSafe.isNullOrBlank(filename))
			return ActivityState.ACTIVE;

		// parse the date from the filename
		DateTime dateTime;
		try {
			dateTime = new DateTime(parseBackupFilename(filename));
		} catch (ParseException e) {
			logger.warn("isBackupOutOfDate: " + filename + ": " + e);
			return ActivityState.WARNING;
		}

		DateTime now = new DateTime();
		DateTime threshold = now.minusMonths(1);

		// isBefore is strict, so a backup dated exactly one calendar month ago is still INACTIVE.
		if (dateTime.isBefore(threshold))
			return ActivityState.WARNING;

		return ActivityState.INACTIVE;
	}

	static boolean needDbBackupCheck(@NonNull ControllerState controllerState, @CheckForNull Long now) {
		// A null now means the current time. A check is due when none has run yet or the last one
		// is strictly older than 24 hours.
		if (controllerState.syncConfig == null || !controllerState.syncConfig.uploadBackups)
			return false;
		// only check once the remote has identified itself to the local side
		if (!controllerState.remoteIdentifiedToLocal)
			return false;

		boolean needDbBackupCheck = false;
		Date lastDbBackupCheck = controllerState.lastDbBackupCheck;
		if (lastDbBackupCheck == null)
			needDbBackupCheck = true;
		else {
			if (now == null)
				now = System.currentTimeMillis();
			// 1000 * 60 * 60 * 24 = 86,400,000 ms, which fits in an int. A last check exactly at
			// the threshold is not yet due.
			Date threshold = new Date(now - 1000 * 60 * 60 * 24);

			int comp = lastDbBackupCheck.compareTo(threshold);
			if (comp < 0)
				needDbBackupCheck = true;
		}

		return needDbBackupCheck;
	}

	String getLastBackupData(Session session, int controllerUnid) {

		Criteria criteria = session.createCriteria(Evt.class);
		criteria.add(Restrictions.eq(ObjPropertyAuto.Evt.evtDevRef.propertyName + '.' + ObjPropertyAuto.EvtDevRef.unid.propertyName, controllerUnid));
		criteria.add(Restrictions.eq(ObjPropertyAuto.Evt.evtCode.propertyName, EvtCode.MIRROR_BACKUP_CLOUD));
		// Only the newest MIRROR_BACKUP_CLOUD event for this controller is read. With no such
		// event the result is null.
		criteria.addOrder(Order.desc(ObjPropertyAuto.Evt.hwTime.propertyName).ignoreCase());
		criteria.setMaxResults(1);

		List<Evt> evts = criteria.list();
		if (!evts.isEmpty()) {
			Evt evt = evts.get(0);
			return evt.getData();
		}

		return null;
	}

	/**
	 * syncConfig is dereferenced without a null check, so callers must ensure it is non-null, as
	 * needDbBackupCheck does.
	 */
	void performDbBackupCheck(@NonNull ControllerState controllerState) {
		if (!controllerState.syncConfig.uploadBackups)
			return;
		Controller controller = controllerState.controller;
		if (controller == null)
			return;
		String lastBackupData = null;
		ActivityState lastBackupActivityState = null;

		Session session = dbFacade.openSessionNoCache();
		try {
			DbFacade.beginTransactionIfNotActive(session);
			// The check time is set before the query, so a failing query still counts as a check
			// and is not retried until the next day.
			controllerState.lastDbBackupCheck = new Date();

			// query most recent DB backup EVT to check the last backup timestamp
			// in controller
			lastBackupData = getLastBackupData(session, controller.getUnid());
			logger.info(controllerState.logPrefix + "lastBackupData: " + lastBackupData);
			lastBackupActivityState = isBackupOutOfDate(lastBackupData);
			logger.info(controllerState.logPrefix + "lastBackupActivityState: " + lastBackupActivityState);

			// Data and activity state are written in one call and committed together. A null
			// lastBackupData is stored with ACTIVE.
			dbFacade.changeDevAspectState(controllerState.logPrefix, session, controller, new DevAspectStateDelta[] { new DataDelta(DevAspect.LAST_DB_BACKUP, lastBackupData), new ActivityStateDelta(DevAspect.LAST_DB_BACKUP, lastBackupActivityState) });

			DbFacade.flushAndCommit(session);
		} finally {
			dbFacade.closeSession(session);
		}
	}

	//sync download functions

	static boolean anyConflict(@NonNull Set<PushFileState> pushFiles, @NonNull PushFileState pushFileState) throws Exception {
		for (PushFileState existing : pushFiles) {
			if (conflict(pushFileState, existing)) {
				logger.warn("Conflicting: " + pushFileState + " existing: " + existing);
				return true;
			}
		}
		return false;
	}

	/**
	 * When exactly one devRef is null the two never conflict.
	 */
	static boolean conflict(@NonNull PushFileState a, @NonNull PushFileState b) {
		// category must match
		if (a.category != b.category)
			return false;

		// if both devRefs are null they conflict
		if (a.devRef == null && b.devRef == null)
			return true;

		// otherwise both devRefs must refer to the same dev
		if (a.devRef != null && b.devRef != null) {
			if (NullSafe.equals(a.devRef.getUnid(), b.devRef.getUnid()))
				return true;
		}

		return false;
	}

	//////////////////////////////////////////////////////////////////////////
	//Software updates
	//////////////////////////////////////////////////////////////////////////
	static final AtomicLong nextSoftwareUpdateUniqueValue = new AtomicLong(1L);

	/**
	 * Generate a unique destFilename from the source src given
	 * returns _[value]_[src] for uniqueness (value being a running counter)
	 *
	 * @param src source filename
	 * @return _[uniqueness-value]_[src]
	 */
	@NonNull
	static String generateUniqueSoftwareUpdateDestFilename(@NonNull String src) {
		// The counter starts at 1 and is shared by all instances, e.g. the first call with
		// "fw.bin" gives "_1_fw.bin".
		return "_" + nextSoftwareUpdateUniqueValue.getAndIncrement() + "_" + src;
	}

	/**
	 * Checks whether the filename starts with an underscore and contains a second underscore,
	 * as produced by {@link #generateUniqueSoftwareUpdateDestFilename(String)}.
	 *
	 * @param src filename
	 * @return true if the prefix is present
	 */
	static boolean hasUniqueSoftwareUpdateDestFilenamePrefix(@NonNull String src) {
		// Any name starting with "_" that has another "_" after it counts, e.g. "__x" (second
		// underscore at index 1) is true and "_x" is false.
		if (!src.startsWith("_"))
			return false;

		int index = src.indexOf('_', 1);
		if (index < 0)
			return false;

		return true;
	}

	/**
	 * Removes everything up to and including the second underscore from a filename that
	 * starts with an underscore; otherwise returns the filename unchanged.
	 *
	 * @param src filename
	 * @return filename without the unique prefix
	 */
	static String removeUniqueSoftwareUpdateDestFilenamePrefix(@NonNull String src) {
		if (!src.startsWith("_"))
			return src;

		int index = src.indexOf('_', 1);
		if (index < 0)
			return src;

		// "_1_fw.bin" becomes "fw.bin". Only the first such prefix is removed, so "_1__2_a"
		// becomes "_2_a".
		return src.substring(index + 1);
	}

	/**
	 * Returns true if the db metadata key contains "password" (case-insensitive),
	 * meaning its value is to be hidden.
	 */
	static boolean censorDbMetadata(@CheckForNull String key) {
		if (key == null)
			return false;
		// Matching is by substring, so "dbPassword" and "PASSWORD_HASH" both give true.
		return key.toLowerCase().contains("password");
	}
}
