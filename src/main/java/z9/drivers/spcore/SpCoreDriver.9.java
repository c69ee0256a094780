package z9.drivers.spcore;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import javax.persistence.EntityNotFoundException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.ObjectNotFoundException;
import org.hibernate.Session;

import z9.brand.Brand;
import z9.db.DbFacade;
import z9.drivers.DriverBase;
import z9.drivers.UnconvertableDomainObjectException;
import z9.drivers.sync.SyncUpdateSpec;
import z9.obfuscation.Obfuscate;
import z9.om.sync.SyncEvt;
import z9.om.sync.SyncObjType;
import z9.spcore.proto.SpCoreProto;
import z9.util.NullSafe;

@Obfuscate
public class SpCoreDriver extends DriverBase {
    private static final Logger logger = LogManager.getLogger("z9.drivers.spcore.Z9OpenDriver");

    private final SpCoreDriverTestHooks testHooks = new SpCoreDriverTestHooks();

    /**
     * One request sent to a controller and not yet answered, stored in pendingDbChanges under
     * requestId. pendingSyncEvts is null when the three-argument constructor is used.
     */
    private static class PendingDbChange {
        public final long submittedMillis;
        public final long requestId;
        public final List<SyncUpdateSpec> syncUpdateSpecs;
        @CheckForNull
        public final List<SyncEvt> pendingSyncEvts;
        public PendingDbChange(long submittedMillis, long requestId, List<SyncUpdateSpec> syncUpdateSpecs) {
            this(submittedMillis, requestId, syncUpdateSpecs, null);
        }
        public PendingDbChange(long submittedMillis, long requestId, List<SyncUpdateSpec> syncUpdateSpecs, @CheckForNull List<SyncEvt> pendingSyncEvts) {
            this.submittedMillis = submittedMillis;
            this.requestId = requestId;
            this.syncUpdateSpecs = syncUpdateSpecs;
            this.pendingSyncEvts = pendingSyncEvts;
        }
    }

    /**
     * Only incoming challenges are judged: for outgoing this always returns false. For incoming,
     * anything short of an explicit true counts as potentially insecure, including absent
     * capabilities or a field left unset.
     */
    private static boolean isPotentiallyInsecureFirmwareVersion_IdentificationChallenge(
        @CheckForNull SpCoreProto.ProtocolCapabilities c,
        boolean outgoing
    ) {
        if (!outgoing) {
            if (c == null) {
                // If we don't have protocol capabilities, we don't know what the controller can support.
                return true;
            }
            // The presence case tells an unset field apart from one set to false; either way the
            // result is true here.
            if (c.getSupportsIdentificationChallengePresenceCase() != SpCoreProto.ProtocolCapabilities.SupportsIdentificationChallengePresenceCase.SUPPORTSIDENTIFICATIONCHALLENGE
                || !NullSafe.equals(c.getSupportsIdentificationChallenge(), true)) {
                // If the controller doesn't explicitly tell us (supportsIdentificationChallenge = true), we can't tell it to challenge us.
                return true;
            }
        }

        return false;
    }

    /**
     * This is the incoming-direction opposite of the check above: true only when the capabilities
     * are present and the field is both set and true.
     */
    private static boolean supportsIdentificationChallenge(
        @CheckForNull SpCoreProto.ProtocolCapabilities c
    ) {
        if (c == null) {
            // If we don't have protocol capabilities, we don't know what the controller can support.
            return false;
        }
        if (c.getSupportsIdentificationChallengePresenceCase() == SpCoreProto.ProtocolCapabilities.SupportsIdentificationChallengePresenceCase.SUPPORTSIDENTIFICATIONCHALLENGE
            && NullSafe.equals(c.getSupportsIdentificationChallenge(), true)) {
            return true;
        }
        return false;
    }

    /**
     * A blank or null brand on either side is treated as compatible. An upstream of Z9_SECURITY
     * accepts any downstream brand. Otherwise the two strings must match exactly, case included.
     */
    private static boolean brandsCompatible(
        @CheckForNull String upstreamBrand,
        @CheckForNull String downstreamBrand
    ) {
        if (NullSafe.isNullOrBlank(upstreamBrand) || NullSafe.isNullOrBlank(downstreamBrand)) {
            return true;
        } else if (upstreamBrand.equals(Brand.Z9_SECURITY.brandStr)) {
            return true;
        } else if (NullSafe.equals(upstreamBrand, downstreamBrand)) {
            return true;
        } else {
            return false;
        }
    }

    private void writeEvtFlowControl(@NonNull ControllerState controllerState, SpCoreProto.EvtFlowControl evtFlowControl) throws IOException {
        SpCoreProto.SpCoreMessage.Builder out = SpCoreProto.SpCoreMessage.newBuilder();
        out.setType(SpCoreProto.SpCoreMessage.Type.EVT_CONTROL);
        SpCoreProto.EvtControl.Builder evtControl = SpCoreProto.EvtControl.newBuilder();
        evtControl.setEvtFlowControl(evtFlowControl);
        out.setEvtControl(evtControl);
        writeMessage(controllerState, out);
    }

    private void writeDevStateRecordFlowControl(@NonNull ControllerState controllerState, SpCoreProto.DevStateRecordFlowControl devStateRecordFlowControl) throws IOException {
        if (logger.isTraceEnabled()) {
            logger.trace(controllerState.logPrefix + "writeDevStateRecordFlowControl: " + devStateRecordFlowControl);
        }
        SpCoreProto.SpCoreMessage.Builder out = SpCoreProto.SpCoreMessage.newBuilder();
        out.setType(SpCoreProto.SpCoreMessage.Type.DEV_STATE_RECORD_CONTROL);
        SpCoreProto.DevStateRecordControl.Builder devStateRecordControl = SpCoreProto.DevStateRecordControl.newBuilder();
        devStateRecordControl.setDevStateRecordFlowControl(devStateRecordFlowControl);
        out.setDevStateRecordControl(devStateRecordControl);
        writeMessage(controllerState, out);
    }

    /**
     * Types that cannot be converted are logged and skipped, so the message is still sent with the
     * rest. It may carry an empty type list.
     */
    private void writeDbChangeValidationControl(
        @NonNull ControllerState controllerState,
        boolean enabled,
        SyncObjType[] syncObjTypes
    ) throws IOException {
        logger.info(controllerState.logPrefix + "writeDbChangeValidationControl, enabled=" + enabled);
        SpCoreProto.SpCoreMessage.Builder out = SpCoreProto.SpCoreMessage.newBuilder();
        out.setType(SpCoreProto.SpCoreMessage.Type.DB_CHANGE_VALIDATION_CONTROL);
        SpCoreProto.DbChangeValidationControl.Builder dbChangeValidationControl = SpCoreProto.DbChangeValidationControl.newBuilder();
        dbChangeValidationControl.setEnabled(enabled);
        for (SyncObjType syncObjType : syncObjTypes) {
            try {
                dbChangeValidationControl.addSyncObjTypes(controllerState.domain2SpCore.toSyncObjType(syncObjType));
            } catch (UnconvertableDomainObjectException e) {
                logger.warn(controllerState.logPrefix + "writeDbChangeValidationControl: " + e, e);
            }
        }
        out.setDbChangeValidationControl(dbChangeValidationControl);
        writeMessage(controllerState, out);
    }

    private void writeDbChangeMonitorFlowControl(@NonNull ControllerState controllerState, SpCoreProto.DbChangeMonitorFlowControl dbChangeMonitorFlowControl) throws IOException {
        SpCoreProto.SpCoreMessage.Builder out = SpCoreProto.SpCoreMessage.newBuilder();
        out.setType(SpCoreProto.SpCoreMessage.Type.DB_CHANGE_MONITOR_CONTROL);
        SpCoreProto.DbChangeMonitorControl.Builder dbChangeMonitorControl = SpCoreProto.DbChangeMonitorControl.newBuilder();
        dbChangeMonitorControl.setDbChangeMonitorFlowControl(dbChangeMonitorFlowControl);
        out.setDbChangeMonitorControl(dbChangeMonitorControl);
        writeMessage(controllerState, out);
    }

    /**
     * The request carries only its type and has no payload.
     */
    private void writeGetTimeReq(@NonNull ControllerState controllerState) throws IOException {
        SpCoreProto.SpCoreMessage.Builder out = SpCoreProto.SpCoreMessage.newBuilder();
        out.setType(SpCoreProto.SpCoreMessage.Type.GET_TIME_REQ);
        writeMessage(controllerState, out);
    }

    /**
     * syncUpdateSpecs is never filled here, so the pending entry always carries an empty list.
     */
    @SuppressWarnings("unused")
    private void writeDeleteAll(ControllerState controllerState, @NonNull SyncObjType[] syncObjTypes) throws IOException {
        if (logger.isDebugEnabled()) logger.debug("writeDeleteAll");

        SpCoreProto.SpCoreMessage.Builder out = SpCoreProto.SpCoreMessage.newBuilder();
        out.setType(SpCoreProto.SpCoreMessage.Type.DB_CHANGE);

        SpCoreProto.DbChange.Builder dbChange = createDbChangeBuilder(controllerState);

        List<SyncUpdateSpec> syncUpdateSpecs = new ArrayList<>();

        // The session is committed and closed before anything is written, so the message is built
        // only from data that was read successfully.
        Session session = dbFacade.openSessionNoCache();
        try {
            DbFacade.beginTransactionIfNotActive(session);

            for (SyncObjType syncObjType : syncObjTypes) {
                buildDeleteAll(controllerState, session, dbChange, syncObjType.domainClass);
            }

            DbFacade.flushAndCommit(session);
        } finally {
            dbFacade.closeSession(session);
        }

        out.setDbChange(dbChange);

        writeMessage(controllerState, out);

        PendingDbChange pendingDbChange = new PendingDbChange(
            System.currentTimeMillis(),
            dbChange.getRequestId(),
            syncUpdateSpecs);
        // The entry is added only after writeMessage returns. If the write throws, nothing is
        // recorded for this requestId.
        synchronized (controllerState.pendingDbChanges) {
            if (logger.isTraceEnabled()) {
                logger.trace(controllerState.logPrefix + String.format("writeDeleteAll (requestId=%s): adding to pendingDbChanges", pendingDbChange.requestId));
            }
            controllerState.pendingDbChanges.put(pendingDbChange.requestId, pendingDbChange);
        }
    }

    /**
     * All requested types go into one DbChange message under one requestId. The pending entry is
     * recorded only after a successful write.
     */
    private void writeDownloadAll(
        ControllerState controllerState,
        @NonNull SyncObjType[] syncObjTypes
    ) throws IOException {
        if (logger.isDebugEnabled()) {
            logger.debug(controllerState.logPrefix + String.format("writeDownloadAll(%s)",
                Arrays.toString(syncObjTypes)));
        }

        SpCoreProto.SpCoreMessage.Builder out = SpCoreProto.SpCoreMessage.newBuilder();
        out.setType(SpCoreProto.SpCoreMessage.Type.DB_CHANGE);

        SpCoreProto.DbChange.Builder dbChange = createDbChangeBuilder(controllerState);

        List<SyncUpdateSpec> syncUpdateSpecs = new ArrayList<>();

        Session session = dbFacade.openSessionNoCache();
        try {
            DbFacade.beginTransactionIfNotActive(session);

            for (SyncObjType syncObjType : syncObjTypes) {
                buildDownloadAll(controllerState, session, dbChange, syncObjType.domainClass, syncUpdateSpecs);
            }

            DbFacade.flushAndCommit(session);
        } finally {
            dbFacade.closeSession(session);
        }

        out.setDbChange(dbChange);

        if (logger.isDebugEnabled()) {
            logger.debug(controllerState.logPrefix
                + String.format("writeDownloadAll(%s): %s", Arrays.toString(syncObjTypes), toLoggableString(dbChange)));
        }
        writeMessage(controllerState, out);

        PendingDbChange pendingDbChange = new PendingDbChange(
            System.currentTimeMillis(),
            dbChange.getRequestId(),
            syncUpdateSpecs);
        synchronized (controllerState.pendingDbChanges) {
            if (logger.isTraceEnabled()) {
                logger.trace(controllerState.logPrefix + String.format("writeDownloadAll (requestId=%s): adding to pendingDbChanges", pendingDbChange.requestId));
            }
            controllerState.pendingDbChanges.put(pendingDbChange.requestId, pendingDbChange);
        }
    }

    /**
     * Only counts above zero are listed, so the log line stays short and shows no record contents.
     * For example, requestId 7 with 3 creds gives "DbChange[requestId=7, credCount=3]".
     */
    private static String toLoggableString(SpCoreProto.DbChange.Builder dbChange) {
        StringBuilder b = new StringBuilder();
        b.append("DbChange[requestId=").append(dbChange.getRequestId());
        if (dbChange.getCredCount() > 0) {
            b.append(", credCount=").append(dbChange.getCredCount());
        }
        if (dbChange.getCredHolderCount() > 0) {
            b.append(", credHolderCount=").append(dbChange.getCredHolderCount());
        }
        if (dbChange.getCredPhotoCount() > 0) {
            b.append(", credPhotoCount=").append(dbChange.getCredPhotoCount());
        }
        if (dbChange.getCredHolderPhotoCount() > 0) {
            b.append(", credHolderPhotoCount=").append(dbChange.getCredHolderPhotoCount());
        }
        if (dbChange.getDevCount() > 0) {
            b.append(", devCount=").append(dbChange.getDevCount());
        }
        if (dbChange.getPrivCount() > 0) {
            b.append(", privCount=").append(dbChange.getPrivCount());
        }
        if (dbChange.getSchedCount() > 0) {
            b.append(", schedCount=").append(dbChange.getSchedCount());
        }
        if (dbChange.getHolCount() > 0) {
            b.append(", holCount=").append(dbChange.getHolCount());
        }
        if (dbChange.getPolicyCount() > 0) {
            b.append(", policyCount=").append(dbChange.getPolicyCount());
        }
        if (dbChange.getCredTemplateCount() > 0) {
            b.append(", credTemplateCount=").append(dbChange.getCredTemplateCount());
        }
        if (dbChange.getDataFormatCount() > 0) {
            b.append(", dataFormatCount=").append(dbChange.getDataFormatCount());
        }
        if (dbChange.getDataLayoutCount() > 0) {
            b.append(", dataLayoutCount=").append(dbChange.getDataLayoutCount());
        }
        if (dbChange.getHolCalCount() > 0) {
            b.append(", holCalCount=").append(dbChange.getHolCalCount());
        }
        if (dbChange.getNodeCount() > 0) {
            b.append(", nodeCount=").append(dbChange.getNodeCount());
        }
        if (dbChange.getSupervisionCount() > 0) {
            b.append(", supervisionCount=").append(dbChange.getSupervisionCount());
        }
        if (dbChange.getKeyMapCount() > 0) {
            b.append(", keyMapCount=").append(dbChange.getKeyMapCount());
        }
        if (dbChange.getHolTypeCount() > 0) {
            b.append(", holTypeCount=").append(dbChange.getHolTypeCount());
        }
        if (dbChange.getDeptCount() > 0) {
            b.append(", deptCount=").append(dbChange.getDeptCount());
        }
        if (dbChange.getMailDistributionListCount() > 0) {
            b.append(", mailDistributionListCount=").append(dbChange.getMailDistributionListCount());
        }
        if (dbChange.getMultiCredDoorAccessRestrictionCount() > 0) {
            b.append(", multiCredDoorAccessRestrictionCount=").append(dbChange.getMultiCredDoorAccessRestrictionCount());
        }
        if (dbChange.getBioSampleDataCount() > 0) {
            b.append(", bioSampleDataCount=").append(dbChange.getBioSampleDataCount());
        }
        if (dbChange.getEncryptionKeyCount() > 0) {
            b.append(", encryptionKeyCount=").append(dbChange.getEncryptionKeyCount());
        }
        if (dbChange.getEncryptionKeyRefCount() > 0) {
            b.append(", encryptionKeyRefCount=").append(dbChange.getEncryptionKeyRefCount());
        }
        b.append("]");
        return b.toString();
    }

    /**
     * Unlike writeDownloadAll, this builds and writes per type within one shared session, which is
     * committed after every type has been written.
     */
    @SuppressWarnings("unused")
    private void writeDownloadAll_SingleDbChangeMessages(@NonNull ControllerState controllerState, @NonNull SyncObjType[] syncObjTypes) throws IOException {
        if (logger.isDebugEnabled()) logger.debug("writeDownloadAll_SingleDbChangeMessages");

        Session session = dbFacade.openSessionNoCache();
        try {
            DbFacade.beginTransactionIfNotActive(session);
            for (SyncObjType syncObjType : syncObjTypes) {
                buildAndWriteDownloadAll_SingleDbChangeMessages(controllerState, session, syncObjType.domainClass);
            }
            DbFacade.flushAndCommit(session);
        } finally {
            dbFacade.closeSession(session);
        }
    }

    /**
     * pseudoTag and extractUnidFromPseudoTag are inverses: 42 gives "_unid_42" and back. A null
     * input gives null.
     */
    static String pseudoTag(Integer unid) {
        if (unid == null) {
            return null;
        }
        return "_unid_" + unid;
    }

    /**
     * Null, a missing "_unid_" prefix, or a suffix that is not an int all give null. "_unid_abc"
     * and "_unid_99999999999" fail to parse, log a warning and return null. "_unid_-5" gives -5.
     */
    static Integer extractUnidFromPseudoTag(String tag) {
        if (tag == null) {
            return null;
        }
        if (!tag.startsWith("_unid_")) {
            return null;
        }
        try {
            return Integer.parseInt(tag.substring("_unid_".length()));
        } catch (NumberFormatException e) {
            logger.warn(e, e);
            return null;
        }
    }

    /**
     * @return true if there are potentially more changes for the specified types.
     */
    private boolean writeDownloadChanges(
        @NonNull ControllerState controllerState,
        @NonNull SyncObjType[] syncObjTypes,
        boolean deleteAllIfEmpty
    ) throws IOException {
        // Records which thread performs controller work.
        testHooks.recordControllerWorkThread();

        Integer maxOverrideValue = null;
        Map<SyncObjType, Integer> maxOverrides = null;
        // Retry loop for messages that come out too large. The first retry caps every type at 64
        // items, and each later retry halves the cap: 64, 32, 16, 8, 4, 2, 1. Once a cap of 1
        // still fails, the exception is rethrown.
        while (true) {
            if (maxOverrideValue != null) {
                // Halving stops at 1 and rethrows, so a cap of 0 cannot be reached through the
                // catch below.
                if (maxOverrideValue.equals(0)) {
                    throw new IllegalStateException("maxOverrideValue is 0");
                }
                maxOverrides = new HashMap<>();
                for (SyncObjType syncObjType : syncObjTypes) {
                    maxOverrides.put(syncObjType, maxOverrideValue);
                }
            }
            boolean result;
            try {
                if (maxOverrideValue != null) {
                    logger.warn(controllerState.logPrefix + String.format("writeDownloadChanges(%s): retrying with max=%d",
                        Arrays.toString(syncObjTypes),
                        maxOverrideValue));
                }
                result = doWriteDownloadChanges_TolerateDeleted(controllerState, syncObjTypes, deleteAllIfEmpty, maxOverrides);
                if (maxOverrideValue != null) {
                    logger.info(controllerState.logPrefix + String.format("writeDownloadChanges(%s): succeeded with max=%d",
                        Arrays.toString(syncObjTypes),
                        maxOverrideValue));
                }
            } catch (SpCoreMessageTooLargeException e) {
                // Reached with a cap of 1 or less, a smaller batch cannot help, so the exception
                // is passed on.
                if (maxOverrideValue != null && maxOverrideValue <= 1) {
                    throw e;
                }
                logger.warn(controllerState.logPrefix + String.format("writeDownloadChanges(%s): message too large (%d bytes > %d), will retry reduced batch size",
                    Arrays.toString(syncObjTypes),
                    e.getMessageLength(),
                    e.getMaxLength()));
                if (maxOverrideValue == null) {
                    maxOverrideValue = 64;
                } else {
                    maxOverrideValue /= 2;
                }
                continue;
            }
            // With a cap in force, only part of the changes may have been sent. The call then
            // reports that more may remain, even if the inner call said otherwise.
            return result || maxOverrideValue != null;
        }
    }

    /**
     * A row deleted while the download was being built stops this attempt. Changes are then held
     * for 5000 ms and a wake is scheduled. Any other RuntimeException is rethrown unchanged.
     */
    private boolean doWriteDownloadChanges_TolerateDeleted(
        @NonNull ControllerState controllerState,
        @NonNull SyncObjType[] syncObjTypes,
        boolean deleteAllIfEmpty,
        @CheckForNull Map<SyncObjType, Integer> maxOverrides
    ) throws IOException {
        try {
            return doWriteDownloadChanges(controllerState, syncObjTypes, deleteAllIfEmpty, maxOverrides);
        } catch (RuntimeException e) {
            if (!isDeletedEntityException(e)) {
                throw e;
            }
            logger.warn(controllerState.logPrefix + String.format("writeDownloadChanges(%s): object deleted while building download, rebuilding in %dms: %s",
                Arrays.toString(syncObjTypes),
                5000,
                e));
            // The not-before time is set first, then the held flag, then the wake at the same
            // delay, so the wake does not fire earlier than the hold it ends.
            controllerState.downloadChangesNotBeforeNanos = System.nanoTime()
                + TimeUnit.MILLISECONDS.toNanos(5000L);
            controllerState.downloadChangesHeld = true;
            scheduleDownloadChangesWake(controllerState, 5000L);
            // Returning true tells the caller changes are still pending, so the types are not
            // treated as fully downloaded.
            return true;
        }
    }

    /**
     * Walks the whole cause chain, because the JPA or Hibernate not-found exception may be
     * wrapped. A null input returns false.
     */
    static boolean isDeletedEntityException(@CheckForNull Throwable e) {
        // Stops when a Throwable reports itself as its own cause, which would otherwise loop
        // forever on the same object.
        for (Throwable t = e; t != null; t = (t.getCause() != t) ? t.getCause() : null) {
            if (t instanceof EntityNotFoundException
                || t instanceof ObjectNotFoundException) {
                return true;
            }
        }
        return false;
    }

}
