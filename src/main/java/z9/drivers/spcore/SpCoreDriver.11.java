package z9.drivers.spcore;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.Session;
import org.joda.time.DateTime;
import z9.db.DbFacade;
import z9.drivers.DriverBase;
import z9.drivers.SkipDomainObjectException;
import z9.drivers.UnconvertableDomainObjectException;
import z9.drivers.sync.SyncUpdateSpec;
import z9.obfuscation.Obfuscate;
import z9.om.Account;
import z9.om.AccountLinked;
import z9.om.IntUnique;
import z9.om.Partition;
import z9.om.Partitioned;
import z9.om.cred.Cred;
import z9.om.cred.bio.BioSample;
import z9.om.cred.bio.BioSampleData;
import z9.om.cred.bio.BioTechnology;
import z9.om.credholder.CredHolder;
import z9.om.dev.Dev;
import z9.om.dev.DevType;
import z9.om.evt.EvtCredHolderRef;
import z9.om.evt.EvtCredRef;
import z9.om.softwareupdate.SoftwareUpdate;
import z9.om.sync.SyncEvt;
import z9.om.sync.SyncEvtCode;
import z9.om.sync.SyncObjSubType;
import z9.om.sync.SyncObjType;
import z9.spcore.proto.SpCoreProto;
import z9.util.Logging;
import z9.util.NullSafe;
import z9.xml.SoftwareUpdateRef;

/**
 * Back-end to SpCore controllers.
 * 
 * Communicates using {@link SpCoreProto.SpCoreMessage} messages.
 */
@Obfuscate
public class SpCoreDriver extends DriverBase {
	private static final Logger logger = LogManager.getLogger("z9.drivers.spcore.Z9OpenDriver");

	/**
	 * Reason a DB_QUERY was sent to SpCore.
	 */
	private enum PendingDbQueryReason {
SELECTIVE_DELETE,
UPLOAD_ALL,
UPLOAD_SOME,
INSTALL_PUBLIC_KEY };
	
	/**
	 * Tracks a query sent to SpCore to which we are waiting for a
	 *   DB_CHANGE response.
	 */
	private static class PendingDbQuery {
		
		/**  Reason for this query.  */
		@SuppressWarnings("unused")
		public final PendingDbQueryReason reason;
		
		/**  Timestamp when this query was initiated.  */
		@SuppressWarnings("unused")
		public final long submittedMillis;
		
		/**  The request id sent to SpCore so we can match up this pending
		 *    query with the response.  */
		public final long requestId;
		
		/**  The object types included in the query.  */
		public final SyncObjType[] syncObjTypes;
		
		/**
		 * The syncObjTypes array is stored as given, not copied, so callers must not modify it
		 * afterwards.
		 */
		public PendingDbQuery(@SuppressWarnings("hiding") PendingDbQueryReason reason,
				@SuppressWarnings("hiding") long submittedMillis,
				@SuppressWarnings("hiding") long requestId,
				@SuppressWarnings("hiding") SyncObjType[] syncObjTypes) {
			this.reason = reason;
			this.submittedMillis = submittedMillis;
			this.requestId = requestId;
			this.syncObjTypes = syncObjTypes;
		}
	};
	
	/**
	 * Query SpCore for all objects of the given types (paged, optionally
	 *   above a unid per type) for a selective delete, and track the
	 *   query as pending.
	 */
	private void writeDbQueryForDeleteSelective(@NonNull ControllerState controllerState,
			@NonNull SyncObjType[] syncObjTypes,
			@CheckForNull Map<SyncObjType, Integer> requeryAboveUnidBySyncObjType)
	throws IOException {
		if (logger.isTraceEnabled())
			logger.trace(controllerState.logPrefix + "writeDbQueryForDeleteSelective" +
					" syncObjTypes=" + syncObjTypes.length +
					(syncObjTypes.length == 1 ? " - " + syncObjTypes[0] : ""));
		SpCoreProto.SpCoreMessage.Builder m = SpCoreProto.SpCoreMessage.newBuilder();
		m.setType(SpCoreProto.SpCoreMessage.Type.DB_QUERY);
		SpCoreProto.DbQuery.Builder dbQuery = SpCoreProto.DbQuery.newBuilder();
		// Each query takes a fresh id from the per-controller counter. The DB_CHANGE response is
		// matched back to this entry through that id.
		dbQuery.setRequestId(controllerState.nextDbQueryRequestId.getAndIncrement());
		for (SyncObjType syncObjType : syncObjTypes) {
			Domain2SpCore.setDbQueryAll(dbQuery, syncObjType.domainClass);
		    SpCoreProto.PaginationReq.Builder pagination = SpCoreProto.PaginationReq.newBuilder();
		    // Results come back in pages of at most 100 per type. aboveUnid lets a requery
		    // continue after the last unid already received for that type.
		    pagination.setPageSize(100);
			Integer queryAboveUnid =
				requeryAboveUnidBySyncObjType == null
					? null
					: requeryAboveUnidBySyncObjType.get(syncObjType);
		    if (queryAboveUnid != null)
		    	pagination.setAboveUnid(queryAboveUnid);
			Domain2SpCore.setDbQueryPagination(dbQuery, syncObjType.domainClass, pagination);
		}
		m.setDbQuery(dbQuery);
		
		if (logger.isDebugEnabled())
			logger.debug(controllerState.logPrefix +
				String.format("writeDbQueryForDeleteSelective (requestId=%s)",
					dbQuery.getRequestId()));
		// The query is written first and only then registered as pending. An IOException from the
		// write leaves no pending entry for its requestId.
		writeMessage(controllerState, m);
		
		PendingDbQuery pendingDbQuery = new PendingDbQuery(
				PendingDbQueryReason.SELECTIVE_DELETE,
				System.currentTimeMillis(),
				dbQuery.getRequestId(),
				syncObjTypes);
		// Access to pendingDbQueries is guarded by the map's own monitor. Other readers and
		// writers must lock the same object.
		synchronized (controllerState.pendingDbQueries) {
			controllerState.pendingDbQueries.put(pendingDbQuery.requestId, pendingDbQuery);
		}
	}
	
	/**
	 * Query SpCore for all objects of the given types, paged and optionally above a unid per type,
	 * for an upload-all. The query is tracked as pending.
	 */
	private void writeDbQueryForUploadAll(@NonNull ControllerState controllerState,
			@NonNull SyncObjType[] syncObjTypes,
			@CheckForNull Map<SyncObjType, Integer> requeryAboveUnidBySyncObjType)
	throws IOException {
		if (logger.isTraceEnabled())
			logger.trace(controllerState.logPrefix + "writeDbQueryForUploadAll" +
					" syncObjTypes=" + syncObjTypes.length +
					(syncObjTypes.length == 1 ? " - " + syncObjTypes[0] : ""));
		SpCoreProto.SpCoreMessage.Builder m = SpCoreProto.SpCoreMessage.newBuilder();
		m.setType(SpCoreProto.SpCoreMessage.Type.DB_QUERY);
		SpCoreProto.DbQuery.Builder dbQuery = SpCoreProto.DbQuery.newBuilder();
		dbQuery.setRequestId(controllerState.nextDbQueryRequestId.getAndIncrement());
		for (SyncObjType syncObjType : syncObjTypes) {
			Domain2SpCore.setDbQueryAll(dbQuery, syncObjType.domainClass);
		    SpCoreProto.PaginationReq.Builder pagination = SpCoreProto.PaginationReq.newBuilder();
		    pagination.setPageSize(100);
			Integer queryAboveUnid =
				requeryAboveUnidBySyncObjType == null
					? null
					: requeryAboveUnidBySyncObjType.get(syncObjType);
		    if (queryAboveUnid != null)
		    	pagination.setAboveUnid(queryAboveUnid);
			Domain2SpCore.setDbQueryPagination(dbQuery, syncObjType.domainClass, pagination);
			if (logger.isTraceEnabled())
				logger.trace(controllerState.logPrefix + "writeDbQueryForUploadAll" +
					" (requestId=" + dbQuery.getRequestId() + "): " +
					syncObjType + " queryAboveUnid=" + queryAboveUnid);
		}
		m.setDbQuery(dbQuery);
		
		if (logger.isDebugEnabled())
			logger.debug(controllerState.logPrefix + 
				String.format("writeDbQueryForUploadAll (requestId=%s)",
					dbQuery.getRequestId()));
		writeMessage(controllerState, m);
		
		PendingDbQuery pendingDbQuery = new PendingDbQuery(
				PendingDbQueryReason.UPLOAD_ALL,
				System.currentTimeMillis(),
				dbQuery.getRequestId(),
				syncObjTypes);
		synchronized (controllerState.pendingDbQueries) {
			controllerState.pendingDbQueries.put(pendingDbQuery.requestId, pendingDbQuery);
		}
	}
	
	/**
	 * Marks pojoClass for delete-all in dbChange.
	 */
	private void buildDeleteAll(
			@NonNull ControllerState controllerState,
			@NonNull Session session,
			@NonNull SpCoreProto.DbChange.Builder dbChange,
			@NonNull Class<? extends IntUnique> pojoClass) {
		Domain2SpCore.setDbChangeDeleteAll(dbChange, pojoClass);
	}

	/*
	 * Whether the given remoteExtra marks an object as having been skipped
	 *   by the download filter (a filtered marker).
	 */
	static boolean isFilteredMarker(@CheckForNull String remoteExtra) {
		// This prefix must match the one filteredMarker builds and the one
		// untrackStaleFilteredElements passes. Otherwise skipped objects are no longer recognised
		// as filtered.
		return remoteExtra != null && remoteExtra.startsWith("filtered:");
	}

	/*
	 * Deterministic fingerprint ("filtered:" + 16 hex chars of SHA-256) of
	 *   the download filter inputs: the controller's account and
	 *   partition, the set of peer controller unids, and the
	 *   controller's SyncConfig name.
	 *   
	 *   A change in any of these inputs yields a different marker.
	 */
	static String filteredMarker(
			@CheckForNull Integer accountUnid,
			@CheckForNull Integer partitionUnid,
			@NonNull Set<Integer> peerControllerUnids,
			@NonNull String syncConfigName) {
		// The peer set is copied into a TreeSet so that its iteration order cannot change the
		// marker. {7, 3} and {3, 7} both render as "[3, 7]". A null account or partition unid
		// renders as "null" and still yields a stable marker.
		String inputs = "account=" + accountUnid +
			";partition=" + partitionUnid +
			";peers=" + new TreeSet<>(peerControllerUnids) +
			";syncConfig=" + syncConfigName;
		try {
			final byte[] digest = MessageDigest.getInstance("SHA-256")
				.digest(inputs.getBytes(StandardCharsets.UTF_8));
			final StringBuilder sb = new StringBuilder("filtered:");
			// Only the first 8 of the 32 digest bytes are kept. %02x prints each byte as two
			// lowercase hex digits, and a negative byte is shown unsigned, so -1 gives "ff". The
			// result is always 25 characters long, for example "filtered:" followed by
			// "0a1bff...".
			for (int i = 0; i < 8; i++)
				sb.append(String.format("%02x", digest[i]));
			return sb.toString();
		}
		catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide SHA-256, so this is not expected at runtime.
			throw new IllegalStateException(e);
		}
	}

	/*
	 * Remove sync state elements for objects previously skipped by the
	 *   download filter under a different filtered marker, so they are
	 *   re-evaluated against the current download filter.
	 */
	private void untrackStaleFilteredElements(@NonNull ControllerState controllerState) {
		final Session session = dbFacade.openSessionNoCache();
		try {
			DbFacade.beginTransactionIfNotActive(session);
			int deleted =
				controllerState.syncStateTracker.deleteSyncStateElements_RemoteExtraPrefixExcept(
					session, "filtered:", controllerState.filteredMarker);
			// The delete is committed before logging, so the logged count reflects committed work.
			DbFacade.flushAndCommit(session);
			if (deleted > 0) {
				logger.info(controllerState.logPrefix +
					"untrackStaleFilteredElements: download filter inputs changed (" +
					controllerState.filteredMarker + "): untracked " + deleted +
					" previously skipped object(s) for re-evaluation");
			}
		}
		finally {
			// The session is closed whether or not the commit succeeded.
			dbFacade.closeSession(session);
		}
	}

	/**
	 * Controller account / partition / peer-controller filter.
	 */
	static class ControllerStateObjectFilter implements SpCoreObjectFilter {
		@NonNull ControllerState controllerState;
		
		/**
		 * Instantiates a new controller state object filter.
		 *
		 * @param controllerState the controller state
		 */
		public ControllerStateObjectFilter(ControllerState controllerState) {
			this.controllerState = controllerState;
		}

		/**
		 * Unids of the peer controllers whose Devs are not filtered out.
		 */
		private Set<Integer> getPeerControllerUnids() {
			// Returns the controller state's own set, so later changes to it show up here.
			return controllerState.peerControllerUnids;
		}
		
		/**
		 * Compare account unid if applicable and compare partition unid if
		 *   applicable
		 */
		@Override
		public boolean skipDueToFilter(Object o) {
	/*
	 * Filter on the account if there is one: an AccountLinked object
	 *   without an account is skipped unless a null account means all
	 *   accounts.
	 */
			if (controllerState.evtAccountRef != null &&
					controllerState.evtAccountRef.getUnid() != null &&
					o instanceof AccountLinked) {
				Account a = ((AccountLinked)o).getAccount();
				// An account with a null unid is not compared, so the object passes this check.
				if (a == null && ! DriverBase.nullAccountMeansAllAccounts(o))
					return true;
				if (a != null && a.getUnid() != null &&
						! a.getUnid().equals(controllerState.evtAccountRef.getUnid()))
					return true;
			}
			/*
			 * Filter on the partition if it's a partitioned object: If the object
			 *   is not Partitioned, then we don't filter.
			 */
			if (controllerState.evtPartitionRef != null &&
					controllerState.evtPartitionRef.getUnid() != null &&
					o instanceof Partitioned) {
				Partition p = ((Partitioned)o).getPartition();
				// Objects with no partition, or a partition without a unid, pass this check.
				if (p != null && p.getUnid() != null &&
						! p.getUnid().equals(controllerState.evtPartitionRef.getUnid()))
					return true;
			}
			/*
			 * For Devs other than controlled areas, dev groups and elevator
			 *   floors: skip unless the controller we're communicating with,
			 *   or a peer IO controller, is in the Dev's physical parent chain.
			 */
			if (o instanceof Dev &&
					((Dev)o).getDevType() != DevType.CONTROLLED_AREA &&
					((Dev)o).getDevType() != DevType.DEV_GROUP &&
					((Dev)o).getDevType() != DevType.ELEVATOR_FLOOR) {
				// Every Dev filter check requires a controllerUnid.
				if (controllerState.controllerUnid == null)
					throw new IllegalStateException("ControllerState has null controllerUnid");
				int controllerUnid = controllerState.controllerUnid;
				boolean controllerOrDescendant = false;
				Dev dev = (Dev)o;
				// The walk starts at the object itself, so the controller's own Dev passes.
				for (; dev != null; dev = dev.getPhysicalParent()) {
					if (NullSafe.equals(controllerUnid, dev.getUnid())) {
						controllerOrDescendant = true;
						break;
					}
				}
				if (! controllerOrDescendant) {
					// Don't reject the Dev if it belongs to a peer IO controller
					for (dev = (Dev)o; dev != null; dev = dev.getPhysicalParent()) {
						if (dev.getDevType() != DevType.IO_CONTROLLER)
							continue;
						if (getPeerControllerUnids().contains(dev.getUnid()))
							return false;
					}
					
					return true;
					
				}
			}
			if (o instanceof SoftwareUpdate) {
				final SoftwareUpdate softwareUpdate = (SoftwareUpdate)o;
				if (softwareUpdate.getDevPlatform() == null) {
					/*
					 * Reject SoftwareUpdates without a DevPlatform.
					 */
					if (logger.isDebugEnabled())
						logger.debug("skipDueToFilter: no DevPlatform: returning true for " +
							new SoftwareUpdateRef(softwareUpdate));
					return true;
				}
				// Only ALLEGION_ENGAGE passes. Any other platform is skipped unless a case is
				// added here.
				switch (softwareUpdate.getDevPlatform()) {
				/*
				 * Platforms listed here are not skipped
				 */
				case ALLEGION_ENGAGE:
					if (logger.isDebugEnabled())
						logger.debug("skipDueToFilter: devPlatform=" + softwareUpdate.getDevPlatform() +
							": returning false for " + new SoftwareUpdateRef(softwareUpdate));
					return false;
				default:
					if (logger.isDebugEnabled())
						logger.debug("skipDueToFilter: devPlatform=" + softwareUpdate.getDevPlatform() +
							": returning true for " + new SoftwareUpdateRef(softwareUpdate));
					return true;
				}
			}
			
			/*
			 * Skip BioSampleData if there is no SyncConfig, the parent sample
			 *   has no technology, or the controller's SyncConfig does not
			 *   support the technology of the parent sample.
			 */
			if (o instanceof BioSampleData) {
				final BioSampleData bioSampleData = (BioSampleData)o;
				final BioSample bioSample = bioSampleData.getSample();
				final BioTechnology technology = bioSample == null ? null :
					bioSample.getTechnology();
				// A null syncConfig skips all BioSampleData.
				if (controllerState.syncConfig == null ||
						technology == null ||
						! controllerState.syncConfig.supportedBioTechnologies.contains(technology)) {
					if (logger.isDebugEnabled())
						logger.debug(controllerState.logPrefix +
							"skipDueToFilter: biometric technology " + technology +
							" not usable by " + (controllerState.syncConfig == null ?
								"(null syncConfig)" :
								controllerState.syncConfig.name) +
							": skipping BioSampleData");
					return true;
				}
			}
			
			return false;
		}
	};
	
	/**
	 * Build download all.
	 *
	 * @param controllerState the controller state
	 * @param session the session
	 * @param dbChange the db change
	 * @param pojoClass the pojo class
	 * @param syncUpdateSpecs the sync update specs
	 */
	private void buildDownloadAll(
			@NonNull ControllerState controllerState,
			@NonNull Session session,
			@NonNull SpCoreProto.DbChange.Builder dbChange,
			@NonNull Class<? extends IntUnique> pojoClass,
			@NonNull List<SyncUpdateSpec> syncUpdateSpecs) {
		// Delete-all is set before any additions, so objects that end up skipped or unconvertable
		// are left out of the resulting set.
		Domain2SpCore.setDbChangeDeleteAll(dbChange, pojoClass);
		@SuppressWarnings("unchecked")
		final List<IntUnique> list =
			(List<IntUnique>)DbFacade.addAccountCriteriaIfApplicable(
				controllerState.evtAccountRef,
				session.createCriteria(pojoClass),
				pojoClass).list();
		if (logger.isDebugEnabled())
			logger.debug(controllerState.logPrefix + 
				String.format("buildDownloadAll (requestId=%s): %s: count=%d",
					dbChange.getRequestId(),
					pojoClass.getSimpleName(),
					list.size()));
		for (IntUnique o : list) {
			/*
			 * Skip sub-types that the controller's SyncConfig does not download.
			 */
			final boolean skipDueToSubType;
			{
				boolean x = false;
				final SyncObjSubType syncObjSubType = SyncObjSubType.forObjectIfSyncObj(o);
				if (syncObjSubType != null && 
					(! controllerState.syncConfig.downloadTypes.subTypes.contains(syncObjSubType)))
					x = true;
				skipDueToSubType = x;
			}

			/*
			 * Filter download-all objects.  A skipped object is omitted but
			 *   still tracked in SyncState by calling buildSyncUpdateSpecUpdate
			 */
			final boolean skipped =
				skipDueToSubType ||
				controllerState.objectFilter.skipDueToFilter(o);
			if (! skipped) {
				try {
					if (logger.isDebugEnabled())
						logger.debug(controllerState.logPrefix +
							String.format("buildDownloadAll (requestId=%s): %s: adding %s",
								dbChange.getRequestId(),
								pojoClass.getSimpleName(),
								Logging.toRefString(o)));
					controllerState.domain2SpCore.addToDbChange(dbChange, o);
				}
				catch (SkipDomainObjectException e) {
					if (logger.isDebugEnabled())
						logger.debug(controllerState.logPrefix +
							String.format("buildDownloadAll (requestId=%s): %s: SkipDomainObjectException for %s: %s",
								dbChange.getRequestId(),
								pojoClass.getSimpleName(),
								Logging.toRefString(o),
								e));
				}
				catch (UnconvertableDomainObjectException e) {
					/*
					 * Log UnconvertableDomainObjectException as warn
					 *   so we don't miss
					 */
					logger.warn(String.format(
							"buildDownloadAll (requestId=%s): %s: UnconvertableDomainObjectException for %s: %s",
							dbChange.getRequestId(),
							pojoClass.getSimpleName(),
							Logging.toRefString(o),
							e));
				}
			}
			// Every listed object yields a spec, whether or not it was skipped, so SyncState
			// covers the whole list.
			syncUpdateSpecs.add(buildSyncUpdateSpecUpdate(controllerState, o, skipped));
		}
	}


	/**
	 * Generate a pending SyncEvt for a CRED or CRED_HOLDER build, but only
	 *   when sync-event tracking is enabled.  Returns null when
	 *   not applicable.
	 * @param controllerState Per-controller state (provides EvtDevRef/EvtAccountRef).
	 * @param syncEvtTrackingEnabled whether sync-event tracking is enabled
	 *   for the destination controller.
	 * @param syncObjType CRED or CRED_HOLDER only; others
	 *   are silently ignored (return null).
	 * @param o The domain object instance if already loaded (or null when only
	 *   the unid is available and we need a sparse EvtRef).
	 * @param objUnid unid of the synced object (used for a sparse EvtRef when
	 *   o is null).
	 * @param isDelete true to generate SyncEvtCode.UNSYNC (deletion), false
	 *   for SyncEvtCode.SYNC (upsert).
	 */
	@CheckForNull
	private SyncEvt buildPendingSyncEvt(@NonNull ControllerState controllerState,
			boolean syncEvtTrackingEnabled,
			@NonNull SyncObjType syncObjType,
			@CheckForNull IntUnique o,
			@CheckForNull Integer objUnid,
			boolean isDelete) {
		// The tracking check runs before the type check. The debug log is written only for CRED or
		// CRED_HOLDER.
		if (! syncEvtTrackingEnabled) {
			if ((syncObjType == SyncObjType.CRED || syncObjType == SyncObjType.CRED_HOLDER) &&
					logger.isDebugEnabled())
				logger.debug(controllerState.logPrefix +
					"buildPendingSyncEvt: syncEvtTracking not enabled (DB) " +
					"for controller unid=" + controllerState.controllerUnid +
					" -- suppressing " + syncObjType + " SyncEvt for " +
					(o instanceof Cred ? Logging.toRefString((Cred)o) :
						o instanceof CredHolder ? Logging.toRefString((CredHolder)o) :
						"objUnid=" + objUnid));
			return null;
		}
		if (syncObjType != SyncObjType.CRED && syncObjType != SyncObjType.CRED_HOLDER)
			return null;
		final SyncEvt syncEvt = new SyncEvt();
		// The sync time is when the event is built, not when the controller applies the change.
		syncEvt.setSyncDateTime(new DateTime());
		syncEvt.setSyncEvtCode(isDelete ? SyncEvtCode.UNSYNC : SyncEvtCode.SYNC);
		syncEvt.setSyncObjType(syncObjType);
		syncEvt.setDestDevRef(controllerState.evtDevRef);
		syncEvt.setEvtAccountRef(controllerState.evtAccountRef);
		/*
		 * Use a full EvtRef when the object is loaded, otherwise a sparse
		 *   EvtRef holding only objUnid (if given).
		 */
		if (syncObjType == SyncObjType.CRED) {
			final Cred cred = o instanceof Cred ? (Cred)o : null;
			if (cred != null) {
				syncEvt.setEvtCredRef(new EvtCredRef(cred));
				if (cred.getCredHolder() != null)
					syncEvt.setEvtCredHolderRef(new EvtCredHolderRef(cred.getCredHolder()));
				// Only a loaded object supplies objVersion. Sparse refs carry a unid only. With no
				// object and no objUnid, the event has no object ref at all.
				syncEvt.setObjVersion(cred.getVersion());
			}
			else if (objUnid != null) {
				EvtCredRef sparseRef = new EvtCredRef();
				sparseRef.setUnid(objUnid);
				syncEvt.setEvtCredRef(sparseRef);
			}
		}
		else {
			final CredHolder credHolder = o instanceof CredHolder ? (CredHolder)o : null;
			if (credHolder != null) {
				syncEvt.setEvtCredHolderRef(new EvtCredHolderRef(credHolder));
				syncEvt.setObjVersion(credHolder.getVersion());
			}
			else if (objUnid != null) {
				EvtCredHolderRef sparseRef = new EvtCredHolderRef();
				sparseRef.setUnid(objUnid);
				syncEvt.setEvtCredHolderRef(sparseRef);
			}
		}
		return syncEvt;
	}
	
	/**
	 * buildSyncUpdateSpecUpdate that marks skipped objects with the
	 *   filtered marker
	 */
	private SyncUpdateSpec buildSyncUpdateSpecUpdate(@NonNull ControllerState controllerState, @NonNull IntUnique o,
			boolean skipped) {
		// The base spec comes from the SyncConfig overload. Only remoteExtra is changed here.
		final SyncUpdateSpec spec = buildSyncUpdateSpecUpdate(controllerState.syncConfig, o);
		if (skipped)
			spec.remoteExtra = controllerState.filteredMarker;
		return spec;
	}
	
	/*
	 * Handle credential children
	 */
	SyncUpdateSpec buildSyncUpdateSpecUpdate(@NonNull SpCoreSyncConfig syncConfig, @NonNull IntUnique o) {
		SyncUpdateSpec spec = SyncUpdateSpec.buildUpdate(o, null, null);
		/*
		 * For a credential, add its cred holder as a child when the
		 *   SyncConfig links CRED_HOLDER to CRED.
		 */
		if (spec.objType == SyncObjType.CRED) {
			// A type with no linkedTypes entry yields null, and no child is added.
			final Set<SyncObjType> linkedSyncObjTypes = syncConfig.downloadTypes.linkedTypes.get(spec.objType);
			if (linkedSyncObjTypes != null && linkedSyncObjTypes.contains(SyncObjType.CRED_HOLDER)) {
				final Cred cred = (Cred)o;
				// A cred without a holder gets no children list from this method.
				if (cred.getCredHolder() != null) {
					spec.children = new ArrayList<>();
					spec.children.add(SyncUpdateSpec.buildUpdate(cred.getCredHolder(), null, null));
				}
			}
		}
		return spec;
	}
}
