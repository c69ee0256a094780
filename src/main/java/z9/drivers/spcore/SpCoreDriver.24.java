package z9.drivers.spcore;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.Session;
import z9.db.DbFacade;
import z9.db.SessionHolder;
import z9.drivers.DriverBase;
import z9.drivers.sync.SyncUpdateSpec;
import z9.obfuscation.Obfuscate;
import z9.om.Taggable;
import z9.om.api.DevDiscoveryParams;
import z9.om.api.DevDiscoveryResult;
import z9.om.cred.Cred;
import z9.om.dev.Dev;
import z9.om.dev.types.Controller;
import z9.om.sync.SyncEvt;
import z9.om.sync.SyncEvtCode;
import z9.om.sync.SyncObjSubType;
import z9.om.sync.SyncObjType;
import z9.spcore.proto.SpCoreProto;
import z9.spcore.proto.SpCoreProtoData;
import z9.util.NullSafe;
import z9.xml.ControllerRef;

@Obfuscate
public class SpCoreDriver extends DriverBase {
    private static final Logger logger = LogManager.getLogger(
        "z9.drivers.spcore.Z9OpenDriver");

    /**
     * One DB_CHANGE sent to a controller and still waiting for its DbChangeResp. It is keyed by
     * requestId in pendingDbChanges. The sync update specs are applied only after the controller
     * reports success.
     */
    private static class PendingDbChange {
        public final long submittedMillis;
        public final long requestId;
        public final List<SyncUpdateSpec> syncUpdateSpecs;
        @CheckForNull
        public final List<SyncEvt> pendingSyncEvts;

        /**
         * Without sync events, pendingSyncEvts stays null, and onDbChangeResp treats that the same
         * as an empty list.
         */
        public PendingDbChange(
            long submittedMillis,
            long requestId,
            List<SyncUpdateSpec> syncUpdateSpecs) {
            this(
                submittedMillis,
                requestId,
                syncUpdateSpecs,
                null);
        }

        public PendingDbChange(
            long submittedMillis,
            long requestId,
            List<SyncUpdateSpec> syncUpdateSpecs,
            @CheckForNull List<SyncEvt> pendingSyncEvts) {
            this.submittedMillis = submittedMillis;
            this.requestId = requestId;
            this.syncUpdateSpecs = syncUpdateSpecs;
            this.pendingSyncEvts = pendingSyncEvts;
        }
    }

    /**
     * One DB_QUERY waiting for its DbQueryResp. The reason picks which handler in onDbQueryResp
     * processes the result.
     */
    private static class PendingDbQuery {
        public final PendingDbQueryReason reason;
        public final long submittedMillis;
        public final long requestId;
        public final SyncObjType[] syncObjTypes;

        public PendingDbQuery(
            PendingDbQueryReason reason,
            long submittedMillis,
            long requestId,
            SyncObjType[] syncObjTypes) {
            this.reason = reason;
            this.submittedMillis = submittedMillis;
            this.requestId = requestId;
            this.syncObjTypes = syncObjTypes;
        }
    }

    /**
     * One discover call blocked on its DISCOVERY_RESP. The latch has a count of 1, so the first
     * response releases the waiting caller.
     */
    private static class PendingDiscovery {
        public final long requestId;
        public final long submittedMillis;
        public final CountDownLatch latch =
            new CountDownLatch(1);
        /**
         * Both fields are volatile and set before latch.countDown(), so the thread woken by
         * await() sees whichever one was written.
         */
        public volatile List<DevDiscoveryResult> result;
        public volatile String exception;

        public PendingDiscovery(
            long requestId,
            long submittedMillis) {
            this.requestId = requestId;
            this.submittedMillis = submittedMillis;
        }
    }

    /**
     * Only logs the outcome. A null or empty exception string means the action succeeded.
     */
    private void onDevActionResp(
        ControllerState controllerState,
        @NonNull SpCoreProto.SpCoreMessage in,
        @NonNull SessionHolder sessionHolder) {
        SpCoreProto.DevActionResp resp = in.getDevActionResp();
        if (resp.getException() == null || resp.getException().isEmpty()) {
            logger.debug(controllerState.logPrefix + String.format(
                "onDevActionResp: requestId=%d, OK",
                resp.getRequestId()));
        } else {
            logger.warn(controllerState.logPrefix + String.format(
                "onDevActionResp: requestId=%d, exception=%s",
                resp.getRequestId(),
                resp.getException()));
        }
    }

    private void onDbChangeResp(
        ControllerState controllerState,
        @NonNull SpCoreProto.SpCoreMessage in,
        @NonNull SessionHolder sessionHolder) {
        SpCoreProto.DbChangeResp resp = in.getDbChangeResp();
        if (logger.isTraceEnabled()) {
            logger.trace(controllerState.logPrefix + String.format(
                "onDbChangeResp: requestId=%d",
                resp.getRequestId()));
        }

        PendingDbChange pendingDbChange;
        // The entry is removed under the lock, so each requestId is handled at most once. A
        // duplicate or late response finds nothing and returns.
        synchronized (controllerState.pendingDbChanges) {
            if (logger.isTraceEnabled()) {
                logger.trace(controllerState.logPrefix + String.format(
                    "onDbChangeResp (requestId=%s): removing from pendingDbChanges",
                    resp.getRequestId()));
            }
            pendingDbChange = controllerState.pendingDbChanges.remove(resp.getRequestId());
        }

        if (pendingDbChange == null) {
            if (logger.isDebugEnabled()) {
                logger.debug(controllerState.logPrefix + String.format(
                    "onDbChangeResp: requestId=%d, no matching PendingDbChange",
                    resp.getRequestId()));
            }
            return;
        }

        // On failure the syncUpdateSpecs are never executed and no next runnable is scheduled.
        // Only the pending sync events are recorded as failed, with the controller's message as
        // the reason.
        if (resp.getException() != null && !resp.getException().isEmpty()) {
            logger.warn(controllerState.logPrefix + String.format(
                "onDbChangeResp: requestId=%d, exception=%s",
                resp.getRequestId(),
                resp.getException()));
            if (pendingDbChange.pendingSyncEvts != null && !pendingDbChange.pendingSyncEvts.isEmpty()) {
                Session session = sessionHolder.getOrOpenSession();
                DbFacade.beginTransactionIfNotActive(session);
                for (SyncEvt syncEvt : pendingDbChange.pendingSyncEvts) {
                    // An UNSYNC event becomes UNSYNC_FAILED. Every other code becomes SYNC_FAILED.
                    if (syncEvt.getSyncEvtCode() == SyncEvtCode.UNSYNC) {
                        syncEvt.setSyncEvtCode(SyncEvtCode.UNSYNC_FAILED);
                    } else {
                        syncEvt.setSyncEvtCode(SyncEvtCode.SYNC_FAILED);
                    }
                    syncEvt.setFailureReason(resp.getException());
                    dbFacade.saveSyncEvt(
                        controllerState.logPrefix,
                        session,
                        syncEvt);
                }
            }
            return;
        }

        Session session = sessionHolder.getOrOpenSession();
        DbFacade.beginTransactionIfNotActive(session);
        if (logger.isDebugEnabled()) {
            for (SyncUpdateSpec syncUpdateSpec : pendingDbChange.syncUpdateSpecs) {
                logger.debug(controllerState.logPrefix + String.format(
                    "onDbChangeResp: requestId=%d, executing: %s",
                    resp.getRequestId(),
                    syncUpdateSpec));
            }
        }
        // The specs are applied before the sync events are saved, and the next controller runnable
        // is scheduled only after both. Everything uses the session held by sessionHolder.
        controllerState.syncStateTracker.execute(
            session,
            pendingDbChange.syncUpdateSpecs);
        if (pendingDbChange.pendingSyncEvts != null) {
            for (SyncEvt syncEvt : pendingDbChange.pendingSyncEvts) {
                dbFacade.saveSyncEvt(controllerState.logPrefix, session, syncEvt);
            }
        }
        scheduleNextControllerStateRunnable_Unconditionally(controllerState, "onDbChangeResp");
    }

    protected void onDbQueryResp(
        @NonNull ControllerState controllerState,
        @NonNull SpCoreProto.SpCoreMessage in,
        @NonNull SessionHolder sessionHolder) throws Exception {
        SpCoreProto.DbQueryResp resp = in.getDbQueryResp();
        if (logger.isDebugEnabled()) {
            logger.debug(controllerState.logPrefix + String.format(
                "onDbQueryResp: requestId=%d",
                resp.getRequestId()));
        }

        PendingDbQuery pendingDbQuery;
        // As with DB changes, removal under the lock means one response per requestId is
        // processed. A controller-reported exception drops the query with only a warning.
        synchronized (controllerState.pendingDbQueries) {
            pendingDbQuery = controllerState.pendingDbQueries.remove(resp.getRequestId());
        }
        if (pendingDbQuery == null) {
            logger.warn(controllerState.logPrefix + String.format(
                "onDbQueryResp: requestId=%d, no matching PendingDbQuery",
                resp.getRequestId()));
            return;
        }

        if (resp.getException() != null && !resp.getException().isEmpty()) {
            logger.warn(controllerState.logPrefix + String.format(
                "onDbQueryResp: requestId=%d, exception=%s",
                resp.getRequestId(),
                resp.getException()));
            return;
        }

        switch (pendingDbQuery.reason) {
            // A SELECTIVE_DELETE query is answered by the download handler, which compares the
            // controller's records with the local database.
            case SELECTIVE_DELETE:
                onDbQueryResp_Download(
                    controllerState,
                    in,
                    pendingDbQuery,
                    sessionHolder);
                break;
            case UPLOAD_ALL:
            case UPLOAD_SOME:
                onDbQueryResp_Upload(
                    controllerState,
                    in,
                    pendingDbQuery,
                    sessionHolder);
                break;
            case INSTALL_PUBLIC_KEY:
                onDbQueryResp_InstallPublicKey(
                    controllerState,
                    in,
                    pendingDbQuery,
                    sessionHolder);
                break;
            default:
                logger.warn(controllerState.logPrefix + String.format(
                    "onDbQueryResp: requestId=%d: unknown reason=%s",
                    resp.getRequestId(),
                    pendingDbQuery.reason));
                break;
        }
    }

    /**
     * Returns null, not an empty list, when parentDev is not a Controller, when it has no state,
     * or when it is offline. Throws on a 30000 ms timeout or on a controller-reported exception. A
     * response without results yields an empty list.
     */
    public List<DevDiscoveryResult> discover(
        @NonNull SessionHolder sessionHolder,
        @NonNull Dev parentDev,
        @NonNull DevDiscoveryParams params) throws Exception {
        if (!(parentDev instanceof Controller controller)) {
            return null;
        }

        ControllerState controllerState = getControllerState(controller.getUnid());
        if (controllerState == null || !controllerState.isOnline()) {
            return null;
        }

        long requestId = controllerState.nextDiscoveryRequestId.getAndIncrement();

        SpCoreProto.DiscoveryReq.Builder discoveryReq = SpCoreProto.DiscoveryReq.newBuilder();
        discoveryReq.setRequestId(requestId);
        if (params != null && controllerState.domain2SpCore != null) {
            discoveryReq.setParams(controllerState.domain2SpCore.toDevDiscoveryParams(params));
        }

        SpCoreProto.SpCoreMessage.Builder out = SpCoreProto.SpCoreMessage.newBuilder();
        out.setType(SpCoreProto.SpCoreMessage.Type.DISCOVERY_REQ);
        out.setDiscoveryReq(discoveryReq);

        // The request is registered before writeMessage so that a response arriving right away
        // still finds its PendingDiscovery.
        PendingDiscovery pendingDiscovery =
            new PendingDiscovery(requestId, System.currentTimeMillis());
        synchronized (controllerState.pendingDiscoveries) {
            controllerState.pendingDiscoveries.put(requestId, pendingDiscovery);
        }

        if (logger.isDebugEnabled()) {
            logger.debug(controllerState.logPrefix + String.format(
                "discover (requestId=%d, timeoutMillis=%d)",
                requestId, 30000L));
        }

        writeMessage(controllerState, out);

        boolean completed = pendingDiscovery.latch.await(
            30000L, TimeUnit.MILLISECONDS);

        // This caller owns removal, in both the timeout and the completed case; onDiscoveryResp
        // only reads the map. A response arriving after removal is logged as unmatched and
        // dropped.
        synchronized (controllerState.pendingDiscoveries) {
            controllerState.pendingDiscoveries.remove(requestId);
        }

        if (!completed) {
            throw new Exception(
                "discover: timed out after 30000ms waiting for DISCOVERY_RESP from "
                    + new ControllerRef(controller));
        }

        if (pendingDiscovery.exception != null && !pendingDiscovery.exception.isEmpty()) {
            throw new Exception(
                "discover: controller reported: " + pendingDiscovery.exception);
        }

        return pendingDiscovery.result != null
            ? pendingDiscovery.result
            : new ArrayList<>();
    }

    protected void onDiscoveryResp(
        @NonNull ControllerState controllerState,
        @NonNull SpCoreProto.SpCoreMessage in) {
        SpCoreProto.DiscoveryResp resp = in.getDiscoveryResp();
        if (logger.isDebugEnabled()) {
            logger.debug(controllerState.logPrefix + String.format(
                "onDiscoveryResp: requestId=%d, results=%d",
                resp.getRequestId(), resp.getResultCount()));
        }

        PendingDiscovery pendingDiscovery;
        synchronized (controllerState.pendingDiscoveries) {
            // This is get, not remove: the thread waiting in discover removes the entry after
            // await() returns.
            pendingDiscovery = controllerState.pendingDiscoveries.get(resp.getRequestId());
        }
        if (pendingDiscovery == null) {
            logger.warn(controllerState.logPrefix + String.format(
                "onDiscoveryResp: requestId=%d, no matching PendingDiscovery",
                resp.getRequestId()));
            return;
        }

        // The response counts as an error only when the exception field is present and non-empty.
        // Otherwise the result list is converted, even if it is empty.
        if (resp.getExceptionPresenceCase() == SpCoreProto.DiscoveryResp.ExceptionPresenceCase.EXCEPTION
            && resp.getException() != null
            && !resp.getException().isEmpty()) {
            pendingDiscovery.exception = resp.getException();
        } else {
            List<DevDiscoveryResult> results = new ArrayList<>();
            for (SpCoreProtoData.DevDiscoveryResult protoResult : resp.getResultList()) {
                results.add(Domain2SpCore.fromDevDiscoveryResult(protoResult));
            }
            pendingDiscovery.result = results;
        }
        pendingDiscovery.latch.countDown();
    }

    /**
     * A null subtype is always a candidate. Otherwise the subtype must be downloaded and not
     * uploaded. For example, a subtype in both downloadTypes and uploadTypes is never deleted
     * here.
     */
    static boolean isSelectiveDeleteCandidate(
        @NonNull SpCoreSyncConfig syncConfig,
        @CheckForNull SyncObjSubType syncObjSubType) {
        if (syncObjSubType == null) {
            return true;
        }
        return syncConfig.downloadTypes.subTypes.contains(syncObjSubType)
            && !syncConfig.uploadTypes.subTypes.contains(syncObjSubType);
    }

    /**
     * Builds one DB_CHANGE that deletes, from the controller, records that are candidates but
     * absent locally. Types whose result may have been truncated are then queried again.
     */
    private void onDbQueryResp_Download(
        @NonNull ControllerState controllerState,
        @NonNull SpCoreProto.SpCoreMessage in,
        @NonNull PendingDbQuery pendingDbQuery,
        @NonNull SessionHolder sessionHolder) throws Exception {
        SpCoreProto.DbQueryResp resp = in.getDbQueryResp();

        SpCoreProto.SpCoreMessage.Builder out = SpCoreProto.SpCoreMessage.newBuilder();
        out.setType(SpCoreProto.SpCoreMessage.Type.DB_CHANGE);
        SpCoreProto.DbChange.Builder dbChange = createDbChangeBuilder(controllerState);

        Session session = sessionHolder.getOrOpenSession();
        DbFacade.beginTransactionIfNotActive(session);
        Map<SyncObjType, Integer> requeryAboveUnidBySyncObjType = new HashMap<>();
        int countToDelete = 0;
        for (SyncObjType syncObjType : pendingDbQuery.syncObjTypes) {
            boolean requery = false;
            Integer requeryAboveUnid = null;
            int count = Domain2SpCore.getDbQueryRespCount(resp, syncObjType.domainClass);
            for (int i = 0; i < count; i++) {
                Integer unid = Domain2SpCore.getDbQueryRespUnid(resp, syncObjType.domainClass, i);
                if (unid == null) {
                    logger.warn(controllerState.logPrefix
                        + "onDbQueryResp_Download: requestId=" + resp.getRequestId()
                        + ": missing unid: " + syncObjType);
                    continue;
                }
                // The highest unid is taken before any filtering. Rows later skipped as
                // non-candidates or for a missing tag still move the requery point forward, so
                // they are not fetched again.
                if (requeryAboveUnid == null || unid > requeryAboveUnid) {
                    requeryAboveUnid = unid;
                }
                Object o =
                    Domain2SpCore.getDbQueryRespObj(resp, syncObjType.domainClass, i);
                SyncObjSubType syncObjSubType = Domain2SpCore.getSyncObjSubType(o);
                if (logger.isTraceEnabled()) {
                    logger.trace(controllerState.logPrefix
                        + "class=" + o.getClass().getName()
                        + " syncObjSubType=" + syncObjSubType
                        + " unid=" + unid);
                }
                if (!isSelectiveDeleteCandidate(controllerState.syncConfig, syncObjSubType)) {
                    continue;
                }
                // Cred rows are matched by tag only when credByTag equals Boolean.TRUE. A null
                // credByTag falls through to plain unid matching.
                if (syncObjType.domainClass == Cred.class
                    && NullSafe.equals(controllerState.syncConfig.credByTag, Boolean.valueOf(true))) {
                    String tag = Domain2SpCore.getDbQueryRespTag(resp, syncObjType.domainClass, i);
                    if (NullSafe.isNullOrBlank(tag)) {
                        logger.warn(controllerState.logPrefix
                            + "onDbQueryResp_Download: requestId=" + resp.getRequestId()
                            + ": missing tag: " + syncObjType);
                        continue;
                    }
                    // A tag that encodes a unid is looked up by that unid and deleted by unid. Any
                    // other tag is looked up by tag and deleted through addCredDeleteTag.
                    Integer unidFromPseudoTag = extractUnidFromPseudoTag(tag);
                    if (unidFromPseudoTag != null) {
                        Object o1 = session.get(syncObjType.domainClass, unidFromPseudoTag);
                        if (o1 == null) {
                            logger.info(controllerState.logPrefix
                                + "onDbQueryResp_Download: requestId=" + resp.getRequestId()
                                + ": type=" + syncObjType
                                + " unidFromPseudoTag=" + unidFromPseudoTag
                                + ": not present in local db, will delete from Controller");
                            Domain2SpCore.addDeleteToDbChange(
                                dbChange,
                                syncObjType.domainClass,
                                unidFromPseudoTag);
                            countToDelete++;
                        } else {
                            if (logger.isTraceEnabled()) {
                                logger.trace(controllerState.logPrefix
                                    + "onDbQueryResp_Download: requestId=" + resp.getRequestId()
                                    + ": type=" + syncObjType
                                    + " unidFromPseudoTag=" + unidFromPseudoTag
                                    + ": present in local db");
                            }
                        }
                    } else {
                        Object o1 = DbFacade.findCredByTag(session, tag);
                        if (o1 == null) {
                            logger.info(controllerState.logPrefix
                                + "onDbQueryResp_Download: requestId=" + resp.getRequestId()
                                + ": type=" + syncObjType
                                + " tag=" + tag
                                + ": not present in local db, will delete from Controller");
                            dbChange.addCredDeleteTag(tag);
                            countToDelete++;
                        } else {
                            if (logger.isTraceEnabled()) {
                                logger.trace(controllerState.logPrefix
                                    + "onDbQueryResp_Download: requestId=" + resp.getRequestId()
                                    + ": type=" + syncObjType
                                    + " tag=" + tag
                                    + ": present in local db");
                            }
                        }
                    }
                } else {
                    Object o1 = session.get(syncObjType.domainClass, unid);
                    if (o1 == null) {
                        logger.info(controllerState.logPrefix
                            + "onDbQueryResp_Download: requestId=" + resp.getRequestId()
                            + ": type=" + syncObjType
                            + " unid=" + unid
                            + ": not present in local db, will delete from Controller");
                        Domain2SpCore.addDeleteToDbChange(
                            dbChange,
                            syncObjType.domainClass,
                            unid);
                        countToDelete++;
                    } else {
                        if (logger.isTraceEnabled()) {
                            logger.trace(controllerState.logPrefix
                                + "onDbQueryResp_Download: requestId=" + resp.getRequestId()
                                + ": type=" + syncObjType
                                + " unid=" + unid
                                + ": present in local db");
                        }
                    }
                }
            }
            // A result of 100 or more may be incomplete: query again above the highest unid seen.
            if (count >= 100 && requeryAboveUnid != null) {
                logger.info(controllerState.logPrefix
                    + "onDbQueryResp_Download: requestId=" + resp.getRequestId()
                    + ": type=" + syncObjType
                    + " requeryAboveUnid=" + requeryAboveUnid);
                // For example, a Cred result of 150 rows whose highest unid is 9120 maps Cred to
                // 9120. The next query then starts above 9120.
                requeryAboveUnidBySyncObjType.put(syncObjType, requeryAboveUnid);
            }
        }

        // The DB_CHANGE is written only when at least one delete was added. It goes out before any
        // requery is sent.
        if (countToDelete > 0) {
            logger.info(controllerState.logPrefix
                + "onDbQueryResp_Download: requestId=" + resp.getRequestId()
                + ": countToDelete=" + countToDelete);
            out.setDbChange(dbChange);
            writeMessage(controllerState, out);
        }
        if (!requeryAboveUnidBySyncObjType.isEmpty()) {
            logger.info(controllerState.logPrefix
                + "onDbQueryResp_Download: requestId=" + resp.getRequestId()
                + ": requerying (writeDbQueryForDeleteSelective)");
            // Types dropped from downloadTypes since the query was sent are left out by the
            // intersection.
            writeDbQueryForDeleteSelective(
                controllerState,
                intersection(
                    controllerState.syncConfig.downloadTypes.all,
                    requeryAboveUnidBySyncObjType.keySet()),
                requeryAboveUnidBySyncObjType);
        }
    }

    /**
     * Mutable per-object working state used while comparing a remote record with its local
     * counterpart during an upload.
     */
    private static class UploadState {
        public SyncObjType syncObjType;
        public SyncObjSubType syncObjSubType;
        public Class domainClass;
        public Integer remoteUnid;
        public Object remote;
        public String externalId;
        public Taggable local;
        public boolean update;
        public boolean skip;

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("UploadState [");
            if (syncObjType != null) {
                builder.append("type=");
                builder.append(syncObjType);
                builder.append(", ");
            }
            if (syncObjSubType != null) {
                builder.append("subType=");
                builder.append(syncObjSubType);
                builder.append(", ");
            }
            if (domainClass != null) {
                builder.append("domainClass=");
                builder.append(domainClass.getSimpleName());
                builder.append(", ");
            }
            if (remoteUnid != null) {
                builder.append("unid=");
                builder.append(remoteUnid);
                builder.append(", ");
            }
            if (externalId != null) {
                builder.append("externalId=");
                builder.append(externalId);
            }
            builder.append("]");
            return builder.toString();
        }
    }
}
