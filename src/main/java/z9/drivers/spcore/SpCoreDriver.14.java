package z9.drivers.spcore;

import com.google.protobuf.ByteString;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;
import java.io.IOException;
import java.io.InputStream;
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
import z9.om.dev.state.ActivityState;
import z9.om.dev.state.DevAspect;
import z9.om.evt.EvtCode;
import z9.om.evt.EvtDevRef;
import z9.spcore.proto.SpCoreProto;
import z9.spcore.proto.SpCoreProtoData;
import z9.util.NullSafe;

@Obfuscate
public class SpCoreDriver extends DriverBase
{
	private final static Logger logger=LogManager.getLogger("z9.drivers.spcore.Z9OpenDriver");
	
	/**
	 * Per-stream state for data pulled from the controller. nextFlowControl is queued by
	 * onStreamChunkResp when a paired push stream finishes.
	 */
	private static class PullStreamState
	{
		public final SpCoreProto.StreamCategory category;
		public final String path;
		@CheckForNull public final Map<String,List<String>> headers;
		public final PullStreamDestination destination;
		public final long streamId;
		public final Long pushStreamId;
		public boolean headersSent= false;
		public SpCoreProto.StreamFlowControl nextFlowControl;
		public SpCoreProto.PullStreamControl lastPullStreamControl;
		public boolean paused;
		public Integer lastSequenceNo;
		public long offset= 0;
		public boolean eof;
		public Exception exception;
		
		public PullStreamState(SpCoreProto.StreamCategory category,String path,@CheckForNull Map<String,List<String>> headers,
			PullStreamDestination destination,long streamId,Long pushStreamId)
		{
			this.category= category;
			this.path= path;
			this.headers= headers;
			this.destination= destination;
			this.streamId= streamId;
			this.pushStreamId= pushStreamId;
		}
	}
	
	/**
	 * Per-stream state for data pushed to the controller from an InputStream. pullStreamId, when
	 * set, names a pull stream to start once this push reaches eof for HTTP categories.
	 */
	private static class PushStreamState
	{
		public final SpCoreProto.StreamCategory category;
		public final String path;
		@CheckForNull public final Map<String,List<String>> headers;
		public final InputStream is;
		public final long streamId;
		public final Long pullStreamId;
		public boolean pushStreamControlSent= false;
		public SpCoreProto.StreamChunk lastStreamChunk;
		public Integer lastSequenceNo;
		public long offset= 0;
		public boolean eof;
		public Exception exception;
		
		public PushStreamState(SpCoreProto.StreamCategory category,String path,@CheckForNull Map<String,List<String>> headers,
			InputStream is,long streamId,Long pullStreamId)
		{
			this.category= category;
			this.path= path;
			this.headers= headers;
			this.is= is;
			this.streamId= streamId;
			this.pullStreamId= pullStreamId;
		}
	}
	
	/**
	 * A null devRef means the upgrade targets the controller itself rather than a device behind
	 * it.
	 */
	private static class UpgradeState
	{
		public final String filename;
		@CheckForNull public final EvtDevRef devRef;
		@CheckForNull public final String contentHash;
		public Exception exception;
		
		public UpgradeState(String filename,@CheckForNull EvtDevRef devRef,@CheckForNull String contentHash)
		{
			this.filename= filename;
			this.devRef= devRef;
			this.contentHash= contentHash;
		}
	}
	
	private static class DeviceFileTransferState
	{
		public final String filename;
		public final EvtDevRef devRef;
		public final Integer externalFileType;
		public Exception exception;
		
		public DeviceFileTransferState(String filename,EvtDevRef devRef,Integer externalFileType)
		{
			this.filename= filename;
			this.devRef= devRef;
			this.externalFileType= externalFileType;
		}
	}
	
	/**
	 * Pairs an upgrade with the request id sent for it, so its response can be matched.
	 */
	private static class PendingUpgradeReq
	{
		public final UpgradeState state;
		public final long requestId;
		public final long submittedMillis;
		
		public PendingUpgradeReq(UpgradeState state,long requestId,long submittedMillis)
		{
			this.state= state;
			this.requestId= requestId;
			this.submittedMillis= submittedMillis;
		}
	}
	
	private static class PendingDeviceFileTransferReq
	{
		public final DeviceFileTransferState state;
		public final long requestId;
		public final long submittedMillis;
		
		public PendingDeviceFileTransferReq(DeviceFileTransferState state,long requestId,long submittedMillis)
		{
			this.state= state;
			this.requestId= requestId;
			this.submittedMillis= submittedMillis;
		}
	}
	
	private boolean needPushStreamControl(@NonNull PushStreamState state)
	{
		return !state.pushStreamControlSent;
	}
	
	private boolean anyNeedPushStreamChunk(@NonNull ControllerState controllerState)
	{
		for(PushStreamState state:controllerState.pushStreams)
		{
			if(needPushStreamChunk(state))
				return true;
		}
		return false;
	}
	
	private boolean needPushStreamChunk(@NonNull PushStreamState state)
	{
		// A push stream wants chunks only after its control message has gone out, and until eof or
		// a failure.
		return !needPushStreamControl(state) && !state.eof && state.exception==null;
	}
	
	/**
	 * Sends at most one PushStreamControl per call, then prunes every stream that hit eof or
	 * failed. Pruning goes through a separate set so the list is not changed while it is iterated.
	 */
	private void writePushStreamControl(@NonNull ControllerState controllerState)
		throws IOException
	{
		// Find one that needs a PushStreamControl.
		for(PushStreamState state:controllerState.pushStreams)
		{
			if(needPushStreamControl(state))
			{
				writePushStreamControl(controllerState,state);
				break;
			}
		}
		// Remove any that are closed (eof or otherwise).
		Set<PushStreamState> closed= new HashSet<>();
		for(PushStreamState state:controllerState.pushStreams)
		{
			if(state.eof || state.exception!=null)
			{
				if(logger.isDebugEnabled())
					logger.debug(controllerState.logPrefix+String.format(
						"writePushStreamControl (streamId=%s): closed, removing.",state.streamId));
				closed.add(state);
			}
		}
		controllerState.pushStreams.removeAll(closed);
	}
	
	private void writePushStreamControl(@NonNull ControllerState controllerState,PushStreamState state)
		throws IOException
	{
		// Each push stream gets exactly one PushStreamControl, and only after it are chunks sent
		// for that stream.
		if(state.pushStreamControlSent)
			throw new IllegalStateException("pushStreamControlSent");
		
		if(logger.isTraceEnabled())
			logger.trace(controllerState.logPrefix+"writePushStreamControl");
		
		SpCoreProto.SpCoreMessage.Builder out=SpCoreProto.SpCoreMessage.newBuilder();
		out.setType(SpCoreProto.SpCoreMessage.Type.PUSH_STREAM_CONTROL);
		
		SpCoreProto.PushStreamControl.Builder req=SpCoreProto.PushStreamControl.newBuilder();
		req.setStreamId(state.streamId);
		req.setCategory(state.category);
		req.setPath(state.path);
		
		// A header with several values becomes one key/value pair per value, repeating the key.
		if(state.headers!=null)
		{
			for(Map.Entry<String,List<String>> e:state.headers.entrySet())
			{
				for(String v:e.getValue())
				{
					SpCoreProtoData.KeyValuePair.Builder kvpBuilder=SpCoreProtoData.KeyValuePair.newBuilder();
					kvpBuilder.setKeyStr(e.getKey());
					kvpBuilder.setValueStr(v);
					req.addKeyValuePairs(kvpBuilder);
				}
			}
		}
		
		if(state.pullStreamId!=null)
		{
			req.setPullStreamId(state.pullStreamId);
		}
		
		out.setPushStreamControl(req);
		
		writeMessage(controllerState,out);
		// The flag is set only after a successful write, so a failed write leaves this stream
		// first in line on the next call.
		state.pushStreamControlSent= true;
	}
	
	private void writePushStreamChunk(@NonNull ControllerState controllerState)
		throws IOException
	{
		// Find one that needs a StreamChunk.
		for(PushStreamState state:controllerState.pushStreams)
		{
			if(needPushStreamChunk(state))
			{
				writePushStreamChunk(controllerState,state);
				break;
			}
		}
	}
	
	private void writePushStreamChunk(@NonNull ControllerState controllerState,PushStreamState state)
		throws IOException
	{
		if(logger.isTraceEnabled())
			logger.trace(controllerState.logPrefix+"writePushStreamChunk");
		
		int available;
		try
		{
			available= state.is.available();
		}
		catch(IOException e)
		{
			// A read failure is kept on the stream rather than thrown. That stops further chunks,
			// and the next writePushStreamControl pass removes the stream.
			state.exception= e;
			return;
		}
		if(logger.isTraceEnabled())
			logger.trace(controllerState.logPrefix+"writePushStreamChunk: available="+available);
		
		// If nothing is available before reading, the stream is marked eof without sending a
		// chunk. The peer then gets no eof-flagged chunk for it.
		if(available==0)
		{
			// Nothing available: treat as end of stream.
			logger.info(controllerState.logPrefix+"writePushStreamChunk: available="+available);
			state.eof= true;
			return;
		}
		
		SpCoreProto.SpCoreMessage.Builder out=SpCoreProto.SpCoreMessage.newBuilder();
		out.setType(SpCoreProto.SpCoreMessage.Type.STREAM_CHUNK);
		
		SpCoreProto.StreamChunk.Builder req=SpCoreProto.StreamChunk.newBuilder();
		
		// Sequence numbers start at 0 on the first chunk of a stream and go up by one per chunk
		// written.
		int sequenceNo;
		if(state.lastSequenceNo==null)
			sequenceNo= 0;
		else
			sequenceNo= state.lastSequenceNo+1;
		
		req.setStreamId(state.streamId);
		req.setSequenceNo(sequenceNo);
		
		// Chunks are capped at 2048 bytes, so a stream with 5000 bytes available goes out as 2048,
		// 2048 and 904 over three calls. Only one chunk is sent per call.
		int chunkSize=(available>2*1024) ? 2*1024 : available;
		byte[] buf=new byte[chunkSize];
		int read;
		try
		{
			read=state.is.read(buf);
		}
		catch(IOException e)
		{
			state.exception= e;
			return;
		}
		if(logger.isTraceEnabled())
			logger.trace(controllerState.logPrefix+"writePushStreamChunk: read="+read);
		
		int availableAfter=state.is.available();
		if(logger.isTraceEnabled())
			logger.trace(controllerState.logPrefix+"writePushStreamChunk: availableAfter="+availableAfter);
		// The chunk that empties the stream is flagged eof and still carries its data. No empty
		// trailing chunk is sent in that case.
		boolean eof=(availableAfter==0);
		
		req.setBytes(ByteString.copyFrom(buf,0,read));
		req.setEof(eof);
		
		out.setStreamChunk(req);
		
		// Sequence number, offset and last chunk advance only after writeMessage returns. If the
		// write throws, lastSequenceNo is unchanged.
		writeMessage(controllerState,out);
		state.lastStreamChunk= req.build();
		state.offset+= read;
		state.lastSequenceNo= sequenceNo;
		
		if(eof)
		{
			logger.info(controllerState.logPrefix+"writePushStreamChunk: streamId="+state.streamId+" sequenceNo="+
				sequenceNo+": setting eof=true");
			state.eof= true;
		}
	}
	
	protected void onStreamChunkResp(ControllerState controllerState,SpCoreProto.SpCoreMessage in,
		@NonNull SessionHolder sessionHolder)
		throws Exception
	{
		SpCoreProto.StreamChunkResp resp=in.getStreamChunkResp();
		if(resp.getStreamIdPresenceCase()!=SpCoreProto.StreamChunkResp.StreamIdPresenceCase.STREAMID)
		{
			logger.warn(controllerState.logPrefix+"onStreamChunkResp: missing streamId");
			return;
		}
		long streamId=resp.getStreamId();
		
		logger.info(controllerState.logPrefix+"onStreamChunkResp: streamId="+streamId+" sequenceNo="+
			resp.getSequenceNo());
		
		PushStreamState pushStreamState=null;
		for(PushStreamState state:controllerState.pushStreams)
		{
			if(NullSafe.equals(state.streamId,streamId))
			{
				pushStreamState= state;
				break;
			}
		}
		if(pushStreamState==null)
		{
			logger.warn(controllerState.logPrefix+"onStreamChunkResp: no PushStreamState for streamId="+streamId);
			return;
		}
		
		// A non-blank exception from the peer marks the push stream failed. It is then dropped on
		// the next writePushStreamControl pass.
		if(resp.getExceptionPresenceCase()==SpCoreProto.StreamChunkResp.ExceptionPresenceCase.EXCEPTION &&
			!NullSafe.isNullOrBlank(resp.getException()))
		{
			String exception=resp.getException();
			logger.warn(controllerState.logPrefix+"onStreamChunkResp: streamId="+streamId+" category="+
				pushStreamState.category+": exception: "+exception);
			pushStreamState.exception= new Exception(exception);
		}
		else if(pushStreamState.eof)
		{
			if(logger.isDebugEnabled())
				logger.debug(controllerState.logPrefix+"onStreamChunkResp: streamId="+streamId+" category="+
					pushStreamState.category+": eof");
			
			if(isHttpStreamCategory(pushStreamState.category) && pushStreamState.pullStreamId!=null)
			{
				PullStreamState pullStreamState=null;
				for(PullStreamState s:controllerState.pullStreams)
				{
					if(s.streamId==pushStreamState.pullStreamId)
					{
						pullStreamState= s;
						break;
					}
				}
				if(pullStreamState==null)
				{
					logger.warn(controllerState.logPrefix+"onStreamChunkResp: streamId="+streamId+
						": pullStreamId="+pushStreamState.pullStreamId+" not found");
					return;
				}
				if(pullStreamState.nextFlowControl!=null)
				{
					logger.warn(controllerState.logPrefix+"onStreamChunkResp: streamId="+streamId+
						": pullStreamId="+pushStreamState.pullStreamId+": nextFlowControl already set");
					return;
				}
				
				logger.info(controllerState.logPrefix+"onStreamChunkResp: streamId="+streamId+
					": pullStreamId="+pushStreamState.pullStreamId+" will be started now");
				// This is where a paired pull stream gets started. It starts only once the push
				// side has reached eof and the peer has answered without an exception.
				pullStreamState.nextFlowControl= SpCoreProto.StreamFlowControl.StreamFlowControl_START_CONTINUOUS;
			}
		}
	}
	
	/**
	 * Sends at most one upgrade request per call: the first upgrade without an exception. Failed
	 * upgrades are removed in the inner method, so they do not block later ones.
	 */
	protected void writeUpgradeReq(@NonNull ControllerState controllerState,@NonNull SessionHolder sessionHolder)
		throws IOException
	{
		for(UpgradeState state:controllerState.upgrades)
		{
			if(state.exception==null)
			{
				writeUpgradeReq(controllerState,state,sessionHolder);
				break;
			}
		}
	}
	
	private void writeUpgradeReq(@NonNull ControllerState controllerState,@NonNull UpgradeState state,
		@NonNull SessionHolder sessionHolder)
		throws IOException
	{
		if(logger.isTraceEnabled())
			logger.trace(controllerState.logPrefix+"writeUpgradeReq");
		try
		{
			SpCoreProto.SpCoreMessage.Builder out=SpCoreProto.SpCoreMessage.newBuilder();
			out.setType(SpCoreProto.SpCoreMessage.Type.UPGRADE_REQ);
			
			SpCoreProto.UpgradeReq.Builder req=SpCoreProto.UpgradeReq.newBuilder();
			// The id is taken before the request is built. A request that fails before it is
			// written still uses up an id, so ids can have gaps.
			long requestId= controllerState.nextUpgradeRequestId.getAndIncrement();
			req.setRequestId(requestId);
			req.setFilename(state.filename);
			if(state.contentHash!=null)
				req.setContentHash(state.contentHash);
			if(state.devRef!=null)
			{
				// A device-targeted upgrade needs the controller to report the capability as both
				// present and true. Otherwise the upgrade fails here.
				if(controllerState.protocolCapabilities.getSupportsUpgradeReqByDevUnidPresenceCase()!=SpCoreProto.ProtocolCapabilities.SupportsUpgradeReqByDevUnidPresenceCase.SUPPORTSUPGRADEREQBYDEVUNID ||
					!controllerState.protocolCapabilities.getSupportsUpgradeReqByDevUnid())
					throw new Exception("!supportsUpgradeReqByDevUnid");
				
				int devUnid;
				// In upload mode the device unid sent is the one recovered from the tag via
				// extractRemoteUnid, not the local unid. A blank tag or a null result fails the
				// request.
				if(controllerState.upload)
				{
					if(NullSafe.isNullOrBlank(state.devRef.getTag()))
						throw new Exception("Cannot determine Dev unid from upload, without tag: "+state.devRef);
					Integer extractedRemoteUnid=extractRemoteUnid(state.devRef.getTag());
					if(extractedRemoteUnid==null)
						throw new Exception("Cannot determine Dev unid from upload, extractRemoteUnid returned null: "+
							state.devRef);
					devUnid= extractedRemoteUnid;
				}
				else
				{
					devUnid= state.devRef.getUnid();
				}
				req.setDevUnid(devUnid);
			}
			out.setUpgradeReq(req);
			
			logger.info(controllerState.logPrefix+String.format("writeUpgradeReq (requestId=%s)%s",
				req.getRequestId(),(state.devRef==null) ? "" : " (devRef="+state.devRef+")"));
			writeMessage(controllerState,out);
			
			// The pending entry is recorded only after the write succeeds, keyed by request id, so
			// onUpgradeResp can match the reply. The map is always accessed under its own lock.
			PendingUpgradeReq pendingReq= new PendingUpgradeReq(state,requestId,System.currentTimeMillis());
			
			synchronized(controllerState.pendingUpgradeReqs)
			{
				controllerState.pendingUpgradeReqs.put(requestId,pendingReq);
			}
		}
		catch(Exception e)
		{
			logger.error(controllerState.logPrefix+"writeUpgradeReq: "+e,e);
			state.exception= e;
		}
		// Failure path: the upgrade is dropped and a SOFTWARE_UPDATE_FAILED event carrying the
		// filename is saved. The SOFTWARE_UPDATE aspect is reset to INACTIVE only when the upgrade
		// targets the controller itself (devRef null).
		if(state.exception!=null)
		{
			// Fail UpgradeState.
			controllerState.upgrades.remove(state);
			Session session=sessionHolder.getOrOpenSession();
			DbFacade.beginTransactionIfNotActive(session);
			// Session.load returns a proxy without querying. A missing Dev row only surfaces when
			// the proxy is used.
			Dev dev=(state.devRef!=null) ? session.load(Dev.class,state.devRef.getUnid()) : controllerState.controller;
			if(state.devRef==null)
			{
				dbFacade.changeDevAspectState(controllerState.logPrefix,session,dev,
					new DevAspectStateDelta[]{new ActivityStateDelta(DevAspect.SOFTWARE_UPDATE,ActivityState.INACTIVE)});
			}
			dbFacade.saveEvt(controllerState.logPrefix,session,new EvtBuilder(EvtCode.SOFTWARE_UPDATE_FAILED).dev(dev).
				evtAccountRef(controllerState.evtAccountRef).evtPartitionRef(controllerState.evtPartitionRef).
				data(state.filename));
		}
	}
	
	protected void writeDeviceFileTransferReq(@NonNull ControllerState controllerState,
		@NonNull SessionHolder sessionHolder)
		throws IOException
	{
		for(DeviceFileTransferState state:controllerState.deviceFileTransfers)
		{
			if(state.exception==null)
			{
				writeDeviceFileTransferReq(controllerState,state,sessionHolder);
				break;
			}
		}
	}
	
	/**
	 * devRef is dereferenced without a null check here, so every device file transfer must carry a
	 * devRef.
	 */
	private void writeDeviceFileTransferReq(@NonNull ControllerState controllerState,
		@NonNull DeviceFileTransferState state,@NonNull SessionHolder sessionHolder)
		throws IOException
	{
		if(logger.isTraceEnabled())
			logger.trace(controllerState.logPrefix+"writeDeviceFileTransferReq");
		try
		{
			SpCoreProto.SpCoreMessage.Builder out=SpCoreProto.SpCoreMessage.newBuilder();
			out.setType(SpCoreProto.SpCoreMessage.Type.DEVICE_FILE_TRANSFER_REQ);
			
			SpCoreProto.DeviceFileTransferReq.Builder req=SpCoreProto.DeviceFileTransferReq.newBuilder();
			long requestId= controllerState.nextDeviceFileTransferRequestId.getAndIncrement();
			req.setRequestId(requestId);
			req.setFilename(state.filename);
			int devUnid;
			if(controllerState.upload)
			{
				if(NullSafe.isNullOrBlank(state.devRef.getTag()))
					throw new Exception("Cannot determine Dev unid from upload, without tag: "+state.devRef);
				Integer extractedRemoteUnid=extractRemoteUnid(state.devRef.getTag());
				if(extractedRemoteUnid==null)
					throw new Exception("Cannot determine Dev unid from upload, extractRemoteUnid returned null: "+
						state.devRef);
				devUnid= extractedRemoteUnid;
			}
			else
			{
				devUnid= state.devRef.getUnid();
			}
			req.setDevUnid(devUnid);
			if(state.externalFileType!=null)
				req.setExternalFileType(state.externalFileType);
			out.setDeviceFileTransferReq(req);
			
			logger.info(controllerState.logPrefix+String.format("writeDeviceFileTransferReq (requestId=%s) (devRef=%s)",
				req.getRequestId(),state.devRef));
			writeMessage(controllerState,out);
			
			PendingDeviceFileTransferReq pendingReq= new PendingDeviceFileTransferReq(state,requestId,
				System.currentTimeMillis());
			
			synchronized(controllerState.pendingDeviceFileTransferReqs)
			{
				controllerState.pendingDeviceFileTransferReqs.put(requestId,pendingReq);
			}
		}
		catch(Exception e)
		{
			logger.error(controllerState.logPrefix+"writeDeviceFileTransferReq: "+e,e);
			state.exception= e;
		}
		// Failure path: the transfer is dropped and a DEVICE_FILE_TRANSFER_FAILED event carrying
		// the filename is saved against the device.
		if(state.exception!=null)
		{
			// Fail DeviceFileTransferState.
			controllerState.deviceFileTransfers.remove(state);
			Session session=sessionHolder.getOrOpenSession();
			DbFacade.beginTransactionIfNotActive(session);
			Dev dev=session.load(Dev.class,state.devRef.getUnid());
			dbFacade.saveEvt(controllerState.logPrefix,session,
				new EvtBuilder(EvtCode.DEVICE_FILE_TRANSFER_FAILED).dev(dev).
				evtAccountRef(controllerState.evtAccountRef).evtPartitionRef(controllerState.evtPartitionRef).
				data(state.filename));
		}
	}
	
	protected void onUpgradeResp(ControllerState controllerState,@NonNull SpCoreProto.SpCoreMessage in,
		@NonNull SessionHolder sessionHolder)
		throws Exception
	{
		SpCoreProto.UpgradeResp resp=in.getUpgradeResp();
		if(logger.isDebugEnabled())
			logger.debug(controllerState.logPrefix+String.format("onUpgradeResp: requestId=%d",resp.getRequestId()));
		
		PendingUpgradeReq pendingReq;
		synchronized(controllerState.pendingUpgradeReqs)
		{
			// Removing under the lock means each request id is completed at most once. A duplicate
			// or unknown reply is logged and ignored.
			pendingReq=controllerState.pendingUpgradeReqs.remove(resp.getRequestId());
		}
		if(pendingReq==null)
		{
			logger.warn(controllerState.logPrefix+String.format(
				"onUpgradeResp: requestId=%d, no matching PendingUpgradeReq",resp.getRequestId()));
			return;
		}
		
		// Protobuf string getters return an empty string rather than null, so an empty exception
		// means success.
		if(resp.getException()!=null && !resp.getException().isEmpty())
		{
			logger.warn(controllerState.logPrefix+String.format("onUpgradeResp: requestId=%d, exception=%s",
				resp.getRequestId(),resp.getException()));
			pendingReq.state.exception= new Exception(resp.getException());
		}
		
		// Upgrade done.
		controllerState.upgrades.remove(pendingReq.state);
		
		Session session=sessionHolder.getOrOpenSession();
		DbFacade.beginTransactionIfNotActive(session);
		Dev dev=(pendingReq.state.devRef!=null) ?
			session.load(Dev.class,pendingReq.state.devRef.getUnid()) : controllerState.controller;
		if(pendingReq.state.devRef==null)
		{
			dbFacade.changeDevAspectState(controllerState.logPrefix,session,dev,
				new DevAspectStateDelta[]{new ActivityStateDelta(DevAspect.SOFTWARE_UPDATE,ActivityState.INACTIVE)});
		}
		// Controller upgrades log success or failure. Device upgrades log only failures.
		if(pendingReq.state.devRef==null || pendingReq.state.exception!=null)
		{
			// Log EvtCode.SOFTWARE_UPDATE or EvtCode.SOFTWARE_UPDATE_FAILED
			dbFacade.saveEvt(controllerState.logPrefix,session,
				new EvtBuilder((pendingReq.state.exception==null) ?
					EvtCode.SOFTWARE_UPDATE : EvtCode.SOFTWARE_UPDATE_FAILED).dev(dev).
					evtAccountRef(controllerState.evtAccountRef).evtPartitionRef(controllerState.evtPartitionRef).
					data(pendingReq.state.filename));
		}
	}
}
