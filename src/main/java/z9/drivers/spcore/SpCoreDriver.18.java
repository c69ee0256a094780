package z9.drivers.spcore;

import com.google.protobuf.ByteString;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.Session;
import z9.db.DbFacade;
import z9.db.importexport.demodata.DevCreationTemplateData;
import z9.db.importexport.demodata.DevCreationTemplateDataFactory;
import z9.db.importexport.demodata.DevCreationTemplateDataResult;
import z9.drivers.DriverBase;
import z9.drivers.spcore.om.SpCoreControllerDevModConfig;
import z9.meta.ObjectModel;
import z9.obfuscation.Obfuscate;
import z9.om.Account;
import z9.om.Node;
import z9.om.api.DevCreationTemplateParams;
import z9.om.api.DevCreationTemplateType;
import z9.om.cred.datalayout.DataLayout;
import z9.om.cred.encryptionkeys.EncryptionKey;
import z9.om.cred.encryptionkeys.EncryptionKeyRef;
import z9.om.dev.Dev;
import z9.om.dev.DevPlatform;
import z9.om.dev.DevUse;
import z9.om.dev.claim.AddDevClaimAction;
import z9.om.dev.claim.DevClaim;
import z9.om.dev.claim.RedirectDevClaimAction;
import z9.om.dev.types.Controller;
import z9.om.dev.types.ControllerConfig;
import z9.om.dev.types.NodeDev;
import z9.om.evt.EvtAccountRef;
import z9.om.evt.EvtDevRef;
import z9.platform.DevPlatformMgr;
import z9.spcore.proto.SpCoreProto;
import z9.spcore.proto.SpCoreProtoData;
import z9.util.Bytes;
import z9.util.NullSafe;
import z9.validation.HeadlessValidationMgr;
import z9.xml.AccountRef;
import z9.xml.ControllerRef;

@Obfuscate
public class SpCoreDriver extends DriverBase {
    private static final Logger logger = LogManager.getLogger("z9.drivers.spcore.Z9OpenDriver");
    public static final String NAME = "z9/op=n (SP-Core) Driver";

    /**
     * account may be null; a null encryptionKeyRefUnid means no encryption key ref is attached.
     */
    static class AutoAddInfo {
        public String name;
        public Account account;
        public Integer encryptionKeyRefUnid;
    }

    private Controller autoAdd(@NonNull ControllerState controllerState, @NonNull SpCoreProto.Identification identification, @NonNull Session session, @NonNull AutoAddInfo autoAddInfo, @CheckForNull AddDevClaimAction addDevClaimAction, @CheckForNull DevClaim deleteDevClaim) throws Exception {
        dbFacade.getNode(session, autoAddInfo.account);
        NodeDev parent = dbFacade.getNodeDev(session, autoAddInfo.account);
        DevUse controllerDevUse = Domain2SpCore.fromDevUse(identification.getSpCoreDevUse());
        String address = "";
        String macAddress = identification.getId();
        String serialNum = identification.getSerialNumber();
        String name;
        // Name precedence: a DevClaim add action with a non-blank name wins, then the name
        // reported by a primary IO controller, then the autoAddInfo name (only when there is no
        // add action), and finally the identification id.
        if (addDevClaimAction != null && !NullSafe.isNullOrBlank(autoAddInfo.name)) {
            logger.info(controllerState.logPrefix + "autoAdd: using name from DevClaim: " + autoAddInfo.name);
            name = autoAddInfo.name;
        } else if (controllerDevUse == DevUse.IO_CONTROLLER_PRIMARY && identification.hasEvtDevRef() &&
                identification.getEvtDevRef().getNamePresenceCase() == SpCoreProtoData.EvtDevRef.NamePresenceCase.NAME &&
                !NullSafe.isNullOrBlank(identification.getEvtDevRef().getName())) {
            name = identification.getEvtDevRef().getName();
        } else if (addDevClaimAction == null && !NullSafe.isNullOrBlank(autoAddInfo.name)) {
            name = autoAddInfo.name;
        } else {
            logger.warn(controllerState.logPrefix + "autoAdd: no name in identification or autoAddInfo, setting name from id");
            name = identification.getId();
        }
        // Template creation returns early, so none of the manual setup below (upload flag,
        // takeover, UUID, deleteDevClaim) runs on this path.
        if(addDevClaimAction != null && addDevClaimAction.getDevCreationTemplateType() != null) {
            return addNewControllerFromTemplate(controllerState, session, addDevClaimAction.getDevCreationTemplateType(),
                                                name, "", macAddress, serialNum, autoAddInfo.account, autoAddInfo.encryptionKeyRefUnid);
        }
        HeadlessValidationMgr.setHeadless(true);
        Controller controller = new Controller();
        controller.setEnabled(true);
        controller.setName(name);
        Date now = new Date();
        controller.setCreated(now);
        controller.setLastModified(now);
        controller.setAddress(address);
        controller.setMacAddress(macAddress);
        controller.setSerialNum(serialNum);
        controller.setDevMod(Domain2SpCore.fromDevMod(identification.getSpCoreDevMod()));
        controller.setDevUse(Domain2SpCore.fromDevUse(identification.getSpCoreDevUse()));

        // Guarantees a non-null config before the arch, connection and key ref are written to it.
        if (controller.getControllerConfig() == null) {
            controller.setControllerConfig(new ControllerConfig());
        }
        // DevMod must be set before this line because the architecture is derived from it.
        controller.getControllerConfig().setArch(getArch(identification, controller.getDevMod()));

        // An unmapped DevMod (null) falls back to the Z9_SECURITY platform.
        controller.setDevPlatform(controller.getDevMod() != null ? controller.getDevMod().getPlatform() : DevPlatform.Z9_SECURITY);
        controller.getControllerConfig().setDevInitiatesConnection(true);
        SpCoreControllerDevModConfig devModConfig = new SpCoreControllerDevModConfig(controller);
        devModConfig.setTakeover(false);
        controller.setDevModConfig(devModConfig);
        controller.setPhysicalParent(parent);
        // Both sides of the parent/child link are set so the in-session parent sees the new child
        // without reloading.
        parent.getPhysicalChildren().add(controller);
        controller.setNode(parent.getNode());
        controller.setAccount(autoAddInfo.account);
        if (autoAddInfo.encryptionKeyRefUnid != null) {
            // Hibernate load() returns a proxy without querying, so an unknown unid fails only
            // when the key ref is first initialized, not here.
            EncryptionKeyRef encryptionKeyRef = (EncryptionKeyRef) session.load(EncryptionKeyRef.class, autoAddInfo.encryptionKeyRefUnid);
            controller.getControllerConfig().setEncryptionKeyRef(encryptionKeyRef);
        }
        // A UUID reported by the device is kept; otherwise a random one is assigned, so a later
        // auto-add of the same device without a UUID gets a different value.
        if (identification.hasEvtDevRef() &&
                identification.getEvtDevRef().getUuidPresenceCase() == SpCoreProtoData.EvtDevRef.UuidPresenceCase.UUID &&
                !NullSafe.isNullOrBlank(identification.getEvtDevRef().getUuid())) {
            controller.setUuid(identification.getEvtDevRef().getUuid());
        } else {
            logger.warn(controllerState.logPrefix + "autoAdd: no UUID in identification, generating one");
            controller.setUuid(UUID.randomUUID().toString());
        }

        // Only primary IO controllers get upload enabled; every other use keeps the value set by
        // SpCoreControllerDevModConfig.
        if (controller.getDevUse() == DevUse.IO_CONTROLLER_PRIMARY) {
            devModConfig.setUpload(true);
        }
        logger.info(controllerState.logPrefix + "autoAdd: setting upload=" + devModConfig.getUpload() + ": " + new ControllerRef(controller));

        logger.info(controllerState.logPrefix + "autoAdd: saving: " + new ControllerRef(controller) + " account=" + (autoAddInfo.account == null ? "" : new AccountRef(autoAddInfo.account).toString()));
        session.save(controller);

        // The claim is deleted in the same session as the save, and the flush below writes both
        // together.
        if (deleteDevClaim != null) {
            logger.info(controllerState.logPrefix + "autoAdd: deleting DevClaim unid=" + deleteDevClaim.getUnid());
            session.delete(deleteDevClaim);
        }
        session.flush();
        return controller;
    }

    private Controller addNewControllerFromTemplate(@NonNull ControllerState controllerState, @NonNull Session session, @NonNull DevCreationTemplateType devCreationTemplateType, String name, String address, String macAddress, String serialNumber, Account account, Integer encryptionKeyRefUnid) throws Exception {
        final String language = null;

        logger.info(controllerState.logPrefix + String.format("addNewControllerDataFromTemplate: devCreationTemplateType=%s name=%s address=%s account=%s encryptionKeyRefUnid=%s",
                devCreationTemplateType, name, address, account == null ? "" : new AccountRef(account).toString(), encryptionKeyRefUnid));

        final Criteria c = session.createCriteria(DataLayout.class);

        // When an account is given, only that account's data layouts are offered to the template.
        DbFacade.addAccountCriteria(account, c);
        final List<DataLayout> dataLayouts = DbFacade.enabledDataLayouts(c.list());

        final DevCreationTemplateDataFactory f = DevPlatformMgr.getTemplateDataFactory(devCreationTemplateType);

        final DevCreationTemplateParams templateParams = f.createDevCreationTemplateParams(devCreationTemplateType);
        templateParams.setName(name);
        templateParams.setAddress(address);
        templateParams.setMacAddress(macAddress);
        templateParams.setSerialNum(serialNumber);
        templateParams.setAccount(account == null ? null : new EvtAccountRef(account));
        templateParams.setEncryptionKeyRefUnid(encryptionKeyRefUnid);

        Node node = dbFacade.getNode(session, account);

        // A missing node is passed on as a null node id.
        final DevCreationTemplateData template = f.createTemplateData(node == null ? null : node.getNodeId(), language, templateParams, dataLayouts);

        final DevCreationTemplateDataResult result = template.importData(session, null, daemonGlobals.dbMgr.getValidator(), null, true);

        // Of the rows the template inserted, the root device whose DevMod matches the template is
        // returned; proxySafeCast is used because it may be a Hibernate proxy.
        final Dev dev = DevCreationTemplateData.getGeneratedRootDevMatchingDevMod(result.toInsert, devCreationTemplateType.devMod);
        Controller controller = (Controller)ObjectModel.proxySafeCast(dev, Controller.class);
        logger.info(controllerState.logPrefix + String.format("addNewControllerDataFromTemplate: added: %s account=%s",
                                                              new ControllerRef(controller), account == null ? "" : new AccountRef(account).toString()));
        session.flush();
        return controller;
    }

    private void redirect(@NonNull ControllerState controllerState, @NonNull Session session, @NonNull RedirectDevClaimAction redirectDevClaimAction) throws Exception {
        // Address and cert are checked before any database access or message is built.
        if (NullSafe.isNullOrBlank(redirectDevClaimAction.getAddress())) throw new IllegalArgumentException("no address");
        if (redirectDevClaimAction.getCert() == null) throw new IllegalArgumentException("no publicKey");
        final EncryptionKey cert = dbFacade.loadEncryptionKey(session, redirectDevClaimAction.getCert());
        if (cert == null) {
            throw new RuntimeException("Unable to load EncryptionKey: " + redirectDevClaimAction.getCert());
        }
        // The capability must be explicitly present and true; a controller that omits the field is
        // treated as not supporting redirect.
        if (controllerState.protocolCapabilities.getSupportsRedirectPresenceCase() != SpCoreProto.ProtocolCapabilities.SupportsRedirectPresenceCase.SUPPORTSREDIRECT || !controllerState.protocolCapabilities.getSupportsRedirect()) {
            throw new RuntimeException("Controller does not support redirect");
        }
        logger.info(controllerState.logPrefix + "Sending REDIRECT to " + redirectDevClaimAction.getAddress() + (redirectDevClaimAction.getPort() == null ? "" : ":" + redirectDevClaimAction.getPort().toString()));
        final SpCoreProto.SpCoreMessage.Builder out = SpCoreProto.SpCoreMessage.newBuilder();
        out.setType(SpCoreProto.SpCoreMessage.Type.REDIRECT);
        final SpCoreProto.Redirect.Builder redirect = SpCoreProto.Redirect.newBuilder();
        redirect.setAddress(redirectDevClaimAction.getAddress());
        if (redirectDevClaimAction.getPort() != null) redirect.setPort(redirectDevClaimAction.getPort());
        // Guarded so the hex encoding of the cert is only computed when trace logging is on.
        if (logger.isTraceEnabled()) {
            logger.trace(controllerState.logPrefix + "certBytes: " + Bytes.toHexString(cert.getBytes()));
        }
        redirect.setCertBytes(ByteString.copyFrom(cert.getBytes()));
        out.setRedirect(redirect.build());
        writeMessage(controllerState, out);
        Thread.sleep(1000);
    }

}
