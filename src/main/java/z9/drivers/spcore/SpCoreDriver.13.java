package z9.drivers.spcore;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.Session;
import z9.db.DbFacade;
import z9.db.EvtBuilder;
import z9.db.SessionHolder;
import z9.db.devstatedelta.ActivityStateDelta;
import z9.db.devstatedelta.DevAspectStateDelta;
import z9.drivers.DriverBase;
import z9.obfuscation.Obfuscate;
import z9.om.dev.Dev;
import z9.om.dev.actions.DevActionType;
import z9.om.dev.actions.RestoreBackupDevActionParams;
import z9.om.dev.state.ActivityState;
import z9.om.dev.state.DevAspect;
import z9.om.evt.EvtCode;
import z9.om.evt.EvtDevRef;
import z9.om.sync.SyncObjType;
import z9.spcore.proto.SpCoreProto;
import z9.spcore.proto.SpCoreProtoData;
import z9.webserver.HttpStatusCodeException;

@Obfuscate
public class SpCoreDriver extends DriverBase {
    private static final Logger logger = LogManager.getLogger("z9.drivers.spcore.Z9OpenDriver");

    private enum PendingDbQueryReason {
        SELECTIVE_DELETE,
        UPLOAD_ALL,
        UPLOAD_SOME,
        INSTALL_PUBLIC_KEY,
    }

    /**
     * A query sent to the controller and awaiting its response, held in pendingDbQueries under
     * requestId.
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

    enum PushFileReason {
        UPGRADE,
        INSTALL_PUBLIC_KEY,
        RESTORE_BACKUP,
        DEVICE_FILE_TRANSFER,
    }

    /**
     * One chunk of a file push awaiting its response, held in pendingPushFileChunkReqs under
     * requestId until onPushFileChunkResp removes it.
     */
    private static class PendingPushFileChunkReq {
        public final PushFileState state;
        public final long requestId;
        public final long submittedMillis;
        public final long offset;

        public PendingPushFileChunkReq(PushFileState state, long requestId, long submittedMillis, long offset) {
            this.state = state;
            this.requestId = requestId;
            this.submittedMillis = submittedMillis;
            this.offset = offset;
        }
    }

    /**
     * State for data received from the controller in StreamChunk messages. nextFlowControl null
     * means no control message is waiting; lastSequenceNo stays null until the first chunk
     * arrives.
     */
    private static class PullStreamState {
        public final SpCoreProto.StreamCategory category;
        public final String path;
        @CheckForNull public final Map<String, List<String>> headers;
        public final PullStreamDestination destination;
        public final long streamId;
        public final Long pushStreamId;

        public boolean headersSent = false;
        public SpCoreProto.StreamFlowControl nextFlowControl;
        public SpCoreProto.PullStreamControl lastPullStreamControl;
        public boolean paused;
        public Integer lastSequenceNo;
        public long offset = 0L;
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

    private static class PushStreamState {
        public final SpCoreProto.StreamCategory category;
        public final String path;
        @CheckForNull public final Map<String, List<String>> headers;
        public final InputStream is;
        public final long streamId;
        public final Long pullStreamId;

        public boolean pushStreamControlSent = false;
        public SpCoreProto.StreamChunk lastStreamChunk;
        public Integer lastSequenceNo;
        public long offset = 0L;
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

    private static class UpgradeState {
        public final String filename;
        @CheckForNull public final EvtDevRef devRef;
        @CheckForNull public final String contentHash;

        public Exception exception;

        public UpgradeState(String filename, @CheckForNull EvtDevRef devRef, @CheckForNull String contentHash) {
            this.filename = filename;
            this.devRef = devRef;
            this.contentHash = contentHash;
        }
    }

    private static class DeviceFileTransferState {
        public final String filename;
        public final EvtDevRef devRef;
        public final Integer externalFileType;

        public Exception exception;

        public DeviceFileTransferState(String filename, EvtDevRef devRef, Integer externalFileType) {
            this.filename = filename;
            this.devRef = devRef;
            this.externalFileType = externalFileType;
        }
    }

    protected void onPushFileChunkResp(ControllerState controllerState, @NonNull SpCoreProto.SpCoreMessage in, @NonNull SessionHolder sessionHolder) throws Exception {
        SpCoreProto.PushFileChunkResp resp = in.getPushFileChunkResp();
        if (logger.isDebugEnabled())
            logger.debug(controllerState.logPrefix + String.format("onPushFileChunkResp: requestId=%d", resp.getRequestId()));
        // Each response consumes its pending request; a duplicate or unknown requestId finds
        // nothing and is only logged.
        PendingPushFileChunkReq pendingReq;
        synchronized (controllerState.pendingPushFileChunkReqs) {
            pendingReq = controllerState.pendingPushFileChunkReqs.remove(resp.getRequestId());
        }
        if (pendingReq == null) {
            logger.warn(controllerState.logPrefix + String.format("onPushFileChunkResp: requestId=%d, no matching PendingPushFileChunkReq", resp.getRequestId()));
            return;
        }
        // A device-reported error marks the whole push as failed; the branch below then drops it
        // without advancing the offset.
        if (resp.getException() != null && !resp.getException().isEmpty()) {
            logger.warn(controllerState.logPrefix + String.format("onPushFileChunkResp: requestId=%d, exception=%s", resp.getRequestId(), resp.getException()));
            pendingReq.state.exception = new Exception(resp.getException());
        }
        if (pendingReq.state.eof && logger.isDebugEnabled())
            logger.debug(controllerState.logPrefix + "onPushFileChunkResp: requestId=" + resp.getRequestId() + ": wrote " + pendingReq.state.sourceFile.length() + " bytes from: " + pendingReq.state.sourceFile.getAbsolutePath());
        // A failed push is removed and not retried here. For upgrades the event is raised against
        // the device named by devRef, or the controller when devRef is null; only in the
        // controller case is its SOFTWARE_UPDATE activity reset to INACTIVE.
        if (pendingReq.state.exception != null) {
            controllerState.pushFiles.remove(pendingReq.state);
            if (pendingReq.state.reason == PushFileReason.UPGRADE) {
                Session session = sessionHolder.getOrOpenSession();
                DbFacade.beginTransactionIfNotActive(session);
                Dev dev;
                if (pendingReq.state.devRef != null)
                    dev = session.load(Dev.class, pendingReq.state.devRef.getUnid());
                else
                    dev = controllerState.controller;
                if (pendingReq.state.devRef == null)
                    dbFacade.changeDevAspectState(controllerState.logPrefix, session, dev, new DevAspectStateDelta[]{new ActivityStateDelta(DevAspect.SOFTWARE_UPDATE, ActivityState.INACTIVE)});
                dbFacade.saveEvt(controllerState.logPrefix, session, new EvtBuilder(EvtCode.SOFTWARE_UPDATE_FAILED).dev(dev).evtAccountRef(controllerState.evtAccountRef).evtPartitionRef(controllerState.evtPartitionRef).data(pendingReq.state.sourceFilename));
            }
            return;
        }
        // Completion is acted on only once the chunk marked eof has been acknowledged without
        // error.
        if (pendingReq.state.eof) {
            if (pendingReq.state.reason == PushFileReason.UPGRADE) {
                UpgradeState upgradeState = new UpgradeState(pendingReq.state.destFilename, pendingReq.state.devRef, pendingReq.state.contentHash);
                synchronized (controllerState.upgrades) {
                    controllerState.upgrades.add(upgradeState);
                }
            } else if (pendingReq.state.reason == PushFileReason.DEVICE_FILE_TRANSFER) {
                DeviceFileTransferState deviceFileTransferState = new DeviceFileTransferState(pendingReq.state.destFilename, pendingReq.state.devRef, pendingReq.state.externalFileType);
                synchronized (controllerState.deviceFileTransfers) {
                    controllerState.deviceFileTransfers.add(deviceFileTransferState);
                }
            } else if (pendingReq.state.reason == PushFileReason.INSTALL_PUBLIC_KEY) {
                // After a key push completes, all database metadata is queried; the pending entry
                // is stored under the same requestId so the DB_QUERY response can be matched to
                // INSTALL_PUBLIC_KEY.
                SpCoreProto.SpCoreMessage.Builder out = SpCoreProto.SpCoreMessage.newBuilder();
                out.setType(SpCoreProto.SpCoreMessage.Type.DB_QUERY);
                SpCoreProto.DbQuery.Builder dbQuery = SpCoreProto.DbQuery.newBuilder();
                dbQuery.setRequestId(controllerState.nextDbQueryRequestId.getAndIncrement());
                dbQuery.setDbMetadataAll(true);
                out.setDbQuery(dbQuery);
                writeMessage(controllerState, out);
                final PendingDbQuery pendingDbQuery = new PendingDbQuery(PendingDbQueryReason.INSTALL_PUBLIC_KEY, System.currentTimeMillis(), dbQuery.getRequestId(), new SyncObjType[0]);
                synchronized (controllerState.pendingDbQueries) {
                    controllerState.pendingDbQueries.put(pendingDbQuery.requestId, pendingDbQuery);
                }
            } else if (pendingReq.state.reason == PushFileReason.RESTORE_BACKUP) {
                // Failures building or sending the restore action are only logged; the push is
                // still removed below.
                try {
                    logger.info(controllerState.logPrefix + "transfer of backup file " + pendingReq.state.sourceFilename + " complete, initiating CONTROLLER_RESTORE_BACKUP DevAction");
                    SpCoreProto.SpCoreMessage.Builder out = SpCoreProto.SpCoreMessage.newBuilder();
                    out.setType(SpCoreProto.SpCoreMessage.Type.DEV_ACTION_REQ);
                    SpCoreProto.DevActionReq.Builder devActionReq = SpCoreProto.DevActionReq.newBuilder();
                    devActionReq.setRequestId(controllerState.nextDevActionRequestId.getAndIncrement());
                    devActionReq.setDevActionType(controllerState.domain2SpCore.toDevActionType(DevActionType.CONTROLLER_RESTORE_BACKUP));
                    devActionReq.setDevUnid(1);
                    devActionReq.setDevActionParams(controllerState.domain2SpCore.toDevActionParams(new RestoreBackupDevActionParams(pendingReq.state.destFilename)));
                    out.setDevActionReq(devActionReq);
                    writeMessage(controllerState, out);
                } catch (Exception e) {
                    logger.error(controllerState.logPrefix + "onPushFileChunkResp: " + e, e);
                }
            }
        }
        // On success the offset advances by the acknowledged chunk's size, so the next chunk
        // starts right after it; a 4096 byte chunk at offset 8192 moves it to 12288.
        if (pendingReq.state.eof) {
            controllerState.pushFiles.remove(pendingReq.state);
        } else {
            pendingReq.state.offset += pendingReq.state.mostRecentChunkSize;
        }
    }

    private boolean anyNeedPullStreamControl(@NonNull ControllerState controllerState) {
        Set<PullStreamState> pullStreams = controllerState.pullStreams;
        for (PullStreamState pullStreamState : pullStreams) {
            if (needPullStreamControl(pullStreamState))
                return true;
        }
        return false;
    }

    private boolean needPullStreamControl(@NonNull PullStreamState pullStreamState) {
        return pullStreamState.nextFlowControl != null;
    }

    /**
     * Streams already failed or at eof are skipped, the same rules the reap applies, so this never
     * reports a failure the reap would not act on and a stream is closed for a failed destination
     * only once.
     */
    private boolean anyFailedPullStreamDelivery(@NonNull ControllerState controllerState) {
        Set<PullStreamState> pullStreams = controllerState.pullStreams;
        for (PullStreamState pullStreamState : pullStreams) {
            if (pullStreamState.exception != null)
                continue;
            if (pullStreamState.eof)
                continue;
            final Exception deliveryFailure = getDeliveryFailure(pullStreamState.destination);
            if (deliveryFailure != null)
                return true;
        }
        return false;
    }

    /**
     * The destination's failure becomes the stream's exception and a CLOSE is queued, overwriting
     * any pending flow change.
     */
    private void reapFailedPullStreamDeliveries(@NonNull ControllerState controllerState) {
        Set<PullStreamState> pullStreams = controllerState.pullStreams;
        for (PullStreamState pullStreamState : pullStreams) {
            final Exception deliveryFailure = getDeliveryFailure(pullStreamState.destination);
            if (pullStreamState.exception != null)
                continue;
            if (pullStreamState.eof)
                continue;
            if (deliveryFailure != null) {
                logger.info(controllerState.logPrefix + "pull stream " + pullStreamState.streamId + ": destination failed, closing: " + deliveryFailure);
                pullStreamState.exception = deliveryFailure;
                pullStreamState.nextFlowControl = SpCoreProto.StreamFlowControl.StreamFlowControl_CLOSE;
            }
        }
    }

    private static boolean supportsPullStreamFlowControl(@NonNull ControllerState controllerState) {
        return controllerState.protocolCapabilities != null && controllerState.protocolCapabilities.getSupportsPullStreamFlowControl();
    }

    @CheckForNull
    private static SpCoreProto.StreamFlowControl getPullStreamFlowChange(@NonNull ControllerState controllerState, @NonNull PullStreamState pullStreamState) {
        if (pullStreamState.eof)
            return null;
        if (pullStreamState.exception != null)
            return null;
        // A pending control, such as a CLOSE, is never replaced by a flow change; the change is
        // reconsidered only after the pending one has been written.
        if (pullStreamState.nextFlowControl != null)
            return null;
        // Flow changes are never sent unless the handshake reported the capability; null
        // protocolCapabilities counts as unsupported.
        if (!supportsPullStreamFlowControl(controllerState))
            return null;
        // STOP is chosen only while running and the destination is not ready for more; RESUME only
        // while paused and the destination has drained. The two directions test different
        // destination conditions.
        if (!pullStreamState.paused && !isReadyForMore(pullStreamState.destination)) {
            return SpCoreProto.StreamFlowControl.StreamFlowControl_STOP_CONTINUOUS;
        } else if (pullStreamState.paused && isDrainedForResume(pullStreamState.destination)) {
            return SpCoreProto.StreamFlowControl.StreamFlowControl_RESUME_CONTINUOUS;
        }
        return null;
    }

    private boolean anyPullStreamFlowChange(@NonNull ControllerState controllerState) {
        final Set<PullStreamState> pullStreams = controllerState.pullStreams;
        for (PullStreamState pullStreamState : pullStreams) {
            final SpCoreProto.StreamFlowControl flowChange = getPullStreamFlowChange(controllerState, pullStreamState);
            if (flowChange != null)
                return true;
        }
        return false;
    }

    private void updatePullStreamFlowControl(@NonNull ControllerState controllerState) {
        final Set<PullStreamState> pullStreams = controllerState.pullStreams;
        for (PullStreamState pullStreamState : pullStreams) {
            final SpCoreProto.StreamFlowControl flowChange = getPullStreamFlowChange(controllerState, pullStreamState);
            if (flowChange == null)
                continue;
            if (logger.isDebugEnabled())
                logger.debug(controllerState.logPrefix + "pull stream " + pullStreamState.streamId + ": " + flowChange);
            pullStreamState.nextFlowControl = flowChange;
            // paused follows the last queued change: true after STOP_CONTINUOUS, false after
            // RESUME_CONTINUOUS.
            pullStreamState.paused = flowChange == SpCoreProto.StreamFlowControl.StreamFlowControl_STOP_CONTINUOUS;
        }
    }

    private void writePullStreamControl(@NonNull ControllerState controllerState) throws IOException {
        Set<PullStreamState> pullStreams;
        pullStreams = controllerState.pullStreams;
        // At most one control message is written per call, for the first stream found with one
        // pending; the others wait for later calls.
        for (PullStreamState pullStreamState : pullStreams) {
            if (needPullStreamControl(pullStreamState)) {
                writePullStreamControl(controllerState, pullStreamState);
                break;
            }
        }
        // Closed streams are collected first and removed after the loop, because removing from the
        // set while iterating it would throw ConcurrentModificationException. A stream whose last
        // control was CLOSE is dropped whether or not that control was actually written.
        Set<PullStreamState> closed = new HashSet<PullStreamState>();
        pullStreams = controllerState.pullStreams;
        for (PullStreamState pullStreamState : pullStreams) {
            if (pullStreamState.lastPullStreamControl != null && pullStreamState.lastPullStreamControl.getFlowControl() == SpCoreProto.StreamFlowControl.StreamFlowControl_CLOSE) {
                if (logger.isDebugEnabled())
                    logger.debug(controllerState.logPrefix + String.format("writePullStreamControl (streamId=%s): closed, removing.", pullStreamState.streamId));
                closed.add(pullStreamState);
            }
        }
        controllerState.pullStreams.removeAll(closed);
    }

    private void writePullStreamControl(@NonNull ControllerState controllerState, PullStreamState pullStreamState) throws IOException {
        if (pullStreamState.nextFlowControl == null)
            throw new IllegalStateException("No nextFlowControl");
        if (logger.isTraceEnabled())
            logger.trace(controllerState.logPrefix + "writePullStreamControl");
        SpCoreProto.SpCoreMessage.Builder out = SpCoreProto.SpCoreMessage.newBuilder();
        out.setType(SpCoreProto.SpCoreMessage.Type.PULL_STREAM_CONTROL);
        SpCoreProto.PullStreamControl.Builder req = SpCoreProto.PullStreamControl.newBuilder();
        req.setStreamId(pullStreamState.streamId);
        // The push stream id rides only on the first control message for a stream; once
        // lastPullStreamControl is set it is never repeated.
        if (pullStreamState.pushStreamId != null && pullStreamState.lastPullStreamControl == null) {
            req.setPushStreamId(pullStreamState.pushStreamId);
        }
        req.setCategory(pullStreamState.category);
        req.setPath(pullStreamState.path);
        // Headers go out once, with the first control message. A header with several values
        // becomes one key/value pair per value, in list order.
        if (!pullStreamState.headersSent) {
            if (pullStreamState.headers != null) {
                for (Map.Entry<String, List<String>> e : pullStreamState.headers.entrySet()) {
                    for (String v : e.getValue()) {
                        SpCoreProtoData.KeyValuePair.Builder kvpBuilder = SpCoreProtoData.KeyValuePair.newBuilder();
                        kvpBuilder.setKeyStr(e.getKey());
                        kvpBuilder.setValueStr(v);
                        req.addKeyValuePairs(kvpBuilder);
                    }
                }
            }
            pullStreamState.headersSent = true;
        }
        req.setMaxLength(2000);
        req.setFlowControl(pullStreamState.nextFlowControl);
        out.setPullStreamControl(req);
        if (!pullStreamState.eof) {
            if (logger.isDebugEnabled())
                logger.debug(controllerState.logPrefix + String.format("writePullStreamControl (streamId=%s): %s", req.getStreamId(), req.getFlowControl()));
            writeMessage(controllerState, out);
        }
        // Cleared and recorded even when eof suppressed the write, so a CLOSE queued after eof
        // still marks the stream as closed and the next sweep removes it without sending anything
        // to the controller.
        pullStreamState.nextFlowControl = null;
        pullStreamState.lastPullStreamControl = req.build();
    }

    @CheckForNull
    protected static Map<String, String> getKeyValuePairs(@NonNull SpCoreProto.StreamChunk resp) {
        if (resp.getKeyValuePairsList() != null && !resp.getKeyValuePairsList().isEmpty()) {
            final Map<String, String> result = new HashMap<String, String>();
            for (SpCoreProtoData.KeyValuePair kvp : resp.getKeyValuePairsList()) {
                result.put(kvp.getKeyStr(), kvp.getValueStr());
            }
            return result;
        } else {
            return null;
        }
    }

    protected void onStreamChunk(ControllerState controllerState, SpCoreProto.SpCoreMessage in, @NonNull SessionHolder sessionHolder) throws Exception {
        SpCoreProto.StreamChunk chunk = in.getStreamChunk();
        if (logger.isDebugEnabled())
            logger.debug(controllerState.logPrefix + String.format("onStreamChunk: streamId=%d", chunk.getStreamId()));
        PullStreamState pullStreamState = null;
        for (PullStreamState s : controllerState.pullStreams) {
            if (s.streamId == chunk.getStreamId()) {
                pullStreamState = s;
                break;
            }
        }
        if (pullStreamState == null) {
            logger.warn(controllerState.logPrefix + "onStreamChunk: streamId=" + chunk.getStreamId() + ": no matching PullStreamState");
            return;
        }
        if (chunk.getException() != null && !chunk.getException().isEmpty()) {
            logger.warn(controllerState.logPrefix + String.format("onStreamChunk: streamId=%d, exception=%s", chunk.getStreamId(), chunk.getException()));
            pullStreamState.exception = toException(chunk);
            pullStreamState.nextFlowControl = SpCoreProto.StreamFlowControl.StreamFlowControl_CLOSE;
            pullStreamState.destination.onException(pullStreamState.exception);
            return;
        }
        long expectedSequenceNo;
        if (pullStreamState.lastSequenceNo == null) {
            expectedSequenceNo = 0;
        } else {
            expectedSequenceNo = pullStreamState.lastSequenceNo + 1;
        }
        // Sequence numbers start at 0 and must rise by exactly one per chunk. A gap or a repeat
        // closes the stream and reports to the destination, and nothing from that chunk is
        // delivered.
        if (chunk.getSequenceNo() != expectedSequenceNo) {
            logger.warn(controllerState.logPrefix + "onStreamChunk: streamId=" + chunk.getStreamId() + ": expected sequenceNo=" + expectedSequenceNo + ": " + chunk.getSequenceNo());
            pullStreamState.exception = new Exception("sequenceNo out of order");
            pullStreamState.nextFlowControl = SpCoreProto.StreamFlowControl.StreamFlowControl_CLOSE;
            pullStreamState.destination.onException(pullStreamState.exception);
            return;
        }
        // Sequence and offset advance before delivery, so a chunk whose delivery throws still
        // counts toward both.
        pullStreamState.lastSequenceNo = chunk.getSequenceNo();
        pullStreamState.offset += chunk.getBytes().size();
        // EOF counts only when the optional field is present and true; an absent field means more
        // chunks follow.
        if (chunk.getEofPresenceCase() == SpCoreProto.StreamChunk.EofPresenceCase.EOF && chunk.getEof()) {
            if (logger.isDebugEnabled())
                logger.debug(controllerState.logPrefix + "onPushFileChunkResp: streamId=" + chunk.getStreamId() + ": eof");
            pullStreamState.eof = true;
        }
        try {
            Map<String, String> keyValuePairs = getKeyValuePairs(chunk);
            // An empty chunk is passed on only when it carries key/value pairs. An empty chunk
            // marked eof still reaches onEof below.
            if (chunk.getBytes().size() != 0) {
                pullStreamState.destination.onBytes(chunk.getBytes().toByteArray(), keyValuePairs);
            } else if (keyValuePairs != null && !keyValuePairs.isEmpty()) {
                pullStreamState.destination.onBytes(new byte[0], keyValuePairs);
            }
            // CLOSE is queued so the next control sweep drops the stream; because eof is set, that
            // control message is not written.
            if (pullStreamState.eof) {
                pullStreamState.destination.onEof();
                pullStreamState.nextFlowControl = SpCoreProto.StreamFlowControl.StreamFlowControl_CLOSE;
            }
        } catch (IOException e) {
            logger.info(controllerState.logPrefix + "onStreamChunk: streamId=" + chunk.getStreamId() + ": onBytes threw: " + e);
            pullStreamState.exception = e;
            pullStreamState.nextFlowControl = SpCoreProto.StreamFlowControl.StreamFlowControl_CLOSE;
            pullStreamState.destination.onException(pullStreamState.exception);
            return;
        } catch (Exception e) {
            logger.warn(controllerState.logPrefix + "onStreamChunk: streamId=" + chunk.getStreamId() + ": onBytes threw: " + e, e);
            pullStreamState.exception = e;
            pullStreamState.nextFlowControl = SpCoreProto.StreamFlowControl.StreamFlowControl_CLOSE;
            pullStreamState.destination.onException(pullStreamState.exception);
            return;
        }
    }

    /**
     * Turns a non-empty exception string into an exception. "HTTP response: 404 Not Found" splits
     * the remainder on whitespace, parses "404" and returns
     * HttpStatusCodeException.forStatusCode(404). A non-numeric first token, a code outside 100 to
     * 599, or any other text yields a plain Exception carrying the full string. Null or empty
     * input throws IllegalArgumentException, so callers check first.
     */
    static Exception toException(SpCoreProto.StreamChunk chunk) {
        final String exceptionStr = chunk.getException();
        if (exceptionStr != null && !exceptionStr.isEmpty()) {
            // "HTTP response: <status code> ..." maps to an HttpStatusCodeException
            String prefix = "HTTP response: ";
            if (exceptionStr.startsWith(prefix)) {
                String remainder = exceptionStr.substring(prefix.length());
                if (logger.isTraceEnabled())
                    logger.trace("remainder: " + remainder);
                // A second space after the prefix leaves an empty first token, which fails to
                // parse and falls through to the plain Exception.
                String split[] = remainder.split("\\s");
                if (logger.isTraceEnabled())
                    logger.trace("split: " + Arrays.toString(split));
                if (split.length > 0) {
                    String statusCodeStr = split[0];
                    Integer statusCode = null;
                    try {
                        statusCode = Integer.parseInt(statusCodeStr);
                    } catch (NumberFormatException e) {
                        logger.warn("Invalid numeric status code: " + statusCodeStr);
                    }
                    if (statusCode != null) {
                        if (statusCode < 100 || statusCode > 599)
                            logger.warn("Unknown HTTP status code: " + statusCode);
                        else
                            return HttpStatusCodeException.forStatusCode(statusCode);
                    }
                }
            } else {
                logger.info("Unknown exception string: " + exceptionStr);
            }
            return new Exception(exceptionStr);
        } else {
            throw new IllegalArgumentException();
        }
    }

    private boolean anyNeedPushStreamControl(@NonNull ControllerState controllerState) {
        final Set<PushStreamState> pushStreams = controllerState.pushStreams;
        for (PushStreamState pushStreamState : pushStreams) {
            if (needPushStreamControl(pushStreamState))
                return true;
        }
        return false;
    }

}
