package z9.drivers.spcore;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.GuardedBy;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.Session;
import z9.config.SpCoreDriverConfig;
import z9.config.SpCoreEmbeddedConfig;
import z9.db.DbFacade;
import z9.db.SessionHolder;
import z9.drivers.DriverBase;
import z9.drivers.ProcessListener;
import z9.drivers.RoundRobinScheduledExecutorService;
import z9.meta.ObjectModel;
import z9.obfuscation.Obfuscate;
import z9.om.dev.Dev;
import z9.om.dev.DevPlatform;
import z9.om.dev.DevType;
import z9.om.dev.types.Controller;
import z9.spcore.proto.SpCoreProto;
import z9.util.KeystoreUtil;
import z9.util.NullSafe;

@Obfuscate
public class SpCoreDriver extends DriverBase {

	/**
	 * Log output appears under this logger name, not the class name.
	 */
	private static final Logger logger = LogManager.getLogger("z9.drivers.spcore.Z9OpenDriver");
	
	private static final Set<DevPlatform> PLATFORMS = SpCoreDriverHelper.PLATFORMS;
	
	private SpCoreDriverConfig driverConfig;
	private File crtFile;
	
	private ThreadGroup threadGroup;
	private RoundRobinScheduledExecutorService executor;
	private ScheduledExecutorService executor_Takeover;
	
	private volatile boolean stopping = false;
	/**
	 * Volatile because onProcessExit reads it from the thread reporting the process exit.
	 */
	protected volatile boolean sendingTerminate = false;
	
	
	/**
	 * A static, mutable switch. In getSpCoreEmbeddeds it decides whether the singleton instance is
	 * included.
	 */
	@SuppressFBWarnings("MS_SHOULD_BE_FINAL")
	public static boolean USE_SPCORE_EMBEDDED_SINGLETON = false;
   
	@GuardedBy("spCoreEmbeddedByControllerUnid")
	private Map<Integer,SpCoreEmbedded> spCoreEmbeddedByControllerUnid = new HashMap<Integer,SpCoreEmbedded>();
    private SpCoreEmbedded spCoreEmbeddedSingleton;
	
	private static class PullFileState {
        public final SpCoreProto.FileCategory category;
        public final String filename;
        public final PullFileDestination destination;
        public long offset = 0L;
		public Exception exception;
		public @CheckForNull PullFileCompletionRunnable runOnCompletion;
		public PullFileState(SpCoreProto.FileCategory category, String filename, PullFileDestination destination, @CheckForNull PullFileCompletionRunnable runOnCompletion) {
			this.category = category;
			this.filename = filename;
			this.destination = destination;
			this.runOnCompletion = runOnCompletion;
		}
		public PullFileState(SpCoreProto.FileCategory category, String filename, File destinationFile, @CheckForNull PullFileCompletionRunnable runOnCompletion) {
			this.category = category;
			this.filename = filename;
            this.destination = new FileDestination(destinationFile);
            this.runOnCompletion = runOnCompletion;
		}
	}

	private static class PullStreamState {
		public final SpCoreProto.StreamCategory category;
        public final String path;
        public final @CheckForNull Map<String,List<String>> headers;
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
		public PullStreamState(SpCoreProto.StreamCategory category, String path,
				@CheckForNull Map<String,List<String>> headers, PullStreamDestination destination, 
				long streamId, Long pushStreamId) {
			this.category = category;
			this.path = path;
			this.headers = headers;
			this.destination = destination;
			this.streamId = streamId;
			this.pushStreamId = pushStreamId;
		}
	}
	
	/**
	 * Copies only the log prefix and the pulls still open, so failing them later needs no
	 * ControllerState. A pull already carrying an exception, or a stream at eof, counts as
	 * completed and is skipped, so each pull is failed once. The exception is set on the states at
	 * construction, while fail() delivers it to the destinations later.
	 */
	private static final class AbandonedPulls { // This class is used to ensure ControllerState is no longer referenced
		private final String logPrefix;
		private final Exception exception;
		private final List<PullFileState> pullFiles = new ArrayList<PullFileState>();
		private final List<PullStreamState> pullStreams = new ArrayList<PullStreamState>();
		AbandonedPulls(@NonNull ControllerState controllerState, @NonNull Exception exception) {
			logPrefix = controllerState.logPrefix;
			this.exception = exception;
			for (PullFileState state : controllerState.pullFiles) {
				if (state.exception != null) continue; // already completed
				state.exception = exception;
				pullFiles.add(state);
			}
			for (PullStreamState state : controllerState.pullStreams) {
				if ((state.exception != null) || state.eof) continue; // already completed
				state.exception = exception;
				pullStreams.add(state);
			}
		}
		
		void fail() {
			for (PullFileState state : pullFiles) {
				notifyPullFileException(logPrefix, state, exception);
			}
			for (PullStreamState state : pullStreams) {
				// One destination throwing is logged and does not stop the others from being
				// notified.
				try {
					state.destination.onException(exception);
				} catch (Exception e) {
					logger.warn(logPrefix + "AbandonedPulls: pull stream " + state.streamId + ": onException threw: " + e, e);
				}
			}
		}
	}

	/**
	 * Errors from the destination are logged and swallowed so the caller's loop continues.
	 */
	private static void notifyPullFileException(String logPrefix, @NonNull PullFileState state, @NonNull Exception exception) {
		try {
			state.destination.onException(exception);
		} catch (Exception e) {
			logger.warn(logPrefix + "pull file " + state.filename + ": onException threw: " + e, e);
		}
	}
	
	@GuardedBy("secondaryIncomingStates")
	private final List<SecondaryIncomingState> secondaryIncomingStates = new ArrayList<SecondaryIncomingState>();
    
	/**
	 * Waits for the executors to finish after the driver has been flagged as stopping, and throws
	 * IllegalStateException if it has not. The time spent joining the main executor is taken out
	 * of the budget left for executor_Takeover. For example, with millis=3000 and a 1200ms
	 * executor join, executor_Takeover gets 1800ms. If the executor join alone uses more than
	 * millis, executor_Takeover is not waited on at all.
	 */
	public void join(int millis) throws InterruptedException {
		if (!stopping) {
			throw new IllegalStateException("Not stopping");
		}
		long start = System.currentTimeMillis();
		executor.join(millis);
		long elapsed = System.currentTimeMillis() - start;
		if (millis > 0) {
			if (elapsed > millis) {
				logger.warn("join: scheduledExecutorService took " + elapsed + "ms to join");
				return;
			} else {
				millis -= elapsed;
			}
		} else {
			// A millis of zero or less sets no overall budget, but executor_Takeover is still
			// given a fixed 5000ms.
			millis = 5000; // do wait on executor_Takeover
		}
		executor_Takeover.awaitTermination(millis, TimeUnit.MILLISECONDS);
	}
	
	public List<Thread> getThreads() {
		return executor.getAllThreads();
	}
	
	void stopControllerStates(@NonNull List<ControllerState> controllerStatesCopy, @NonNull List<SecondaryIncomingState> secondaryIncomingStatesCopy) {
		// Nothing to stop, so no database session is opened.
		if (controllerStatesCopy.isEmpty() && secondaryIncomingStatesCopy.isEmpty()) return;
		// One session and transaction cover the whole stop. The dev state records cleared inside
		// the call are committed here.
		Session session = dbFacade.openSessionNoCache();
		try {
			DbFacade.beginTransactionIfNotActive(session);
			stopControllerStates(controllerStatesCopy, secondaryIncomingStatesCopy, session);
			session.flush();
			session.getTransaction().commit();
		} finally {
			dbFacade.closeSession(session);
		}
	}
	
	/**
	 * Stops the given states in a fixed order. First every state is flagged and its threads are
	 * recorded. Then all threads are told to shut down before any is joined, so their shutdowns
	 * overlap and the 5000ms joins run concurrently rather than one after another. Embedded
	 * processes are stopped and secondary states are flagged. The executors are shut down only
	 * when the whole driver is stopping. Last come the joins, the database cleanup and removal
	 * from secondaryIncomingStates.
	 */
	void stopControllerStates(@NonNull List<ControllerState> controllerStatesCopy, @NonNull List<SecondaryIncomingState> secondaryIncomingStatesCopy, Session session) {
		if (logger.isDebugEnabled()) logger.debug("Stopping controller states");
		
		// Tell all controller states they are stopping
		final Map<ControllerState,ConnectionThread> connectionThreads = new HashMap<>();
		final Map<ControllerState,SocketWorkerThread> socketWorkerThreads = new HashMap<>();
		for (ControllerState controllerState : controllerStatesCopy) {
			controllerState.stopping = true;
			{
				ConnectionThread connectionThread = controllerState.connectionThread;
				if (connectionThread != null) connectionThreads.put(controllerState, connectionThread);
			}
			{
				SocketWorkerThread socketWorkerThread = controllerState.socketWorkerThread;
				if (socketWorkerThread != null) socketWorkerThreads.put(controllerState, socketWorkerThread);
			}
		}
		
		if (logger.isDebugEnabled()) logger.debug("Closing socket connection threads");
		
		// Tell all connection threads they are stopping
		try {
			for (ControllerState controllerState : controllerStatesCopy) {
				try {
					ConnectionThread connectionThread = controllerState.connectionThread;
					if (connectionThread != null && connectionThread.isAlive()) {
						if (logger.isDebugEnabled()) logger.debug(controllerState.logPrefix + String.format("Closing connection thread %s", connectionThread.getName()));
						connectionThread.shutdown();
					}
				} catch (Exception e) {
					logger.warn(controllerState.logPrefix + "stopControllerStates: " + e, e);
				}
			}
		} catch (Exception e) {
			logger.warn(e, e);
		}
		
		if (logger.isDebugEnabled()) logger.debug("Closing socket worker threads");
		
		// Tell all socketworker threads they are stopping
		try {
			for (ControllerState controllerState : controllerStatesCopy) {
				try {
					SocketWorkerThread socketWorkerThread = controllerState.socketWorkerThread;
					if (socketWorkerThread != null && socketWorkerThread.isAlive()) {
						if (logger.isDebugEnabled()) logger.debug(controllerState.logPrefix + String.format("Closing socket worker thread %s", socketWorkerThread.getName()));
						socketWorkerThread.shutdown();
					}
				} catch (Exception e) {
					logger.warn(controllerState.logPrefix + "stopControllerStates: " + e, e);
				}
			}
		} catch (Exception e) {
			// not a ControllerState-related error
			logger.warn("stopControllerStates: " + e, e);
		}
		
		// Stop any embedded SpCore instances
		for (ControllerState controllerState : controllerStatesCopy) {
			Integer controllerUnid = controllerState.controllerUnid;
			if (controllerUnid == null) continue;
			SpCoreEmbedded spCoreEmbedded;
			// Removed under the map lock, but stop() is called outside it so a slow stop does not
			// block other map users.
			synchronized (spCoreEmbeddedByControllerUnid) {
				spCoreEmbedded = spCoreEmbeddedByControllerUnid.remove(controllerUnid);
			}
			if (spCoreEmbedded != null) {
				spCoreEmbedded.stop();
			}
		}
		
		// Prevent SecondaryIncomingStates from processing messages further
		if (logger.isDebugEnabled()) logger.debug("Stopping secondary controller incoming states");
		for (SecondaryIncomingState secondaryIncomingState : secondaryIncomingStatesCopy) {
			secondaryIncomingState.stopping = true;
		}
		
		// The executors are shared by all controllers, so they are shut down only when the whole
		// driver stops, not when a subset of states is stopped.
		if (stopping) {
			try {
				if (executor != null) {
					if (logger.isDebugEnabled()) logger.debug("shutting down scheduledExecutorService");
					executor.shutdownNow(); // interrupt all threads
				}
			} catch (Exception e) {
				// not a ControllerState-related error
				logger.warn("stopControllerStates: " + e, e);
			}
			try {
				if (executor_Takeover != null) {
					if (logger.isDebugEnabled()) logger.debug("shutting down scheduledExecutorService_Takeover");
					executor_Takeover.shutdownNow(); // interrupt all threads
				}
			} catch (Exception e) {
				// not a ControllerState-related error
				logger.warn("stopControllerStates: " + e, e);
			}
		}
		
		// Wait for the connection threads to end
		try {
			for (ControllerState controllerState : controllerStatesCopy) {
				try {
					// While the driver is stopping, the thread recorded in the first step is
					// joined instead of re-reading the field, so a field changed since then cannot
					// skip the join.
					ConnectionThread connectionThread = stopping ? connectionThreads.get(controllerState) : controllerState.connectionThread;
					if (connectionThread != null) {
						int timeout = 5000;
						// Each join may block for up to 5000ms, so this loop can take up to 5s per
						// state.
						if (connectionThread.isAlive()) connectionThread.join(5000L);
						if (connectionThread.isAlive()) logger.warn(controllerState.logPrefix + "ConnectionThread still alive after timeout of 5000ms");
					}
				} catch (InterruptedException e) {
					logger.warn(controllerState.logPrefix + "stopControllerStates: " + e, e);
					// Rethrown so the outer catch restores the interrupt flag and ends the loop.
					// The remaining threads are then not joined.
					throw e;
				} catch (Exception e) {
					logger.error(controllerState.logPrefix + "stopControllerStates: " + e, e);
				}
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (Exception e) {
			logger.error(e, e);
		}
		
		// Wait for the socket worker threads to end
		try {
			for (ControllerState controllerState : controllerStatesCopy) {
				try {
					SocketWorkerThread socketWorkerThread = stopping ? socketWorkerThreads.get(controllerState) : controllerState.socketWorkerThread;
					if (socketWorkerThread != null) {
						int timeout = 5000;
						if (socketWorkerThread.isAlive()) socketWorkerThread.join(5000L);
						if (socketWorkerThread.isAlive()) logger.warn(controllerState.logPrefix + "SocketWorkerThread still alive after timeout of 5000ms");
					}
				} catch (InterruptedException e) {
					logger.warn(controllerState.logPrefix + "stopControllerStates: " + e, e);
					throw e;
				} catch (Exception e) {
					logger.error(controllerState.logPrefix + "stopControllerStates: " + e, e);
				}
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (Exception e) {
			logger.error(e, e);
		}
		
		// Clear the dev state records of the stopped controllers
		try {
			if (dbFacade != null) {
				final Set<Integer> unids = new HashSet<>();
				for (ControllerState controllerState : controllerStatesCopy) {
					if (controllerState.controllerUnid != null) {
						unids.add(controllerState.controllerUnid);
					}
				}
				// Controllers with a null unid have no dev state records to clear, so an empty set
				// skips the transaction.
				if (!unids.isEmpty()) {
					DbFacade.beginTransactionIfNotActive(session);
					logger.info("stopControllerStates: clearDevStateRecords: " + unids.size() + " unids");
					dbFacade.clearDevStateRecords(session, unids);
				}
			}
		} catch (Exception e) {
			logger.warn(e, e);
		}
		
		// Remove the stopped SecondaryIncomingStates
		if (!secondaryIncomingStatesCopy.isEmpty()) {
			// Only the copies passed in are removed. States added after the caller took its copy
			// stay in the list.
			synchronized (secondaryIncomingStates) {
				secondaryIncomingStates.removeAll(secondaryIncomingStatesCopy);
			}
		}
		
	}

    private final class StartSpCoreEmbeddedRunnable implements Runnable {
    	private final ControllerState controllerState;
        public StartSpCoreEmbeddedRunnable(ControllerState controllerState) {
			this.controllerState = controllerState;
		}
		@Override
        public void run() {
        	try {
        		// Restarts are queued on the executor, so the state may have begun stopping in the
        		// meantime. Starting then would leave a process nobody stops.
        		if (controllerState.stopping) {
        			logger.info(controllerState.logPrefix + "StartSpCoreEmbeddedRunnable: stopping");
        			return;
        		}
        		startSpCoreEmbedded(controllerState);
            } catch (Exception e) {
                // Logged rather than thrown so the executor thread survives a failed start.
                logger.error("StartSpCoreEmbeddedRunnable: " + e, e);
            }
        }
    }

    void startSpCoreEmbedded(@NonNull ControllerState controllerState) throws Exception {
    	logger.info(controllerState.logPrefix + "creating SpCoreEmbedded");
    	Controller controller = controllerState.controller;
    	
		// Create a random password alternate for this embedded process
		controllerState.outgoingPasswordAlternate = UUID.randomUUID().toString();
		
		boolean deleteDbOnce = daemonGlobals.daemonConfig.getImportConfig().isImportDbAnew();
		SpCoreEmbeddedConfig spCoreEmbeddedConfig = SpCoreDriverHelper.getSpCoreEmbeddedConfig(driverConfig.getEmbeddedConfig(), controller, 
				controllerState.outgoingPasswordAlternate, controllerState.logPrefix, deleteDbOnce
				);
		final String spCoreEmbeddedLogPrefix = controllerState.logPrefix + "[z9.spcore] ";
    	// Passing true to the listener restarts the process whenever it exits unexpectedly.
    	SpCoreEmbedded spCoreEmbedded = new SpCoreEmbedded(
    			threadGroup,
    			spCoreEmbeddedLogPrefix,
    			true,
    			new SpCoreEmbeddedProcessListener(controllerState, true), // restart on process failure
    			driverConfig.getListenPort(),
    			(driverConfig.getEmbeddedCmd() != null ? 
    					driverConfig.getEmbeddedCmd() :
    					SpCoreEmbedded.DEFAULT_SPCORE_EMBEDDED_CMD(controller.getDevMod())),
    			(driverConfig.getEmbeddedDir() != null ? 
    					driverConfig.getEmbeddedDir() :
    					SpCoreEmbedded.DEFAULT_SPCORE_EMBEDDED_DIR(controller.getDevMod())),
    			driverConfig.isEmbeddedDbFileDelete(),
    			spCoreEmbeddedConfig
    			);
		// Registered before start() so that stopControllerStates can find and stop the instance
		// once the process is running.
		synchronized (spCoreEmbeddedByControllerUnid) {
			spCoreEmbeddedByControllerUnid.put(controllerState.controllerUnid, spCoreEmbedded);
		}
		spCoreEmbedded.start();
    }
    
	void extractCrtFile() {
		if (driverConfig.getKeystoreConfig() == null ||
				NullSafe.isNullOrBlank(driverConfig.getKeystoreConfig().getKeystore()) ||
				NullSafe.isNullOrBlank(driverConfig.getKeystoreConfig().getKeystorePassword())) {
			logger.warn("Invalid KeystoreConfig, not extracting .crt");
			return;
		}
		
		try {
			if (driverConfig.getKeystoreConfig().getKeystore().endsWith(".jks")) {
				// For example, "keys.jks" gives "keys.crt" and "keys.p12" gives "keys.p12.crt".
				crtFile = new File(driverConfig.getKeystoreConfig().getKeystore().substring(0, driverConfig.getKeystoreConfig().getKeystore().length()-4) + ".crt");
			} else {
				crtFile = new File(driverConfig.getKeystoreConfig().getKeystore() + ".crt");
			}
			KeystoreUtil.extractCrtFile(driverConfig.getKeystoreConfig().getKeystore(), driverConfig.getKeystoreConfig().getKeystorePassword(), crtFile);
			logger.info("crtFile: " + crtFile.getPath());
		} catch (Exception e) {
			logger.error("Unable to extract .crt: " + e, e);
			// On any failure crtFile is left null rather than pointing at a partial or missing
			// file.
			crtFile = null;
		}
	}
	
	/**
	 * Returns a new list each time. The map values are copied under the lock, and the singleton is
	 * included only when the static flag is set.
	 */
	List<SpCoreEmbedded> getSpCoreEmbeddeds() {
		List<SpCoreEmbedded> result = new ArrayList<SpCoreEmbedded>();
		if (USE_SPCORE_EMBEDDED_SINGLETON && spCoreEmbeddedSingleton != null) {
			result.add(spCoreEmbeddedSingleton);
		}
		synchronized (spCoreEmbeddedByControllerUnid) {
			result.addAll(spCoreEmbeddedByControllerUnid.values());
		}
		return result;
	}

    /**
     * A controller is serviced only if its platform is in PLATFORMS, its physical parent is a
     * NODE_DEV, it has a node, and its devMod is non-null and an SpCore devMod.
     */
    boolean servicedByThisDriver(@NonNull Controller c) {
    	if (c.getDevPlatform() == null || !PLATFORMS.contains(c.getDevPlatform())) {
    		if (logger.isTraceEnabled()) logger.trace("servicedByThisDriver: returning false: devPlatform=" + c.getDevPlatform());
    		return false;
    	}
    	if (c.getPhysicalParent() == null) {
    		if (logger.isTraceEnabled()) logger.trace("servicedByThisDriver: returning false: physicalParent is null");
    		return false;
    	}
    	if (c.getPhysicalParent().getDevType() != DevType.NODE_DEV) {
    		if (logger.isTraceEnabled()) logger.trace("servicedByThisDriver: returning false: physicalParent is not NODE_DEV: " + c.getPhysicalParent().getDevType());
    		return false;
    	}
    	if (c.getNode() == null) {
    		if (logger.isTraceEnabled()) logger.trace("servicedByThisDriver: returning false: node is null");
    		return false;
    	}
    	if (c.getDevMod() == null) {
    		if (logger.isTraceEnabled()) logger.trace("servicedByThisDriver: returning false: devMod=" + c.getDevMod());
    		return false;
    	}
    	if (!SpCoreDriverHelper.isSpCoreDevMod(c.getDevMod())) {
    		if (logger.isTraceEnabled()) logger.trace("servicedByThisDriver: returning false: devMod=" + c.getDevMod());
    		return false;
    	}
    	return true;
    }

    public boolean supportPolicyAssertions() {
    	return true;
    }

	/**
	 * NODE_DEV, VMS and CAMERA are never managed here, and IO_CONTROLLER defers to
	 * servicedByThisDriver. Any other type is managed if its own platform matches, or else if some
	 * ancestor up the physical parent chain is managed. The walk ends at a null parent.
	 */
	public boolean managedByThisDriver(@NonNull Dev dev, @NonNull SessionHolder sessionHolder) {
		switch (dev.getDevType()) {
			case NODE_DEV:
			case VMS:
			case CAMERA:
				return false;
			case IO_CONTROLLER: return servicedByThisDriver(ObjectModel.proxySafeCast(dev, Controller.class));
			default:
		}
		if ((dev.getDevPlatform() != null) && PLATFORMS.contains(dev.getDevPlatform())) return true;
		// Otherwise managed only if the physical parent is managed by this driver
		Dev physicalParent = dev.getPhysicalParent();
		if (physicalParent == null) return false;
		return managedByThisDriver(physicalParent, sessionHolder);
    }
	
	/**
	 * Handles the exit of an embedded spcore process.
	 *
	 */
	class SpCoreEmbeddedProcessListener implements ProcessListener {
	
		@NonNull
		private final String logPrefix;
		
		@CheckForNull
		private final ControllerState controllerState;
		
		private final boolean restartOnProcessFailure;
		
		SpCoreEmbeddedProcessListener() {
			this.controllerState = null;
			this.logPrefix = "";
			this.restartOnProcessFailure = false;
		}
		
		SpCoreEmbeddedProcessListener(@NonNull ControllerState controllerState, boolean restartOnProcessFailure) {
			this.controllerState = controllerState;
			this.logPrefix = this.controllerState.logPrefix;
			this.restartOnProcessFailure = restartOnProcessFailure;
		}
		
		/**
		 * A restart happens only when the driver is not stopping, no terminate is being sent, the
		 * listener was built with restartOnProcessFailure, and there is a controllerState that is
		 * not itself stopping. The no-arg listener never restarts.
		 */
		public void onProcessExit(boolean stopping, int exitCode) {
			String command = "spcore process";
			final boolean restart;
			if (stopping) {
				restart = false;
				// Exit codes expected when stopping are logged at info level only
				if (exitCode == 0 || exitCode == 137 || exitCode == 141 || (SpCoreEmbedded.EXIT_CODE_SIGTERM_EXPECTED && exitCode == 143)) {
					logger.info(logPrefix + String.format("%s exited, stopping=%b exitCode=%d", command, stopping, exitCode));
				} else {
					logger.warn(logPrefix + String.format("%s exited, stopping=%b exitCode=%d", command, stopping, exitCode));
				}
			} else if (sendingTerminate) {
				restart = false;
				// Graceful Shutdown
				if (exitCode == 0) {
					logger.info(logPrefix + String.format("%s exited, stopping=%b exitCode=%d", command, stopping, exitCode));
				} else {
					logger.warn(logPrefix + String.format("%s exited, stopping=%b exitCode=%d", command, stopping, exitCode));
				}
			} else {
				restart = restartOnProcessFailure && controllerState != null;
				logger.error(logPrefix + String.format("%s exited, stopping=%b exitCode=%d", command, stopping, exitCode));
			}
			if (restart) {
				if (controllerState == null) {
					logger.warn(logPrefix + "onProcessExit: controllerState is null, will not restart process");
				} else if (controllerState.stopping) {
					logger.info(logPrefix + "onProcessExit: ControllerState is stopping, will not restart process");
				} else {
					logger.info(logPrefix + "onProcessExit: restarting process");
					// Submitted with the controller unid as key on the round-robin executor rather
					// than run on the process-exit thread.
					executor.submit(controllerState.controllerUnid, logPrefix, new StartSpCoreEmbeddedRunnable(controllerState));
	            }
			} else {
				logger.info(logPrefix + "onProcessExit: not restarting process");
			}
			// Notify client observers
			onProcessExitObserved(stopping, exitCode);
		}
		
	}

	public void onProcessExitObserved(boolean stopping, int exitCode) {
		// nothing in base implementation, override if desired
	}
}
