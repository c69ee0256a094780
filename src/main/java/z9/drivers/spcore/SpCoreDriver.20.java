package z9.drivers.spcore;
import edu.umd.cs.findbugs.annotations.NonNull;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.GuardedBy;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.Session;
import z9.config.SpCoreDriverConfig;
import z9.db.DbFacade;
import z9.db.EvtBuilder;
import z9.db.SessionHolder;
import z9.drivers.DriverBase;
import z9.drivers.RoundRobinScheduledExecutorService;
import z9.drivers.UnconvertableDomainObjectException;
import z9.drivers.spcore.ledger.LedgerChainVerify;
import z9.obfuscation.Obfuscate;
import z9.om.cred.Cred;
import z9.om.credholder.CredHolder;
import z9.om.dev.Dev;
import z9.om.dev.DevType;
import z9.om.directive.DirectiveEvaluation;
import z9.om.evt.Evt;
import z9.om.evt.EvtCredRef;
import z9.om.sync.SyncObjType;
import z9.spcore.proto.SpCoreProto;
import z9.spcore.proto.SpCoreProtoData;
import z9.util.Logging;
import z9.util.NullSafe;

@Obfuscate
public class SpCoreDriver extends DriverBase {
    private static final Logger logger = LogManager.getLogger("z9.drivers.spcore.Z9OpenDriver");

    private SpCoreDriverConfig driverConfig;
    private RoundRobinScheduledExecutorService executor;

    /**
     * The embedded MQTT broker which the controllers connect to.
     */
    private EmbeddedSpCoreMqttBroker mqttBroker;

    /**
     * Per-driver test hooks for the SP Core driver. Returned via {@link #getTestHooks()}.
     */
    private final SpCoreDriverTestHooks testHooks = new SpCoreDriverTestHooks();

    @GuardedBy("controllerStates")
    private final List<ControllerState> controllerStates = new ArrayList<>();

    /**
     * Saves the Evts and DirectiveEvaluations of an inbound batch, processes its chain records
     * and queues the EVT_CONTROL reply to be sent after the transaction commits.
     */
    private void onEvt(@NonNull ControllerState controllerState, @NonNull SpCoreProto.SpCoreMessage in, @NonNull SessionHolder sessionHolder, @NonNull List<Runnable> afterCommit) {
        // The early return queues no EVT_CONTROL reply, so this batch is neither acknowledged nor
        // followed by a request for the next one.
        if (controllerState.syncConfig == null || !controllerState.syncConfig.uploadEvt) {
            // Evt upload is not enabled for this controller
            return;
        }
        int evtCount = in.getEvtCount();
        if (logger.isTraceEnabled()) {
            logger.trace(controllerState.logPrefix + "onEvt: evtCount=" + evtCount);
        }
        // Every UNID goes into the consume list before conversion, so Evts skipped as unmapped,
        // filtered out, failing conversion or found to be duplicates are still consumed when
        // consumeEvt is set.
        List<Long> toConsume = new ArrayList<>();
        Session session = sessionHolder.getOrOpenSession();
        // Evts saved from this batch, handed to the backup upload
        List<Evt> savedEvts = new ArrayList<>();
        // A null upload flag counts as false.
        boolean upload = NullSafe.equals(controllerState.upload, true);
        // The resolver exists only in upload mode; fromEvt receives null otherwise.
        Upload_ObjRefResolver upload_objRefResolver = upload ? new Upload_ObjRefResolver(controllerState, session) : null;
        for (int i = 0; i < evtCount; i++) {
            SpCoreProtoData.Evt e = in.getEvt(i);
            if (logger.isTraceEnabled()) {
                logger.trace(controllerState.logPrefix + "onEvt: unid=" + e.getUnid());
            }
            toConsume.add(e.getUnid());
            EvtBuilder b = new EvtBuilder();
            // Both the device and the controller ref start as this controller. fromEvt may replace
            // them with refs from the message.
            b.evtDevRef(controllerState.evtDevRef);
            b.evtControllerRef(controllerState.evtDevRef);
            b.evtAccountRef(controllerState.evtAccountRef);
            b.evtPartitionRef(controllerState.evtPartitionRef);
            if (logger.isDebugEnabled()) {
                logger.debug(controllerState.logPrefix + String.format("onEvt: evtCode=%s%s hasEvtDevRef=%s evtDevRef.hasUnid=%s evtDevRef.unid=%s", e.getEvtCode(),
                        e.getEvtSubCodePresenceCase() != SpCoreProtoData.Evt.EvtSubCodePresenceCase.EVTSUBCODE ? "" : " evtSubCode=" + e.getEvtSubCode(),
                        e.hasEvtDevRef(),
                        e.hasEvtDevRef() ? e.getEvtDevRef().getUnidPresenceCase() == SpCoreProtoData.EvtDevRef.UnidPresenceCase.UNID : "N/A",
                        e.hasEvtDevRef() ? e.getEvtDevRef().getUnidPresenceCase() == SpCoreProtoData.EvtDevRef.UnidPresenceCase.UNID ? e.getEvtDevRef().getUnid() : "N/A" : "N/A"));
            }
            try {
                // false means the Evt has no mapping. It is skipped but stays in the consume list.
                if (!Domain2SpCore.fromEvt(e, b, upload_objRefResolver, upload, controllerState.logPrefix)) {
                    logger.info(controllerState.logPrefix + "Skipping unmapped Evt " + e.getUnid());
                    continue;
                }
                if (e.hasSeqNo()) {
                    b.seqno(e.getSeqNo());
                }
                // In upload mode, only Evts with no device type or with an IO_CONTROLLER or DOOR
                // device are kept.
                if (upload) {
                    DevType devType = b.getEvt().getEvtDevRef() != null ? b.getEvt().getEvtDevRef().getDevType() : null;
                    if (devType != null
                            && devType != DevType.IO_CONTROLLER
                            && devType != DevType.DOOR) {
                        logger.info(controllerState.logPrefix + "Skipping Evt for " + b.getEvt().getEvtDevRef());
                        continue;
                    }
                }
                // Refs pointing at the controller itself get the controller's full ref.
                if (b.getEvt().getEvtDevRef() != null && b.getEvt().getEvtDevRef().getUnid() != null && NullSafe.equals(b.getEvt().getEvtDevRef().getUnid(), controllerState.evtDevRef.getUnid())) {
                    b.evtDevRef(controllerState.evtDevRef); // Controller itself
                }
                if (b.getEvt().getEvtControllerRef() != null && b.getEvt().getEvtControllerRef().getUnid() != null && NullSafe.equals(b.getEvt().getEvtControllerRef().getUnid(), controllerState.evtDevRef.getUnid())) {
                    b.evtControllerRef(controllerState.evtDevRef); // controller itself
                }
                if (upload) {
                    // Keep the ref UNIDs of the downloaded Cred and CredHolder types.
                    Domain2SpCore.preserveDownloadedRefUnids(
                            b,
                            e,
                            controllerState.syncConfig.downloadTypes.allSet.contains(SyncObjType.CRED),
                            controllerState.syncConfig.downloadTypes.allSet.contains(SyncObjType.CRED_HOLDER));
                }
                if (!upload) {
                    // Trust device UNIDs but not names: fill in name from DB when UNID present but name absent.
                    // ----------------------------------------------------------------------------
                    // Dev ref (device)
                    // ----------------------------------------------------------------------------
                    if (b.getEvt().getEvtDevRef() != null
                            && b.getEvt().getEvtDevRef().getUnid() != null
                            && b.getEvt().getEvtDevRef().getName() == null) {
                        Dev dev = session.get(Dev.class, b.getEvt().getEvtDevRef().getUnid());
                        // The account check keeps a Dev with the same UNID from another account
                        // off the Evt.
                        if (dev != null && DbFacade.accountsMatch(dev, controllerState.evtAccountRef)) {
                            b.dev(dev);
                        }
                    }

                    // ----------------------------------------------------------------------------
                    // Loc ref
                    // ----------------------------------------------------------------------------
                    if (!controllerState.syncConfig.downloadTypes.allSet.contains(SyncObjType.LOC) && b.getEvt().getEvtDevRef() != null && b.getEvt().getEvtDevRef().getUnid() != null) {
                        Dev local = dbFacade.findByEvtDevRef(session, b.getEvt().getEvtDevRef());
                        if (local != null) {
                            b.evtLocRef(DbFacade.buildEvtLocRef(local));
                        }
                    }

                    // ----------------------------------------------------------------------------
                    // Credential and credHolder ref resolution
                    // ----------------------------------------------------------------------------
                    boolean needsDbEnrichment = evtNeedsDbEnrichment(driverConfig);
                    // When enrichment is off, a Cred is only looked up to fill in the CredHolder,
                    // and only when CredHolders are not downloaded.
                    if (needsDbEnrichment) {
                        // Fetch cred and credHolder from DB, discarding anything that doesn't belong to this controller's account.
                        Cred cred = null;

                        if (b.getEvt().getEvtCredRef() != null && b.getEvt().getEvtCredRef().getUnid() != null) {
                            cred = session.get(Cred.class, b.getEvt().getEvtCredRef().getUnid());
                            // A Cred from another account is dropped and its UNID is cleared on
                            // the Evt, so the saved Evt does not point at it.
                            if (cred != null && !DbFacade.accountsMatch(cred, controllerState.evtAccountRef)) {
                                logger.warn(controllerState.logPrefix + "onEvt: Ignoring Cred not belonging to " + controllerState.evtAccountRef + ": " + Logging.toRefString(cred));
                                b.getEvt().getEvtCredRef().setUnid(null);
                                cred = null;
                            }
                            if (cred != null) {
                                // Rebuild EvtCredRef from the DB credential, keeping the device's format fields.
                                EvtCredRef evtCredRef = new EvtCredRef(cred);
                                BigInteger credNum = b.getEvt().getEvtCredRef().getCredNum();
                                Integer facilityCode = b.getEvt().getEvtCredRef().getFacilityCode();
                                BigInteger issueCode = b.getEvt().getEvtCredRef().getIssueCode();
                                evtCredRef.setCredNum(credNum);
                                evtCredRef.setFacilityCode(facilityCode);
                                evtCredRef.setIssueCode(issueCode);
                                b.evtCredRef(evtCredRef);
                            }
                        } else if (b.getEvt().getEvtCredRef() != null && b.getEvt().getEvtCredRef().getCredNum() != null) {
                            // UNID is absent - look up via DB using the identifying fields
                            cred = resolveCredByCredNum(session, controllerState, b.getEvt().getEvtCredRef());
                            if (cred != null) {
                                EvtCredRef evtCredRef = new EvtCredRef(cred);
                                evtCredRef.setCredNum(b.getEvt().getEvtCredRef().getCredNum());
                                evtCredRef.setFacilityCode(b.getEvt().getEvtCredRef().getFacilityCode());
                                evtCredRef.setIssueCode(b.getEvt().getEvtCredRef().getIssueCode());
                                b.evtCredRef(evtCredRef);
                            }
                        }
                        // When CredHolders are not downloaded, the holder comes from the resolved
                        // Cred. Otherwise it comes from the Evt's own CredHolder ref, with the
                        // same account check as for Creds.
                        if (!controllerState.syncConfig.downloadTypes.allSet.contains(SyncObjType.CRED_HOLDER)) {
                            if (cred != null && cred.getCredHolder() != null) {
                                b.credHolder(cred.getCredHolder());
                            }
                        } else if (b.getEvt().getEvtCredHolderRef() != null && b.getEvt().getEvtCredHolderRef().getUnid() != null) {
                            CredHolder credHolder = session.get(CredHolder.class, b.getEvt().getEvtCredHolderRef().getUnid());
                            if (credHolder != null) {
                                if (!DbFacade.accountsMatch(credHolder, controllerState.evtAccountRef)) {
                                    logger.warn(controllerState.logPrefix + "onEvt: Ignoring CredHolder not belonging to " + controllerState.evtAccountRef + ": " + Logging.toRefString(credHolder));
                                    // Clearing the UNID keeps the foreign CredHolder out of the
                                    // saved Evt.
                                    b.getEvt().getEvtCredHolderRef().setUnid(null);
                                } else {
                                    b.credHolder(credHolder);
                                }
                            }
                        }
                    } else {
                        // Without DB enrichment, only fill in the CredHolder from the Cred when CredHolders are not downloaded.
                        if (!controllerState.syncConfig.downloadTypes.allSet.contains(SyncObjType.CRED_HOLDER)) {
                            // Without enrichment the Evt's Cred ref is left as received. Only the
                            // CredHolder is filled in.
                            Cred cred = null;
                            if (b.getEvt().getEvtCredRef() != null && b.getEvt().getEvtCredRef().getUnid() != null) {
                                cred = session.get(Cred.class, b.getEvt().getEvtCredRef().getUnid());
                                if (cred != null && cred.getCredHolder() != null && DbFacade.accountsMatch(cred, controllerState.evtAccountRef)) {
                                    b.credHolder(cred.getCredHolder());
                                }
                            } else if (b.getEvt().getEvtCredRef() != null && b.getEvt().getEvtCredRef().getCredNum() != null) {
                                cred = resolveCredByCredNum(session, controllerState, b.getEvt().getEvtCredRef());
                                if (cred != null && cred.getCredHolder() != null) {
                                    b.credHolder(cred.getCredHolder());
                                }
                            }
                        }
                    }
                }
            } catch (UnconvertableDomainObjectException ex) {
                logger.warn(controllerState.logPrefix + "onEvt: " + ex); // No need for stack trace
                continue;
            } catch (Exception ex) {
                logger.error(controllerState.logPrefix + "onEvt: " + ex, ex);
                continue;
            }
            // Strip the unique destination filename prefix from software update data.
            switch (b.getEvt().getEvtCode()) {
                case SOFTWARE_UPDATE:
                case SOFTWARE_UPDATE_FAILED:
                    // Data is only rewritten when it is non-null and carries the prefix.
                    if (b.getEvt().getData() != null  && hasUniqueSoftwareUpdateDestFilenamePrefix(b.getEvt().getData())) {
                        b.getEvt().setData(removeUniqueSoftwareUpdateDestFilenamePrefix(b.getEvt().getData()));
                    }
                    break;
            }
            // Save it
            try {
                boolean isDuplicate = false;
                // Duplicate checking ends at the first Evt with no match. From then on, every Evt
                // of this and later batches for this controller is saved without a lookup.
                if (controllerState.checkDuplicateEvts) {
                    Evt duplicateOfEvt = DbFacade.findDuplicateEvt(session, b.getEvt());
                    if (duplicateOfEvt != null) {
                        isDuplicate = true;
                        logger.info(controllerState.logPrefix + "Duplicate Evt (skipping):  " + Logging.evtToString(b.getEvt()));
                        logger.info(controllerState.logPrefix + "Duplicate of existing Evt: " + Logging.evtToString(duplicateOfEvt));
                    } else {
                        // if no duplicate found for it, then set checkDuplicateEvts to false
                        logger.info(controllerState.logPrefix + "no duplicate found for Evt, setting checkDuplicateEvts to false: " + Logging.evtToString(b.getEvt()));
                        controllerState.checkDuplicateEvts = false;
                    }
                }

                // Duplicates are not saved and so never reach the backup upload.
                if (!isDuplicate) {
                    Evt evt = dbFacade.saveEvt(controllerState.logPrefix, session, b);
                    savedEvts.add(evt);
                }
            } catch (Exception ex) {
                logger.warn(controllerState.logPrefix + "Offending Evt: " + Logging.evtToString(b.getEvt()));
                // A save failure propagates out of onEvt, so the afterCommit reply is never queued
                // and no consume or next-batch request reaches the controller for this batch.
                throw ex;
            }
        }

        // ----------------------------------------------------------------------------
        // Directive evaluations: persist any DirectiveEvaluation records sent with this batch.
        // ----------------------------------------------------------------------------
        int directiveEvaluationCount = in.getDirectiveEvaluationCount();
        // A DirectiveEvaluation that fails to convert or save is logged and skipped. A null result
        // from the conversion is skipped without a log.
        if (directiveEvaluationCount > 0) {
            if (logger.isTraceEnabled()) {
                logger.trace(controllerState.logPrefix + "onEvt: directiveEvaluationCount=" + directiveEvaluationCount);
            }
            for (int i = 0; i < directiveEvaluationCount; i++) {
                try {
                    DirectiveEvaluation j = Domain2SpCore.fromDirectiveEvaluation(in.getDirectiveEvaluation(i), session, controllerState.logPrefix);
                    if (j != null) {
                        session.save(j);
                        if (logger.isDebugEnabled()) {
                            logger.debug(controllerState.logPrefix + "onEvt: saved DirectiveEvaluation unid=" + j.getUnid());
                        }
                    }
                } catch (Exception ex) {
                    logger.warn(controllerState.logPrefix + "onEvt: failed to persist DirectiveEvaluation index=" + i + ": " + ex, ex);
                }
            }
        }

        // ----------------------------------------------------------------------------
        // Hash chain verify (cache + reconcile).
        // ----------------------------------------------------------------------------
        cacheLedgerPristineContentHashes(controllerState, in);
        // Chain records are processed even when every Evt of the batch was skipped.
        onChainRecords(controllerState, in, session);

        // Acknowledge the batch, consume its Evts if configured, and ask for the next batch.
        SpCoreProto.SpCoreMessage.Builder out = SpCoreProto.SpCoreMessage.newBuilder();
        out.setType(SpCoreProto.SpCoreMessage.Type.EVT_CONTROL);
        SpCoreProto.EvtControl.Builder evtControl = SpCoreProto.EvtControl.newBuilder();
        evtControl.setEvtFlowControl(SpCoreProto.EvtFlowControl.EvtFlowControl_SEND_ONE_BATCH);
        // With consumeEvt off, no UNIDs are sent, so the controller keeps the Evts.
        if (controllerState.syncConfig.consumeEvt) {
            for (long consume : toConsume) {
                evtControl.addConsumeEvt(consume);
            }
        } else {
            if (logger.isTraceEnabled()) {
                logger.trace(controllerState.logPrefix + "consumeEvt=false");
            }
        }
        out.setEvtControl(evtControl);

        // Upload backups.
        if (controllerState.syncConfig.uploadBackups) {
            // Only Evts saved in this batch are backed up.
            onEvts_BACKUP(controllerState, session, savedEvts);
        }

        // The reply is queued only after the DB transaction has committed.
        afterCommit.add(() -> {
            // outgoingMessages is guarded by the ControllerState monitor.
            synchronized (controllerState) {
                controllerState.outgoingMessages.add(out);
            }
            scheduleNextControllerStateRunnable_Unconditionally(controllerState, "onEvt");
        });
    }

    /**
     * Caches the content hashes of the pristine inbound Evts and DirectiveEvaluations by UUID
     * so that chain records can be verified against them. Only done for controllers with an
     * enrolled ledger public key.
     */
    private void cacheLedgerPristineContentHashes(@NonNull ControllerState controllerState, @NonNull SpCoreProto.SpCoreMessage in) {
        // Controllers without an enrolled ledger key get no hash cache.
        if (controllerState.identification == null || !controllerState.identification.hasLedgerPublicKeyPem()) {
            return; // controller did not enroll for the ledger
        }
        for (int i = 0; i < in.getEvtCount(); i++) {
            SpCoreProtoData.Evt e = in.getEvt(i);
            if (e.hasUuid()) {
                // A UUID seen again replaces the earlier hash.
                controllerState.ledgerPristineContentHashByUuid.put(e.getUuid(), LedgerChainVerify.contentHashHex(e));
            }
        }
        for (int i = 0; i < in.getDirectiveEvaluationCount(); i++) {
            SpCoreProtoData.DirectiveEvaluation de = in.getDirectiveEvaluation(i);
            if (de.hasUuid()) {
                controllerState.ledgerPristineContentHashByUuid.put(de.getUuid(), LedgerChainVerify.contentHashHex(de));
            }
        }
    }

    /**
     * Passes each chain record of {@code in} to {@code processChainRecord}, together with the
     * batch's Evts and DirectiveEvaluations indexed by UUID.
     */
    private void onChainRecords(@NonNull ControllerState controllerState,
                                @NonNull SpCoreProto.SpCoreMessage in,
                                @NonNull Session session) {
        int chainRecordCount = in.getChainRecordCount();
        // A batch with no chain records skips building the UUID indexes.
        if (chainRecordCount == 0) {
            return;
        }
        if (logger.isTraceEnabled()) {
            logger.trace(controllerState.logPrefix + "onChainRecords: chainRecordCount=" + chainRecordCount);
        }
        // Index incoming messages by UUID so chain records can reconcile against them in O(1).
        Map<String, SpCoreProtoData.Evt> evtByUuid = new HashMap<>();
        for (int i = 0; i < in.getEvtCount(); i++) {
            SpCoreProtoData.Evt e = in.getEvt(i);
            if (e.hasUuid()) {
                // When a UUID repeats within a batch, the last message wins.
                evtByUuid.put(e.getUuid(), e);
            }
        }
        Map<String, SpCoreProtoData.DirectiveEvaluation> directiveEvalByUuid = new HashMap<>();
        for (int i = 0; i < in.getDirectiveEvaluationCount(); i++) {
            SpCoreProtoData.DirectiveEvaluation de = in.getDirectiveEvaluation(i);
            if (de.hasUuid()) {
                directiveEvalByUuid.put(de.getUuid(), de);
            }
        }
        for (int j = 0; j < chainRecordCount; j++) {
            SpCoreProtoData.ChainRecord record = in.getChainRecord(j);
            try {
                processChainRecord(controllerState, session, record, evtByUuid, directiveEvalByUuid);
            } catch (Exception ex) {
                // One bad record must not discard the rest of the inbound batch; log and continue.
                logger.error(controllerState.logPrefix + "onChainRecords: failed to process ChainRecord recordUuid="
                        + (record.hasRecordUuid() ? record.getRecordUuid() : "?") + ": " + ex, ex);
            }
        }
    }

    /**
     * Returns the test-hooks object of this driver instance.
     */
    @NonNull
    public SpCoreDriverTestHooks getTestHooks() {
        return testHooks;
    }

    /**
     * Disconnects the MQTT client with the given clientId at the embedded broker.
     * Returns {@code false} if the broker is not running or the client was not disconnected.
     */
    public boolean disconnectMqttClientForTest(@NonNull String clientId) {
        // The field is read once so the null check and the call use the same broker.
        EmbeddedSpCoreMqttBroker broker = mqttBroker;
        return broker != null && broker.disconnectClient(clientId);
    }

    // ----------------------------------------------------------------------------
    // Scheduled-executor interface
    // ----------------------------------------------------------------------------

    /**
     * Returns the name of the thread backing the {@code null}-key round-robin slot
     * of {@link #executor}.
     */
    @NonNull
    public String getNullDevUnidThreadNameForTest() {
        return executor.getNullDevUnidThreadName();
    }

    /**
     * Test-only entry point that runs {@link #onChainRecords} for the sole controller with an
     * enrolled ledger public key.
     */
    public void onChainRecordsForTest(@NonNull SpCoreProto.SpCoreMessage in, @NonNull Session session) {
        onChainRecords(soleEnrolledLedgerControllerStateForTest(), in, session);
    }

    /** Test-only accessor for {@link ControllerState#ledgerExpectedChainIndex} on the sole enrolled controller. */
    public long getLedgerExpectedChainIndexForTest() {
        return soleEnrolledLedgerControllerStateForTest().ledgerExpectedChainIndex;
    }

    /** Test-only accessor for {@link ControllerState#ledgerExpectedPrevHash} on the sole enrolled controller. */
    public String getLedgerExpectedPrevHashForTest() {
        return soleEnrolledLedgerControllerStateForTest().ledgerExpectedPrevHash;
    }

    /**
     * The first enrolled controller in list order is returned.
     */
    private ControllerState soleEnrolledLedgerControllerStateForTest() {
        // The lock covers only the search; the returned state is used after it is released.
        synchronized (controllerStates) {
            for (ControllerState cs : controllerStates) {
                if (cs.identification != null && cs.identification.hasLedgerPublicKeyPem()) {
                    return cs;
                }
            }
        }
        // No controller with a ledger public key is registered.
        throw new IllegalStateException("soleEnrolledLedgerControllerStateForTest: no live ControllerState with an enrolled ledger public key");
    }

}
