package z9.drivers.spcore;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.Session;
import z9.db.DbFacade;
import z9.db.commondata.CommonCreds;
import z9.drivers.DriverBase;
import z9.drivers.SkipDomainObjectException;
import z9.drivers.UnconvertableDomainObjectException;
import z9.drivers.sync.SyncActionType;
import z9.drivers.sync.SyncUpdateSpec;
import z9.obfuscation.Obfuscate;
import z9.om.IntUnique;
import z9.om.cred.Cred;
import z9.om.cred.UserWithEncryptedPass;
import z9.om.dev.types.Controller;
import z9.om.dev.types.ControllerConfig;
import z9.om.sync.SyncEvt;
import z9.om.sync.SyncObjSubType;
import z9.om.sync.SyncObjType;
import z9.om.sync.SyncStateElement;
import z9.spcore.proto.SpCoreProto;
import z9.util.Logging;
import z9.util.NullSafe;

@Obfuscate
public class SpCoreDriver extends DriverBase {


    private static final Logger logger = LogManager.getLogger("z9.drivers.spcore.Z9OpenDriver");


    /**
     * Builds and sends at most one DB_CHANGE message covering the given types, and returns true
     * when the caller should call again. That happens when a list was cut at its limit, or when
     * the message was sent under maxOverrides. It returns false early, with nothing sent, if an
     * admin cred is met and the controller row is gone.
     */
    private boolean doWriteDownloadChanges(@NonNull final ControllerState controllerState, @NonNull SyncObjType[] syncObjTypes, final boolean deleteAllIfEmpty, @CheckForNull final Map<SyncObjType, Integer> maxOverrides)
            throws IOException {

        if (logger.isTraceEnabled()) logger.trace(controllerState.logPrefix + String.format("doWriteDownloadChanges(%s)", Arrays.toString(syncObjTypes)));

        final SpCoreProto.SpCoreMessage.Builder out = SpCoreProto.SpCoreMessage.newBuilder();
        out.setType(SpCoreProto.SpCoreMessage.Type.DB_CHANGE);
        final SpCoreProto.DbChange.Builder dbChange = this.createDbChangeBuilder(controllerState);
        final List<SyncUpdateSpec> syncUpdateSpecs = new ArrayList<>();
        final List<SyncEvt> pendingSyncEvts = new ArrayList<>();
        int count = 0;
        boolean recall = false;
        boolean deleteAll = false;

        final Session s = this.dbFacade.openSessionNoCache();

        try {

            // The sync event tracking flag is read from a freshly loaded controller, and only when
            // cred or cred holder types are requested. Otherwise it stays false.
            boolean syncEvtTrackingEnabled = false;
            for (SyncObjType t : syncObjTypes) {
                if (t == SyncObjType.CRED || t == SyncObjType.CRED_HOLDER) {
                    final Controller freshController = (Controller) s.get(Controller.class, controllerState.controllerUnid);
                    final ControllerConfig freshCc = freshController == null ? null : freshController.getControllerConfig();
                    syncEvtTrackingEnabled = freshCc != null && Boolean.TRUE.equals(freshCc.getSyncEvtTracking());
                    break;
                }
            }

            // An empty tracker means the controller is assumed to hold nothing known. In selective
            // mode the types are only marked in deleteSelective. Otherwise a delete-all is put
            // into this message, and deleteAll lets it be sent even with no other changes.
            if (deleteAllIfEmpty && controllerState.syncStateTracker.isEmpty(s)) {
                final boolean useSelectiveDelete = controllerState.syncConfig.useSelectiveDelete;
                if (logger.isDebugEnabled()) logger.debug(controllerState.logPrefix + "doWriteDownloadChanges: delete all, selective=" + useSelectiveDelete);
                if (useSelectiveDelete) {
                    for (SyncObjType syncObjType : controllerState.syncConfig.downloadTypes.all) controllerState.deleteSelective.add(syncObjType);
                } else {
                    for (SyncObjType syncObjType : controllerState.syncConfig.downloadTypes.all) Domain2SpCore.setDbChangeDeleteAll(dbChange, syncObjType.domainClass);
                    deleteAll = true;
                }
            }

            for (final SyncObjType syncObjType : syncObjTypes) {
                if (logger.isTraceEnabled()) logger.trace(controllerState.logPrefix + "doWriteDownloadChanges (requestId="+dbChange.getRequestId()+"): checking " + syncObjType);
                final Class pojoClass = syncObjType.domainClass;

                // An override for this type takes precedence over the configured limit. -1 means
                // no limit.
                final int max = maxOverrides != null && maxOverrides.containsKey(syncObjType) ? maxOverrides.get(syncObjType) : controllerState.syncConfig.getMaxChanges(syncObjType);

                final Set<SyncObjType> linkedSyncObjTypes = controllerState.syncConfig.downloadTypes.linkedTypes.get(syncObjType);
                final Map<SyncActionType, List<SyncStateElement>> map;
                if (linkedSyncObjTypes != null && !linkedSyncObjTypes.isEmpty()) {
                    map = controllerState.syncStateTracker.getSyncStateElements_ToProcess_WithLinked(s, syncObjType, linkedSyncObjTypes, max);
                } else {
                    map = controllerState.syncStateTracker.getSyncStateElements_ToProcess(s, syncObjType, max);
                }

                final List<SyncStateElement> insert = map.get(SyncActionType.INSERT);
                final List<SyncStateElement> update = map.get(SyncActionType.UPDATE);
                // Deletes are capped by the smaller of max and the configured delete limit; -1
                // means no max applies. For example, max=50 and a delete limit of 20 give 20, and
                // max=-1 gives 20.
                final int maxDeletes = max == -1 ? controllerState.syncConfig.getMaxDeletes(syncObjType) : Math.min(max, controllerState.syncConfig.getMaxDeletes(syncObjType));
                final List<SyncStateElement> delete;
                if (map.get(SyncActionType.DELETE).size() > maxDeletes) {
                    // Copied so the kept list does not depend on the map's list. Cutting it means
                    // deletes remain, so the caller must come back.
                    delete = new ArrayList<>(map.get(SyncActionType.DELETE).subList(0, maxDeletes));
                    recall = true;
                } else {
                    delete = map.get(SyncActionType.DELETE);
                }

                final List<SyncStateElement> all = new ArrayList<>();
                all.addAll(insert);
                all.addAll(update);
                all.addAll(delete);

                // A list that reached max may have more waiting behind it. For example, max=100
                // with 100 inserts returned sets recall.
                if (max != -1 && (insert.size() >= max || update.size() >= max || delete.size() >= max)) recall = true;

                if (!all.isEmpty()) {
                    if (logger.isDebugEnabled()) logger.debug(controllerState.logPrefix + String.format("doWriteDownloadChanges (requestId=%s): SyncStateElement syncObjType=%s count: insert=%d update=%d delete=%d total=%d",
                            dbChange.getRequestId(), syncObjType, insert.size(), update.size(), delete.size(), all.size()));
                } else {
                    if (logger.isTraceEnabled()) logger.trace(controllerState.logPrefix + String.format("doWriteDownloadChanges (requestId=%s): SyncStateElement syncObjType=%s count: insert=%d update=%d delete=%d total=%d",
                            dbChange.getRequestId(), syncObjType, insert.size(), update.size(), delete.size(), all.size()));
                }

                // Inserts, plus updates whose remote extra is the filtered marker, have never
                // reached the controller. Line 133 lets them past the object filter, so a filtered
                // one is recorded as skipped rather than sent as a delete. Elements that were
                // already sent and now fail the filter fall to the delete branch instead. The set
                // uses identity because it is checked with the same instances held in the lists.
                final Set<SyncStateElement> neverSent = Collections.newSetFromMap(new IdentityHashMap<>());
                neverSent.addAll(insert);
                for (SyncStateElement element : update) {
                    if (isFilteredMarker(element.getRemoteExtra())) neverSent.add(element);
                }

                for (final SyncStateElement element : all) {
                    // A null here means the object no longer exists, and it is handled by the
                    // delete branch below.
                    final IntUnique o = (IntUnique) s.get(pojoClass, element.getObjUnid());

                    if (o != null && controllerState.syncStateTracker.passesFilters(o) && (neverSent.contains(element) || !controllerState.objectFilter.skipDueToFilter(o))) {
                        boolean skipDueToSubType = false;
                        final SyncObjSubType syncObjSubType = SyncObjSubType.forObjectIfSyncObj(o);
                        if (syncObjSubType != null && !controllerState.syncConfig.downloadTypes.subTypes.contains(syncObjSubType)) {
                            skipDueToSubType = true;
                        }

                        // Re-checked here so that never-sent objects that fail the filter are
                        // marked skipped rather than sent.
                        final boolean skipped = skipDueToSubType || controllerState.objectFilter.skipDueToFilter(o);
                        // In cred-by-tag mode every cred needs a tag. A blank tag is replaced with
                        // a pseudo tag on the loaded object before conversion.
                        if (!skipped && (syncObjType.domainClass == Cred.class) && NullSafe.equals(controllerState.syncConfig.credByTag, true)) {
                            final Cred cred = (Cred) o;
                            if (NullSafe.isNullOrBlank(cred.getTag())) {
                                cred.setTag(pseudoTag(cred.getUnid()));
                            }

                        }
                        if (!skipped && (syncObjType.domainClass == Cred.class)) {
                            final Cred cred = (Cred) o;
                            // A non-default admin is renamed to "admin" before any hash is made,
                            // because the hash is computed from the username. With no configured
                            // password it gets a random one. A configured password then overrides
                            // either case, default admin included.
                            if (CommonCreds.isAdmin(cred)) {
                                logger.info(controllerState.logPrefix + "doWriteDownloadChanges (requestId="+dbChange.getRequestId()+"): adding admin " + Logging.toRefString(cred));
                                final Controller controller = (Controller) s.get(Controller.class, controllerState.controllerUnid);
                                if (controller == null) {
                                    logger.warn(controllerState.logPrefix + "Controller not in database");
                                    // Abandons the whole batch: nothing is sent, nothing is
                                    // tracked, and the session is closed by the finally block.
                                    return false;
                                }
                                final String adminPassword = Domain2SpCore.getAdminPassword(controller);

                                if (!CommonCreds.isDefaultAdmin(cred)) {
                                    cred.getUserWithEncryptedPass().setUsername("admin");
                                    if (adminPassword == null) {
                                        logger.info(controllerState.logPrefix + "doWriteDownloadChanges (requestId="+dbChange.getRequestId()+"): !isDefaultAdmin: admin " + Logging.toRefString(cred) + ": setting username to admin and password to random value");
                                        final String randomAdminPassword = SpCoreDriverHelper.generateAdminPassword(controller);
                                        cred.getUserWithEncryptedPass().setEncryptedPasswordHex(UserWithEncryptedPass.hashToHex(cred.getUserWithEncryptedPass().getUsername(), randomAdminPassword));
                                    }
                                }

                                if (adminPassword != null) {
                                    logger.info(controllerState.logPrefix + "doWriteDownloadChanges (requestId="+dbChange.getRequestId()+"): overriding admin password for admin " + Logging.toRefString(cred) + " to configured: ********");
                                    cred.getUserWithEncryptedPass().setEncryptedPasswordHex(UserWithEncryptedPass.hashToHex(cred.getUserWithEncryptedPass().getUsername(), adminPassword));
                                }
                            }
                        }

                        if (!skipped) {
                            try {
                                if (logger.isTraceEnabled()) logger.trace(controllerState.logPrefix + String.format("doWriteDownloadChanges (requestId=%s): adding %s", dbChange.getRequestId(), Logging.toRefString(o)));
                                controllerState.domain2SpCore.addToDbChange(dbChange, o);
                                ++count;
                            } catch (UnconvertableDomainObjectException e) { // a skipped object is logged at debug level, any other conversion problem as a warning
                                if (e instanceof SkipDomainObjectException) {
                                    if (logger.isDebugEnabled()) logger.debug(controllerState.logPrefix + String.format("doWriteDownloadChanges (requestId=%s): %s: SkipDomainObjectException for %s: %s", dbChange.getRequestId(), pojoClass.getSimpleName(), Logging.toRefString(o), e));
                                } else {
                                    logger.warn(controllerState.logPrefix + String.format("doWriteDownloadChanges (requestId=%s): %s: UnconvertableDomainObjectException for %s: %s", dbChange.getRequestId(), pojoClass.getSimpleName(), Logging.toRefString(o), e), e);
                                }

                                if (syncObjType.domainClass == Cred.class && NullSafe.equals(controllerState.syncConfig.credByTag, true)) {

                                    // The tracked tag is preferred, because the object may not
                                    // convert. The pseudo tag is the fallback.
                                    final String tag = !NullSafe.isNullOrBlank(element.getObjTag()) ? element.getObjTag() : pseudoTag(element.getObjUnid());
                                    if (!NullSafe.isNullOrBlank(tag)) {
                                        if (logger.isDebugEnabled()) logger.debug(controllerState.logPrefix + String.format("doWriteDownloadChanges(requestId=%s): %s: adding delete tag=%s", dbChange.getRequestId(), pojoClass.getSimpleName(), tag));
                                        dbChange.addCredDeleteTag(tag);
                                        ++count;
                                    } else {
                                        logger.warn(controllerState.logPrefix + String.format("doWriteDownloadChanges (requestId=%s): %s: unable to add delete: no tag for unid=%s", dbChange.getRequestId(), pojoClass.getSimpleName(), element.getObjUnid()));
                                    }
                                } else {
                                    try {
                                        if (logger.isDebugEnabled()) logger.debug(controllerState.logPrefix + String.format("doWriteDownloadChanges (requestId=%s): %s: adding delete unid=%d", dbChange.getRequestId(), pojoClass.getSimpleName(), element.getObjUnid()));
                                        Domain2SpCore.addDeleteToDbChange(dbChange, pojoClass, element.getObjUnid());
                                        ++count;
                                    } catch (UnconvertableDomainObjectException ex) {
                                        logger.warn(controllerState.logPrefix + String.format("doWriteDownloadChanges (requestId=%s): %s: adding delete: UnconvertableDomainObjectException for unid=%s: %s", dbChange.getRequestId(), pojoClass.getSimpleName(), element.getObjUnid(), ex), ex);
                                    }
                                }
                            }
                        }
                        // Recorded even for skipped objects, so the tracker learns that they were
                        // handled.
                        syncUpdateSpecs.add(this.buildSyncUpdateSpecUpdate(controllerState, o, skipped));
                        if (!skipped) {
                            final SyncEvt pendingSyncEvt_Update = this.buildPendingSyncEvt(controllerState, syncEvtTrackingEnabled, syncObjType, o, element.getObjUnid(), false);
                            if (pendingSyncEvt_Update != null) pendingSyncEvts.add(pendingSyncEvt_Update);
                        }
                    } else {
                        // Covers missing objects and objects that no longer pass the filters: both
                        // are removed from the controller.
                        if (syncObjType.domainClass == Cred.class && NullSafe.equals(controllerState.syncConfig.credByTag, true)) {

                            final String tag = !NullSafe.isNullOrBlank(element.getObjTag()) ? element.getObjTag() : pseudoTag(element.getObjUnid());
                            if (!NullSafe.isNullOrBlank(tag)) {
                                if (logger.isDebugEnabled()) logger.debug(controllerState.logPrefix + String.format("doWriteDownloadChanges (requestId=%s): %s: adding delete tag=%s", dbChange.getRequestId(), pojoClass.getSimpleName(), tag));
                                dbChange.addCredDeleteTag(tag);
                                ++count;
                            } else {
                                logger.warn(controllerState.logPrefix + String.format("doWriteDownloadChanges (requestId=%s): %s: unable to add delete: no tag for unid=%s", dbChange.getRequestId(), pojoClass.getSimpleName(), element.getObjUnid()));
                            }
                        } else {
                            try {
                                if (logger.isDebugEnabled()) logger.debug(controllerState.logPrefix + String.format("doWriteDownloadChanges(requestId=%s): %s: adding delete unid=%d", dbChange.getRequestId(), pojoClass.getSimpleName(), element.getObjUnid()));
                                Domain2SpCore.addDeleteToDbChange(dbChange, pojoClass, element.getObjUnid());
                                ++count;
                            } catch (UnconvertableDomainObjectException e) {
                                logger.warn(controllerState.logPrefix + String.format("doWriteDownloadChanges (requestId=%s): %s: adding delete: UnconvertableDomainObjectException for unid=%s: %s", dbChange.getRequestId(), pojoClass.getSimpleName(), element.getObjUnid(), e), e);
                            }
                        }
                        syncUpdateSpecs.add(SyncUpdateSpec.buildDelete(pojoClass, element.getObjUnid()));
                        final SyncEvt pendingSyncEvt_Delete = this.buildPendingSyncEvt(controllerState, syncEvtTrackingEnabled, syncObjType, o, element.getObjUnid(), true);
                        if (pendingSyncEvt_Delete != null) pendingSyncEvts.add(pendingSyncEvt_Delete);
                    }
                }
                if (logger.isTraceEnabled()) logger.trace(controllerState.logPrefix + String.format("doWriteDownloadChanges (requestId="+dbChange.getRequestId()+"): %s: count=%s", pojoClass.getSimpleName(), count));
            }
        } finally {
            this.dbFacade.closeSession(s);
        }

        // Nothing will be sent, but skipped objects still need their state recorded. They are
        // committed now in a separate session, because no pending entry is created for them.
        if (count == 0 && !deleteAll && !syncUpdateSpecs.isEmpty()) {
            final long startMillis = System.currentTimeMillis();
            final Session trackSession = this.dbFacade.openSessionNoCache();
            try {
                DbFacade.beginTransactionIfNotActive(trackSession);
                controllerState.syncStateTracker.execute(trackSession, syncUpdateSpecs);
                DbFacade.flushAndCommit(trackSession);
            } finally {
                this.dbFacade.closeSession(trackSession);
            }
            if (logger.isDebugEnabled()) logger.debug(controllerState.logPrefix + String.format("doWriteDownloadChanges(%s) (requestId=%s): nothing to send, tracked %d skipped object(s) as synced in %dms", Arrays.toString(syncObjTypes), dbChange.getRequestId(), syncUpdateSpecs.size(), System.currentTimeMillis() - startMillis));
        }

        // The builder is attached even when nothing is sent.
        out.setDbChange(dbChange);

        // only send the DbChange if it contains changes
        if (count > 0 || (deleteAll && !syncUpdateSpecs.isEmpty())) {
            // A send made with reduced limits always asks for another call.
            if (maxOverrides != null) {
                recall = true;
                logger.info(controllerState.logPrefix + String.format("doWriteDownloadChanges(%s) (requestId=%s): with reduced max: count=%d", Arrays.toString(syncObjTypes), dbChange.getRequestId(), count));
            }
            if (logger.isDebugEnabled()) logger.debug(controllerState.logPrefix + String.format("doWriteDownloadChanges(%s) (requestId=%s): count=%d", Arrays.toString(syncObjTypes), dbChange.getRequestId(), count));
            try {
                this.writeMessage(controllerState, out);
            } catch (SpCoreMessageTooLargeException e) {
                logger.warn(controllerState.logPrefix + String.format("doWriteDownloadChanges(%s): offending DbChange: %s", Arrays.toString(syncObjTypes), toLoggableString(dbChange)));
                throw e;
            }
            if (logger.isDebugEnabled()) {
                if (maxOverrides != null) logger.debug(controllerState.logPrefix + String.format("doWriteDownloadChanges(%s): wrote DbChange with reduced max: %s", Arrays.toString(syncObjTypes), toLoggableString(dbChange)));
                else logger.debug(controllerState.logPrefix + String.format("doWriteDownloadChanges(%s): wrote DbChange: %s", Arrays.toString(syncObjTypes), toLoggableString(dbChange)));
            }
            // Registered only after a successful write and keyed by request id. An empty event
            // list is stored as null.
            final PendingDbChange pendingDbChange = new PendingDbChange(System.currentTimeMillis(), dbChange.getRequestId(), syncUpdateSpecs, pendingSyncEvts.isEmpty() ? null : pendingSyncEvts);
            // Other code can reach pendingDbChanges, so it is guarded by its own monitor.
            synchronized (controllerState.pendingDbChanges) {
                if (logger.isTraceEnabled()) logger.trace(controllerState.logPrefix + String.format("doWriteDownloadChanges(%s) (requestId=%s): adding to pendingDbChanges", Arrays.toString(syncObjTypes), pendingDbChange.requestId));
                controllerState.pendingDbChanges.put(pendingDbChange.requestId, pendingDbChange);
            }
        } else {
            if (logger.isTraceEnabled()) logger.trace(controllerState.logPrefix + String.format("doWriteDownloadChanges(%s) (requestId=%s): count=%d", Arrays.toString(syncObjTypes), dbChange.getRequestId(), count));
        }
        return recall;
    }


    /**
     * Record of a sent DbChange: its request id, when it was sent, and the tracker updates and
     * sync events that belong to it. pendingSyncEvts is null when there are none.
     */
    private static class PendingDbChange {
        public final long submittedMillis;
        public final long requestId;
        public final List<SyncUpdateSpec> syncUpdateSpecs;
        @CheckForNull public final List<SyncEvt> pendingSyncEvts;

        public PendingDbChange(final long submittedMillis, final long requestId, final List<SyncUpdateSpec> syncUpdateSpecs) {
            this(submittedMillis, requestId, syncUpdateSpecs, null);
        }

        public PendingDbChange(final long submittedMillis, final long requestId, final List<SyncUpdateSpec> syncUpdateSpecs, @CheckForNull final List<SyncEvt> pendingSyncEvts) {
            this.submittedMillis = submittedMillis;
            this.requestId = requestId;
            this.syncUpdateSpecs = syncUpdateSpecs;
            this.pendingSyncEvts = pendingSyncEvts;
        }
    }
}
