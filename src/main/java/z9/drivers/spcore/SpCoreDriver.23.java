package z9.drivers.spcore;
import edu.umd.cs.findbugs.annotations.NonNull;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.Session;
import org.joda.time.DateTime;
import z9.config.SpCoreDriverConfig;
import z9.db.DbFacade;
import z9.db.SessionHolder;
import z9.drivers.DriverBase;
import z9.drivers.access.DoorAccessTransaction;
import z9.drivers.access.DoorAccessTransactionSequence;
import z9.drivers.access.RemoteDoorAccessTransactionProcessor;
import z9.drivers.access.SchedRestrictionEvaluator;
import z9.drivers.access.SerializableDoorAccessTransactionSequence;
import z9.drivers.access.SerializableDoorPersistentState;
import z9.drivers.access.dataformat.BitBuffer;
import z9.drivers.access.dataformat.DecodedRead;
import z9.drivers.access.dataformat.DecodedReadFields_Tuple;
import z9.drivers.access.dataformat.DecodedRead_DataLayout_Tuple;
import z9.meta.ObjectModel;
import z9.obfuscation.Obfuscate;
import z9.om.ThreatLvl;
import z9.om.cred.Cred;
import z9.om.cred.CredPresentation;
import z9.om.cred.datalayout.DataLayout;
import z9.om.cred.state.ControlledAreaStateRecord;
import z9.om.cred.state.CredHolderStateRecord;
import z9.om.cred.state.CredStateRecord;
import z9.om.credholder.CredHolder;
import z9.om.dev.Dev;
import z9.om.dev.DevType;
import z9.om.dev.state.ConfigState;
import z9.om.dev.types.ControlledArea;
import z9.om.dev.types.CredReader;
import z9.om.dev.types.Door;
import z9.om.dev.types.DoorMode;
import z9.om.evt.EvtDevRef;
import z9.spcore.proto.SpCoreProto;
import z9.spcore.proto.SpCoreProtoData;
import z9.spcore.proto.SpCoreProtoEnums;
import z9.util.Logging;
import z9.util.NullSafe;
import z9.xml.ControlledAreaRef;
import z9.xml.DevRef;

@Obfuscate
public class SpCoreDriver extends DriverBase {
    private static final Logger logger = LogManager.getLogger("z9.drivers.spcore.Z9OpenDriver");

    //----- Configuration.
    
    /** Configuration from config file. */
    private SpCoreDriverConfig driverConfig;

    /**
     * Stores cred state uploaded by a controller. Each record is skipped with a warning when its
     * Cred is unknown, belongs to another account, lacks lastModified, or is older than the stored
     * record. An exception while handling one record is logged and skips only that record.
     */
    private void onCredStateRecord(
        ControllerState controllerState,
        @NonNull SpCoreProto.SpCoreMessage in, 
        @NonNull SessionHolder sessionHolder) 
    {
        // Skip unless uploading cred state is configured.
        if (controllerState.syncConfig == null || !controllerState.syncConfig.uploadCredState) {
            return;
        }

        final int credStateRecordCount = in.getCredStateRecordCount();
        if (logger.isDebugEnabled()) {
            logger.debug(controllerState.logPrefix + 
                    "onCredStateRecord: credStateRecordCount=" + credStateRecordCount);
        }

        Session session = sessionHolder.getOrOpenSession();
        // Joins a transaction already open on the session or starts one. Nothing in this method
        // commits, so the writes below last only once that transaction is committed.
        DbFacade.beginTransactionIfNotActive(session);

        for (int i = 0; i < credStateRecordCount; ++i) {
            // Declared outside the try so the save after it can use it. Every path that leaves the
            // try without assigning it ends in continue.
            CredStateRecord rDst;
            try {
                SpCoreProtoData.CredStateRecord rSrc = in.getCredStateRecord(i);
                Cred cred = (Cred) session.get(Cred.class, rSrc.getCredUnid());
                if (cred == null) {
                    logger.warn(controllerState.logPrefix + 
                            "onCredStateRecord: Ignoring unknown Cred: " + rSrc.getCredUnid());
                    continue;
                }
                // The unid alone is not enough. A controller may only write state for creds in its
                // own event account.
                if (!DbFacade.accountsMatch(cred, controllerState.evtAccountRef)) {
                    logger.warn(controllerState.logPrefix + 
                            "onCredStateRecord: Ignoring CredStateRecord for Cred not belonging to " + 
                            controllerState.evtAccountRef + ": " + Logging.toRefString(cred));
                    continue;
                }
                DateTime rLastModified = 
                        Domain2SpCore.fromDateTimeData(rSrc.getCredState().getLastModified(), false);
                if (rLastModified == null) {
                    logger.warn(controllerState.logPrefix + 
                            "onCredStateRecord: Ignoring CredStateRecord without lastModified set");
                    continue;
                }
                rDst = dbFacade.getOrCreateCredStateRecord(session, cred);
                // A record is rejected only when it is strictly older than the stored one. An
                // equal lastModified overwrites the stored state, and a freshly created record
                // with no lastModified accepts any upload.
                if (rDst.getCredState().getLastModified() != null && rLastModified.isBefore(rDst.getCredState().getLastModified().getTime())) {
                    logger.warn(controllerState.logPrefix + 
                            "onCredStateRecord: Ignoring CredStateRecord with lastModified older than corresponding record in db");
                    continue;
                }

                Domain2SpCore.fromCredStateRecord(session, rSrc, rDst);
                if (logger.isDebugEnabled()) {
                    logger.debug(controllerState.logPrefix + 
                            "credStateRecord: " + Logging.credStateRecordToString(rDst));
                }
            } catch (Exception ex) {
                logger.error(controllerState.logPrefix + "onCredStateRecord: " + ex, ex);
                continue;
            }
            // This runs outside the try, so only records that passed every check reach it. An
            // exception thrown here is not caught per record; it ends the loop and leaves the
            // later records unprocessed.
            session.saveOrUpdate(rDst);
        }
    }

    /**
     * Same rules as onCredStateRecord, applied to cred holder state: unknown holder, wrong
     * account, missing lastModified and older-than-stored records are each skipped per record.
     */
    private void onCredHolderStateRecord(
        ControllerState controllerState,
        @NonNull SpCoreProto.SpCoreMessage in, 
        @NonNull SessionHolder sessionHolder) 
    {
        // Skip unless uploading cred holder state is configured.
        if (controllerState.syncConfig == null || !controllerState.syncConfig.uploadCredHolderState) {
            return;
        }

        final int credHolderStateRecordCount = in.getCredHolderStateRecordCount();
        if (logger.isDebugEnabled()) {
            logger.debug(controllerState.logPrefix + 
                    "onCredHolderStateRecord: credHolderStateRecordCount=" + credHolderStateRecordCount);
        }
        
        Session session = sessionHolder.getOrOpenSession();
        DbFacade.beginTransactionIfNotActive(session);

        for (int i = 0; i < credHolderStateRecordCount; ++i) {
            CredHolderStateRecord rDst;
            try {
                SpCoreProtoData.CredHolderStateRecord rSrc = in.getCredHolderStateRecord(i);
                CredHolder credHolder = (CredHolder) session.get(CredHolder.class, rSrc.getCredHolderUnid());
                if (credHolder == null) {
                    logger.warn(controllerState.logPrefix + 
                            "onCredHolderStateRecord: Ignoring unknown CredHolder: " + rSrc.getCredHolderUnid());
                    continue;
                }
                if (!DbFacade.accountsMatch(credHolder, controllerState.evtAccountRef)) {
                    logger.warn(controllerState.logPrefix + 
                            "onCredHolderStateRecord: Ignoring CredHolderStateRecord for CredHolder not belonging to " + 
                            controllerState.evtAccountRef + ": " + Logging.toRefString(credHolder));
                    continue;
                }
                DateTime rLastModified = 
                        Domain2SpCore.fromDateTimeData(rSrc.getCredHolderState().getLastModified(), false);
                if (rLastModified == null) {
                    logger.warn(controllerState.logPrefix + 
                            "onCredHolderStateRecord: Ignoring CredHolderStateRecord without lastModified set");
                    continue;
                }
                rDst = dbFacade.getOrCreateCredHolderStateRecord(session, credHolder);
                if (rDst.getCredHolderState().getLastModified() != null && rLastModified.isBefore(rDst.getCredHolderState().getLastModified().getTime())) {
                    logger.warn(controllerState.logPrefix + 
                            "onCredHolderStateRecord: Ignoring CredHolderStateRecord with lastModified older than corresponding record in db");
                    continue;
                }

                Domain2SpCore.fromCredHolderStateRecord(session, rSrc, rDst);
                if (logger.isDebugEnabled()) {
                    logger.debug(controllerState.logPrefix + 
                            "credHolderStateRecord: " + Logging.credHolderStateRecordToString(rDst));
                }
            } catch (Exception ex) {
                logger.error(controllerState.logPrefix + "onCredHolderStateRecord: " + ex, ex);
                continue;
            }
            session.saveOrUpdate(rDst);
        }
    }

    /**
     * Stores controlled area state. Instead of an account check, an area is accepted only when its
     * physical parent is this controller, so one controller cannot overwrite state for areas under
     * another.
     */
    private void onControlledAreaStateRecord(
        ControllerState controllerState,
        @NonNull SpCoreProto.SpCoreMessage in, 
        @NonNull SessionHolder sessionHolder) 
    {
        // Skip unless uploading controlled area state is configured.
        if (controllerState.syncConfig == null || !controllerState.syncConfig.uploadControlledAreaState) {
            return;
        }
        
        final int controlledAreaStateRecordCount = in.getControlledAreaStateRecordCount();
        if (logger.isDebugEnabled()) {
            logger.debug(controllerState.logPrefix + 
                    "onControlledAreaStateRecord: controlledAreaStateRecordCount=" + controlledAreaStateRecordCount);
        }
        
        Session session = sessionHolder.getOrOpenSession();

        for (int i = 0; i < controlledAreaStateRecordCount; ++i) {
            ControlledAreaStateRecord rDst;
            try {
                SpCoreProtoData.ControlledAreaStateRecord rSrc = in.getControlledAreaStateRecord(i);
                ControlledArea controlledArea = (ControlledArea) session.get(ControlledArea.class, rSrc.getControlledAreaUnid());
                if (controlledArea == null) {
                    logger.warn(controllerState.logPrefix + 
                            "onControlledAreaStateRecord: Ignoring unknown ControlledArea: " + rSrc.getControlledAreaUnid());
                    continue;
                }
                Dev physicalParent = controlledArea.getPhysicalParent();
                // An area with no physical parent has no owning controller and is never updated
                // from an upload.
                if (physicalParent == null) {
                    logger.info(controllerState.logPrefix + 
                            "onControlledAreaStateRecord: Ignoring " + new ControlledAreaRef(controlledArea) + 
                            " without physicalParent set: " + rSrc.getControlledAreaUnid());
                    continue;
                }
                if (!NullSafe.equals(physicalParent.getUnid(), controllerState.controllerUnid)) {
                    logger.info(controllerState.logPrefix + 
                            "onControlledAreaStateRecord: Ignoring " + new ControlledAreaRef(controlledArea) + 
                            " with physicalParent set to another controller: " + new DevRef(physicalParent));
                    continue;
                }
                // This is logged before the lastModified checks, so it can appear for a record
                // that is then skipped.
                logger.info(controllerState.logPrefix + 
                            "onControlledAreaStateRecord: Updating ControlledAreaState for " + new ControlledAreaRef(controlledArea));
                DateTime rLastModified = 
                        Domain2SpCore.fromDateTimeData(rSrc.getControlledAreaState().getLastModified(), false);
                if (rLastModified == null) {
                    logger.warn(controllerState.logPrefix + 
                            "onControlledAreaStateRecord: Ignoring ControlledAreaStateRecord without lastModified set");
                    continue;
                }
                rDst = dbFacade.getOrCreateControlledAreaStateRecord(session, controlledArea);
                // Same strict-older rule as for cred state: an equal timestamp overwrites.
                if (rDst.getControlledAreaState().getLastModified() != null && rLastModified.isBefore(rDst.getControlledAreaState().getLastModified().getTime())) {
                    logger.warn(controllerState.logPrefix + 
                            "onControlledAreaStateRecord: Ignoring ControlledAreaStateRecord with lastModified older than corresponding record in db");
                    continue;
                }
                Domain2SpCore.fromControlledAreaStateRecord(session, rSrc, rDst);
                logger.info(controllerState.logPrefix + 
                        "controlledAreaStateRecord: " + Logging.controlledAreaStateRecordToString(rDst));
            } catch (Exception ex) {
                logger.error(controllerState.logPrefix + "onControlledAreaStateRecord: " + ex, ex);
                continue;
            }
            session.saveOrUpdate(rDst);
        }
    }
    
    /** Handle incoming HostGrantReq. */
    private void onHostGrantReq(
        ControllerState controllerState,
        @NonNull SpCoreProto.SpCoreMessage in, 
        @NonNull SessionHolder sessionHolder) 
    {
        // Every failure below, including missing fields, unknown devices and an unknown request
        // type, is thrown and answered with a HostGrantResp carrying the exception text. The
        // controller therefore gets a response for the request id even when nothing was evaluated.
        final SpCoreProto.HostGrantReq req = in.getHostGrantReq();
        logger.info(controllerState.logPrefix + "onHostGrantReq: " + req);

        Session session = sessionHolder.getOrOpenSession();
        
        try {
            if (!req.hasTransactionSequence()) {
                throw new Exception("onHostGrantReq: null transactionSequence");
            }
            DoorAccessTransactionSequence s = new DoorAccessTransactionSequence();
            SerializableDoorAccessTransactionSequence transactionSequence = 
                    Domain2SpCore.fromSerializableDoorAccessTransactionSequence(req.getTransactionSequence());
            // The transaction t read back from s starts from the controller's serialized state, so
            // door mode, privacy, threat level and time below come from the controller, not from
            // the database.
            s.applySerializableDoorAccessTransactionSequence(transactionSequence, false);
            DoorAccessTransaction t = s.getDoorAccessTransaction();
            // The event device must be a Door; everything evaluated below is evaluated against it.
            if (t.getEvtDevRef() == null) {
                throw new Exception("onHostGrantReq: null evtDevRef");
            }
            Dev dev = (Dev) session.get(Dev.class, t.getEvtDevRef().getUnid());
            if (dev == null) {
                throw new Exception("onHostGrantReq: Dev not found by unid: " + t.getEvtDevRef().getUnid());
            }
            if (dev.getDevType() != DevType.DOOR) {
                throw new Exception("onHostGrantReq: Dev not is not a Door: " + t.getEvtDevRef().getUnid());
            }
            Door door = (Door) ObjectModel.proxySafeCast(dev, Door.class);
            // Schedules are evaluated in the deciding controller's time zone, or the door's if there is none.
            Dev decidingController = DbFacade.getControllerAncestor_NonSub(door);
            SchedRestrictionEvaluator schedRestrictionEvaluator =
                    getSchedRestrictionEvaluator(DbFacade.getSchedEvaluationTimeZone(
                            decidingController != null ? decidingController : door));
            
            DoorMode doorMode = t.getDoorMode();
            SerializableDoorPersistentState doorPersistentState = t.getDoorPersistentState();
            Boolean privacy = t.getPrivacy();
            ThreatLvl threatLvl = t.getThreatLvl();
            ConfigState controlledAreaAccessControlConfigState = t.getControlledAreaAccessControlConfigState();
            DateTime dateTime = t.getDateTime();
            
            // Null unless the request carries a cred presentation. It is passed on unchanged to
            // both remote and local processing.
            CredPresentation credPresentation = 
                    req.getCredPresentationPresenceCase() == SpCoreProto.HostGrantReq.CredPresentationPresenceCase.CREDPRESENTATION ?
                    Domain2SpCore.fromCredPresentation(req.getCredPresentation()) :
                    null;

            // May be null. Together with a disabled host grant config, that leaves only local
            // evaluation.
            RemoteDoorAccessTransactionProcessor remoteProcessor = 
                    daemonGlobals.driverCoordinator.getRemoteDoorAccessTransactionProcessor(
                            driverConfig.getHostGrantConfig());
            boolean hostGrant = false;

            if (req.getType() == SpCoreProtoEnums.HostGrantReqType.HostGrantReqType_CRED_READ) {
                if (!req.hasCredNum()) {
                    throw new Exception("onHostGrantReq: null credNum");
                }
                if (t.getDataLayoutRef() == null) {
                    throw new Exception("onHostGrantReq: null dataLayoutRef");
                }
                DataLayout dataLayout = (DataLayout) session.get(DataLayout.class, t.getDataLayoutRef().getUnid());
                if (dataLayout == null) {
                    throw new Exception("onHostGrantReq: DataLayout not found by unid: " + t.getDataLayoutRef().getUnid());
                }
                // Raw bits are optional for CRED_READ. This is null when none were sent or the bit
                // count is zero; otherwise it wraps numRawBits bits of the sent bytes.
                BitBuffer bb = 
                        (req.getRawBits() != null && req.getNumRawBits() > 0) ? 
                        new BitBuffer(req.getRawBits().toByteArray(), req.getNumRawBits()) : 
                        null;
                if (driverConfig.getHostGrantConfig().isEnabled()
                    && remoteProcessor != null)
                {
                    // Falls back to 1000 when the config leaves the timeout unset. The same
                    // default is used in all three request types.
                    int timeout = (driverConfig.getHostGrantConfig().getTimeout() != null) ?
                            driverConfig.getHostGrantConfig().getTimeout() :
                            1000;
                    // The credential number is required. The facility code stays null unless its
                    // field is set, and the issue code stays null unless present. The local call
                    // below builds the same tuple.
                    hostGrant = remoteProcessor.processCredRead(
                            timeout,
                            s, 
                            bb,
                            new DecodedReadFields_Tuple(
                                    Domain2SpCore.fromBigIntegerData(req.getCredNum()),
                                    (req.getFacilityCodePresenceCase() != SpCoreProto.HostGrantReq.FacilityCodePresenceCase.FACILITYCODE) ? null : Integer.valueOf(req.getFacilityCode()),
                                    ((!req.hasIssueCode()) ? null : Domain2SpCore.fromBigIntegerData(req.getIssueCode()))),  
                            dataLayout,
                            credPresentation,
                            door,
                            doorMode,
                            doorPersistentState,
                            privacy,
                            threatLvl,
                            controlledAreaAccessControlConfigState,
                            dateTime);
                }
                // A remote grant only marks the event as host-granted and skips local evaluation.
                // A false result, including when the remote processor was not consulted, falls
                // through to the local decision on the same transaction.
                if (hostGrant) {
                    t.getEvtModifiers().setHostGrant(true);
                } else {
                    t.processCredRead(
                        dbFacade,
                        session,
                        schedRestrictionEvaluator,
                        bb,
                        new DecodedReadFields_Tuple(
                        Domain2SpCore.fromBigIntegerData(req.getCredNum()),
                        (req.getFacilityCodePresenceCase() != SpCoreProto.HostGrantReq.FacilityCodePresenceCase.FACILITYCODE) ? null : Integer.valueOf(req.getFacilityCode()),
                        ((!req.hasIssueCode()) ? null : Domain2SpCore.fromBigIntegerData(req.getIssueCode()))),
                        dataLayout,
                        credPresentation,
                        door, 
                        doorMode,
                        doorPersistentState,
                        privacy,
                        threatLvl,
                        controlledAreaAccessControlConfigState,
                        dateTime);
                }
            } else if (req.getType() == SpCoreProtoEnums.HostGrantReqType.HostGrantReqType_KEY) {
                // The key must be present and exactly one character long; only that character is
                // evaluated.
                if (req.getKeyPresenceCase() != SpCoreProto.HostGrantReq.KeyPresenceCase.KEY || req.getKey().length() != 1) {
                    throw new Exception("onHostGrantReq: null or not-1-length key");
                }
                char key = req.getKey().charAt(0);
                if (driverConfig.getHostGrantConfig().isEnabled()
                    && remoteProcessor != null)
                {
                    int timeout = (driverConfig.getHostGrantConfig().getTimeout() != null) ?
                                      driverConfig.getHostGrantConfig().getTimeout() :
                                      1000;
                    hostGrant = remoteProcessor.processKey(
                                timeout,
                                s, 
                                key,
                                door,
                                doorMode,
                                doorPersistentState,
                                privacy,
                                threatLvl,
                                controlledAreaAccessControlConfigState,
                                dateTime);
                }
                if (hostGrant) {
                    t.getEvtModifiers().setHostGrant(true);
                } else {
                    t.processKey(
                        dbFacade,
                        session,
                        schedRestrictionEvaluator,
                        key,
                        door,
                        doorMode,
                        doorPersistentState,
                        privacy,
                        threatLvl,
                        controlledAreaAccessControlConfigState,
                        dateTime);	
                }
            } else if (req.getType() == SpCoreProtoEnums.HostGrantReqType.HostGrantReqType_RAW_BITS) {
                // Unlike CRED_READ, this path requires raw bits and a positive bit count, since
                // the bits are the only input for decoding.
                if (req.getRawBitsPresenceCase() != SpCoreProto.HostGrantReq.RawBitsPresenceCase.RAWBITS || req.getRawBits().isEmpty()) {
                    throw new Exception("onHostGrantReq: null/empty rawBits");
                }
                if ((req.getNumRawBitsPresenceCase() != SpCoreProto.HostGrantReq.NumRawBitsPresenceCase.NUMRAWBITS) || (req.getNumRawBits() <= 0)) {
                    throw new Exception("onHostGrantReq: null/zero numRawBits");
                }
                if (!req.hasCredReaderRef()) {
                    throw new Exception("onHostGrantReq: null credReaderRef");
                }
                EvtDevRef credReaderRef = Domain2SpCore.fromEvtDevRef(req.getCredReaderRef());
                // A reference without a unid cannot be looked up, so it is rejected before the
                // database lookup.
                if (credReaderRef.getUnid() == null) {
                    throw new Exception("onHostGrantReq: null credReaderRef unid");
                }
                Dev credReaderDev = (Dev) session.get(Dev.class, credReaderRef.getUnid());
                if (credReaderDev == null) {
                    throw new Exception("onHostGrantReq: credReaderDev not found by unid: " + credReaderRef.getUnid());
                }
                // The reader's data layouts drive decoding below, so the device must really be a
                // CredReader.
                if (credReaderDev.getDevType() != DevType.CRED_READER) {
                    throw new Exception("onHostGrantReq: credReaderDev not is not a CredReader: " + credReaderRef.getUnid());
                }
                CredReader credReader = (CredReader) ObjectModel.proxySafeCast(credReaderDev, CredReader.class);
                BitBuffer bb = new BitBuffer(req.getRawBits().toByteArray(), req.getNumRawBits());

                if (driverConfig.getHostGrantConfig().isEnabled()
                    && remoteProcessor != null)
                {
                    int timeout = (driverConfig.getHostGrantConfig().getTimeout() != null) ?
                            driverConfig.getHostGrantConfig().getTimeout() :
                            1000;
                    hostGrant = remoteProcessor.processCardReadUnknownFormat(
                            timeout,
                            s, 
                            bb,
                            credReader, 
                            door,
                            doorMode,
                            doorPersistentState,
                            privacy,
                            threatLvl,
                            controlledAreaAccessControlConfigState,
                            dateTime);
                }
                if (hostGrant) {
                    t.getEvtModifiers().setHostGrant(true);
                } else {
                    // The reader's data layouts decide how the bits are decoded. When no layout
                    // yields a decoded read, the transaction is evaluated as an unknown-format
                    // card read instead.
                    DecodedRead_DataLayout_Tuple tuple = 
                            DoorAccessTransaction.decode(credReader, bb, controllerState.logPrefix + "onHostGrantReq: ", session);
                    DecodedRead decodedRead = tuple.decodedRead;
                    DataLayout dataLayoutUsed = tuple.dataLayout;
                    DecodedReadFields_Tuple fieldsTuple = DoorAccessTransaction.extractDecodedReadFields_Tuple(decodedRead);
                    logger.info(controllerState.logPrefix + 
                            String.format("DecodedReadFields_Tuple: %s", fieldsTuple));

                    // The fields tuple is logged before this check, so the log line appears even
                    // when decoding failed.
                    if (tuple.decodedRead != null) {
                        t.processCredRead(
                            dbFacade,
                            session,
                            schedRestrictionEvaluator,
                            bb,
                            fieldsTuple,
                            tuple.dataLayout,
                            credPresentation,
                            door,
                            doorMode,
                            doorPersistentState,
                            privacy,
                            threatLvl,
                            controlledAreaAccessControlConfigState,
                            dateTime);
                    } else {
                        t.processCardReadUnknownFormat(
                            dbFacade,
                            session,
                            schedRestrictionEvaluator,
                            bb,
                            door, 
                            doorMode,
                            doorPersistentState,
                            privacy,
                            threatLvl,
                            controlledAreaAccessControlConfigState,
                            dateTime);
                    }
                }
            } else {
                // An unrecognised type is answered through the failure path like any other error.
                throw new Exception("onHostGrantReq: unknown type: " + req.getType());
            }

            // Fill in HostGrantResp.
            SpCoreProto.HostGrantResp.Builder resp = SpCoreProto.HostGrantResp.newBuilder();
            // Echoing the request id lets the controller pair this response with its pending
            // request. Both the success path and the failure path set it.
            resp.setRequestId(req.getRequestId());
            SerializableDoorAccessTransactionSequence serializableDoorAccessTransactionSequence =
                s.toSerializableDoorAccessTransactionSequence(false);
            resp.setTransactionSequence(
                    controllerState.domain2SpCore.toSerializableDoorAccessTransactionSequence(
                            serializableDoorAccessTransactionSequence));
            logger.info(controllerState.logPrefix + "onHostGrantReq: resp: " + resp);
            logger.info(controllerState.logPrefix + "onHostGrantReq: transactionSequence: " + 
                    Logging.serializableDoorAccessTransactionSequenceToString(serializableDoorAccessTransactionSequence));

            // Send HostGrantResp.
            SpCoreProto.SpCoreMessage.Builder out = SpCoreProto.SpCoreMessage.newBuilder();
            out.setType(SpCoreProto.SpCoreMessage.Type.HOST_GRANT_RESP);
            out.setHostGrantResp(resp);
            // Enqueueing the message and scheduling the next run happen under the controllerState
            // lock. Other code synchronizing on the same object sees both steps together or
            // neither.
            synchronized (controllerState) {
                controllerState.outgoingMessages.add(out);
                this.scheduleNextControllerStateRunnable_Unconditionally(controllerState, "onHostGrantReq");
            }
        } catch (Exception e) {
            logger.error(controllerState.logPrefix + "onHostGrantReq: " + e, e);
            
            // Fill in HostGrantResp.
            SpCoreProto.HostGrantResp.Builder resp = SpCoreProto.HostGrantResp.newBuilder();
            resp.setRequestId(req.getRequestId());
            // String.valueOf gives the exception's toString, its class name followed by any
            // message. That text is the only error detail the controller receives.
            resp.setException(String.valueOf(e));
            logger.warn(controllerState.logPrefix + "onHostGrantReq: resp: " + resp);

            // Send HostGrantResp.
            SpCoreProto.SpCoreMessage.Builder out = SpCoreProto.SpCoreMessage.newBuilder();
            out.setType(SpCoreProto.SpCoreMessage.Type.HOST_GRANT_RESP);
            out.setHostGrantResp(resp);
            synchronized (controllerState) {
                controllerState.outgoingMessages.add(out);
                this.scheduleNextControllerStateRunnable_Unconditionally(controllerState, "onHostGrantReq");
            }
        }
    }
}
