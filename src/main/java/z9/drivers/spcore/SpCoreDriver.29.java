package z9.drivers.spcore;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;
import java.util.ArrayList;
import java.util.List;

import net.jcip.annotations.GuardedBy;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import z9.config.SpCoreDriverConfig;
import z9.db.DbChange;
import z9.db.DbFacade;
import z9.db.SessionHolder;
import z9.drivers.ControllerOfflineException;
import z9.drivers.DevActionBadRequestException;
import z9.drivers.DriverBase;
import z9.drivers.RoundRobinScheduledExecutorService;
import z9.drivers.spcore.syncconfig.SpCoreSyncConfig_FULL;
import z9.drivers.sync.SyncStateTracker;
import z9.meta.ObjectModel;
import z9.meta.intermediate.ObjContent;
import z9.obfuscation.Obfuscate;
import z9.om.Account;
import z9.om.dev.Dev;
import z9.om.dev.DevType;
import z9.om.dev.DevUse;
import z9.om.dev.actions.DevActionParams;
import z9.om.dev.actions.DevActionType;
import z9.om.dev.types.Controller;
import z9.om.dev.types.ControllerConfig;
import z9.om.loc.Loc;
import z9.om.sync.SyncObjType;
import z9.spcore.proto.SpCoreProto;
import z9.util.Logging;
import z9.util.NullSafe;
import z9.xml.ControllerRef;
import z9.xml.DevRef;

@Obfuscate
public class SpCoreDriver extends DriverBase {

   private static final Logger logger = LogManager.getLogger("z9.drivers.spcore.Z9OpenDriver");

   private RoundRobinScheduledExecutorService executor;

   private final SpCoreDriverSyncPassStats syncPassStats = new SpCoreDriverSyncPassStats();

   private volatile boolean stopping = false;

   /**
    * Writers lock this list; readers work on getControllerStatesCopy() to avoid holding the lock
    * while iterating.
    */
   @GuardedBy("controllerStates")
   private final List<ControllerState> controllerStates = new ArrayList<ControllerState>();

   /**
    * Exceptions are logged here instead of escaping run(), so a failing change batch for one
    * controller only produces a log entry.
    */
   private final class DbChangesRunnable_SingleController implements Runnable {

      final List<DbChange> changes;
      final int controllerUnid;

      public DbChangesRunnable_SingleController(List<DbChange> changes, int controllerUnid) {
         this.changes = changes;
         this.controllerUnid = controllerUnid;
      }

      @Override
      public void run() {
         try {
            onDbChanges_SingleController_CorrectThread(changes, controllerUnid);
         } catch (Exception e) {
            logger.error("onDbChanges_SingleController_CorrectThread: " + e, e);
         }
      }
   } // DbChangesRunnable_SingleController

   /**
    * Same error handling as the single-controller runnable, for changes that affect the driver as
    * a whole.
    */
   private final class DbChangesRunnable_Global implements Runnable {

      final List<DbChange> changes;

      public DbChangesRunnable_Global(List<DbChange> changes) {
         this.changes = changes;
      }

      @Override
      public void run() {
         try {
            onDbChanges_Global_CorrectThread(changes);
         } catch (Exception e) {
            logger.error("DbChangesRunnable_Global: " + e, e);
         }
      }
   } // DbChangesRunnable_Global

   /**
    * The cached controller and its intermediate form are replaced together under the state's
    * monitor, so code locking the same monitor never sees one without the other. With no cached
    * controller yet, the old tracking value is null, and any non-null new value is logged as a
    * change.
    */
   private void refreshCachedController(@NonNull ControllerState controllerState,
                                        @NonNull Controller current,
                                        @NonNull ObjectModel om) {
      synchronized (controllerState) {
         // log a change of the syncEvtTracking flag, then replace the cached controller and its intermediate
         ControllerConfig oldCc = controllerState.controller == null
                 ? null
                 : controllerState.controller.getControllerConfig();
         ControllerConfig newCc = current.getControllerConfig();
         Boolean oldTracking = (oldCc == null) ? null : oldCc.getSyncEvtTracking();
         Boolean newTracking = (newCc == null) ? null : newCc.getSyncEvtTracking();
         if (!NullSafe.equals(oldTracking, newTracking)) {
            logger.info(controllerState.logPrefix
                    + "refreshCachedController: syncEvtTracking " + oldTracking
                    + " -> " + newTracking + " on cached controller unid="
                    + controllerState.controllerUnid);
         }
         controllerState.controller = current;
         controllerState.intermediate = (ObjContent)om.toIntermediate(current);
      }
   }

   /**
    * The base class handles an action only if both conditions hold. The dev must be a SpCore I/O
    * controller or the action must be a software update or file transfer, and the action must be
    * in the second list. For example, CONTROLLER_RESYNC on a non-SpCore dev and CONTROLLER_BACKUP
    * on any dev are both handled locally below.
    */
   @Override
   public void executeDevAction(@NonNull SessionHolder sessionHolder,
                                DevActionType devActionType,
                                Dev dev, @CheckForNull DevActionParams args)
      throws Exception
   {
      // actions handled by the base class: controller-level actions on SpCore controllers,
      // and software update / file transfer actions
      if ((
         (dev.getDevType() == DevType.IO_CONTROLLER && SpCoreDriverHelper.isSpCoreDevMod(dev.getDevMod()))
                 || ((devActionType == DevActionType.CONTROLLER_SOFTWARE_UPDATE)
                         || (devActionType == DevActionType.CRED_READER_SOFTWARE_UPDATE)
                         || (devActionType == DevActionType.DOOR_SOFTWARE_UPDATE)
                         || (devActionType == DevActionType.CRED_READER_DEVICE_FILE_TRANSFER)
                         || (devActionType == DevActionType.CONTROLLER_DEVICE_FILE_TRANSFER))
         )
         && (
                   (devActionType == DevActionType.CONTROLLER_RESYNC)
                 ||(devActionType == DevActionType.CONTROLLER_FORGET)
                 ||(devActionType == DevActionType.CONTROLLER_SOFTWARE_UPDATE)
                 ||(devActionType == DevActionType.CRED_READER_SOFTWARE_UPDATE)
                 ||(devActionType == DevActionType.DOOR_SOFTWARE_UPDATE)
                 ||(devActionType == DevActionType.CONTROLLER_TRANSFER_ENCRYPTION_KEYS)
                 ||(devActionType == DevActionType.CONTROLLER_RESTORE_BACKUP)
                 ||(devActionType == DevActionType.CRED_READER_DEVICE_FILE_TRANSFER)
                 ||(devActionType == DevActionType.CONTROLLER_DEVICE_FILE_TRANSFER)
              )
         ) {
         super.executeDevAction(sessionHolder, devActionType, dev, args);
      }
      else {
         logger.info(Logging.logPrefix(dev) + String.format("executeDevAction: devActionType=%s dev=%s",
               devActionType, new DevRef(dev))
            );
         // Groups, controlled areas and node devs are not tied to one controller, so the action
         // goes to every known controller.
         boolean fanOut = (dev.getDevType() == DevType.DEV_GROUP)
             || (dev.getDevType() == DevType.CONTROLLED_AREA)
             || (dev.getDevType() == DevType.NODE_DEV);
         List<ControllerState> controllerStates;
         if (fanOut) {
            controllerStates = getControllerStatesCopy();
         } else {
            ControllerState controllerState = findControllerStateFor(sessionHolder, dev);
            // When no state is found, the dev itself or its direct physical parent being a SpCore
            // controller means the controller is offline. Anything else is treated as a bad
            // request.
            if (controllerState == null) {
               if ((dev.getDevType() == DevType.IO_CONTROLLER) && SpCoreDriverHelper.isSpCoreDevMod(dev.getDevMod())) {
                  throw new ControllerOfflineException(String.format("Offline controller %s", new DevRef(dev)));
               } else if ((dev.getPhysicalParent() != null)
                       && (dev.getPhysicalParent().getDevType() == DevType.IO_CONTROLLER)
                       && SpCoreDriverHelper.isSpCoreDevMod(dev.getPhysicalParent().getDevMod())) {
                  throw new ControllerOfflineException(String.format("Offline controller %s for %s",
                          new DevRef(dev.getPhysicalParent()), new DevRef(dev)));
               } else {
                  throw new DevActionBadRequestException(String.format("Unknown controller for %s", new DevRef(dev)));
               }
            }
            controllerStates = new ArrayList<>();
            controllerStates.add(controllerState);
         }
         if (logger.isTraceEnabled()) {
            logger.trace(Logging.logPrefix(dev) + "executeDevAction: controllerStates size: " + controllerStates.size());
         }
         int numControllersWrittenTo = 0;
         int numControllersOffline = 0;
         Exception firstFanOutFailure = null;
         for (ControllerState controllerState : controllerStates) {
            if (!controllerState.isOnline()) {
               logger.warn(controllerState.logPrefix + String.format("executeDevAction: devActionType=%s dev=%s",
                  devActionType, new DevRef(dev)) + ": controller is offline"
                  );
               numControllersOffline++;
               continue;
            }
            // Read the field once, so the null check and the call below use the same value.
            Domain2SpCore domain2SpCore = controllerState.domain2SpCore;
            if (domain2SpCore == null) {
               logger.warn(controllerState.logPrefix + String.format("executeDevAction: devActionType=%s dev=%s",
                  devActionType, new DevRef(dev)) + ": controller is not identified, skipping"
                  );
               numControllersOffline++;
               continue;
            }
            // A single target lets its exception propagate to the caller unchanged.
            if (!fanOut) {
               if (executeDevActionOnController(controllerState, domain2SpCore, devActionType, dev, args)) {
                  numControllersWrittenTo++;
               }
            } else {
               try {
                  if (executeDevActionOnController(controllerState, domain2SpCore, devActionType, dev, args)) {
                     numControllersWrittenTo++;
                  }
               } catch (Exception e) {
                  // fanout: a failure on one controller must not abort the action for the others
                  logger.error(controllerState.logPrefix + String.format("executeDevAction: devActionType=%s dev=%s",
                     devActionType, new DevRef(dev)) + ": " + e, e);
                  if (firstFanOutFailure == null) firstFanOutFailure = e;
               }
            }
         }
         // fanout: propagate the first per-controller failure only if no controller succeeded
         if (firstFanOutFailure != null && numControllersWrittenTo == 0) {
            throw firstFanOutFailure;
         }
         // if no message was sent at all because all (target) controllers were offline, report this as well
         if ((numControllersWrittenTo == 0) && !controllerStates.isEmpty() && (numControllersOffline == controllerStates.size())) {
            throw new ControllerOfflineException("all");
         }
      }
   }

   /**
    * Returns true only after the message has been written. It returns false, without throwing,
    * when the dev cannot be mapped to a unid the controller knows. Backup and other actions draw
    * request ids from separate per-controller counters, so each sequence only increases within its
    * own kind.
    */
   private boolean executeDevActionOnController(
      @NonNull ControllerState controllerState,
      @NonNull Domain2SpCore domain2SpCore,
      DevActionType devActionType,
      Dev dev, @CheckForNull DevActionParams args)
      throws Exception
   {
      SpCoreProto.SpCoreMessage.Builder out = SpCoreProto.SpCoreMessage.newBuilder();
      if (devActionType == DevActionType.CONTROLLER_BACKUP) {
         out.setType(SpCoreProto.SpCoreMessage.Type.BACKUP_NOW_REQ);
         SpCoreProto.BackupNowReq.Builder backupNowReq = SpCoreProto.BackupNowReq.newBuilder();
         backupNowReq.setRequestId(controllerState.nextBackupRequestId.getAndIncrement());
         out.setBackupNowReq(backupNowReq.build());
         logger.info(controllerState.logPrefix + "translating " + devActionType
                 + " into BACKUP_NOW_REQ with requestId=" + backupNowReq.getRequestId());
      } else {
         out.setType(SpCoreProto.SpCoreMessage.Type.DEV_ACTION_REQ);
         SpCoreProto.DevActionReq.Builder devActionReq = SpCoreProto.DevActionReq.newBuilder();
         devActionReq.setRequestId(controllerState.nextDevActionRequestId.getAndIncrement());
         devActionReq.setDevActionType(domain2SpCore.toDevActionType(devActionType));
         // translate dev to the unid known by the controller
         int devUnid;
         // In upload mode the controller uses its own unids. The controller itself and a NODE_DEV
         // are sent as 1, and any other dev needs a tag from which the remote unid is extracted.
         // Otherwise the dev's own unid is sent and a NODE_DEV cannot be addressed.
         if (controllerState.upload) {
            if (NullSafe.equals(dev.getUnid(), controllerState.controllerUnid)
                    || (dev.getDevType() == DevType.NODE_DEV)) {
               // the controller itself (or a NODE_DEV) is addressed as unid 1
               devUnid = 1;
            } else {
               if (NullSafe.isNullOrBlank(dev.getTag())) {
                  logger.warn(controllerState.logPrefix + "executeDevAction(" + devActionType
                          + "): Cannot determine Dev unid from upload, without tag: " + new DevRef(dev));
                  return false;
               }
               Integer extractedRemoteUnid = extractRemoteUnid(dev.getTag());
               if (extractedRemoteUnid == null) {
                  logger.warn(controllerState.logPrefix + "executeDevAction(" + devActionType
                          + "): Cannot determine Dev unid from upload, extractRemoteUnid returned null: "
                          + new DevRef(dev));
                  return false;
               } else {
                  devUnid = extractedRemoteUnid;
               }
            }
         } else {
            if (dev.getDevType() == DevType.NODE_DEV) {
               logger.info(controllerState.logPrefix + "executeDevAction(" + devActionType
                       + "): NODE_DEV, skipping");
               return false;
            } else {
               devUnid = dev.getUnid();
            }
         }
         devActionReq.setDevUnid(devUnid);
         if (args != null) {
            devActionReq.setDevActionParams(
                  domain2SpCore.toDevActionParams(args));
         }
         out.setDevActionReq(devActionReq);
      }
      writeMessage(controllerState, out);
      logger.info(controllerState.logPrefix + String.format("executeDevAction: devActionType=%s dev=%s",
         devActionType, new DevRef(dev)) + ": sent to controller");
      return true;
   }

   /**
    * A missing state and an offline state produce the same exception, so a non-null result is
    * always online at lookup time.
    */
   @NonNull
   ControllerState findOnlineControllerStateForControllerUnid(int controllerUnid)
   throws ControllerOfflineException
   {
      ControllerState result = findControllerStateForControllerUnid(controllerUnid);
      // if we have an existing ControllerState instance, but it is in an offline state, we fail since we can't do anything with it
      if (result == null) {
         throw new ControllerOfflineException(String
               .format("Offline controller unid=%d", controllerUnid)
            );
      } else if (!result.isOnline()) {
         throw new ControllerOfflineException(String
               .format("Offline controller unid=%d", controllerUnid)
            );
      }
      return result;
   }

   /**
    * Linear scan over a snapshot; returns the first state with that unid, or null.
    */
   @CheckForNull
   ControllerState findControllerStateForControllerUnid(int controllerUnid)
   {
      List<ControllerState> controllerStates = getControllerStatesCopy();
      if (controllerStates.isEmpty()) {
         logger.warn(String.format("findControllerStateForControllerUnid(%s): no controllerStates",
               controllerUnid));
         return null;
      }
      // iterate over copy, so we don't have to synchronize
      for (ControllerState controllerState : controllerStates) {
         if (NullSafe.equals(controllerState.controllerUnid, controllerUnid)) {
            return controllerState;
         }
      }
      return null;
   }

   @NonNull
   ControllerState findOnlineControllerStateFor(
      @NonNull SessionHolder sessionHolder,
      @NonNull Dev dev
   )
   throws ControllerOfflineException
   {
      ControllerState result = findControllerStateFor(sessionHolder, dev);
      // if we have an existing ControllerState instance, but it is in an offline state, we fail since we can't do anything with it
      if (result == null) {
         throw new ControllerOfflineException(String
                 .format("Offline controller %s", new DevRef(dev)));
      } else if (!result.isOnline()) {
         throw new ControllerOfflineException(String
                 .format("Offline controller %s", new DevRef(dev)));
      }
      return result;
   }

   /**
    * Unlike the dev variant, this needs no hierarchy walk. It never returns null and throws
    * instead.
    */
   ControllerState findOnlineControllerStateFor(
      @NonNull Controller controller)
   throws ControllerOfflineException
   {
      ControllerState result = findControllerStateFor(controller.getUnid());
      // if we have an existing ControllerState instance, but it is in an offline state, we fail since we can't do anything with it
      if (result == null) {
         throw new ControllerOfflineException(String
                 .format("Offline controller %s", new ControllerRef(controller)));
      } else if (!result.isOnline()) {
         throw new ControllerOfflineException(String
                 .format("Offline controller %s", new ControllerRef(controller)));
      }
      return result;
   }

   /**
    * @param dev the controller itself, or any dev below the controller
    * @return a ControllerState on which a method can be invoked,
    *         or null if the ControllerState is not (yet) available
    */
   @CheckForNull
   ControllerState findControllerStateFor(
         @NonNull SessionHolder sessionHolder,
         @NonNull Dev dev
   )
   {
      int devUnid = dev.getUnid();
      List<ControllerState> controllerStates = getControllerStatesCopy();
      if (controllerStates.isEmpty()) {
         logger.warn(String.format("findControllerStateFor(%s): no controllerStates",
            new DevRef(dev)));
         return null;
      }
      Integer foundControllerUnid = null;
      // take care of special cases first (those where the to-be-found controllerUnid has a direct relation to the given dev),
      // like when the controller itself is given
      if ((dev.getDevType() == DevType.IO_CONTROLLER) && SpCoreDriverHelper.isSpCoreDevMod(dev.getDevMod())) {
         // GROUP_MODE: I/O-Controller (Primary Panel or Secondary Panel)
         if (SpCoreDriverHelper.isReachedThroughParentPanel(dev)) {
            foundControllerUnid = dev.getPhysicalParent().getUnid();
         } else {
            foundControllerUnid = devUnid;
         }
      } else if (dev.getDevType() == DevType.CAMERA) {
         // a camera below a VMS is reached through the VMS
         if ((dev.getPhysicalParent() != null)
             && (dev.getPhysicalParent().getDevType() == DevType.VMS)
         ) {
            return findControllerStateFor(sessionHolder, dev.getPhysicalParent());
         }
      } else if (dev.getDevType() == DevType.VMS) {
         // a VMS below a controller is reached through that controller
         if ((dev.getPhysicalParent() != null)
             && (dev.getPhysicalParent().getDevType() == DevType.IO_CONTROLLER)
         ) {
            return findControllerStateFor(sessionHolder, dev.getPhysicalParent());
         }
      } else {
         // Take the nearest I/O controller ancestor. If it is not SpCore, walk up through
         // consecutive non-SpCore I/O controllers. The walk stops at the first non-controller
         // parent, which then fails the SpCore check below.
         Dev controllerAncestor = DbFacade.getAncestorWithType(
               sessionHolder, dev, DevType.IO_CONTROLLER
            );
         if (controllerAncestor != null) {
            if (SpCoreDriverHelper.isSpCoreDevMod(controllerAncestor.getDevMod())) {
               // found (supposed) controller!
               // GROUP_MODE: if controllerAncestor is secondary controller, we want the primary one instead!
               if ((controllerAncestor.getDevUse() == DevUse.IO_CONTROLLER_SECONDARY)
                   && (controllerAncestor.getPhysicalParent() != null)
                   && (controllerAncestor.getPhysicalParent().getDevType() == DevType.IO_CONTROLLER)
                   && SpCoreDriverHelper.isSpCoreDevMod(controllerAncestor.getPhysicalParent().getDevMod())
               ) {
                  foundControllerUnid = controllerAncestor.getPhysicalParent().getUnid();
               } else {
                  foundControllerUnid = controllerAncestor.getUnid();
               }
            } else {
               // continue to search for a SpCore controller further up
               Dev spCoreControllerAncestor = controllerAncestor.getPhysicalParent();
               while ((spCoreControllerAncestor != null)
                   && (spCoreControllerAncestor.getDevType() == DevType.IO_CONTROLLER)
                   && !SpCoreDriverHelper.isSpCoreDevMod(spCoreControllerAncestor.getDevMod())
               ) {
                   // maybe the next one will fit?
                   spCoreControllerAncestor = spCoreControllerAncestor.getPhysicalParent();
               }
               if ((spCoreControllerAncestor != null)
                   && SpCoreDriverHelper.isSpCoreDevMod(spCoreControllerAncestor.getDevMod())
               ) {
                  // found (supposed) controller!
                  // GROUP_MODE: if controllerAncestor is secondary controller, we want the primary one instead!
                  if ((spCoreControllerAncestor.getDevUse() == DevUse.IO_CONTROLLER_SECONDARY)
                      && (spCoreControllerAncestor.getPhysicalParent() != null)
                      && (spCoreControllerAncestor.getPhysicalParent().getDevType() == DevType.IO_CONTROLLER)
                      && SpCoreDriverHelper.isSpCoreDevMod(spCoreControllerAncestor.getPhysicalParent().getDevMod())
                  ) {
                     foundControllerUnid = spCoreControllerAncestor.getPhysicalParent().getUnid();
                  } else {
                     foundControllerUnid = spCoreControllerAncestor.getUnid();
                  }
               }
            }
         }
      }
      // no matching ancestor
      if (foundControllerUnid == null) {
         logger.warn(String.format("findControllerStateFor(%s): no ancestor with appropriate DevMod",
            new DevRef(dev)));
         return null;
      }
      // now get matching ControllerState for the controller's unid
      if (logger.isTraceEnabled()) {
         logger.trace("foundControllerUnid: " + foundControllerUnid);
      }
      // iterate over copy, so we don't have to synchronize
      for (ControllerState controllerState : controllerStates) {
         if (NullSafe.equals(foundControllerUnid, controllerState.controllerUnid)) {
            return controllerState;
         }
      }
      logger.warn(String.format("findControllerStateFor(%s): no matching ControllerState",
         new DevRef(dev)));
      return null;
   }

   @CheckForNull
   ControllerState findControllerStateFor(
         @NonNull int controllerUnid
   )
   {
      List<ControllerState> controllerStates = getControllerStatesCopy();
      if (controllerStates.isEmpty()) {
         logger.warn(String.format("findControllerStateFor(%s): no controllerStates",
            controllerUnid));
         return null;
      }
      Integer foundControllerUnid = null;
      // iterate over copy, so we don't have to synchronize
      for (ControllerState controllerState : controllerStates) {
         if (NullSafe.equals(controllerUnid, controllerState.controllerUnid)) {
            return controllerState;
         }
      }
      logger.warn(String.format("findControllerStateFor(%s): no matching ControllerState",
         controllerUnid));
      return null;
   }

   /**
    * Changes arriving after stop has begun are dropped.
    */
   public void onDbChanges(List<DbChange> changes) {
      if (stopping) {
         return;
      }
      if (logger.isDebugEnabled()) {
         logger.debug("onDbChanges: " + Logging.dbChangesToString(changes));
      }

      // there are changes that are not specific to a single controller
      if (anyGlobalRelevant(changes)) {
         syncPassStats.dbChangesGlobalSubmitted.incrementAndGet();
         // The global task is submitted without a controller key.
         executor.submit(null, new DbChangesRunnable_Global(changes));
      } else {
         syncPassStats.dbChangesGlobalSkipped.incrementAndGet();
      }
      // there are changes that are controller-specific
      boolean match = false;
      for (DbChange change : changes) {
         for (SyncObjType syncObjType : SpCoreSyncConfig_FULL.SYNC_OBJ_TYPES) {
            if (!syncObjType.domainClass.isAssignableFrom(change.clazz)) {
               continue;
            }
            if (logger.isTraceEnabled()) {
               logger.trace("onDbChanges: match: " + syncObjType);
            }
            match = true;
            break;
         }
         if (match) {
            break;
         }
      }
      if (logger.isTraceEnabled()) {
         logger.trace("onDbChanges: " + changes.size() + " match=" + match);
      }
      if (!match) {
         return;
      }
      // create a task per (known) controller, filtering by account reachability
      // controllerStates is not locked here - we operate on copy
      List<ControllerState> controllerStates = getControllerStatesCopy();
      if (logger.isTraceEnabled()) {
         logger.trace("onDbChanges: " + controllerStates.size() + " controllerStates");
      }
      for (ControllerState controllerState : controllerStates) {
         // A state without a unid cannot be keyed or filtered yet, so it receives nothing from
         // this batch.
         if (controllerState.controllerUnid == null) {
            // ControllerState may be in the list while the controller identification is not done, yet
            logger.warn(controllerState.logPrefix + "onDbChanges: null controllerUnid - controller identification in progress?");
            continue;
         }
         // Without an event account, accountUnid is null and the controller receives every change
         // unfiltered.
         Integer accountUnid = controllerState.evtAccountRef == null ? null : controllerState.evtAccountRef.getUnid();
         List<DbChange> reaching = changesReaching(changes, accountUnid);
         if (reaching.isEmpty()) {
            if (logger.isTraceEnabled()) {
               logger.trace(controllerState.logPrefix +
                     "onDbChanges: no change reaches account " + accountUnid + ", not submitting");
            }
            continue;
         }
         if (logger.isTraceEnabled()) {
            logger.trace(controllerState.logPrefix +
                    "onDbChanges: submitting DbChangesRunnable_SingleController for "
               + reaching.size() + " of " + changes.size() + " changes");
         }
         // Each controller gets its own task, keyed by its unid, holding only the changes that
         // reach its account.
         executor.submit(controllerState.controllerUnid, controllerState.logPrefix,
            new DbChangesRunnable_SingleController(reaching, controllerState.controllerUnid));
      }
   } // onDbChanges()

   /**
    * Matches exact classes only; a subclass of Controller or Account does not count as global.
    */
   static boolean anyGlobalRelevant(@NonNull List<DbChange> changes) {
      for (DbChange change : changes) {
         if ((change.clazz == SpCoreDriverConfig.class)
               || (change.clazz == Controller.class)
               || (change.clazz == Account.class)
         ) {
            return true;
         }
      }
      return false;
   }

   /**
    * Returns the changes that are of interest for a controller in the given account: Loc-changes are always
    * kept, other changes are kept if they can reach the given account.
    *
    * Semantics of controllerAccountUnid:
    *    null - no account-specific filtering, all changes are returned
    */
   @NonNull
   static List<DbChange> changesReaching(@NonNull List<DbChange> changes, @CheckForNull Integer controllerAccountUnid) {
      // The input list itself is returned, not a copy, so neither caller nor runnable may modify
      // it.
      if (controllerAccountUnid == null) {
         return changes;
      }
      List<DbChange> result = new ArrayList<DbChange>(changes.size());
      for (DbChange change : changes) {
         // Loc changes pass regardless of account. A change with a null class is left to
         // SyncStateTracker.canReach.
         if (((change.clazz != null) && Loc.class.isAssignableFrom(change.clazz))
               || SyncStateTracker.canReach(change, controllerAccountUnid)) {
            result.add(change);
         }
      }
      return result;
   }
} // SpCoreDriver
