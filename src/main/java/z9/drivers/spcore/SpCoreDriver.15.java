package z9.drivers.spcore;
import edu.umd.cs.findbugs.annotations.NonNull;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.Session;
import z9.config.MailServerConfig;
import z9.config.SmsProviderConfig;
import z9.config.Z9DaemonConfig;
import z9.db.DbFacade;
import z9.db.EvtBuilder;
import z9.db.SessionHolder;
import z9.drivers.DriverBase;
import z9.drivers.policy.executors.mail.Mailer;
import z9.drivers.policy.executors.mail.MailerFactory;
import z9.drivers.policy.executors.mail.exceptions.MailException;
import z9.drivers.policy.executors.sms.SmsPolicyActionExecutor;
import z9.obfuscation.Obfuscate;
import z9.om.cred.Cred;
import z9.om.credholder.CredHolder;
import z9.om.credholder.CredHolderPhone;
import z9.om.credholder.CredHolderPhoneType;
import z9.om.dev.Dev;
import z9.om.dev.DevUse;
import z9.om.evt.EvtCode;
import z9.spcore.proto.SpCoreProto;
import z9.util.NullSafe;
import z9.util.Strings;
import z9.validation.InternetEmailValidator;
import z9.xml.CredHolderRef;
import z9.xml.CredRef;

@Obfuscate
public class SpCoreDriver extends DriverBase
{
    private static final Logger logger = LogManager.getLogger("z9.drivers.spcore.Z9OpenDriver");


    /**
     * One outstanding file transfer request, held in the controller's pending map under its
     * requestId until the matching response removes it.
     */
    private static class PendingDeviceFileTransferReq
    {
        public final DeviceFileTransferState state;
        public final long requestId;
        public final long submittedMillis;


        public PendingDeviceFileTransferReq(@NonNull DeviceFileTransferState state, long requestId, long submittedMillis)
        {
            this.state = state;
            this.requestId = requestId;
            this.submittedMillis = submittedMillis;
        }
    }


    /**
     * Completes a file transfer request. The transfer is dropped from the active set whether it
     * succeeded or failed, and a DEVICE_FILE_TRANSFER_FAILED event is saved only on failure.
     */
    protected void onDeviceFileTransferResp(
            ControllerState controllerState,
            @NonNull SpCoreProto.SpCoreMessage in,
            @NonNull SessionHolder sessionHolder
    ) throws Exception
    {
        SpCoreProto.DeviceFileTransferResp deviceFileTransferResp = in.getDeviceFileTransferResp();

        if (logger.isDebugEnabled()) {
            logger.debug(controllerState.logPrefix + String.format("onDeviceFileTransferResp: requestId=%d",
                    deviceFileTransferResp.getRequestId()));
        }

        PendingDeviceFileTransferReq pendingReq;
        synchronized (controllerState.pendingDeviceFileTransferReqs) {
            // The remove happens under the map's lock, so each requestId is consumed at most once;
            // a duplicate or late response finds nothing and is dropped below.
            pendingReq = controllerState.pendingDeviceFileTransferReqs.remove(deviceFileTransferResp.getRequestId());
        }
        if (pendingReq == null) {
            logger.warn(controllerState.logPrefix + String.format("onDeviceFileTransferResp: requestId=%d, no matching PendingDeviceFileTransferReq",
                    deviceFileTransferResp.getRequestId()));
            return;
        }

        // An empty exception string counts as success, the same as an absent one.
        if (deviceFileTransferResp.getException() != null && !deviceFileTransferResp.getException().isEmpty()) {
            logger.warn(controllerState.logPrefix + String.format("onDeviceFileTransferResp: requestId=%d, exception=%s",
                    deviceFileTransferResp.getRequestId(), deviceFileTransferResp.getException()));
            pendingReq.state.exception = new Exception(deviceFileTransferResp.getException());
        }

        // Removed on both success and failure, so a failed transfer is not left in the active set.
        controllerState.deviceFileTransfers.remove(pendingReq.state);

        Session session = sessionHolder.getOrOpenSession();
        // Joins a transaction already open on this session; nothing here commits it.
        DbFacade.beginTransactionIfNotActive(session);

        Dev dev = session.load(Dev.class, pendingReq.state.devRef.getUnid());

        // Tests the state's exception rather than this response's, so an exception already
        // recorded on the state before this response also produces the failure event.
        if (pendingReq.state.exception != null) {
            dbFacade.saveEvt(
                    controllerState.logPrefix,
                    session,
                    new EvtBuilder(EvtCode.DEVICE_FILE_TRANSFER_FAILED)
                            .dev(dev)
                            .evtAccountRef(controllerState.evtAccountRef)
                            .evtPartitionRef(controllerState.evtPartitionRef)
                            .data(pendingReq.state.filename)
            );
        }
    }


    /**
     * Only logs each assertion result. A count of zero logs the count and does nothing else.
     */
    protected void onDevAspectStatePolicyAssertionResp(
            ControllerState controllerState,
            @NonNull SpCoreProto.SpCoreMessage in,
            @NonNull SessionHolder sessionHolder
    ) throws Exception
    {
        int devAspectStatePolicyAssertionRespCount = in.getDevAspectStatePolicyAssertionRespCount();

        logger.info(controllerState.logPrefix
                + "onDevAspectStatePolicyAssertionResp: devAspectStatePolicyAssertionRespCount="
                + devAspectStatePolicyAssertionRespCount);

        for (int i = 0; i < devAspectStatePolicyAssertionRespCount; i++) {
            // Each entry has its own try so one entry that throws does not stop the rest from
            // being logged.
            try {
                SpCoreProto.DevAspectStatePolicyAssertionResp resp = in.getDevAspectStatePolicyAssertionResp(i);

                if (resp.hasException() && !NullSafe.isNullOrBlank(resp.getException())) {
                    logger.warn(controllerState.logPrefix
                            + "onDevAspectStatePolicyAssertionResp: requestId=" + resp.getRequestId()
                            + ": exception: " + resp.getException());
                }
                else {
                    logger.info(controllerState.logPrefix
                            + "onDevAspectStatePolicyAssertionResp: requestId=" + resp.getRequestId()
                            + ": OK");
                }
            } catch (Exception ex) {
                logger.error(controllerState.logPrefix + "onDevAspectStatePolicyAssertionResp: " + ex, ex);
            }
        }
    }


    /**
     * Sends mail for the controller. Every path, including rejected input and send failures, ends
     * in the finally block, which queues a SEND_MAIL_RESP carrying the same requestId. Its
     * exception field is set only on failure.
     */
    protected void onSendMailReq(
            ControllerState controllerState,
            @NonNull SpCoreProto.SpCoreMessage in,
            @NonNull SessionHolder sessionHolder
    ) throws Exception
    {
        SpCoreProto.SendMailReq sendMailReq = in.getSendMailReq();

        if (logger.isDebugEnabled()) {
            logger.debug(controllerState.logPrefix + String.format("onSendMailReq: requestId=%d",
                    sendMailReq.getRequestId()));
        }

        Exception exception = null;

        try {
            // Only a controller whose DevUse is IO_CONTROLLER_PRIMARY may ask the daemon to send
            // mail.
            if (controllerState.controller.getDevUse() != DevUse.IO_CONTROLLER_PRIMARY) {
                throw new Exception("SendMailReq not allowed for DevUse: " +
                        controllerState.controller.getDevUse());
            }
            else if (sendMailReq.getSendToCount() <= 0) {
                throw new Exception("No 'to' email addresses");
            }
            else {
                List<String> sendToList = sendMailReq.getSendToList();

                String subject;
                // Subject and body must both be set through their presence case and be non-blank.
                // A field that is present but holds only whitespace is rejected.
                if (sendMailReq.getSubjectPresenceCase() != SpCoreProto.SendMailReq.SubjectPresenceCase.SUBJECT ||
                        NullSafe.isNullOrBlank(sendMailReq.getSubject()))
                {
                    throw new Exception("No subject");
                }
                subject = sendMailReq.getSubject();

                String body;
                if (sendMailReq.getBodyPresenceCase() != SpCoreProto.SendMailReq.BodyPresenceCase.BODY ||
                        NullSafe.isNullOrBlank(sendMailReq.getBody()))
                {
                    throw new Exception("No body");
                }
                body = sendMailReq.getBody();

                //// VALIDATE:

                for (String sendTo : sendToList) {
                    if (new InternetEmailValidator().isValid(sendTo) == false) {
                        throw new Exception("Email address not valid: " + sendTo);
                    }
                }

                //// SEND MAIL:

                try {
                    Z9DaemonConfig daemonConfig = daemonGlobals.daemonConfig;
                    MailServerConfig mailServerConfig =
                            daemonConfig.getPolicyDriverConfig().getMailServerConfig();

                    // A disabled mail server config is only logged here. Building the mailer and
                    // sending still go ahead.
                    if (!mailServerConfig.getEnabled()) {
                        logger.warn("MailServerConfig not enabled");
                    }

                    Mailer mailer = MailerFactory.buildMailer(
                            daemonConfig,
                            daemonGlobals.rebrandingPackageMgr.getMailRebrandingOverrides(controllerState.rebrandingCode)
                    );
                    if (mailer != null) {
                        logger.info(controllerState.logPrefix
                                + "sending mail: to=" + Strings.collectionToString(sendToList)
                                + " subject=" + subject);
                        mailer.mail(
                                sendToList,
                                subject,
                                body,
                                null
                        );
                    }
                    else {
                        throw new RuntimeException("Could not create Mailer");
                    }
                } catch (MailException e) {
                    // Logged here with its mail-specific details, then rethrown so it still
                    // reaches the response.
                    MailerFactory.logMailException(logger, Level.WARN, e);
                    throw e;
                }
            }
        } catch (Exception e) {
            exception = e;
        } finally {
            //// BUILD RESP:

            SpCoreProto.SpCoreMessage.Builder out = SpCoreProto.SpCoreMessage.newBuilder();
            out.setType(SpCoreProto.SpCoreMessage.Type.SEND_MAIL_RESP);

            SpCoreProto.SendMailResp.Builder sendMailResp = SpCoreProto.SendMailResp.newBuilder();
            sendMailResp.setRequestId(sendMailReq.getRequestId());
            if (exception != null) {
                sendMailResp.setException(exception.toString());
            }
            out.setSendMailResp(sendMailResp);

            controllerState.outgoingMessages.add(out);

            // Runs on every path, because a response has been queued on every path.
            scheduleNextControllerStateRunnable_Unconditionally(controllerState, "onSendMailReq");
        }
    }


    /**
     * Sends a text message for the controller. Recipients come from explicit numbers plus the
     * mobile numbers of holders whose creds match the given usernames. As with mail, a
     * SEND_SMS_RESP with the same requestId is always queued.
     */
    protected void onSendSmsReq(
            ControllerState controllerState,
            @NonNull SpCoreProto.SpCoreMessage in,
            @NonNull SessionHolder sessionHolder
    ) throws Exception
    {
        SpCoreProto.SendSmsReq sendSmsReq = in.getSendSmsReq();

        if (logger.isDebugEnabled()) {
            logger.debug(controllerState.logPrefix + String.format("onSendSmsReq: requestId=%d",
                    sendSmsReq.getRequestId()));
        }

        Exception exception = null;

        try {
            if (controllerState.controller.getDevUse() != DevUse.IO_CONTROLLER_PRIMARY) {
                throw new Exception("SendSmsReq not allowed for DevUse: " +
                        controllerState.controller.getDevUse());
            }
            else if (sendSmsReq.getSendToCount() <= 0 && sendSmsReq.getSendToUsernamesCount() <= 0) {
                throw new Exception("No 'to' phone numbers, or 'to' usernames");
            }
            else {
                String message;
                if (sendSmsReq.getMessagePresenceCase() != SpCoreProto.SendSmsReq.MessagePresenceCase.MESSAGE ||
                    NullSafe.isNullOrBlank(sendSmsReq.getMessage()))
                {
                    throw new Exception("No message");
                }
                message = sendSmsReq.getMessage();

                //// VALIDATE:
                List<String> sendToList = new ArrayList<>(sendSmsReq.getSendToList());

                List<String> sendToUsernameList = sendSmsReq.getSendToUsernamesList();

                // Only explicit numbers are checked here. Numbers taken from holders are filtered
                // for being non-blank when they are added.
                for (String sendTo : sendToList) {
                    if (NullSafe.isNullOrBlank(sendTo)) {
                        throw new Exception("Phone number null/blank: " + sendTo);
                    }
                }

                for (String sendToUsername : sendToUsernameList) {
                    logger.info(controllerState.logPrefix
                            + "onSendSmsReq: sendToUsername: " + sendToUsername);

                    List<Cred> credsMatchingUsername = DbFacade.listCredsMatchingUsername(
                            sessionHolder.getOrOpenSession(),
                            sendToUsername
                    );

                    logger.info(controllerState.logPrefix
                            + "onSendSmsReq: credsMatchingUsername for username=" + sendToUsername
                            + ": " + credsMatchingUsername.size());

                    // A username can match several creds, and every match contributes. Numbers are
                    // not de-duplicated, so a holder reached through two creds is listed twice.
                    for (Cred cred : credsMatchingUsername) {
                        logger.info(controllerState.logPrefix
                                + "onSendSmsReq: " + new CredRef(cred));

                        CredHolder credHolder = cred.getCredHolder();
                        // A cred with no holder, or a holder with no non-blank MOBILE phone, is
                        // only logged. The request goes on with the numbers it has.
                        if (credHolder == null) {
                            logger.info(controllerState.logPrefix
                                    + "onSendSmsReq: no CredHolder for " + new CredRef(cred));
                        }
                        else {
                            int phoneNumbersFound = 0;

                            for (CredHolderPhone credHolderPhone : credHolder.getPhones()) {
                                // Only MOBILE entries are used, because the message is a text/SMS.
                                if (credHolderPhone.getType() == CredHolderPhoneType.MOBILE &&
                                        !NullSafe.isNullOrBlank(credHolderPhone.getPhoneNumber()))
                                {
                                    logger.info(controllerState.logPrefix
                                            + "onSendSmsReq: " + new CredRef(cred) + " " + new CredHolderRef(credHolder)
                                            + ": phoneNumber=" + credHolderPhone.getPhoneNumber());
                                    sendToList.add(credHolderPhone.getPhoneNumber());
                                    ++phoneNumbersFound;
                                }
                            }

                            if (phoneNumbersFound == 0) {
                                logger.warn(controllerState.logPrefix
                                        + "onSendSmsReq: " + new CredRef(cred) + " " + new CredHolderRef(credHolder)
                                        + ": no phoneNumber(s)");
                            }
                        }
                    }
                }

                //// SEND SMS:

                try {
                    Z9DaemonConfig daemonConfig = daemonGlobals.daemonConfig;
                    SmsProviderConfig smsProviderConfig =
                            daemonConfig.getPolicyDriverConfig().getSmsProviderConfig();

                    // Like the mail path, this only logs. The following check decides whether
                    // sending can go ahead.
                    if (!smsProviderConfig.getEnabled()) {
                        logger.warn(controllerState.logPrefix + "onSendSmsReq: SmsProviderConfig not enabled");
                    }

                    SmsPolicyActionExecutor.checkEnabledAndCompletelyConfigured(
                            smsProviderConfig
                    );

                    logger.info(controllerState.logPrefix
                            + "onSendSmsReq: sending text/SMS: to=" + Strings.collectionToString(sendToList)
                            + " message=" + message);

                    Map<String/*number*/, Exception> result = SmsPolicyActionExecutor.sendSms(
                            "",
                            smsProviderConfig,
                            sendToList,
                            message
                    );

                    // The result maps each failed number to its exception. For example, with three
                    // numbers of which one fails, the map holds one entry and the whole request is
                    // reported as failed, even though two messages went out. Only the first
                    // failure in iteration order becomes the cause.
                    if (!result.isEmpty()) {
                        throw new Exception( "Failed to send text/SMS", result.values().iterator().next() );
                    }
                } catch (Exception e) {
                    // This logs with the stack trace. The outer catch logs only the message, then
                    // records the exception for the response.
                    logger.warn(controllerState.logPrefix + "onSendSmsReq: " + e, e);
                    throw e;
                }
            }
        } catch (Exception e) {
            logger.warn(controllerState.logPrefix + "onSendSmsReq: " + e);
            exception = e;
        } finally {
            //// BUILD RESP:

            SpCoreProto.SpCoreMessage.Builder out = SpCoreProto.SpCoreMessage.newBuilder();
            out.setType(SpCoreProto.SpCoreMessage.Type.SEND_SMS_RESP);

            SpCoreProto.SendSmsResp.Builder sendSmsResp = SpCoreProto.SendSmsResp.newBuilder();
            sendSmsResp.setRequestId(sendSmsReq.getRequestId());
            if (exception != null) {
                sendSmsResp.setException(exception.toString());
            }
            out.setSendSmsResp(sendSmsResp);

            controllerState.outgoingMessages.add(out);

            scheduleNextControllerStateRunnable_Unconditionally(controllerState, "onSendSmsReq");
        }
    }
}
