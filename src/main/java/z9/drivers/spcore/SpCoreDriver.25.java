package z9.drivers.spcore;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.Session;
import z9.db.DbFacade;
import z9.db.SessionHolder;
import z9.drivers.DriverBase;
import z9.meta.ObjectModel;
import z9.meta.intermediate.ObjRef;
import z9.meta.intermediate.ObjRefResolver;
import z9.meta.intermediate.UnresolvableObjRefException;
import z9.obfuscation.Obfuscate;
import z9.om.AccountLinked;
import z9.om.Taggable;
import z9.om.cred.CredTemplate;
import z9.om.dev.Dev;
import z9.om.dev.types.Controller;
import z9.om.sync.SyncObjType;
import z9.spcore.proto.SpCoreProto;
import z9.spcore.proto.SpCoreProtoData;
import z9.util.NullSafe;
import z9.xml.CredTemplateRef;

/**
 * Driver (proxy) to z9 Controllers.
 */
@Obfuscate
public class SpCoreDriver extends DriverBase {
   private static final Logger logger = LogManager.getLogger("z9.drivers.spcore.Z9OpenDriver");

   private static enum PendingDbQueryReason {
      SELECTIVE_DELETE, UPLOAD_ALL, UPLOAD_SOME, INSTALL_PUBLIC_KEY;
   }

   /**
    * An outstanding DbQuery, kept in pendingDbQueries under its requestId until the response
    * arrives.
    */
   private static class PendingDbQuery {
      public final PendingDbQueryReason reason;
      public final long submittedMillis;

      /**
       * @see SpCoreProto.DbQuery.requestId
       */
      public final long requestId;

      public final SyncObjType[] syncObjTypes;

      public PendingDbQuery(
         PendingDbQueryReason reason, long submittedMillis, long requestId,
         SyncObjType[] syncObjTypes)
      {
         this.reason = reason;
         this.submittedMillis = submittedMillis;
         this.requestId = requestId;
         this.syncObjTypes = syncObjTypes;
      }
   }

   /**
    * Handles one upload response. For each returned object it finds or creates the local object
    * and resolves its references. It then writes all the objects, and it may send a query for the
    * next page or for missing references.
    */
   private void onDbQueryResp_Upload(
      @NonNull ControllerState controllerState, @NonNull SpCoreProto.SpCoreMessage in,
      @NonNull PendingDbQuery pendingDbQuery, @NonNull SessionHolder sessionHolder) throws Exception
   {
      SpCoreProto.DbQueryResp resp = in.getDbQueryResp();
      logger.info(controllerState.logPrefix + String.format("onDbQueryResp_Upload: requestId=%d reason=%s", resp.getRequestId(), pendingDbQuery.reason));

      Session session = sessionHolder.getOrOpenSession();

      DbFacade.beginTransactionIfNotActive(session);

      // For each type, the lowest unid bound (exclusive) for the next UPLOAD_ALL page.
      Map<SyncObjType, Integer> requeryAboveUnidBySyncObjType = new HashMap<>();
      List<UploadState> uploadStates = new ArrayList<>();

      for (SyncObjType syncObjType : pendingDbQuery.syncObjTypes) {
         boolean requery = false;
         Integer requeryAboveUnid = null;

         int count = Domain2SpCore.getDbQueryRespCount(resp, syncObjType.domainClass);
         if (logger.isTraceEnabled()) logger.trace(controllerState.logPrefix + String.format("onDbQueryResp_Upload: requestId=%d syncObjType=%s: count=%d", resp.getRequestId(), syncObjType, count));

         for (int i = 0 ; i < count ; i++) {
            UploadState uploadState = new UploadState();
            uploadState.syncObjType = syncObjType;
            uploadState.remoteUnid = Domain2SpCore.getDbQueryRespUnid(resp, syncObjType.domainClass, i);
            if (uploadState.remoteUnid == null) {
               logger.warn(controllerState.logPrefix + "onDbQueryResp_Upload: requestId="+ resp.getRequestId() +": missing unid: " + syncObjType);
               continue;
            }

            // This tracks the highest remote unid per type. For unids 5, 120 and 40 it keeps 120.
            // Rows with a missing unid never move it.
            if (requeryAboveUnid == null || uploadState.remoteUnid > requeryAboveUnid) {
               requeryAboveUnid = uploadState.remoteUnid;
            }

            uploadState.externalId = buildExternalId(controllerState, uploadState.remoteUnid);
            uploadState.remote = Domain2SpCore.getDbQueryRespObj(resp, syncObjType.domainClass, i);

            uploadState.syncObjSubType = Domain2SpCore.getSyncObjSubType(uploadState.remote);
            uploadState.domainClass = uploadState.syncObjSubType != null
               ? uploadState.syncObjSubType.domainClass
               : uploadState.syncObjType.domainClass;

            // Subtypes that are not configured for upload are dropped. They never reach
            // uploadStates, so references to them are looked up in the db instead.
            if (uploadState.syncObjSubType == null || controllerState.syncConfig.uploadTypes.subTypes.contains(uploadState.syncObjSubType)) {
               logger.info(controllerState.logPrefix + "onDbQueryResp_Upload: requestId=" + resp.getRequestId() +" "+ uploadState);

               // Objects refused by preUpload are not added to uploadStates.
               if (!preUpload(controllerState, session, uploadState, resp.getRequestId())) {
                  uploadState.skip = true;
               } else {
                  uploadStates.add(uploadState);
               }
            }
         } // for count


         if (pendingDbQuery.reason == PendingDbQueryReason.UPLOAD_ALL) {
            // A full page of 100 or more rows is taken to mean more may follow, so the next
            // UPLOAD_ALL page asks only for unids above the highest one seen. The count includes
            // rows that had no unid.
            if (count >= 100 && requeryAboveUnid != null) {
               logger.info(controllerState.logPrefix + "onDbQueryResp_Upload: requestId="+ resp.getRequestId() +": type="+ syncObjType +" requeryAboveUnid="+ requeryAboveUnid);
               requeryAboveUnidBySyncObjType.put(syncObjType, requeryAboveUnid);
            }
         }
      }

      SpCoreProto.SpCoreMessage.Builder out = SpCoreProto.SpCoreMessage.newBuilder();

      out.setType(SpCoreProto.SpCoreMessage.Type.DB_QUERY);
      SpCoreProto.DbQuery.Builder dbQuery = SpCoreProto.DbQuery.newBuilder();
      // A request id is taken even when no follow-up query ends up being sent.
      dbQuery.setRequestId(controllerState.nextDbQueryRequestId.getAndIncrement());
      Set<SyncObjType> dbQuerySyncObjTypes = new HashSet<>();

      Map<ObjRef, UploadState> uploadStatesByObjRef = new HashMap<>();
      for (UploadState uploadState : uploadStates) {
         // The key uses the sync type's domain class, not the subtype class.
         ObjRef objRef = new ObjRef(uploadState.syncObjType.domainClass, uploadState.remoteUnid);
         uploadStatesByObjRef.put(objRef, uploadState);
      }

      Upload_ObjRefResolver objRefResolver = new Upload_ObjRefResolver(controllerState, uploadStatesByObjRef, session);

      ObjectModel om = dbFacade.getDbMgr().getObjectModel();

      // The resolver is shared across objects. Its unresolvable set is cleared here so that it
      // holds only the references of the current object.
      for (UploadState uploadState : uploadStates) {
         objRefResolver.getUnresolvable().clear();

         if (!upload_PreDb(controllerState, session, uploadState, resp.getRequestId(), objRefResolver)) {
            uploadState.skip = true;
         } else {
            // A reference that could not be resolved sends the referenced objects and this object
            // itself into one follow-up query. The object is then fetched again once its
            // references can exist locally.
            if (!objRefResolver.getUnresolvable().isEmpty()) {
               logger.info(controllerState.logPrefix + "onDbQueryResp_Upload: requestId="+ resp.getRequestId() +" requerying due to unresolvable references: "+ uploadState);
               for (ObjRef ref : objRefResolver.getUnresolvable()) {
                  Class domainClass = ref.clazz;
                  Integer remoteUnid = (Integer) ref.id;
                  SyncObjType syncObjType = SyncObjType.forDomainClass(domainClass);
                  logger.info(controllerState.logPrefix + " "+ domainClass.getSimpleName() +" unid="+ remoteUnid);
                  Domain2SpCore.addDbQueryUnids(dbQuery, domainClass, remoteUnid);
                  dbQuerySyncObjTypes.add(syncObjType);
               }

               {
                  // The query is keyed by top-level class, so a subtype's own class is mapped back
                  // to it.
                  Class domainClass = om.getTopLevelClass(uploadState.domainClass);
                  Integer remoteUnid = uploadState.remoteUnid;
                  SyncObjType syncObjType = uploadState.syncObjType;
                  logger.info(controllerState.logPrefix + " "+ domainClass.getSimpleName() +" unid="+ remoteUnid);
                  Domain2SpCore.addDbQueryUnids(dbQuery, domainClass, remoteUnid);
                  dbQuerySyncObjTypes.add(syncObjType);
               }

            }
         }
      }


      // This runs as a separate pass after every upload_PreDb call. By then each UploadState in
      // the batch already holds its local instance for the resolver to return.
      for (UploadState uploadState : uploadStates) {
         upload_Db(controllerState, session, uploadState, resp.getRequestId());
      }




      if (pendingDbQuery.reason == PendingDbQueryReason.UPLOAD_ALL) {
         if (!requeryAboveUnidBySyncObjType.isEmpty()) {
            logger.info(controllerState.logPrefix + "onDbQueryResp_Upload: requestId="+ resp.getRequestId() +": requerying (writeDbQueryForUploadAll)");
            // Paging continues only for types still listed in uploadTypes.all.
            writeDbQueryForUploadAll(controllerState, intersection(controllerState.syncConfig.uploadTypes.all, requeryAboveUnidBySyncObjType.keySet()), requeryAboveUnidBySyncObjType);
         }
      }

      if (!dbQuerySyncObjTypes.isEmpty()) {
         out.setDbQuery(dbQuery);
         List<SyncObjType> syncObjTypes_List = new ArrayList<>();
         // Types are sent in the iteration order of allSet, and only configured types are sent. If
         // none remain, nothing is written and the request id taken above is consumed.
         for (SyncObjType t : controllerState.syncConfig.uploadTypes.allSet) {
            if (dbQuerySyncObjTypes.contains(t)) {
               syncObjTypes_List.add(t);
            }
         }
         if (!syncObjTypes_List.isEmpty()) {
            if (logger.isDebugEnabled()) logger.debug(controllerState.logPrefix + String.format("onDbQueryResp_Upload writing DbQuery (requestId=%s)", dbQuery.getRequestId()));
            writeMessage(controllerState, out);

            // The follow-up is registered as UPLOAD_SOME, so its response never triggers paging.
            PendingDbQuery pendingDbQuery2 = new PendingDbQuery(PendingDbQueryReason.UPLOAD_SOME,
               System.currentTimeMillis(), dbQuery.getRequestId(),
               syncObjTypes_List.toArray(new SyncObjType[syncObjTypes_List.size()]));

            // pendingDbQueries is shared, so it is only touched under its own lock.
            synchronized (controllerState.pendingDbQueries) {
               controllerState.pendingDbQueries.put(pendingDbQuery2.requestId, pendingDbQuery2);
            }
         }
      }
   }


   /**
    * Reads the controller's DbMetadata and forces config.hostDriverValidateCert to true. It then
    * writes the whole set back in one MULTI message that also restarts the controller.
    */
   private void onDbQueryResp_InstallPublicKey(
      @NonNull ControllerState controllerState, @NonNull SpCoreProto.SpCoreMessage in,
      @NonNull PendingDbQuery pendingDbQuery, @NonNull SessionHolder sessionHolder) throws Exception
   {
      SpCoreProto.DbQueryResp resp = in.getDbQueryResp();
      if (logger.isDebugEnabled()) logger.debug(controllerState.logPrefix + String.format("onDbQueryResp_InstallPublicKey: requestId=%d reason=%s", resp.getRequestId(), pendingDbQuery.reason));

      // The TreeMap sends pairs in key order. Values put later replace the controller's own
      // values.
      Map<String, String> dbMetadataKeyValuePairsAsMap = new TreeMap<>(); // sorted by key
      // Unid 1 is used when the controller has no DbMetadata or sends it without a unid.
      int dbMetadataUnid = 1;

      if (resp.getDbMetadataCount() == 0) {
         // no DbMetadata on the controller
         logger.warn(controllerState.logPrefix + "no DbMetadata");

      } else if (resp.getDbMetadataCount() > 0) {
         // Only the first DbMetadata entry is read.
         SpCoreProtoData.DbMetadata dbMetadata = resp.getDbMetadata(0);
         if (dbMetadata.getUnidPresenceCase() == SpCoreProtoData.DbMetadata.UnidPresenceCase.UNID) {
            dbMetadataUnid = dbMetadata.getUnid();
         }
         for (SpCoreProtoData.KeyValuePair kvp : dbMetadata.getKeyValuePairsList()) {
            dbMetadataKeyValuePairsAsMap.put(kvp.getKeyStr(), kvp.getValueStr());
            // Values of keys matched by censorDbMetadata are masked in the log.
            if (logger.isDebugEnabled()) logger.debug(controllerState.logPrefix + "DbMetadata: "+ kvp.getKeyStr() +"="+ (censorDbMetadata(kvp.getKeyStr()) ? "********" : kvp.getValueStr()));
         }
      }



      dbMetadataKeyValuePairsAsMap.put("config.hostDriverValidateCert", "true");



      // This runs before the map is copied into the builder, so anything it puts into the map is
      // sent.
      enableMqttSwitchForController(controllerState, dbMetadataKeyValuePairsAsMap);



      SpCoreProtoData.DbMetadata.Builder dbMetadataBuilder = SpCoreProtoData.DbMetadata.newBuilder();

      dbMetadataBuilder.setUnid(dbMetadataUnid);

      for (Map.Entry<String,String> e : dbMetadataKeyValuePairsAsMap.entrySet()) {
         SpCoreProtoData.KeyValuePair.Builder kvpBuilder = SpCoreProtoData.KeyValuePair.newBuilder();
         kvpBuilder.setKeyStr(e.getKey());
         kvpBuilder.setValueStr(e.getValue());
         dbMetadataBuilder.addKeyValuePairs(kvpBuilder);
      }

      SpCoreProto.SpCoreMessage.Builder out = SpCoreProto.SpCoreMessage.newBuilder();
      out.setType(SpCoreProto.SpCoreMessage.Type.MULTI);
      SpCoreProto.DbChange.Builder dbChange = SpCoreProto.DbChange.newBuilder();
      dbChange.setRequestId(controllerState.nextDbChangeRequestId.getAndIncrement());
      dbChange.addDbMetadata(dbMetadataBuilder);
      out.setDbChange(dbChange);
      out.setRestart(true);

      logger.info(controllerState.logPrefix + "onDbQueryResp_InstallPublicKey: updating DbMetadata with config.hostDriverValidateCert=true, restarting controller");

      // Set before the write, so the flag is already in place for whatever the write triggers.
      if (controllerState.transport instanceof SpCoreMqttTransport) {
         controllerState.mqttRestartPending = true;
      }

      writeMessage(controllerState, out);
   }


   /**
    * Resolution order: the CARD_PIN cred template fallback, the controller itself, the current
    * batch, then a db lookup by externalId. A miss is recorded in unresolvable and null is
    * returned instead of throwing.
    */
   static final class Upload_ObjRefResolver implements ObjRefResolver {
      private final ControllerState controllerState;
      @CheckForNull private final Map<ObjRef, UploadState> uploadStatesByObjRef;
      private final Session session;

      private final Set<ObjRef> unresolvable = new HashSet<>();

      /**
       * A Dev reference with this remote unid means the controller itself.
       */
      static final int CONTROLLER_SELF_UNID = 1;

      public Upload_ObjRefResolver(
         ControllerState controllerState, @CheckForNull Map<ObjRef, UploadState> uploadStatesByObjRef, Session session)
      {
         this.controllerState = controllerState;
         this.uploadStatesByObjRef = uploadStatesByObjRef;
         this.session = session;
      }

      /**
       * With no batch map, references resolve only through the fallbacks and the db.
       */
      public Upload_ObjRefResolver(ControllerState controllerState, Session session) {
         this.controllerState = controllerState;
         this.uploadStatesByObjRef = null;
         this.session = session;
      }

      public Set<ObjRef> getUnresolvable() {
         return unresolvable;
      }

      @Override public Object resolve(ObjectModel om, ObjRef ref) throws UnresolvableObjRefException {
         if (logger.isTraceEnabled()) logger.trace(controllerState.logPrefix + "resolve: "+ ref);

         // If no local CARD_PIN template is found, resolution carries on with the later steps.
         if (ref.clazz == CredTemplate.class
            && !controllerState.syncConfig.uploadTypes.allSet.contains(SyncObjType.CRED_TEMPLATE))
         {
            // cred templates are not uploaded: fall back to the local one tagged CARD_PIN
            String tag = "CARD_PIN";
            CredTemplate local;
            // The lookup is account-scoped only when the controller has a saved account.
            if (controllerState.controller.getAccount() == null || controllerState.controller.getAccount().getUnid() == null) {
               local = (CredTemplate) DbFacade.findByTag(session, CredTemplate.class, tag);
            } else {
               local = (CredTemplate) DbFacade.findByTagAndAccount(session, CredTemplate.class, tag, controllerState.controller.getAccount().getUnid());
            }
            if (local != null) {
               if (logger.isTraceEnabled()) logger.trace(controllerState.logPrefix + "resolve: "+ ref +": found in db: tag="+ tag +": "+ new CredTemplateRef(local));
               return local;
            }
            if (logger.isTraceEnabled()) logger.trace(controllerState.logPrefix + "resolve: "+ ref +": not found in db: tag="+ tag);
         }

         if (ref.clazz == Dev.class && NullSafe.equals((Integer) ref.id, CONTROLLER_SELF_UNID)) {
            // The reference is to 'this' controller.
            if (logger.isTraceEnabled()) logger.trace(controllerState.logPrefix + "resolve: "+ ref +": returning 'this' Controller");

            // map the remote 'self' unid to the local Controller row
            return session.load(Controller.class, controllerState.controllerUnid);
         }


         if (uploadStatesByObjRef != null) {
            boolean resolveUsingUploadState = true;
            UploadState uploadState = uploadStatesByObjRef.get(ref);
            if (uploadState == null) {
               logger.info(controllerState.logPrefix + "resolve: "+ ref +": no UploadState");
               resolveUsingUploadState = false;
            } else {
               // A skipped batch entry is not returned. The lookup falls back to the db.
               if (uploadState.skip) {
                  logger.warn(controllerState.logPrefix + "resolve: "+ ref +": skip: "+ uploadState);
                  resolveUsingUploadState = false;
               }
            }
            if (resolveUsingUploadState) {
               logger.info(controllerState.logPrefix + "resolve: "+ ref +": returning: "+ uploadState);
               // This may be a new, unsaved instance created in preUpload.
               return uploadState.local;
            }
         }


         String externalId = buildExternalId(controllerState, (Integer) ref.id);
         Object local = findLocal(session, controllerState.controller, ref.clazz, externalId);
         if (local == null) {
            if (logger.isTraceEnabled()) logger.trace(controllerState.logPrefix + "resolve: "+ ref +": not found in db: externalId="+ externalId);
            unresolvable.add(ref);
            if (logger.isTraceEnabled()) logger.trace(controllerState.logPrefix + "resolve: "+ ref +": unresolvable, returning null");

            return null;
         }

         if (logger.isTraceEnabled()) logger.trace(controllerState.logPrefix + "resolve: "+ ref +": found in db: externalId="+ externalId);
         return local;
      }
   }

   @FunctionalInterface
   interface ControllerLane {
      void submit(int controllerUnid, @NonNull String name, @NonNull Runnable task);
   }

   /**
    * Controller unid 12 and remote unid 345 give "12.345". A null remoteUnid gives "12.null".
    */
   static String buildExternalId(ControllerState controllerState, Integer remoteUnid) {
      return controllerState.controller.getUnid() +"."+ remoteUnid;
   }

   /**
    * This splits at the first dot. "12.345" gives 345. "12", "12.x" and null give null.
    */
   static Integer extractRemoteUnid(String externalId) {
      if (externalId == null) {
         return null;
      }

      // externalId format: <controller unid>.<remote unid>
      int dotIndex = externalId.indexOf('.');
      if (dotIndex == -1) {
         return null;
      }

      String remoteUnid = externalId.substring(dotIndex + 1).trim();
      try {
         return Integer.parseInt(remoteUnid);
      } catch (NumberFormatException e) {
         return null;
      }
   }

   static Taggable findLocal(@NonNull Session session, @NonNull Controller controller, @NonNull Class domainClass, @NonNull String externalId) {
      // Account scoping applies only to AccountLinked classes whose controller has a saved
      // account.
      if (AccountLinked.class.isAssignableFrom(domainClass) && controller.getAccount() != null && controller.getAccount().getUnid() != null) {
         return DbFacade.findByTagAndAccount(session, domainClass, externalId, controller.getAccount().getUnid());
      } else {
         // otherwise search without account
         return DbFacade.findByTag(session, domainClass, externalId);
      }
   }

   static void setExternalId(@NonNull Taggable local, String externalId) {
      local.setTag(externalId);
   }

   /**
    * Sets local and update on the state. It returns false if the state is already skipped or on
    * any exception. A new object gets an unsaved instance tagged with its externalId.
    */
   protected boolean preUpload(@NonNull ControllerState controllerState, @NonNull Session session, @NonNull UploadState uploadState, @NonNull Object requestId) {
      try {
         if (uploadState.skip) {
            // already marked to skip
            return false;
         }

         if (uploadState.syncObjType == SyncObjType.DEV) {
            SpCoreProtoData.Dev remoteDev = (SpCoreProtoData.Dev) uploadState.remote;
            // The controller's own Dev is matched by UUID only when the remote sends one.
            if (remoteDev.getUuidPresenceCase() == SpCoreProtoData.Dev.UuidPresenceCase.UUID
                  && NullSafe.equals(remoteDev.getUuid(), controllerState.controller.getUuid()))
            {
               // It's the 'self' controller: update the local Controller.
               uploadState.local = session.load(Controller.class, controllerState.controller.getUnid());
               uploadState.update = true;
               logger.info(controllerState.logPrefix + "preUpload: requestId="+ requestId +" "+ uploadState +": 'self' controller in local db");
               return true;
            }
         }

         uploadState.local = findLocal(session, controllerState.controller, uploadState.domainClass, uploadState.externalId);
         uploadState.update = uploadState.local != null;

         if (!uploadState.update) {
            logger.info(controllerState.logPrefix + "preUpload: requestId="+ requestId +" "+ uploadState +": not present in local db");
         } else {
            logger.info(controllerState.logPrefix + "preUpload: requestId="+ requestId +" "+ uploadState +": present in local db");
         }

         if (!uploadState.update) {
            // This needs an accessible no-arg constructor. Any failure here makes preUpload return
            // false.
            uploadState.local = (Taggable) uploadState.domainClass.getDeclaredConstructor().newInstance();
            setExternalId(uploadState.local, uploadState.externalId);
         }

         return true;

      } catch (Exception e) {
         logger.warn(controllerState.logPrefix + "preUpload: requestId="+ requestId +" "+ uploadState +": "+ e, e);
         return false;
      }
   }

}
