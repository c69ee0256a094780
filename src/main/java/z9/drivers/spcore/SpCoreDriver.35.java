package z9.drivers.spcore;
import edu.umd.cs.findbugs.annotations.NonNull;
import java.io.IOException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.X509TrustManager;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.BasicClientConnectionManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import z9.config.SpCoreDriverConfig;
import z9.db.DbFacade;
import z9.db.EvtBuilder;
import z9.db.SessionHolder;
import z9.db.SoftwareUpdateComparator;
import z9.db.devstatedelta.ActivityStateDelta;
import z9.db.devstatedelta.CommEncryptionStateDelta;
import z9.db.devstatedelta.CommStateDelta;
import z9.db.devstatedelta.DataDelta;
import z9.db.devstatedelta.DevAspectStateDelta;
import z9.drivers.DriverBase;
import z9.drivers.UnconvertableDomainObjectException;
import z9.drivers.apisync.DriverManagedStateDistributor;
import z9.drivers.policy.PolicyActionContext;
import z9.meta.ObjectModel;
import z9.meta.intermediate.ObjRef;
import z9.meta.intermediate.ObjRefResolver;
import z9.meta.intermediate.UnresolvableObjRefException;
import z9.obfuscation.Obfuscate;
import z9.om.ObjPropertyAuto;
import z9.om.dev.DevMod;
import z9.om.dev.DevPlatform;
import z9.om.dev.DevType;
import z9.om.dev.DevUse;
import z9.om.dev.state.ActivityState;
import z9.om.dev.state.CommEncryptionState;
import z9.om.dev.state.CommState;
import z9.om.dev.state.DevAspect;
import z9.om.dev.types.Controller;
import z9.om.evt.Evt;
import z9.om.evt.EvtCode;
import z9.om.policy.DevAspectStatePolicyAssertion;
import z9.om.policy.Policy;
import z9.om.softwareupdate.SoftwareUpdate;
import z9.platform.z9security.Z9SoftwareUpdateFilenameParser;
import z9.spcore.proto.SpCoreProto;
import z9.spcore.proto.SpCoreProtoData;
import z9.util.KeystoreUtil;
import z9.util.Linux;
import z9.util.NullSafe;
import z9.xml.ControllerRef;

@Obfuscate
public class SpCoreDriver extends DriverBase {

    private static final Logger logger = LogManager.getLogger("z9.drivers.spcore.Z9OpenDriver");

    private static final Set<DevPlatform> PLATFORMS = SpCoreDriverHelper.PLATFORMS;

    private SpCoreDriverConfig driverConfig;

    private DriverManagedStateDistributor driverManagedStateDistributor;

    class SecondaryIncomingStateTakeoverRunnable implements Runnable {

        public HttpClient createHttpClient(boolean https, boolean validateCert, int port) throws Exception {

            DefaultHttpClient client;

            if (https) {

                BasicClientConnectionManager clientConnectionManager = new BasicClientConnectionManager();

                clientConnectionManager.getSchemeRegistry().register(new Scheme("https", port, createSSLSocketFactory(validateCert)));

                client = new DefaultHttpClient(clientConnectionManager);

            } else {

                client = new DefaultHttpClient();

            }

            HttpParams params = client.getParams();

            HttpConnectionParams.setConnectionTimeout(params, 20 * 1000);
            HttpConnectionParams.setSoTimeout(params, 10 * 1000);

            return client;

        }

        private SSLSocketFactory createSSLSocketFactory(boolean validateCert) throws Exception {

            SSLSocketFactory sf;

            if (validateCert) {

                KeyStore keyStore = KeystoreUtil.loadKeyStore("keys/z9.https.self-signed.jks", "password", "JKS");

                sf = new SSLSocketFactory("TLS", null, null, keyStore, null, null, SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);

            } else {

                X509TrustManager[] trustAllCerts = new X509TrustManager[]{new X509TrustManager() {

                    @Override
                    public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                        return null;
                    }

                    @Override
                    public void checkClientTrusted(X509Certificate[] certs, String authType) {
                    }

                    @Override
                    public void checkServerTrusted(X509Certificate[] certs, String authType) {
                    }
                }
                };

                SSLContext sslcontext = SSLContext.getInstance("TLS");
                sslcontext.init(null, trustAllCerts, null);

                sf = new SSLSocketFactory(sslcontext, SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);

            }

            return sf;

        }

    }

    /*
     * Sets the macAddress of the controller to configId in a separate session, failing if another
     * enabled controller already has that macAddress.
     */
    Controller updateMacAddress(String logPrefix, String configId, int controllerUnid) throws Exception {

        logger.info(logPrefix + "Updating macAddress to match configId: " + configId);

        final Session session = dbFacade.openSessionNoCache();
        try {

            Criteria criteria = session.createCriteria(Controller.class);
            DbFacade.devPlatformCriteria(criteria, PLATFORMS);
            criteria.add(Restrictions.eq(ObjPropertyAuto.Controller.macAddress.propertyName, configId));
            criteria.add(Restrictions.eq(ObjPropertyAuto.Controller.enabled.propertyName, true));
            criteria.add(Restrictions.ne(ObjPropertyAuto.Dev.unid.propertyName, controllerUnid));
            List<Controller> dupList = criteria.list();

            for (Controller dup : dupList) {
                logger.warn(logPrefix + "Duplicate macAddress/configId: " + configId + ": " + new ControllerRef(dup)
                        + ": " + dup.getMacAddress());
            }

            if (!dupList.isEmpty()) {
                throw new Exception("Duplicate macAddress/configId: " + configId);
            }

            DbFacade.beginTransactionIfNotActive(session);

            Controller controllerReloaded = (Controller) session.get(Controller.class, controllerUnid);

            if (controllerReloaded == null) {
                logger.warn(logPrefix + "Controller not found in db, cannot set macAddress: " + controllerUnid);
                return null;
            }

            fullyLoad(controllerReloaded);

            updateMacAddress(logPrefix, configId, controllerReloaded, session);

            controllerReloaded.setVersion(controllerReloaded.getVersion() == null ? 0 : controllerReloaded.getVersion() + 1);
            DbFacade.flushAndCommit(session);

            return controllerReloaded;

        } finally {
            dbFacade.closeSession(session);
        }

    }

    void updateMacAddress(String logPrefix, String configId, Controller controller, Session session) throws Exception {

        logger.info(logPrefix + "Updating macAddress to match configId: " + configId);

        if (checkDuplicateMacAddress(logPrefix, configId, controller, session)) {
            throw new Exception("Duplicate macAddress/configId: " + configId);
        }

        controller.setMacAddress(configId);

    }

    boolean checkDuplicateMacAddress(String logPrefix, String configId, Controller controller, Session session) {

        Criteria criteria = session.createCriteria(Controller.class);
        DbFacade.devPlatformCriteria(criteria, PLATFORMS);

        String mac = configId;

        if (DbFacade.AUTO_LOWERCASE_MAC_ADDRESS && mac != null) {
            mac = mac.toLowerCase();
        }

        criteria.add(Restrictions.eq(ObjPropertyAuto.Controller.macAddress.propertyName, mac));
        criteria.add(Restrictions.ne(ObjPropertyAuto.Dev.unid.propertyName, controller.getUnid()));
        List<Controller> dupList = criteria.list();

        for (Controller dup : dupList) {
            logger.warn(logPrefix + "Duplicate macAddress/configId: " + configId + ": " + new ControllerRef(dup) + ": "
                    + dup.getMacAddress());
        }

        if (!dupList.isEmpty()) {
            return true;
        }

        return false;

    }

    class SecondaryIncomingStateCheckOfflineRunnable implements Runnable {

        private final int controllerUnid;

        private final String logPrefix;

        public SecondaryIncomingStateCheckOfflineRunnable(int controllerUnid, String logPrefix) {
            this.controllerUnid = controllerUnid;
            this.logPrefix = logPrefix;
        }

        @Override
        public void run() {
            try {
                runSafe();
            } catch (Exception e) {
                logger.error(logPrefix + "SecondaryIncomingStateCheckOfflineRunnable: " + e, e);
            }
        }

        void runSafe() {

            final SecondaryIncomingState secondaryIncomingState = getSecondaryIncomingState(controllerUnid);

            if (secondaryIncomingState == null) {
                logger.info(logPrefix + "SecondaryIncomingStateCheckOfflineRunnable: no SecondaryIncomingState for unid="
                        + controllerUnid + ", skipping");
                return;
            }

            if (!driverManagedStateDistributor.claim(secondaryIncomingState.evtDevRef, "SecondaryIncomingStateCheckOfflineRunnable")) {
                if (logger.isTraceEnabled()) {
                    logger.trace(logPrefix + "SecondaryIncomingStateCheckOfflineRunnable: driverManagedStateDistributor.claim returned false, nothing to do");
                }
                return;
            }

            try {

                ControllerState controllerState = getControllerState(controllerUnid);

                if (controllerState == null) {

                    if (logger.isTraceEnabled()) {
                        logger.trace(secondaryIncomingState.logPrefix
                                + "SecondaryIncomingStateCheckOfflineRunnable: no ControllerState found, reporting offline");
                    }

                    dbFacade.changeDevAspectState(secondaryIncomingState.logPrefix, controllerUnid, new DevAspectStateDelta[]{new CommStateDelta(
                            CommState.OFFLINE, new EvtBuilder(EvtCode.CONTROLLER_OFFLINE))});

                } else if (logger.isTraceEnabled()) {

                    logger.trace(secondaryIncomingState.logPrefix
                            + "SecondaryIncomingStateCheckOfflineRunnable: ControllerState found, presuming online");

                }

            } finally {
                driverManagedStateDistributor.release(secondaryIncomingState.evtDevRef, "SecondaryIncomingStateCheckOfflineRunnable");
            }

        }

    }

    class ControllerOnlineRunnable implements Runnable {

        private final int controllerUnid;

        private final String logPrefix;

        public ControllerOnlineRunnable(int controllerUnid, String logPrefix) {
            this.controllerUnid = controllerUnid;
            this.logPrefix = logPrefix;
        }

        @Override
        public void run() {
            try {
                runSafe();
            } catch (Exception e) {
                logger.error(logPrefix + "ControllerOnlineRunnable: " + e, e);
            }
        }

        void runSafe() {

            ControllerState controllerState = getControllerState(controllerUnid);

            if (controllerState == null) {
                logger.warn(logPrefix + "ControllerOnlineRunnable: no ControllerState for unid=" + controllerUnid + ", skipping");
                return;
            }

            Session session = dbFacade.openSessionNoCache();
            try {

                DbFacade.beginTransactionIfNotActive(session);

                SpCoreProto.Identification identification;

                Controller controller;

                synchronized (controllerState) {
                    identification = controllerState.identification;
                    controller = controllerState.controller;
                }

                if (identification == null) {
                    logger.warn(controllerState.logPrefix + "ControllerOnlineRunnable: no identification, skipping");
                    return;
                }

                if (controller == null) {
                    logger.warn(controllerState.logPrefix + "ControllerOnlineRunnable: no controller, skipping");
                    return;
                }

                DevMod devMod = controller.getDevMod();

                //
                // SOFTWARE VERSION
                //

                String softwareVersionStr = identification.getSoftwareVersion() + " "
                        + identification.getSoftwareVersionTimestamp();

                ActivityState softwareVersionActivityState = null;

                {

                    SoftwareUpdate softwareUpdate = DbFacade.getMostRecentApplicableSoftwareUpdate(session, DevType.IO_CONTROLLER,
                            getSoftwareUpdateDevMod(controller.getDevMod()));

                    if (softwareUpdate != null && !NullSafe.equals(identification.getSoftwareVersion(), "[Development]")) {

                        logger.info(controllerState.logPrefix
                                + "ControllerOnlineRunnable: reported in Identification:          softwareVersion="
                                + identification.getSoftwareVersion() + " softwareVersionTimestamp="
                                + identification.getSoftwareVersionTimestamp());

                        logger.info(controllerState.logPrefix + "ControllerOnlineRunnable: most recent applicable SoftwareUpdate: versionNumber="
                                + softwareUpdate.getVersionNumber() + " versionTime=" + softwareUpdate.getVersionTime());

                        SoftwareUpdate softwareUpdateFromIdentification = new SoftwareUpdate();
                        softwareUpdateFromIdentification.setVersionNumber(identification.getSoftwareVersion());
                        softwareUpdateFromIdentification.setDevPlatform(devMod.getPlatform());
                        softwareUpdateFromIdentification.setDevType(DevType.IO_CONTROLLER);
                        softwareUpdateFromIdentification.setDevMod(softwareUpdate.getDevMod());

                        Date softwareVersionDateFromIdentification = null;

                        if (!NullSafe.isNullOrBlank(identification.getSoftwareVersionTimestamp())
                                && !NullSafe.equals(identification.getSoftwareVersionTimestamp(), "[Development]")) {
                            try {
                                softwareVersionDateFromIdentification = Z9SoftwareUpdateFilenameParser
                                        .parseBuildTimestamp(identification.getSoftwareVersionTimestamp());
                            } catch (Exception e) {
                                logger.warn(controllerState.logPrefix
                                        + "ControllerOnlineRunnable: unable to parse build timestamp from identification: "
                                        + identification.getSoftwareVersionTimestamp());
                            }
                        }

                        softwareUpdateFromIdentification.setVersionTime(softwareVersionDateFromIdentification);

                        logger.info(controllerState.logPrefix
                                + "ControllerOnlineRunnable: reported in Identification:          softwareVersionTimestamp="
                                + identification.getSoftwareVersionTimestamp() + " parsed to: softwareVersionDateFromIdentification="
                                + softwareVersionDateFromIdentification);

                        int softwareUpdateVersionCompareResult = new SoftwareUpdateComparator().compare(softwareUpdateFromIdentification,
                                softwareUpdate);

                        if (softwareUpdateVersionCompareResult < 0) {

                            logger.info(controllerState.logPrefix
                                    + "ControllerOnlineRunnable: Controller has software version which is older than current");

                            softwareVersionActivityState = ActivityState.WARNING;

                        } else if (softwareUpdateVersionCompareResult > 0) {

                            logger.info(controllerState.logPrefix
                                    + "ControllerOnlineRunnable: Controller has software version which is newer than current");

                        } else {

                            if (logger.isDebugEnabled()) {
                                logger.debug(controllerState.logPrefix
                                        + "ControllerOnlineRunnable: Controller has software version which is the same as current");
                            }

                            softwareVersionActivityState = ActivityState.INACTIVE;

                        }

                    }

                }

                //
                // LAST DB BACKUP
                //

                String lastBackupData = null;
                ActivityState lastBackupActivityState = null;

                if (NullSafe.equals(controller.getDevUse(), DevUse.IO_CONTROLLER_PRIMARY)) {

                    synchronized (controllerState) {
                        controllerState.lastDbBackupCheck = new Date();
                    }

                    lastBackupData = getLastBackupData(session, controller.getUnid());
                    logger.info(controllerState.logPrefix + "ControllerOnlineRunnable: lastBackupData: " + lastBackupData);
                    lastBackupActivityState = isBackupOutOfDate(lastBackupData);
                    logger.info(controllerState.logPrefix + "ControllerOnlineRunnable: lastBackupActivityState: "
                            + lastBackupActivityState);

                }

                //
                // The use of SSL comes from the driver config; defaults to true.
                //

                boolean useSSL = driverConfig.getUseSSL() == null ? true : driverConfig.getUseSSL();

                dbFacade.changeDevAspectState(logPrefix, session, controllerUnid, new DateTime(), DbFacade.DB_TIME_SAME_AS_HW_TIME, false,
                        new DevAspectStateDelta[]{
                                new CommStateDelta(CommState.ONLINE, new EvtBuilder(EvtCode.CONTROLLER_ONLINE)),
                                new DataDelta(DevAspect.SOFTWARE_VERSION, softwareVersionStr),
                                new ActivityStateDelta(DevAspect.SOFTWARE_VERSION, softwareVersionActivityState),
                                new DataDelta(DevAspect.LAST_DB_BACKUP, lastBackupData),
                                new ActivityStateDelta(DevAspect.LAST_DB_BACKUP, lastBackupActivityState),
                                new DataDelta(DevAspect.SERIAL_NUMBER,
                                        !NullSafe.isNullOrBlank(identification.getSerialNumber()) ? identification.getSerialNumber()
                                                : identification.getId()),
                                new DataDelta(DevAspect.MAC_ADDRESS, identification.getId()),
                                new CommEncryptionStateDelta(useSSL
                                        ? CommEncryptionState.ENCRYPTED
                                        : CommEncryptionState.UNENCRYPTED) });

                DbFacade.flushAndCommit(session);

            } finally {
                dbFacade.closeSession(session);
            }

        }

    }

    static String getLocalTimeZoneId() {

        if (Linux.isLinux()) {

            try {

                return SpCoreDriverHelper.mapTimeZoneIdToControllerPreferred(
                        Linux.getNativeDateTimeZone_EtcLocaltime().getID());

            } catch (Exception e) {

                logger.warn("Exception getting timezone, substituting default timezone" + e, e);

                return SpCoreDriverHelper.mapTimeZoneIdToControllerPreferred(
                        DateTimeZone.getDefault().getID());

            }

        } else {

            return SpCoreDriverHelper.mapTimeZoneIdToControllerPreferred(
                    DateTimeZone.getDefault().getID());

        }

    }

    public void onEvts(@NonNull List<Evt> evts) {

        List<Evt> withExternalId = new ArrayList<Evt>();

        for (Evt evt : evts) {
            if (!NullSafe.isNullOrBlank(evt.getExternalId())) {
                withExternalId.add(evt);
            }
        }

        if (withExternalId.isEmpty()) {
            return;
        }

        Map<Integer, List<Evt>> byControllerUnid = new HashMap<Integer, List<Evt>>();

        for (Evt evt : withExternalId) {

            if (evt.getEvtControllerRef() == null || evt.getEvtControllerRef().getUnid() == null) {
                continue;
            }

            int controllerUnid = evt.getEvtControllerRef().getUnid();

            List<Evt> forThisController = byControllerUnid.get(controllerUnid);

            if (forThisController == null) {
                forThisController = new ArrayList<Evt>();
                byControllerUnid.put(controllerUnid, forThisController);
            }

            forThisController.add(evt);

        }

        final DownloadEvt_ObjRefResolver objRefResolver = new DownloadEvt_ObjRefResolver();

        for (Map.Entry<Integer, List<Evt>> e : byControllerUnid.entrySet()) {

            int controllerUnid = e.getKey();

            final ControllerState controllerState = getControllerState(controllerUnid);

            if (controllerState == null) {
                continue;
            }

            if (!controllerState.syncConfig.downloadEvt) {
                continue;
            }

            SpCoreProto.SpCoreMessage.Builder out = SpCoreProto.SpCoreMessage.newBuilder();
            out.setType(SpCoreProto.SpCoreMessage.Type.EVT);

            for (Evt evt : e.getValue()) {

                try {

                    SpCoreProtoData.Evt.Builder eb = controllerState.domain2SpCore.toEvt(evt, objRefResolver);

                    // do not include remote (ie. external) Controller ref

                    eb.clearEvtControllerRef();

                    // do not include the EvtDev ref if the Dev is this Controller

                    if (evt.getEvtDevRef() != null && NullSafe.equals(evt.getEvtDevRef().getUnid(), controllerUnid)) {
                        eb.clearEvtDevRef();
                    }

                    out.addEvt(eb);

                } catch (UnconvertableDomainObjectException ex) {
                    logger.info(controllerState.logPrefix + "onEvts: " + ex);
                }

            }

            try {
                writeMessage(controllerState, out);
            } catch (IOException ex) {
                logger.warn(ex, ex);
            }

        }

    }

    static final class DownloadEvt_ObjRefResolver implements ObjRefResolver {

        public DownloadEvt_ObjRefResolver() {
        }

        @Override
        public Object resolve(ObjectModel om, ObjRef ref) throws UnresolvableObjRefException {

            logger.info("resolve: " + ref);

            final ObjRef result = new ObjRef();

            result.externalId = ref.externalId;
            result.uuid = ref.uuid;
            result.name = ref.name;

            result.tag = null;

            if (!NullSafe.isNullOrBlank(ref.tag)) {
                Integer remoteUnid = SpCoreDriver.extractRemoteUnid(ref.tag);
                result.id = remoteUnid;
            }

            return result;

        }

    }

    protected void executeDevAspectStatePolicyAssertion_ControlledArea(Policy policy, PolicyActionContext context, boolean state,
            DevAspectStatePolicyAssertion assertion, SessionHolder sessionHolder, String logPrefix) throws Exception {
        logger.info(logPrefix + "executeDevAspectStatePolicyAssertion_ControlledArea");
        forwardDevAspectStatePolicyAssertion_ControlledArea(policy, context, state, assertion, sessionHolder, logPrefix, null);
    }

}
