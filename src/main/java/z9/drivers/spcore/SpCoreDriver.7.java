package z9.drivers.spcore;

import java.util.ArrayList;
import java.util.List;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.Session;
import z9.config.SpCoreDriverConfig;
import z9.db.DbFacade;
import z9.db.SessionHolder;
import z9.drivers.DriverBase;
import z9.drivers.diagnostics.DiagnosticsDriver;
import z9.license.LicenseException;
import z9.obfuscation.Obfuscate;
import z9.om.sync.SyncObjType;
import z9.spcore.proto.SpCoreProto;
import z9.util.NullSafe;

@Obfuscate
public class SpCoreDriver extends DriverBase {

	private static final Logger logger = LogManager.getLogger("z9.drivers.spcore.Z9OpenDriver");

    private SpCoreDriverConfig driverConfig;

    /*
     * Counters for the work done by controller-state runnable passes.
     */
    private final SpCoreDriverSyncPassStats syncPassStats = new SpCoreDriverSyncPassStats();

    private volatile boolean stopping = false;

    /*
     * Per-controller pump: handles one queued incoming message, then the controller's
     * pending delete, download, upload, file, stream, upgrade and backup work, and
     * reschedules itself while work remains.
     */
    private class ControllerStateRunnable implements Runnable {
        private final ControllerState controllerState;
        /**
         * May be null, meaning no unid was known at submit time.
         */
        private final Integer controllerUnidAtSubmitTime;

        ControllerStateRunnable(ControllerState controllerState, Integer controllerUnidAtSubmitTime) {
            this.controllerState = controllerState;
            this.controllerUnidAtSubmitTime = controllerUnidAtSubmitTime;
        }

        @Override
        public void run() {
            // The queued flag is cleared on entry, ahead of every early return, so it never stays
            // set once a pass has started, even when the pass does nothing.
            controllerState.controllerStateRunnableQueued.set(false);
            syncPassStats.controllerStateRunnableRuns.incrementAndGet();

            if (controllerState.stopping) {
                return;
            }

            // The runnable carries the unid known when it was submitted. If
            // controllerUnidForExecutor now reports a different one, this pass does no work and is
            // resubmitted under the current unid. NullSafe.equals treats null on both sides as
            // equal, so a controller with no unid yet is not bounced.
            if (!NullSafe.equals(controllerUnidAtSubmitTime, controllerUnidForExecutor(controllerState))) {
                if (logger.isDebugEnabled()) {
                    logger.debug(controllerState.logPrefix+"ControllerStateRunnable for ControllerState with updated unid, reschduling under updated/known unid " + controllerUnidForExecutor(controllerState));
                }
                scheduleNextControllerStateRunnable_Unconditionally(controllerState, "reschedule (updated/known unid)");
                return;
            }

            long start = System.currentTimeMillis();
            List<String> tasksPerformed = new ArrayList<>();
            // The default is 20 seconds when unset, giving a 20000 ms threshold. The conversion is
            // done in int arithmetic.
            int longProcessingWarningSecs = (driverConfig.getLongProcessingWarningSecs() != null ? driverConfig.getLongProcessingWarningSecs() : 20);
            int longProcessingWarningMillis = longProcessingWarningSecs * 1000;
            try {
                Long messageMillis = null;
                boolean reschedule = false;
                if (logger.isTraceEnabled()) {
                    logger.trace(controllerState.logPrefix+"ControllerStateRunnable.run");
                }
                // Everything below runs under the controllerState monitor. The incomingMessages
                // and pending* collections take their own locks only while it is held, always
                // controllerState first, then the collection. Keep that nesting order in new code.
                synchronized (controllerState) {
                    // The elapsed time includes any wait for the monitor, so a warning here points
                    // at lock contention rather than at work done in this pass.
                    long elapsedSoFar = (System.currentTimeMillis() - start);
                    if (elapsedSoFar > longProcessingWarningMillis) {
                        logger.warn(controllerState.logPrefix+"ControllerStateRunnable.run (thru acquire lock on controllerState) took: " + elapsedSoFar + "ms, thread=" + Thread.currentThread().getName() + ", controllerUnidAtSubmitTime=" + controllerUnidAtSubmitTime);
                    }

                    SpCoreProto.SpCoreMessage message;
                    synchronized (controllerState.incomingMessages) {
                        elapsedSoFar = (System.currentTimeMillis() - start);
                        if (elapsedSoFar > longProcessingWarningMillis) {
                            logger.warn(controllerState.logPrefix+"ControllerStateRunnable.run (thru acquire lock on controllerState.incomingMessages) took: " + elapsedSoFar + "ms, thread=" + Thread.currentThread().getName() + ", controllerUnidAtSubmitTime=" + controllerUnidAtSubmitTime);
                        }

                        /*
                         * Take one queued message per pass; reschedule if more remain.
                         */
                        if (!controllerState.incomingMessages.isEmpty()) {
                            // The message and its received time leave together, so
                            // incomingMessageReceivedMillis does not keep entries for messages
                            // already taken. messageMillis is null if no time was recorded.
                            message = controllerState.incomingMessages.remove(0);
                            messageMillis = controllerState.incomingMessageReceivedMillis.remove(message);
                            // Only one message is handled per pass. The remaining ones are left
                            // for follow-up passes, so the other pending work below still runs
                            // between messages.
                            if (!controllerState.incomingMessages.isEmpty()) {
                                reschedule = true;
                            }
                        }
                        else {
                            message = null;
                        }
                    }

                    // When the identification is routed, the message is not passed to
                    // processIncomingMessage, and another pass is requested.
                    if (message != null && routeIdentificationToControllerThread(controllerState, message, messageMillis)) {
                        tasksPerformed.add("routeIdentificationToControllerThread unverifiedControllerUnidFromIdentification=" + controllerState.unverifiedControllerUnidFromIdentification);
                        reschedule = true;
                    }
                    else if (message != null) {
                        SpCoreProto.SpCoreMessage.Type messageType = message.getType();
                        tasksPerformed.add("messageType=" + messageType);
                        processIncomingMessage(controllerState, message, messageMillis);

                        elapsedSoFar = (System.currentTimeMillis() - start);
                        if (elapsedSoFar > longProcessingWarningMillis) {
                            logger.warn(controllerState.logPrefix+"ControllerStateRunnable.run (thru handle Message) took: " + elapsedSoFar + "ms, thread=" + Thread.currentThread().getName() + ", controllerUnidAtSubmitTime=" + controllerUnidAtSubmitTime);
                        }
                    }

                    // The unid is checked again after the message is handled, because handling it
                    // can change which unid applies. On a change, all pending work is skipped and
                    // left in place for the pass resubmitted under the new unid.
                    if (!NullSafe.equals(controllerUnidAtSubmitTime, controllerUnidForExecutor(controllerState))) {
                        tasksPerformed.add("handOffToControllerThread");
                        reschedule = true;
                    }
                    else {

                        // sendGetTime is cleared on both branches. When neither setTime nor
                        // setTimeZone is configured, the request is dropped, not kept for later.
                        if (controllerState.sendGetTime && (controllerState.syncConfig.setTime || controllerState.syncConfig.setTimeZone)) {
                            tasksPerformed.add("sendGetTime");
                            writeGetTimeReq(controllerState);
                            controllerState.sendGetTime = false;

                            scheduleGetTimeRunnable(controllerState);
                        }
                        else if (controllerState.sendGetTime) {
                            controllerState.sendGetTime = false;
                        }

                        if (!controllerState.deleteAll.isEmpty()) {
                            tasksPerformed.add("writeDeleteAll");
                            if (logger.isDebugEnabled()) {
                                logger.debug(controllerState.logPrefix+"ControllerStateRunnable.run: deleteAll="+controllerState.deleteAll.size());
                            }
                            // Batching rule, repeated for every selector set below: the noMax
                            // types that are present go out in one call, then each withMax type
                            // present gets its own single-type call, in config order. The set is
                            // then cleared whole, so a type in neither list is discarded without
                            // being written.
                            writeDeleteAll(controllerState, intersection(controllerState.syncConfig.downloadTypes.noMax, controllerState.deleteAll));
                            for (SyncObjType syncObjType : controllerState.syncConfig.downloadTypes.withMax) {
                                if (controllerState.deleteAll.contains(syncObjType)) {
                                    writeDeleteAll(controllerState, new SyncObjType[] {syncObjType});
                                }
                            }
                            controllerState.deleteAll.clear();
                        }

                        if (!controllerState.deleteSelective.isEmpty()) {
                            boolean anyPendingDbQueries;
                            synchronized (controllerState.pendingDbQueries) {
                                anyPendingDbQueries = !controllerState.pendingDbQueries.isEmpty();
                            }
                            // While any DB query is outstanding, deleteSelective is left untouched
                            // and tried again on a later pass, so at most one query batch is in
                            // flight.
                            if (anyPendingDbQueries) {
                                if (logger.isTraceEnabled()) {
                                    logger.trace(controllerState.logPrefix+"ControllerStateRunnable.run: deleteSelective="+controllerState.deleteSelective.size()+", anyPendingDbQueries="+anyPendingDbQueries);
                                }
                                // no write
                            }
                            else {
                                if (logger.isTraceEnabled()) {
                                    logger.trace(controllerState.logPrefix+"ControllerStateRunnable.run: deleteSelective="+controllerState.deleteSelective.size()+", anyPendingDbQueries="+anyPendingDbQueries);
                                }
                                tasksPerformed.add("writeDbQueryForDeleteSelective");
                                writeDbQueryForDeleteSelective(controllerState, intersection(controllerState.syncConfig.downloadTypes.noMax, controllerState.deleteSelective), null);
                                for (SyncObjType syncObjType : controllerState.syncConfig.downloadTypes.withMax) {
                                    if (controllerState.deleteSelective.contains(syncObjType)) {
                                        writeDbQueryForDeleteSelective(controllerState, new SyncObjType[] {syncObjType}, null);
                                    }
                                }
                                controllerState.deleteSelective.clear();
                            }
                        }

                        if (!controllerState.downloadAll.isEmpty()) {
                            if (logger.isDebugEnabled()) {
                                logger.debug(controllerState.logPrefix+"ControllerStateRunnable.run: downloadAll="+controllerState.downloadAll.size());
                            }
                            // The property is read on every pass and only its presence is checked,
                            // so it takes effect without a restart.
                            final boolean USE_SINGLE_DB_CHANGE_MESSAGES = (System.getProperty("USE_SINGLE_DB_CHANGE_MESSAGES") != null);
                            if (USE_SINGLE_DB_CHANGE_MESSAGES) {
                                tasksPerformed.add("writeDownloadAll_SingleDbChangeMessages");
                                logger.info(controllerState.logPrefix+"ControllerStateRunnable.run: downloadAll=true, USE_SINGLE_DB_CHANGE_MESSAGES=true");
                                writeDownloadAll_SingleDbChangeMessages(controllerState, intersection(controllerState.syncConfig.downloadTypes.noMax, controllerState.downloadAll));
                                for (SyncObjType syncObjType : controllerState.syncConfig.downloadTypes.withMax) {
                                    if (controllerState.downloadAll.contains(syncObjType)) {
                                        writeDownloadAll_SingleDbChangeMessages(controllerState, new SyncObjType[] {syncObjType});
                                    }
                                }
                            }
                            else {
                                tasksPerformed.add("writeDownloadAll");
                                writeDownloadAll(controllerState, intersection(controllerState.syncConfig.downloadTypes.noMax, controllerState.downloadAll));
                                for (SyncObjType syncObjType : controllerState.syncConfig.downloadTypes.withMax) {
                                    if (controllerState.downloadAll.contains(syncObjType)) {
                                        writeDownloadAll(controllerState, new SyncObjType[] {syncObjType});
                                    }
                                }
                            }
                            controllerState.downloadAll.clear();
                        }

                        if (!controllerState.downloadChanges.isEmpty()) {
                            boolean anyPendingDbChanges;
                            synchronized (controllerState.pendingDbChanges) {
                                anyPendingDbChanges = !controllerState.pendingDbChanges.isEmpty();
                            }
                            // When nothing is pending but the changes are not due yet, a wake is
                            // scheduled and the selectors are kept. For example, a due-in of 500
                            // means a wake is scheduled 500 ms out. Outstanding DB changes block
                            // writing regardless of due time.
                            long downloadChangesDueInMillis = downloadChangesDueInMillis(controllerState);
                            if (!anyPendingDbChanges && downloadChangesDueInMillis > 0) {
                                tasksPerformed.add("deferDownloadChanges: "+downloadChangesDueInMillis+"ms");
                                scheduleDownloadChangesWake(controllerState, downloadChangesDueInMillis);
                            }
                            else if (!anyPendingDbChanges) {
                                if (logger.isTraceEnabled()) {
                                    logger.trace(controllerState.logPrefix+"ControllerStateRunnable.run: downloadChanges="+controllerState.downloadChanges.size()+", anyPendingDbChanges="+anyPendingDbChanges);
                                }
                                boolean recall = false;
                                syncPassStats.downloadChangesPasses.incrementAndGet();
                                tasksPerformed.add("writeDownloadChanges: "+controllerState.downloadChanges);
                                // The flag passed is true only for the combined noMax batch and
                                // false for each withMax type. Any call returning true keeps every
                                // selector for the next pass.
                                if (writeDownloadChanges(controllerState, intersection(controllerState.syncConfig.downloadTypes.noMax, controllerState.downloadChanges), true)) {
                                    recall = true;
                                }
                                for (SyncObjType syncObjType : controllerState.syncConfig.downloadTypes.withMax) {
                                    if (controllerState.downloadChanges.contains(syncObjType)) {
                                        if (writeDownloadChanges(controllerState, new SyncObjType[] {syncObjType}, false)) {
                                            recall = true;
                                        }
                                    }
                                }

                                elapsedSoFar = (System.currentTimeMillis() - start);
                                if (elapsedSoFar > longProcessingWarningMillis) {
                                    logger.warn(controllerState.logPrefix+"ControllerStateRunnable.run (thru writeDownloadChanges) took: " + elapsedSoFar + "ms, thread=" + Thread.currentThread().getName() + ", controllerUnidAtSubmitTime=" + controllerUnidAtSubmitTime);
                                }

                                // keep the selectors while any write asked to be called again
                                if (!recall) {
                                    controllerState.downloadChanges.clear();
                                }
                            }
                            else {
                                if (logger.isTraceEnabled()) {
                                    logger.trace(controllerState.logPrefix+"ControllerStateRunnable.run: downloadChanges="+controllerState.downloadChanges.size()+", anyPendingDbChanges="+anyPendingDbChanges);
                                }
                            }
                        }

                        /*
                         * Replay policy assertions once the download has drained.
                         */
                        if (controllerState.policyAssertionReplay.pending && downloadDrained(controllerState)) {
                            // pending is cleared before the push request, so a failed request is
                            // logged and not retried by later passes.
                            controllerState.policyAssertionReplay.pending = false;
                            tasksPerformed.add("replayPolicyAssertions");
                            try {
                                requestPolicyStatePush(controllerState.controllerUnid, "controller restarted or resynced");
                            }
                            catch (Exception e) {
                                logger.error(controllerState.logPrefix+"requestPolicyStatePush: "+e, e);
                            }
                        }

                        if (!controllerState.uploadAll.isEmpty()) {
                            boolean anyPendingDbQueries;
                            synchronized (controllerState.pendingDbQueries) {
                                anyPendingDbQueries = !controllerState.pendingDbQueries.isEmpty();
                            }
                            // Same gate as deleteSelective: uploadAll stays set while any DB query
                            // is outstanding.
                            if (anyPendingDbQueries) {
                                if (logger.isTraceEnabled()) {
                                    logger.trace(controllerState.logPrefix+"ControllerStateRunnable.run: uploadAll=true, anyPendingDbQueries=false");
                                }
                                // no write
                            }
                            else {
                                if (logger.isTraceEnabled()) {
                                    logger.trace(controllerState.logPrefix+"ControllerStateRunnable.run: uploadAll="+controllerState.uploadAll.size()+", anyPendingDbQueries=true");
                                }
                                tasksPerformed.add("writeDbQueryForUploadAll");
                                writeDbQueryForUploadAll(controllerState, intersection(controllerState.syncConfig.uploadTypes.noMax, controllerState.uploadAll), null);
                                for (SyncObjType syncObjType : controllerState.syncConfig.uploadTypes.withMax) {
                                    if (controllerState.uploadAll.contains(syncObjType)) {
                                        writeDbQueryForUploadAll(controllerState, new SyncObjType[] {syncObjType}, null);
                                    }
                                }
                                controllerState.uploadAll.clear();
                            }
                        }

                        /*
                         * fish around for in progress FileTransfer's that need work
                         */

                        if (!controllerState.pullFiles.isEmpty()) {
                            boolean anyPendingPullFileChunkReqs;
                            synchronized (controllerState.pendingPullFileChunkReqs) {
                                anyPendingPullFileChunkReqs = !controllerState.pendingPullFileChunkReqs.isEmpty();
                            }
                            // At most one pull chunk request is outstanding. The next is written
                            // only after the pending set empties.
                            if (!anyPendingPullFileChunkReqs) {
                                tasksPerformed.add("writePullFileChunkReq");
                                writePullFileChunkReq(controllerState);
                            }
                        }

                        if (!controllerState.pushFiles.isEmpty()) {
                            boolean anyPendingPushFileChunkReqs;
                            synchronized (controllerState.pendingPushFileChunkReqs) {
                                anyPendingPushFileChunkReqs = !controllerState.pendingPushFileChunkReqs.isEmpty();
                            }
                            if (!anyPendingPushFileChunkReqs) {
                                // Each DB-using writer gets its own SessionHolder. The commit
                                // happens only if the writer left a transaction open, and only if
                                // it returned normally. The session is closed even when the writer
                                // throws.
                                SessionHolder sessionHolder = new SessionHolder(dbFacade, true);
                                try {
                                    tasksPerformed.add("writePushFileChunkReq");
                                    writePushFileChunkReq(controllerState, sessionHolder);
                                    Session session = sessionHolder.getSession();
                                    if (session != null && DbFacade.transactionActive(session)) {
                                        DbFacade.flushAndCommit(session);
                                    }
                                }
                                finally {
                                    sessionHolder.closeSession();
                                }
                            }
                        }

                        if (!controllerState.pushStreams.isEmpty()) {
                            if (anyNeedPushStreamControl(controllerState)) {
                                tasksPerformed.add("writePushStreamControl");
                                writePushStreamControl(controllerState);
                            }
                            if (anyNeedPushStreamChunk(controllerState)) {
                                tasksPerformed.add("writePushStreamChunk");
                                writePushStreamChunk(controllerState);
                            }
                        }

                        if (!controllerState.pullStreams.isEmpty()) {
                            // Failed deliveries are reaped and flow control is updated before
                            // deciding whether a control message is needed, so that decision sees
                            // the current stream state.
                            reapFailedPullStreamDeliveries(controllerState);
                            updatePullStreamFlowControl(controllerState);
                            if (anyNeedPullStreamControl(controllerState)) {
                                tasksPerformed.add("writePullStreamControl");
                                writePullStreamControl(controllerState);
                            }
                        }

                        if (!controllerState.upgrades.isEmpty()) {
                            boolean anyPendingUpgradeReqs;
                            synchronized (controllerState.pendingUpgradeReqs) {
                                anyPendingUpgradeReqs = !controllerState.pendingUpgradeReqs.isEmpty();
                            }
                            if (!anyPendingUpgradeReqs) {
                                SessionHolder sessionHolder = new SessionHolder(dbFacade, true);
                                try {
                                    tasksPerformed.add("writeUpgradeReq");
                                    writeUpgradeReq(controllerState, sessionHolder);
                                    Session session = sessionHolder.getSession();
                                    if (session != null && DbFacade.transactionActive(session)) {
                                        DbFacade.flushAndCommit(session);
                                    }
                                }
                                finally {
                                    sessionHolder.closeSession();
                                }
                            }
                        }

                        if (!controllerState.deviceFileTransfers.isEmpty()) {
                            boolean anyPendingDeviceFileTransferReqs;
                            synchronized (controllerState.pendingDeviceFileTransferReqs) {
                                anyPendingDeviceFileTransferReqs = !controllerState.pendingDeviceFileTransferReqs.isEmpty();
                            }
                            if (!anyPendingDeviceFileTransferReqs) {
                                SessionHolder sessionHolder = new SessionHolder(dbFacade, true);
                                try {
                                    tasksPerformed.add("writeDeviceFileTransferReq");
                                    writeDeviceFileTransferReq(controllerState, sessionHolder);
                                    Session session = sessionHolder.getSession();
                                    if (session != null && DbFacade.transactionActive(session)) {
                                        DbFacade.flushAndCommit(session);
                                    }
                                }
                                finally {
                                    sessionHolder.closeSession();
                                }
                            }
                        }

                        /*
                         * Run the DB backup check when backups are uploaded and a check is due.
                         */
                        if (controllerState.syncConfig != null && controllerState.syncConfig.uploadBackups && needDbBackupCheck(controllerState, null)) {
                            tasksPerformed.add("performDbBackupCheck");
                            performDbBackupCheck(controllerState);
                        }

                        // The outgoing queue is drained completely, in order, after all writer
                        // steps. Anything queued by this point is written before the monitor is
                        // released.
                        while (!controllerState.outgoingMessages.isEmpty()) {
                            SpCoreProto.SpCoreMessage.Builder out = controllerState.outgoingMessages.remove(0);
                            tasksPerformed.add("writeMessage type="+out.getType());
                            writeMessage(controllerState, out);
                        }
                    }

                    /*
                     * If any other tasks need to execute, the shouldScheduleNextControllerStateRunnable
                     * method will take care of it.
                     */
                    if (shouldScheduleNextControllerStateRunnable(controllerState, false)) {
                        reschedule = true;
                    }
                }
                // Rescheduling happens after the controllerState monitor is released.
                if (reschedule) {
                    scheduleNextControllerStateRunnable_Unconditionally(controllerState, "reschedule");
                }
            }
            catch (ReceivedTerminateMessageException e) {
                tasksPerformed.add("failControllerState");
                failControllerState(controllerState, e);
            }
            catch (LicenseException e) {
                tasksPerformed.add("failControllerState");
                failControllerState(controllerState, e);
            }
            catch (Exception e) {
                tasksPerformed.add("failControllerState");
                failControllerState(controllerState, e);
            }
            catch (Error e) {
                // An Error also fails the controller state but is rethrown, and it is not added to
                // the task list.
                failControllerState(controllerState, e);
                throw e;
            }
            finally {
                if (logger.isTraceEnabled()) {
                    logger.trace(controllerState.logPrefix+"ControllerStateRunnable.run complete");
                }
                // The total time includes lock waits. Past the threshold, every task performed is
                // logged at warn level along with global performance stats. Otherwise the same
                // detail is logged only at trace level.
                long stop = System.currentTimeMillis();
                if (stop - start > longProcessingWarningMillis) {
                    logger.warn(controllerState.logPrefix+"ControllerStateRunnable.run (tasks="+tasksPerformed.size()+") took: " + (stop - start) + "ms, thread=" + Thread.currentThread().getName() + ", controllerUnidAtSubmitTime=" + controllerUnidAtSubmitTime);
                    for (String task : tasksPerformed) {
                        logger.warn(controllerState.logPrefix+" "+task);
                    }

                    DiagnosticsDriver.logPerformanceRelevantStats(logger, daemonGlobals);
                }
                else if (logger.isTraceEnabled()) {
                    logger.trace(controllerState.logPrefix+"ControllerStateRunnable.run (tasks="+tasksPerformed.size()+") took: " + (stop - start) + "ms, thread=" + Thread.currentThread().getName() + ", controllerUnidAtSubmitTime=" + controllerUnidAtSubmitTime);
                    logger.trace(controllerState.logPrefix+"Tasks: "+tasksPerformed.size());
                    for (String task : tasksPerformed) {
                        logger.trace(controllerState.logPrefix+" "+task);
                    }
                }
            }
        }
    }
}
