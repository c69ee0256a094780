package z9.drivers.spcore;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Function;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.Session;
import org.joda.time.DateTime;
import z9.db.DbFacade;
import z9.db.SessionHolder;
import z9.drivers.DriverBase;
import z9.drivers.UnconvertableDomainObjectException;
import z9.drivers.UnknownDeviceRejectedTracker;
import z9.drivers.access.AccessDeniedReason;
import z9.drivers.apisync.DriverManagedStateDistributor;
import z9.obfuscation.Obfuscate;
import z9.om.Account;
import z9.om.Node;
import z9.om.Partition;
import z9.om.ThreatLvl;
import z9.om.api.ApiClientType;
import z9.om.api.AuthenticateResult;
import z9.om.api.NotAuthenticatedReason;
import z9.om.cred.priv.app.permissions.Permission;
import z9.om.credholder.CredHolder;
import z9.om.dev.Dev;
import z9.om.dev.DevUse;
import z9.om.dev.types.Controller;
import z9.om.evt.EvtAccountRef;
import z9.om.evt.EvtCredHolderRef;
import z9.om.evt.EvtCredRef;
import z9.om.evt.EvtDevRef;
import z9.presentation.MultiLocaleMessages;
import z9.presentation.StringFormatter;
import z9.spcore.proto.SpCoreProto;
import z9.spcore.proto.SpCoreProtoData;
import z9.util.NullSafe;
import z9.webapp.auth.AppAccessTransaction;
import z9.xml.ControllerRef;
import z9.xml.DevRef;

@Obfuscate
public class SpCoreDriver extends DriverBase {
    private static final Logger logger = LogManager.getLogger("z9.drivers.spcore.Z9OpenDriver");
    private DriverManagedStateDistributor driverManagedStateDistributor;

    /**
     * Handles a RemoteAuthenticateReq from a controller.
     * @param controllerState
     * @param in the invoking {@link SpCoreProto.SpCoreMessage}
     * @param sessionHolder supplies the Hibernate session
     * @throws Exception
     * @postconditions A {@link SpCoreProto.RemoteAuthenticateResp} is queued on controllerState.outgoingMessages,
     *          whether or not the authentication succeeded.
     */
    protected void onRemoteAuthenticateReq(ControllerState controllerState, @NonNull SpCoreProto.SpCoreMessage in, @NonNull SessionHolder sessionHolder) throws Exception {
        SpCoreProto.RemoteAuthenticateReq                   req                     = in.getRemoteAuthenticateReq();
        logger.info(controllerState.logPrefix + String.format("onRemoteAuthenticateReq: requestId=%d username=%s", req.getRequestId(), req.getUsername()));
        // These three live outside the try so the finally block can build the response from
        // whatever was set before a failure. A null exception or AuthenticateResult means that
        // part is left out of the response.
        Exception                   exception               = null;
        AuthenticateResult          authenticateResult      = null;
        List<AccessDeniedReason>    accessDeniedReasons     = new ArrayList<>();
        try {
            //
            // First some primary DevUse gating ...
            //
            if (controllerState.controller.getDevUse() != DevUse.IO_CONTROLLER_PRIMARY) throw new Exception("RemoteAuthenticateReq not allowed for DevUse: " + controllerState.controller.getDevUse());
            //
            // Next check since this is security-sensitive stuff ...
            //
            if (req.getUsernamePresenceCase() != SpCoreProto.RemoteAuthenticateReq.UsernamePresenceCase.USERNAME      || NullSafe.isNullOrBlank(req.getUsername()))       throw new Exception("Null/blank username");
            if (req.getPasswordPresenceCase() != SpCoreProto.RemoteAuthenticateReq.PasswordPresenceCase.PASSWORD      || NullSafe.isNullOrBlank(req.getPassword()))       throw new Exception("Null/blank password");
            DateTime                                            now                     = null;
            String                                              username                = req.getUsername();
            String                                              password                = req.getPassword();
            Account                                             account                 = null;
            EvtAccountRef                                       evtAccountRef           = null;
            Node                                                node                    = null;
            EvtDevRef                                           evtDevRef               = null;
            Partition                                           partition               = null;
            ThreatLvl                                           threatLvl               = null;
            Session                                             session                 = sessionHolder.getOrOpenSession();
            // This method neither commits nor closes the session, and the transaction stays with
            // sessionHolder.
            DbFacade.beginTransactionIfNotActive(session);
            AppAccessTransaction                                appAccessTransaction;
            ApiClientType                                       apiClientType           = null;
            String                                              clientId                = null;
            String                                              clientAuthorizationCode = null;
            boolean                                             passwordChange          = false;
            String                                              otp                     = null;
            if (controllerState.evtAccountRef != null)          account                 = session.load(Account.class, controllerState.evtAccountRef.getUnid());
            node                                                                        = dbFacade.getNode(session, controllerState.evtAccountRef);
            evtDevRef                                                                   = dbFacade.getEvtNodeDevRef(session, controllerState.evtAccountRef);
            if (node != null) {
                partition                                                               = node.getPartition();
            }
            Integer                                             rebrandingCode          = null;
            if (evtDevRef != null) {
                threatLvl                                                               = dbFacade.getThreatLvl(session, evtDevRef);
            }
            appAccessTransaction                                                        = new AppAccessTransaction();
            now                                                                         = new DateTime();
            // Evaluate schedules in the controller's time zone.
            Dev controllerDev = controllerState.controllerUnid == null ? null : (Dev) session.get(Dev.class, controllerState.controllerUnid);
            if (controllerDev != null) {
                appAccessTransaction.setSchedEvaluationTimeZone(DbFacade.getSchedEvaluationTimeZone(controllerDev));
            }
            boolean                                             apiClientTypeWebAppEnabled = true;
            appAccessTransaction.processLogin(dbFacade, session, daemonGlobals.getTwoFactorAuthenticationMgr(), true, username, password, apiClientType, clientId, clientAuthorizationCode, node, partition, account, rebrandingCode, now, threatLvl, false, otp);
            logger.info(controllerState.logPrefix + String.format("remoteAuthenticate: login for user %s: %s", username, appAccessTransaction.getState()));
            if (appAccessTransaction.getState() == AppAccessTransaction.State.GRANT) {
                evtAccountRef = appAccessTransaction.getEvtAccountRef();
                // A GRANT fails here before the AuthenticateResult is created, so an account
                // mismatch reaches the controller only as an exception, with no AuthenticateResult
                // in the response.
                if (evtAccountRef == null || evtAccountRef.getUnid() == null) throw new Exception("Login not associated with an Account: " + appAccessTransaction.getEvtCredRef());
                if (controllerState.evtAccountRef == null || controllerState.evtAccountRef.getUnid() == null) throw new Exception("Controller not associated with an Account: " + controllerState.evtDevRef);
                // The login must belong to the controller's own account or to that account's
                // parent. Any other account is refused even though the credentials were granted.
                if (!NullSafe.equals(controllerState.evtAccountRef.getUnid(), evtAccountRef.getUnid()) && !NullSafe.equals(controllerState.evtAccountRef.getParentUnid(), evtAccountRef.getUnid())) throw new Exception("Login account " + evtAccountRef + " and Controller account " + controllerState.evtAccountRef + " don't match");
            }
            String                                  language                = null;
            authenticateResult = new AuthenticateResult();
            if (appAccessTransaction.getEvtCredRef() != null) {
                EvtCredRef evtCredRef = new EvtCredRef(appAccessTransaction.getEvtCredRef());
                // The unid is cleared on the ref placed in the result, so the response does not
                // carry the credential's database unid.
                evtCredRef.setUnid(null);
                authenticateResult.setEvtCredRef(evtCredRef);
            }
            if (appAccessTransaction.getEvtCredHolderRef() != null) {
                if (logger.isDebugEnabled()) logger.debug(controllerState.logPrefix + "remoteAuthenticate: evtCredHolderRef: " + appAccessTransaction.getEvtCredHolderRef());
                EvtCredHolderRef evtCredHolderRef = new EvtCredHolderRef(appAccessTransaction.getEvtCredHolderRef());
                // The same applies to the credential holder, including its type ref when there is
                // one.
                evtCredHolderRef.setUnid(null);
                if (evtCredHolderRef.getCredHolderTypeRef() != null) {
                    evtCredHolderRef.getCredHolderTypeRef().setUnid(null);
                }
                authenticateResult.setEvtCredHolderRef(evtCredHolderRef);
            } else {
                if (logger.isDebugEnabled()) logger.debug(controllerState.logPrefix + "remoteAuthenticate: no evtCredHolderRef");
            }
            // If access is granted then check if the CredHolder associated with the
            // AppAccessGrant can receive email and / or SMS messages.
            if (appAccessTransaction.getState() == AppAccessTransaction.State.GRANT) {
                // Email and SMS reachability are worked out only for a GRANT and stay unset
                // otherwise.
                Boolean canReceiveEmail = DbFacade.canReceiveEmail(appAccessTransaction.getEvtCredRef(), appAccessTransaction.getEvtCredHolderRef(), session, daemonGlobals.daemonConfig);                
                Boolean canReceiveSms = DbFacade.canReceiveSms(appAccessTransaction.getEvtCredRef(), appAccessTransaction.getEvtCredHolderRef(), session, daemonGlobals.daemonConfig);
                authenticateResult.setCanReceiveEmail(canReceiveEmail);
                authenticateResult.setCanReceiveSms(canReceiveSms);
            }
            // If there are any AppAccessModifiers then load them onto the AuthenticateResult.
            if (appAccessTransaction.getAppAccessModifiers() != null) {
                authenticateResult.setAppAccessModifiers(appAccessTransaction.getAppAccessModifiers());
            }
            // Populate 'language' if one was provided in the RemoteAuthenticateReq. If one
            // wasn't provided in the RemoteAuthenticateReq then get the language
            // from the CredHolder (if there is one and it has one).
            if (req.getLanguagePresenceCase() == SpCoreProto.RemoteAuthenticateReq.LanguagePresenceCase.LANGUAGE && ! NullSafe.isNullOrBlank(req.getLanguage())) language = req.getLanguage();
            if (NullSafe.isNullOrBlank(language) && appAccessTransaction.getEvtCredHolderRef() != null && appAccessTransaction.getEvtCredHolderRef().getUnid() != null) {
                // Hibernate's load returns a proxy. A missing row only fails when getLanguage
                // touches it, and that failure is caught below and sent back as an exception.
                CredHolder credHolder = (CredHolder) session.load(CredHolder.class, appAccessTransaction.getEvtCredHolderRef().getUnid());
                if (! NullSafe.isNullOrBlank(credHolder.getLanguage())) language = credHolder.getLanguage();
            }
            // If we still don't have a language then fetch the default language from the database.
            if (NullSafe.isNullOrBlank(language)) language = dbFacade.getLanguage(session);
            // If we still don't have a language then get the default language from the node config.
            if (NullSafe.isNullOrBlank(language)) language = daemonGlobals.daemonConfig.getNodeConfig().getDefaultLocaleId();
            // If we still don't have a language then get the default language from MultiLocaleMessages.DEFAULT_LOCALE.
            if (NullSafe.isNullOrBlank(language)) language = MultiLocaleMessages.DEFAULT_LOCALE.getLanguage();
            authenticateResult.setLanguage(language);
            if (appAccessTransaction.getState() == AppAccessTransaction.State.GRANT) {
                Set<Permission> permissions = appAccessTransaction.getPermissions();
                // A GRANT that carries no Permission is reported as not authenticated, and no
                // denied reasons are sent with it.
                if (permissions.isEmpty()) {
                    logger.info(controllerState.logPrefix + String.format("remoteAuthenticate: login for user %s: no Permission(s)", username));
                    authenticateResult.setAuthenticated(false);
                } else {
                    authenticateResult.setAuthenticated(true);
                    for (Permission p : permissions) {
                        if (logger.isDebugEnabled()) logger.debug(controllerState.logPrefix + String.format("remoteAuthenticate: login for user %s: Permission: %s", username, p));
                        authenticateResult.getPermissions().add(p);
                    }
                }
            } else {
                authenticateResult.setAuthenticated(false);
                // Every reason is kept for the response, but the NotAuthenticatedReason and its
                // text are overwritten on each reason that maps. With several mappable reasons,
                // the last one wins.
                for (AccessDeniedReason r : appAccessTransaction.getAccessDeniedReasons()) {
                    logger.info(controllerState.logPrefix + String.format("remoteAuthenticate: login for user %s AccessDeniedReason: %s", username, r));
                    accessDeniedReasons.add(r);
                    NotAuthenticatedReason    notAuthenticatedReason  = NotAuthenticatedReason.forAccessDeniedReason(r);
                    if (notAuthenticatedReason != null) {
                        authenticateResult.setNotAuthenticatedReason(notAuthenticatedReason);
                        // The reason text is rendered in the language chosen above, so the
                        // language has to be settled before this loop runs.
                        StringFormatter   stringFormatter   = StringFormatter.INSTANCE(new Locale(language));
                        authenticateResult.setNotAuthenticatedReasonText(stringFormatter.notAuthenticatedReasonToStr(notAuthenticatedReason));
                        if (logger.isDebugEnabled()) logger.debug(controllerState.logPrefix + String.format(" (using NotAuthenticatedReason: %s)", notAuthenticatedReason));
                    }
                }
            }
        } catch (Exception e) {
            exception = e;
            logger.info(controllerState.logPrefix + "remoteAuthenticate: " + e);
        } finally { // Build outgoingMessage regardless of success/failure ...
            SpCoreProto.SpCoreMessage.Builder    out       = SpCoreProto.SpCoreMessage.newBuilder();
            out.setType(SpCoreProto.SpCoreMessage.Type.REMOTE_AUTHENTICATE_RESP);
            SpCoreProto.RemoteAuthenticateResp.Builder    b1        = SpCoreProto.RemoteAuthenticateResp.newBuilder();
            // The request id is echoed back so the controller can match this response to its
            // request.
            b1.setRequestId(req.getRequestId());
            if (exception != null) {
                b1.setException(exception.toString());
            }
            if (authenticateResult != null) {
                b1.setAuthenticateResult(controllerState.domain2SpCore.toAuthenticateResult(authenticateResult).build());
            }
            // Denied reasons gathered before a failure are still sent. A reason that cannot be
            // converted is logged and dropped, so one bad reason does not stop the response.
            for (AccessDeniedReason r : accessDeniedReasons) {
                try {
                    b1.addAccessDeniedReasons(controllerState.domain2SpCore.toAccessDeniedReason(r));
                } catch (UnconvertableDomainObjectException e) {
                    logger.info(controllerState.logPrefix + "remoteAuthenticate: unable to convert AccessDeniedReason " + r + ": " + e);
                }
            }
            out.setRemoteAuthenticateResp(b1.build());
            // The message is queued before the runnable is scheduled, so the scheduled run finds
            // it waiting.
            controllerState.outgoingMessages.add(out);
            scheduleNextControllerStateRunnable_Unconditionally(controllerState, "onRemoteAuthenticateReq");
        }
    }
    
    /**
     * Records liveness and, for inbound connections, claims or renews this controller with the
     * distributor.
     */
    private void onPing(@NonNull ControllerState controllerState, @NonNull SpCoreProto.SpCoreMessage in) {
        // lastPing is stamped before any early return, so outgoing and unidentified connections
        // still count as alive.
        controllerState.lastPing                                                     = new Date();
        if (controllerState.outgoing) return;                                           // Outgoing connections don't claim/renew
        if (controllerState.evtDevRef == null) {
            if (logger.isDebugEnabled()) logger.debug(controllerState.logPrefix + "onPing: no evtDevRef");
            return;
        }
        // A failed claim is only logged, and the ping is still accepted.
        if (!driverManagedStateDistributor.claimOrRenew(controllerState.evtDevRef, "onPing")) {
            logger.warn(controllerState.logPrefix + "onPing: unable to claim/renew " + controllerState.evtDevRef + " with driverManagedStateDistributor");
            return;
        }
        if (logger.isTraceEnabled()) logger.trace(controllerState.logPrefix + "onPing: claimed/renewed " + controllerState.evtDevRef + " with driverManagedStateDistributor");
    }
    
    // Tracker of controllers rejected as unknown (not in the database).
    private final   UnknownDeviceRejectedTracker    unknownControllerRejectedTracker                = new UnknownDeviceRejectedTracker();
    
    static final    boolean                         UPLOAD_DEV_ONLY_DOOR                            = true;
    static final    long                            CLAIM_RENEWAL_INTERVAL_SECONDS                  = 10;           // Claim renewal interval
    // Key of the lease that coordinates which node leads the work on unowned controllers.
    static final    String                          UNOWNED_CONTROLLER_WORK_LEAD_KEY                = "spcore:unownedControllerWorkLead";
    /**
     * The lead lease lasts 30 seconds and is renewed every 10. A holder can miss two renewals
     * before the lease lapses, and the renew interval must stay below the TTL.
     */
    private static final int                        UNOWNED_CONTROLLER_WORK_LEAD_TTL_SECONDS        = 30;
    private static final int                        UNOWNED_CONTROLLER_WORK_LEAD_RENEW_SECONDS      = 10;
    /**
     * Key prefix under which a controller's most recently received boot id is kept in the key-value store.
     */
    static final    String                      LAST_BOOT_ID_KEY_PREFIX                     = "spcore:lastBootId:";

    /**
     * Adopts the uuid a controller identified itself with in place of the one it was provisioned with, unless another
     * {@link Dev} already holds that uuid.
     * @param logPrefix ControllerState log-prefix (for log-lines)
     * @param upload whether this is an upload-driver
     * @param syncUploadsControllers whether the driver uploads controllers
     * @param controller the controller the driver is maintaining state for (re-keyed in-place on a successful identified-uuid adoption)
     * @param identification the identification the controller reported
     * @param findDevByUuid resolves an uuid to the {@link Dev} that holds it (or null if none);
     *          used to refuse an identified-uuid adoption that would clash with a different Dev
     * @return true if the controller's uuid was adopted from the identification
     */
    static boolean adoptIdentifiedUuid(@NonNull String logPrefix, boolean upload, boolean syncUploadsControllers,
                                       @NonNull final Controller controller, @NonNull final SpCoreProto.Identification identification,
                                       @NonNull final Function<String, Dev> findDevByUuid) {
        // Adoption applies only to upload drivers that sync controllers, and only to primary IO
        // controllers.
        if (!upload) return false;
        if (!syncUploadsControllers) return false;
        if (controller.getDevUse() != DevUse.IO_CONTROLLER_PRIMARY) return false;
        // The uuid must be explicitly present in the identification, not just defaulted.
        if (!identification.hasEvtDevRef() || identification.getEvtDevRef().getUuidPresenceCase() != SpCoreProtoData.EvtDevRef.UuidPresenceCase.UUID) return false;
        String identifiedUuid = identification.getEvtDevRef().getUuid();
        if (NullSafe.isNullOrBlank(identifiedUuid)) return false;
        // The comparison ignores case. For example, stored "AB-1" and identified "ab-1" count as
        // equal, so nothing is adopted and the stored casing is kept.
        if (identifiedUuid.equalsIgnoreCase(controller.getUuid())) return false;     // Already using the identified uuid
        Dev other = findDevByUuid.apply(identifiedUuid);
        // A Dev with the same unid is this controller itself, so it is not treated as a clash.
        if (other != null && !NullSafe.equals(other.getUnid(), controller.getUnid())) {
            logger.warn(logPrefix + "onIdentification: controller identified with uuid=" + identifiedUuid + " but " + new DevRef(other)
                + " already has it; keeping uuid=" + controller.getUuid() + " for " + new ControllerRef(controller));
            return false;
        }
        logger.info(logPrefix + "onIdentification: controller identified with uuid=" + identifiedUuid + ", adopting it in place of uuid=" + controller.getUuid()
            + " for " + new ControllerRef(controller));
        // The controller is changed in place, and returning true tells the caller that its uuid
        // has changed.
        controller.setUuid(identifiedUuid);
        return true;
    }

    /**
     * Whether an inbound {@link z9.spcore.proto.SpCoreProto.Identification} is a redelivery of the one most recently
     * challenged, received before that challenge expired.
     * @param challengedIdentification The most recently challenged Identification, or null if none has yet been challenged
     * @param challengeExpiresAfter The instant-millis after which the most recent challenge expires
     * @param identification The Identification present for the current message
     * @param receivedMillis The instant-millis the current message was received
     * @return true if the Identification equals the one last challenged and arrived no later than challengeExpiresAfter
     */
    static boolean isRedeliveredChallengedIdentification(@CheckForNull final SpCoreProto.Identification challengedIdentification, final long challengeExpiresAfter,
                                                         @NonNull final SpCoreProto.Identification identification, final long receivedMillis) {
        // A challenge that has never been issued (null) never matches. The comparison is protobuf
        // value equality, and the expiry is inclusive, so a message received exactly at
        // challengeExpiresAfter still counts as a redelivery.
        return challengedIdentification != null && identification.equals(challengedIdentification) && receivedMillis <= challengeExpiresAfter;
    }
}
