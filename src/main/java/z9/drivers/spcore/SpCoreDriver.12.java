package z9.drivers.spcore;

import com.google.protobuf.ByteString;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeoutException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.io.EofException;
import org.hibernate.Session;
import z9.db.DbFacade;
import z9.db.EvtBuilder;
import z9.db.SessionHolder;
import z9.db.devstatedelta.ActivityStateDelta;
import z9.db.devstatedelta.DevAspectStateDelta;
import z9.drivers.DriverBase;
import z9.drivers.SkipDomainObjectException;
import z9.drivers.UnconvertableDomainObjectException;
import z9.drivers.sync.SyncUpdateSpec;
import z9.obfuscation.Obfuscate;
import z9.om.IntUnique;
import z9.om.dev.Dev;
import z9.om.dev.state.ActivityState;
import z9.om.dev.state.DevAspect;
import z9.om.evt.EvtCode;
import z9.om.sync.SyncEvt;
import z9.om.sync.SyncObjSubType;
import z9.spcore.proto.SpCoreProto;
import z9.util.Logging;
import z9.util.NullSafe;

@Obfuscate
public class SpCoreDriver extends DriverBase 
{
	private static final Logger logger = LogManager.getLogger("z9.drivers.spcore.Z9OpenDriver");
	
	/**
	 * Tracks a written DB_CHANGE in pendingDbChanges under its requestId, with the sync specs it
	 * covers.
	 */
	private static class PendingDbChange
	{
		public final long submittedMillis;
		public final long requestId;
		public final List<SyncUpdateSpec> syncUpdateSpecs;
		
		@CheckForNull
		public final List<SyncEvt> pendingSyncEvts;
		
		public PendingDbChange(long submittedMillis, long requestId, List<SyncUpdateSpec> syncUpdateSpecs)
		{
			this(submittedMillis, requestId, syncUpdateSpecs, null);
		}
		
		public PendingDbChange(long submittedMillis, long requestId, List<SyncUpdateSpec> syncUpdateSpecs,
			@CheckForNull List<SyncEvt> pendingSyncEvts)
		{
			this.submittedMillis = submittedMillis;
			this.requestId = requestId;
			this.syncUpdateSpecs = syncUpdateSpecs;
			this.pendingSyncEvts = pendingSyncEvts;
		}
	}
	
	/**
	 * Receives a pulled file chunk by chunk. onEof follows the last chunk.
	 */
	public interface PullFileDestination
	{
		/*
		 * Throw Exception if onException(...) should be called instead.
		 */
		public void onBytes(@NonNull byte[] bytes, long offset) throws Exception;

		public void onException(Exception e);
		
		public void onEof();
	}
	
	/**
	 * Progress of one pulled file. offset is the next byte to request, and a non-null exception
	 * ends the transfer.
	 */
	private static class PullFileState
	{
		public final SpCoreProto.FileCategory category;
		public final String filename;
		public long offset = 0;
		public final PullFileDestination destination;
		
		public Exception exception;
		
		@CheckForNull
		public PullFileCompletionRunnable runOnCompletion;
		
		public PullFileState(SpCoreProto.FileCategory category, String filename, PullFileDestination destination, 
			@CheckForNull PullFileCompletionRunnable runOnCompletion)
		{
			this.category = category;
			this.filename = filename;
			this.destination = destination;
			this.runOnCompletion = runOnCompletion;
		}
		
		/*
		 * This constructor uses SpCoreDriver$FileDestination.
		 */
		public PullFileState(SpCoreProto.FileCategory category, String filename, File destinationFile, 
			@CheckForNull PullFileCompletionRunnable runOnCompletion)
		{
			this.category = category;
			this.filename = filename;
			this.destination = new FileDestination(destinationFile);
			this.runOnCompletion = runOnCompletion;
		}
	}
	
	/**
	 * One outstanding pull chunk request. offset is the state's offset when it was sent.
	 */
	private static class PendingPullFileChunkReq
	{
		public final PullFileState state;
		public final long requestId;
		public final long submittedMillis;
		public final long offset;
		
		public PendingPullFileChunkReq(PullFileState state, long requestId, long submittedMillis, long offset)
		{
			this.state = state;
			this.requestId = requestId;
			this.submittedMillis = submittedMillis;
			this.offset = offset;
		}
	}
	
	enum PushFileReason { UPGRADE, INSTALL_PUBLIC_KEY, RESTORE_BACKUP, DEVICE_FILE_TRANSFER }
	
	/**
	 * One outstanding push chunk request. offset is where the sent bytes start in the source file.
	 */
	private static class PendingPushFileChunkReq
	{
		public final PushFileState state;
		public final long requestId;
		public final long submittedMillis;
		public final long offset;
		
		public PendingPushFileChunkReq(PushFileState state, long requestId, long submittedMillis, long offset)
		{
			this.state = state;
			this.requestId = requestId;
			this.submittedMillis = submittedMillis;
			this.offset = offset;
		}
	}

	/*
	* Write DB_CHANGE messages corresponding to all objects of a given class.
	*/
	private void buildAndWriteDownloadAll_SingleDbChangeMessages(@NonNull ControllerState controllerState,
		@NonNull Session session, @NonNull Class<? extends IntUnique> pojoClass)
	throws IOException 
	{
		// Build and write initial DB_CHANGE that will delete all objects of the given type.
			
		SpCoreProto.SpCoreMessage.Builder out = SpCoreProto.SpCoreMessage.newBuilder();
		out.setType(SpCoreProto.SpCoreMessage.Type.DB_CHANGE);
		SpCoreProto.DbChange.Builder dbChange = createDbChangeBuilder(controllerState);
		// The delete-all message is written before any per-object message, so the receiver clears
		// the type before the objects are re-added. Its requestId is not put into
		// pendingDbChanges.
		Domain2SpCore.setDbChangeDeleteAll(dbChange, pojoClass);
		out.setDbChange(dbChange);
		writeMessage(controllerState, out);
		
		// Every PendingDbChange created in the loop below shares this one list. An entry for an
		// early object therefore also sees the specs added after it.
		List<SyncUpdateSpec> syncUpdateSpecs = new ArrayList<>(); 
		
		List<? extends IntUnique> list = 
			DbFacade.addAccountCriteriaIfApplicable(
				controllerState.evtAccountRef, session.createCriteria(pojoClass), pojoClass)
			.list();
		
		if (logger.isDebugEnabled()) logger.debug(controllerState.logPrefix + String.format("buildAndWriteDownloadAll_SingleDbChangeMessages: %s: count=%d", 
			pojoClass.getSimpleName(), list.size()));
		
		// One DB_CHANGE message per object.
		for(@NonNull IntUnique obj : list)
		{
			out = SpCoreProto.SpCoreMessage.newBuilder();
			out.setType(SpCoreProto.SpCoreMessage.Type.DB_CHANGE);
			dbChange = createDbChangeBuilder(controllerState);
			
			boolean skipped = false;
			
			SyncObjSubType syncObjSubType = SyncObjSubType.forObjectIfSyncObj(obj);
			// A sync object whose subtype is not in the download types is skipped without
			// consulting the object filter.
			if (syncObjSubType != null && !controllerState.syncConfig.downloadTypes.subTypes.contains(syncObjSubType)) skipped = true;
			else skipped = controllerState.objectFilter.skipDueToFilter(obj);

			// Skipped objects still get their own DB_CHANGE (with no object added), a requestId
			// and a pending entry, with skipped=true in the sync spec.
			if (!skipped)
			{
				try
				{
					if (logger.isDebugEnabled()) logger.debug(controllerState.logPrefix + String.format(
						"buildAndWriteDownloadAll_SingleDbChangeMessages (requestId=%s): %s: adding %s", 
						dbChange.getRequestId(), pojoClass.getSimpleName(), Logging.toRefString(obj)));
					controllerState.domain2SpCore.addToDbChange(dbChange, obj);
				}
				catch (SkipDomainObjectException e)
				{
					if (logger.isDebugEnabled()) logger.debug(controllerState.logPrefix + String.format(
						"buildAndWriteDownloadAll_SingleDbChangeMessages (requestId=%s): %s: SkipDomainObjectException for %s: %s",
						dbChange.getRequestId(), pojoClass.getSimpleName(), Logging.toRefString(obj), e));
				}
				catch (UnconvertableDomainObjectException e)
				{
					logger.warn(String.format(
						"buildAndWriteDownloadAll_SingleDbChangeMessages (requestId=%s): %s: UnconvertableDomainObjectException for %s: %s",
						dbChange.getRequestId(), pojoClass.getSimpleName(), Logging.toRefString(obj), e));
				}
			}

			out.setDbChange(dbChange);
			writeMessage(controllerState, out);
			syncUpdateSpecs.add(buildSyncUpdateSpecUpdate(controllerState, obj, skipped));
			
			PendingDbChange pendingDbChange = new PendingDbChange(System.currentTimeMillis(), dbChange.getRequestId(), syncUpdateSpecs);
			
			synchronized(controllerState.pendingDbChanges)
			{
				if (logger.isTraceEnabled()) logger.trace(controllerState.logPrefix + String.format(
					"buildAndWriteDownloadAll_SingleDbChangeMessages (requestId=%s): %s: adding to pendingDbChanges", 
					pendingDbChange.requestId, pojoClass.getSimpleName()));
				
				controllerState.pendingDbChanges.put(pendingDbChange.requestId, pendingDbChange);
			}
		}
	}
	
	private void writePullFileChunkReq(@NonNull ControllerState controllerState) 
		throws IOException 
	{
		// Drop pull files whose destination has failed.
		reapFailedPullFileDeliveries(controllerState);
		for (PullFileState state : controllerState.pullFiles)
		{
			// Only issue a chunk request for this state if the destination can accept more data.
			if (state.exception == null && isReadyForMore(state.destination))
			{
				writePullFileChunkReq(controllerState, state);
				// At most one request per call; the first ready state in pullFiles order wins.
				return;
			}
		}		
	}
	
	/*
	 * Scan pull-file states and drop any whose streaming destination has failed, recording the
	 * failure as the state's exception.
	 */
	private void reapFailedPullFileDeliveries(@NonNull ControllerState controllerState)
	{
		Iterator<PullFileState> i = controllerState.pullFiles.iterator();
		while (i.hasNext())
		{
			PullFileState s = i.next();
			Exception failure = getDeliveryFailure(s.destination);
			// Only the first failure is recorded. The state is removed without onException or
			// runOnCompletion being called here.
			if (s.exception == null && failure != null)
			{
				// A connection dropped/timed-out mid-transfer is logged without a stack trace.
				if (isTransientSocketDrop(failure))
					logger.warn(controllerState.logPrefix + "pull file " + s.filename
						+ ": destination connection dropped or timed out mid-transfer: " + failure);
				else
					logger.error(controllerState.logPrefix + "pull file " + s.filename + ": destination failed: " + failure, failure);
				s.exception = failure;
				i.remove();
			}
		}
	}
	
	/*
	 * True if the destination can accept another chunk. Anything other than a
	 * SpCoreAsyncPullDestination is always ready.
	 */
	private static boolean isReadyForMore(@NonNull Object destination)
	{
		// Only an async destination can refuse more data.
		return !(destination instanceof SpCoreAsyncPullDestination) 
			|| ((SpCoreAsyncPullDestination) destination).isReadyForMore();
	}
	
	/*
	 * True once the async destination has delivered all bytes read so far. Anything other than a
	 * SpCoreAsyncPullDestination is always drained.
	 */
	private static boolean isDrainedForResume(@NonNull Object destination)
	{
		return !(destination instanceof SpCoreAsyncPullDestination) 
			|| ((SpCoreAsyncPullDestination) destination).isDrainedForResume();
	}
	
	/*
	 * Returns the destination's delivery failure, or null if it has not failed or is not a
	 * SpCoreAsyncPullDestination.
	 */
	@CheckForNull
	private static Exception getDeliveryFailure(@NonNull Object destination)
	{
		return (destination instanceof SpCoreAsyncPullDestination) 
			? ((SpCoreAsyncPullDestination) destination).getFailure() : null;
	}
	
	/*
	 * True when no pull-file chunk request is pending and some pull file without an exception
	 * has a destination that is ready for more data or has failed.
	 */
	private boolean needPullFileWork(@NonNull ControllerState controllerState)
	{
		// Only one pull chunk request is outstanding at a time across all pull files.
		if (controllerState.pullFiles.isEmpty()) return false;
		
		synchronized(controllerState.pendingPullFileChunkReqs)
		{
			if (!controllerState.pendingPullFileChunkReqs.isEmpty()) return false;
		}
		
		for (PullFileState state : controllerState.pullFiles)
		{
			// A failed destination also counts as work, so that writePullFileChunkReq runs the
			// reaper for it.
			if (state.exception == null
				&& (isReadyForMore(state.destination) || getDeliveryFailure(state.destination) != null))
				return true;
		}
		
		return false;
	}
	
	private void writePullFileChunkReq(@NonNull ControllerState controllerState, 
		PullFileState state) 
	throws IOException
	{
		if (logger.isTraceEnabled()) logger.trace(controllerState.logPrefix + "writePullFileChunkReq");
		
		SpCoreProto.SpCoreMessage.Builder out = SpCoreProto.SpCoreMessage.newBuilder();
		out.setType(SpCoreProto.SpCoreMessage.Type.PULL_FILE_CHUNK_REQ);
		
		SpCoreProto.PullFileChunkReq.Builder req = SpCoreProto.PullFileChunkReq.newBuilder();
		long requestId = controllerState.nextPullFileChunkRequestId.getAndIncrement();
		req.setRequestId(requestId);
		req.setCategory(state.category);
		req.setFilename(state.filename);
		// The most bytes one response may carry. This is the same value as the push chunk size.
		req.setMaxLength(130071);
		req.setOffset(state.offset);
		
		out.setPullFileChunkReq(req);

		if (logger.isDebugEnabled()) logger.debug(controllerState.logPrefix + String.format("writePullFileChunkReq (requestId=%s)", req.getRequestId()));		
		
		writeMessage(controllerState, out);
		
		PendingPullFileChunkReq pendingReq = 
			new PendingPullFileChunkReq(state, requestId, System.currentTimeMillis(), state.offset);
		synchronized(controllerState.pendingPullFileChunkReqs)
		{
			controllerState.pendingPullFileChunkReqs.put(requestId, pendingReq);
		}
	}
	
	protected void onPullFileChunkResp(ControllerState controllerState, @NonNull SpCoreProto.SpCoreMessage in, 
		@NonNull SessionHolder sessionHolder) 
	throws Exception
	{
		SpCoreProto.PullFileChunkResp resp = in.getPullFileChunkResp();		
		
		if (logger.isDebugEnabled()) logger.debug(controllerState.logPrefix + String.format("onPullFileChunkResp: requestId=%d", 
			resp.getRequestId()));
		
		PendingPullFileChunkReq pendingReq;
		synchronized(controllerState.pendingPullFileChunkReqs)
		{
			// Removing the entry means a second response with the same id takes the no-match
			// branch.
			pendingReq = controllerState.pendingPullFileChunkReqs.remove(resp.getRequestId());
		}
		
		if (pendingReq != null)
		{
			int chunkSize = ((resp.getBytes() == null) ? 0 : resp.getBytes().size());
			// Anything but an explicit true counts as not at eof.
			boolean eof = NullSafe.equals(resp.getEof(), true);
			
			if (resp.getException() != null && !resp.getException().isEmpty())
			{
				logger.warn(controllerState.logPrefix + String.format("onPullFileChunkResp: requestId=%d, exception=%s",
					resp.getRequestId(), resp.getException()));
				pendingReq.state.exception = new Exception(resp.getException());
				pendingReq.state.destination.onException(pendingReq.state.exception);			
			}
			else
			{	
				if (logger.isDebugEnabled()) logger.debug(controllerState.logPrefix + String.format(
					"onPullFileChunkResp: requestId=%d chunkSize=%d eof=%s", resp.getRequestId(), chunkSize, eof));
				
				if (chunkSize > 0) 
				{
					try
					{
						// The bytes go to the state's current offset, which advances only after a
						// successful non-final chunk.
						pendingReq.state.destination.onBytes(resp.getBytes().toByteArray(), pendingReq.state.offset);
					}
					catch (Exception e)
					{
						// A client socket drop or timeout mid-transfer is logged without a stack trace.
						if (isTransientSocketDrop(e))
							logger.warn(controllerState.logPrefix + "onPullFileChunkResp: requestId=" 
								+ resp.getRequestId() + ": destination connection dropped or timed out mid-transfer: " + e);
						else
							logger.error(controllerState.logPrefix + "onPullFileChunkResp: requestId=" 
								+ resp.getRequestId() + ": " + e, e);
						pendingReq.state.exception = e;
						notifyPullFileException(controllerState.logPrefix, pendingReq.state, e);
					}
				}
			}

			// onEof runs whenever eof is set, even if this response carried an exception or
			// onBytes failed.
			if (eof)
			{
				pendingReq.state.destination.onEof();
				logger.info(controllerState.logPrefix + "onPullFileChunkResp: requestId=" 
					+ resp.getRequestId() + ": EOF, complete.");
			}
			
			// A failed or finished transfer leaves pullFiles here. The completion callback gets
			// the exception, or null on success.
			if (pendingReq.state.exception != null || eof)
			{
				controllerState.pullFiles.remove(pendingReq.state);
				if (pendingReq.state.runOnCompletion != null)
					pendingReq.state.runOnCompletion.onPullFileComplete(sessionHolder, pendingReq.state.exception);
			}
			else
			{
				// Example: offset 0 plus a 130071-byte chunk makes the next request start at
				// 130071.
				pendingReq.state.offset += chunkSize;
			}
		}
		else
		{
			logger.warn(controllerState.logPrefix + String.format(
				"onPullFileChunkResp: requestId=%d, no matching PendingPullFileChunkReq", resp.getRequestId()));
		}
	}
	
	/*
	 * True when the throwable's cause chain contains a transient client socket condition -- a
	 * dropped connection or a timeout -- rather than another failure.
	 */
	static boolean isTransientSocketDrop(Throwable e)
	{
		// A cause that refers to itself ends the walk instead of looping.
		for (Throwable t = e; t != null; t = (t.getCause() == t) ? null : t.getCause()) 
		{
			if (t instanceof EofException || t instanceof TimeoutException)
				return true;
			// Plain IOExceptions are matched by message text, since they carry no more specific
			// type.
			if (t instanceof IOException && t.getMessage() != null
				&& (t.getMessage().contains("Broken pipe") || t.getMessage().contains("Connection reset")))
				return true;
		}
		return false;
	}
	
	/**
	 * Writes pulled bytes by appending them to a local file.
	 */
	static class FileDestination implements PullFileDestination
	{
		public final File destinationFile;
		
		public FileDestination(File destinationFile) { this.destinationFile = destinationFile; }
		
		public void onBytes(byte[] bytes, long offset) throws Exception
		{
			FileOutputStream fos = null;
			try
			{
				File f = this.destinationFile;
				// Offset 0 means a transfer is starting, so an existing file is deleted rather
				// than appended to.
				if (f.exists() && offset == 0 && !f.delete()) 
					throw new IOException("Failed to delete: " + f);
				
				if (!f.exists()) 
				{
					f.getParentFile().mkdirs();
					f.createNewFile();
				}
				
				// Chunks must arrive in order. Example: after two chunks of 130071 bytes, the file
				// must be 260142 bytes long before the third is appended.
				if (f.length() != offset) 
					throw new Exception("Expected file length of " + offset + ", was: " + f.length());
				
				fos = new FileOutputStream(f, true);
				fos.write(bytes);
				fos.flush();
			}
			finally
			{
				if (fos != null) fos.close();
			}
		}
		
		/**
		 * Nothing is done here, so bytes already written stay in the file.
		 */
		public void onException(Exception e) { }
		
		public void onEof()
		{
			logger.info("wrote " + this.destinationFile.length() + " bytes to: " + this.destinationFile.getAbsolutePath());
		}
	}

	/*
	 * Write the next chunk of the first push file that has not failed.
	 */
	private void writePushFileChunkReq(@NonNull ControllerState controllerState, SessionHolder sessionHolder) 
		throws IOException
	{		
		for (PushFileState state : controllerState.pushFiles)
		{
			if (state.exception == null)
			{
				writePushFileChunkReq(controllerState, state, sessionHolder);
				// Only the first push file without an exception gets a chunk per call.
				break;
			}
		}		
	}
	
	private void writePushFileChunkReq(@NonNull ControllerState controllerState, 
		PushFileState state, SessionHolder sessionHolder) 
	throws IOException
	{
		if (logger.isTraceEnabled()) logger.trace(controllerState.logPrefix + "writePushFileChunkReq");
		
		// This is the same cap as the pull chunk maxLength.
		int chunkSize = 130071;
		byte[] bytes = null;
		boolean eof = false;
		
		RandomAccessFile raf = null;
		
		try
		{
			File f = state.sourceFile;
			if (!f.exists()) throw new Exception("Does not exist: " + f.getAbsolutePath());
			long fileLength = f.length();
			
			// Determine amount of data to send and whether to set the eof flag.
			if ((state.offset + chunkSize) >= fileLength)
			{
				chunkSize = (int)(fileLength - state.offset);
				eof = true;
			}
			
			// An offset past the end of the file makes the difference negative. It is clamped to
			// 0, so no bytes are read and nothing is sent.
			if (chunkSize <= 0)
				chunkSize = 0;
			else
			{
				bytes = new byte[chunkSize];
				raf = new RandomAccessFile(f, "r");
				raf.seek(state.offset);
				raf.readFully(bytes);
			}
		}
		catch (Exception e)
		{
			logger.error(controllerState.logPrefix + "writePushFileChunkReq: " + e, e);
			state.exception = e;
		}
		finally
		{
			try
			{
				if (raf != null) raf.close();
			}
			catch (Exception e)
			{
				logger.warn(e, e);
			}
		}
		
		// These are recorded even when no request is written, including on failure or a
		// zero-length chunk.
		state.eof = eof;
		state.mostRecentChunkSize = chunkSize;
		
		// Only a read that succeeded and is non-empty is sent; its offset is state.offset, which
		// is not advanced here.
		if (state.exception == null && chunkSize > 0 && bytes != null)
		{
			SpCoreProto.SpCoreMessage.Builder out = SpCoreProto.SpCoreMessage.newBuilder();
			out.setType(SpCoreProto.SpCoreMessage.Type.PUSH_FILE_CHUNK_REQ);
			
			SpCoreProto.PushFileChunkReq.Builder req = SpCoreProto.PushFileChunkReq.newBuilder();
			long requestId = controllerState.nextPushFileChunkRequestId.getAndIncrement();
			req.setRequestId(requestId);
			req.setCategory(state.category);
			req.setFilename(state.destFilename);
			req.setOffset(state.offset);
			
			// IMPORTANT: set mostRecentChunkSize here!
			state.mostRecentChunkSize = chunkSize;
			
			req.setBytes(ByteString.copyFrom(bytes));
			req.setEof(eof);
			
			out.setPushFileChunkReq(req);

			if (logger.isDebugEnabled()) logger.debug(controllerState.logPrefix + String.format("writePushFileChunkReq (requestId=%s)", 
				req.getRequestId()));		
			
			writeMessage(controllerState, out);
			
			PendingPushFileChunkReq pendingReq = 
				new PendingPushFileChunkReq(state, requestId, System.currentTimeMillis(), state.offset);
			synchronized(controllerState.pendingPushFileChunkReqs)
			{
				controllerState.pendingPushFileChunkReqs.put(requestId, pendingReq);
			}
		}
		
		if (state.exception != null)
		{
			// Remove data structures for this file to prevent more data from being sent.
			controllerState.pushFiles.remove(state);
			
			// If this is an UPGRADE, then mark the update as failed.
			if (state.reason == PushFileReason.UPGRADE)
			{
				Session session = sessionHolder.getOrOpenSession();
				// An already-active transaction is joined rather than restarted.
				DbFacade.beginTransactionIfNotActive(session);
				// A null devRef means a controller-wide update, so the controller itself is the
				// device.
				Dev dev = ((state.devRef != null) ? (Dev) session.load(Dev.class, state.devRef.getUnid()) : controllerState.controller);
				
				// Only change aspect state for controller-wide update, not device-specific update.
				if (state.devRef == null)
					dbFacade.changeDevAspectState(controllerState.logPrefix, session, dev,
						new DevAspectStateDelta[] { new ActivityStateDelta(DevAspect.SOFTWARE_UPDATE, ActivityState.INACTIVE) }); 			

				// The failure event is saved for both controller-wide and device-specific
				// upgrades, carrying the source filename.
				dbFacade.saveEvt(controllerState.logPrefix, session, new EvtBuilder(EvtCode.SOFTWARE_UPDATE_FAILED)
					.dev(dev).evtAccountRef(controllerState.evtAccountRef).evtPartitionRef(controllerState.evtPartitionRef)
					.data(state.sourceFilename));
			}			
			
			return;
		}
	}

}
