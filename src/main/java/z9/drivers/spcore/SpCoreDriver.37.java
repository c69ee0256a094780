package z9.drivers.spcore;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;
import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.Session;
import z9.config.SpCoreDriverConfig;
import z9.db.DbFacade;
import z9.db.EvtBuilder;
import z9.db.IntUniqueComparator;
import z9.db.commondata.CommonCreds;
import z9.drivers.DriverBase;
import z9.drivers.RoundRobinScheduledExecutorService;
import z9.obfuscation.Obfuscate;
import z9.om.Account;
import z9.om.AccountType;
import z9.om.cred.Cred;
import z9.om.cred.encryptionkeys.EncryptionKey;
import z9.om.cred.encryptionkeys.EncryptionKeyRef;
import z9.om.dev.DevLicense;
import z9.om.dev.DevMod;
import z9.om.dev.DevPlatform;
import z9.om.dev.DevType;
import z9.om.dev.claim.AddDevClaimAction;
import z9.om.dev.claim.DevClaim;
import z9.om.dev.claim.DevClaimActionType;
import z9.om.dev.claim.DevClaimDevInfo;
import z9.om.dev.types.Controller;
import z9.om.dev.types.ControllerConfig;
import z9.om.sync.SyncObjType;
import z9.om.sync.SyncStateElement;
import z9.spcore.proto.SpCoreProto;
import z9.tools.Z9HealthCheck;
import z9.util.Bytes;
import z9.util.KeystoreUtil;
import z9.util.NullSafe;
import z9.xml.AccountRef;
import z9.xml.ControllerRef;
import z9.xml.CredRef;
import z9.xml.EncryptionKeyRefRef;

@Obfuscate
public class SpCoreDriver extends DriverBase {
    private static final Logger logger =
            LogManager.getLogger("z9.drivers.spcore.Z9OpenDriver");

    private SpCoreDriverConfig driverConfig;

    private RoundRobinScheduledExecutorService executor;

    /**
     * Returns true only if every check passes, and logs a warning at the first failed check. A
     * null DevType, DevMod or DevPlatform on the claim acts as a wildcard, but DevSubType must be
     * null.
     */
    boolean devClaimMatchCheck(
            @NonNull ControllerState controllerState,
            SpCoreProto.Identification identification,

            @CheckForNull DevClaim devClaim
    ) {
        // A missing claim is rejected without logging.
        if(devClaim == null)
            return false;

        final DevClaimDevInfo devClaimDevInfo = devClaim.getDevInfo();

        if((devClaimDevInfo.getDevType() != null)
                && (devClaimDevInfo.getDevType() != DevType.IO_CONTROLLER)
        ) {
            logger.warn(
                    "{}devClaimMatchCheck: DevClaim for id={} serialNumber={}: DevClaim DevType={}, expected{}",
                    controllerState.logPrefix,
                    identification.getId(), identification.getSerialNumber(),
                    devClaimDevInfo.getDevType(), DevType.IO_CONTROLLER
            );

            return false;
        }

        if(devClaimDevInfo.getDevSubType() != null) {
            logger.warn(
                    "{}devClaimMatchCheck: DevClaim for id={} serialNumber={}: DevClaim DevSubType={}, expected null",
                    controllerState.logPrefix,
                    identification.getId(), identification.getSerialNumber(),
                    devClaimDevInfo.getDevSubType()
            );

            return false;
        }

        // May be null when the identification's mod has no domain counterpart. A claim that names
        // a DevMod then fails the next check.
        final DevMod identificationDevMod = Domain2SpCore.fromDevMod(
                identification.getSpCoreDevMod()
        );

        if(
                (devClaimDevInfo.getDevMod() != null)
                        && (identificationDevMod != devClaimDevInfo.getDevMod())
        ) {
            logger.warn(
                    "{}devClaimMatchCheck: DevClaim for id={} serialNumber={}: DevClaim DevMod={}, identification DevMod={}",
                    controllerState.logPrefix,
                    identification.getId(), identification.getSerialNumber(),
                    devClaimDevInfo.getDevMod(), identificationDevMod
            );

            return false;
        }

        // With no DevMod from the identification there is no platform, so any claim that names a
        // platform fails below.
        final DevPlatform identificationDevPlatform = (identificationDevMod == null)
                ? null
                : identificationDevMod.getPlatform();

        if(
                (devClaimDevInfo.getDevPlatform() != null)
                        && (identificationDevPlatform != devClaimDevInfo.getDevPlatform())
        ) {
            logger.warn(
                    "{}devClaimMatchCheck: DevClaim for id={} serialNumber={}: DevClaim DevPlatform={}, identification DevPlatform={}",
                    controllerState.logPrefix,
                    identification.getId(), identification.getSerialNumber(),
                    devClaimDevInfo.getDevPlatform(), identificationDevPlatform
            );

            return false;
        }

        // A claim without an action, or with action NONE, has nothing to do and is rejected.
        if(
                (devClaim.getAction() == null)
                        || (devClaim.getAction().getType() == null)
                        || (devClaim.getAction().getType() == DevClaimActionType.NONE)
        ) {
            logger.warn(
                    "{}devClaimMatchCheck: DevClaim for id={} serialNumber={}: No action",
                    controllerState.logPrefix, identification.getId(), identification.getSerialNumber()
            );

            return false;
        }

        // A claim with no expiry date never expires here. Expiry is compared with the current time
        // at each call.
        if(devClaim.getExpires() != null) {
            if(devClaim.getExpires().before(new Date())) {
                logger.warn(
                        "{}devClaimMatchCheck: DevClaim for id={} serialNumber={}: Expired",
                        controllerState.logPrefix, identification.getId(), identification.getSerialNumber()
                );

                return false;
            }
        }

        // Only an account whose enabled flag equals false rejects the claim.
        if(
                (devClaim.getAccount() != null)
                        && NullSafe.equals(devClaim.getAccount().getEnabled(), false)
        ) {
            logger.warn(
                    "{}devClaimMatchCheck: {} is disabled, ingoring DevClaim for id={} serialNumber={}",
                    controllerState.logPrefix, new AccountRef(devClaim.getAccount()),
                    identification.getId(), identification.getSerialNumber()
            );

            return false;
        }

        return true;
    }

    /**
     * Result of addDevClaimActionForAutoAdd. All fields stay null unless every check passed.
     */
    static class AutoAddInfo {
        public String name;
        public Account account;
        public Integer encryptionKeyRefUnid;
    }

    /**
     * Never returns null. When any check fails, the result keeps all fields null, so callers must
     * test result.account before using it.
     */
    @NonNull
    AutoAddInfo addDevClaimActionForAutoAdd(
        ControllerState controllerState,
        Session session,
        final AddDevClaimAction addDevClaimAction
    ) throws Exception {
        final AutoAddInfo result = new AutoAddInfo();

        if(addDevClaimAction.getAccount() == null) {
            logger.info(
                    "{}addDevClaimActionForAutoAdd: no Account",
                    controllerState.logPrefix
            );

            return result;
        }

        if(addDevClaimAction.getAccount().getUnid() == null) {
            logger.info(
                    "{}addDevClaimActionForAutoAdd: no Account unid",
                    controllerState.logPrefix
            );

            return result;
        }

        // Re-reads the account by unid in this session, so its type and parent chain come from the
        // database.
        final Account account = session.get(Account.class, addDevClaimAction.getAccount().getUnid());
        if(account == null) {
            logger.warn(
                    "{}addDevClaimActionForAutoAdd: no Account found for {}",
                    controllerState.logPrefix, addDevClaimAction.getAccount()
            );

            return result;
        }

        if(account.getAccountType() != AccountType.CUSTOMER) {
            logger.warn(
                    "{}addDevClaimActionForAutoAdd: Not CUSTOMER account: {} {}",
                    controllerState.logPrefix,
                    new AccountRef(account), account.getAccountType()
            );

            return result;
        }

        final DevClaim devClaim = addDevClaimAction.getDevClaim();
        if(devClaim == null) {
            logger.warn(
                    "{}addDevClaimActionForAutoAdd: No DevClaim",
                    controllerState.logPrefix
            );

            return result;
        }

        if(devClaim.getAccount() == null) {
            logger.warn(
                    "{}addDevClaimActionForAutoAdd: No Account for DevClaim with unid={}",
                    controllerState.logPrefix, devClaim.getUnid()
            );

            return result;
        }

        // walk up the parent chain looking for the DevClaim's account
        boolean accountsAreRelated = false;
        // Starts at the account itself, so the claim's own account counts as related, as does any
        // descendant of it.
        for(Account a = account; a != null; a = a.getParent()) {
            if(
                    (a.getUnid() != null)
                            && NullSafe.equals(a.getUnid(), devClaim.getAccount().getUnid())
            ) {
                accountsAreRelated = true;
                break;
            }
        }

        if(!accountsAreRelated) {
            logger.warn(
                    "{}addDevClaimActionForAutoAdd: AddDevClaimAction {} is not a matching or child account of the DevClaim's {}",
                    controllerState.logPrefix,
                    new AccountRef(account), new AccountRef(devClaim.getAccount())
            );

            return result;
        }

        // Fields are set only after every check has passed, so a partly filled result never
        // escapes.
        result.account = account;
        result.name = addDevClaimAction.getName();
        result.encryptionKeyRefUnid = addDevClaimAction.getEncryptionKeyRefUnid();

        return result;
    }

    /**
     * Returns null when nothing is configured, meaning no ControllerConfig or no EncryptionKeyRef.
     * Throws when a key is referenced but cannot be loaded or exported.
     */
    @CheckForNull
    String getCrtString(
            @NonNull ControllerState controllerState,
            @NonNull Controller controller,
            @NonNull Session session
    ) throws Exception {
        EncryptionKey encryptionKey;
        ControllerConfig cc = controller.getControllerConfig();
        if(cc == null) {
            logger.warn(
                    "{}getCrtString: Controller has no ControllerConfig, skipping config-dependent work: {}",
                    controllerState.logPrefix, new ControllerRef(controller)
            );

            return null;
        }

        EncryptionKeyRef encryptionKeyRef = cc.getEncryptionKeyRef();
        if(encryptionKeyRef == null) {
            if(logger.isDebugEnabled())
                logger.debug("{}getCrtString: no EncryptionKeyRef", controllerState.logPrefix);

            return null;
        }

        try {
            encryptionKey = dbFacade.loadEncryptionKey(session, encryptionKeyRef);
        } catch(Exception e) {
            logger.error(
                    controllerState.logPrefix + "getCrtString: unable to load "
                            + new EncryptionKeyRefRef(encryptionKeyRef) + ": " + e
            );

            throw e;
        }

        // A key that is referenced but not found is turned into an exception, so callers never
        // mistake it for "not configured".
        if(encryptionKey == null) {
            logger.error(
                    "{}getCrtString: unable to load {}",
                    controllerState.logPrefix, new EncryptionKeyRefRef(encryptionKeyRef)
            );

            throw new Exception(
                    "unable to load " + new EncryptionKeyRefRef(encryptionKeyRef)
            );
        }

        String crtString;
        try { crtString = KeystoreUtil.exportToCrtString(encryptionKey.getBytes()); }
        catch(Exception e) {
            logger.error(
                    controllerState.logPrefix + "getCrtString: Unable to generate public key from bytes: " + e
            );

            throw e;
        }

        if(logger.isTraceEnabled())
            logger.trace("{}getPublicKey: crtString:\n{}", controllerState.logPrefix, crtString);

        return crtString;
    }

    /**
     * Same null-versus-throw contract as getCrtString. The certificate text is parsed back into a
     * PublicKey.
     */
    @CheckForNull
    PublicKey getPublicKey(
            @NonNull ControllerState controllerState,
            @NonNull Controller controller,
            @NonNull Session session
    ) throws Exception {
        final String crtString = getCrtString(controllerState, controller, session);
        if(crtString == null)
            return null;

        try {
            if(logger.isTraceEnabled())
                logger.trace("{}getPublicKey: crtString:\n{}", controllerState.logPrefix, crtString);

            // PEM text is ASCII, so encoding with the default charset keeps the bytes intact.
            return KeystoreUtil.getPublicKeyFromCrtPem(
                    new ByteArrayInputStream(
                            crtString.getBytes()
                    )
            );
        } catch(Exception e) {
            logger.error(
                    controllerState.logPrefix + "getPublicKey: Unable to generate public key from bytes: " + e
            );

            throw e;
        }
    }

    /**
     * A null controller is passed to dbFacade.fullyLoad, but its licenses and mod config are
     * loaded only when it is present.
     */
    void fullyLoad(
            @CheckForNull Controller controller
    ) {
        dbFacade.fullyLoad(controller);
        if(controller != null) {
            for(DevLicense devLicense : controller.getDevLicenses())
                dbFacade.fullyLoad(devLicense);

            new EvtBuilder().dev(controller);
            dbFacade.fullyLoad(controller.getDevModConfig());
        }
    }

    /**
     * The name depends only on the license content, so identical bytes always map to the same
     * file. The MD5 digest is 16 bytes, which is 32 characters at two hex digits per byte, for
     * example "_" + 32 hex chars + ".license".
     */
    @NonNull
    static String licenseStringToFilename(
            @NonNull byte[] licenseBytes
    ) {
        final byte[] md5sum = md5sum(licenseBytes);

        return "_" + Bytes.toHexString(md5sum) + ".license";
    }

    /**
     * Every Java platform is required to provide MD5, so the checked exception is not expected and
     * is rethrown unchecked.
     */
    @NonNull
    static byte[] md5sum(
            @NonNull byte[] input
    ) {
        final MessageDigest messageDigest;
        try {
            messageDigest = MessageDigest.getInstance("MD5");
        } catch(NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }

        final byte[] digest = messageDigest.digest(input);

        return digest;
    }

    /**
     * A listen port of 0 is treated as "no listener", and no connection probe is made. An unset
     * useSSL defaults to TLS, matching how the scheme is chosen here.
     */
    @Override
    public void healthCheck() throws Exception {
        super.healthCheck();

        healthCheck(executor);

        final int listenPort = driverConfig.getListenPort();
        if(listenPort != 0) {
            final boolean useSSL = (driverConfig.getUseSSL() == null)
                    ? true
                    :
                    driverConfig.getUseSSL();

            final String scheme = useSSL
                    ? "tls"
                    :
                    "tcp";

            Z9HealthCheck.INSTANCE.healthCheck(
                    scheme + "://localhost:" + listenPort
            );
        }
    }

    /**
     * Returns null when no admin cred exists. With several matches, the list is sorted in place by
     * IntUniqueComparator and the first is taken, so the same cred is chosen every time for the
     * same set.
     */
    private Cred findGlobalAdminCred(
            Session session,
            String logPrefix
    ) {
        final List<Cred> creds = dbFacade.listCredsMatchingUsername(session, CommonCreds.ADMIN_USERNAME);

        final Cred result;
        if(creds.size() == 1) {
            result = creds.get(0);

            logger.info(
                    "{}findGlobalAdminCred: global admin Cred={}",
                    logPrefix, new CredRef(result)
            );
        } else if(creds.size() > 1) {
            creds.sort(new IntUniqueComparator());
            result = creds.get(0);

            logger.warn(
                    "{}findGlobalAdminCred: multiple global admin creds found, using first: {}",
                    logPrefix, new CredRef(result)
            );
        } else {
            logger.warn(
                    "{}findGlobalAdminCred: no global admin creds found",
                    logPrefix
            );

            result = null;
        }

        return result;
    }


    /**
     * Marks each tracked element with objVersion -1, then queues a download for the whole
     * syncObjType. Unids with no sync state element are skipped.
     */
    void rewindObjVersionToForceSync(
            ControllerState controllerState,
            SyncObjType syncObjType,
            Set<Integer> objUnids
    ) {
        logger.info(
                "{}rewindObjVersionToForceSync syncObjType={} objUnids.size={}",
                controllerState.getLogPrefix(), syncObjType, objUnids.size()
        );

        // With an empty set, no session is opened and no sync task is queued.
        if(objUnids.isEmpty())
            return;

        final Session session = dbFacade.openSessionNoCache();
        try {
            DbFacade.beginTransactionIfNotActive(session);

            for(Integer objUnid : objUnids) {
                final SyncStateElement syncStateElement = controllerState.syncStateTracker.getPrimarySyncStateElement(
                        session,
                        syncObjType,
                        objUnid
                );

                if(syncStateElement != null) {
                    final Integer currentVersion = syncStateElement.getObjVersion();

                    // Elements already at -1 are left alone, so they cause no redundant update.
                    if(Objects.equals(currentVersion, -1)) {
                        if(logger.isTraceEnabled()) {
                            logger.trace(
                                    "{}rewindObjVersionToForceSync: syncObjType={} objUnid={}, already -1, skipping",
                                    controllerState.getLogPrefix(), syncObjType, objUnid
                            );
                        }

                        continue;
                    }

                    if(logger.isTraceEnabled()) {
                        logger.trace(
                                "{}rewindObjVersionToForceSync: syncObjType={} objUnid={}, updating syncStateElement.objVersion={} -> -1",
                                controllerState.getLogPrefix(), syncObjType, objUnid, currentVersion
                        );
                    }

                    syncStateElement.setObjVersion(-1);
                    session.update(syncStateElement);
                } else {
                    if(logger.isTraceEnabled()) {
                        logger.trace(
                                "{}rewindObjVersionToForceSync: syncObjType={} objUnid={}, syncStateElement=null",
                                controllerState.getLogPrefix(), syncObjType, objUnid
                        );
                    }
                }
            }

            DbFacade.flushAndCommit(session);
        } finally {
            dbFacade.closeSession(session);
        }

        // Runs only after a successful commit. If the transaction throws, the exception propagates
        // and nothing is queued. A non-empty set is queued even when every element was skipped.
        submitSyncStateTaskForControllerState(
                controllerState,
                Set.of(syncObjType)
        );
    }

    /**
     * Schedules a run only when downloadChanges goes from empty to non-empty. While the set is
     * non-empty, later calls just merge their types into it and schedule nothing more.
     */
    private void submitSyncStateTaskForControllerState(
            @NonNull ControllerState controllerState,
            Set<SyncObjType> matched
    ) {
        if(controllerState.downloadChanges.isEmpty()) {
            if(logger.isTraceEnabled()) {
                logger.trace(
                        "{}submitSyncStateTaskForControllerState: setting downloadChanges set to matched={}",
                        controllerState.logPrefix, matched
                );
            }

            // Copy into a fresh mutable set rather than keeping the caller's set. The caller here
            // passes Set.of(...), which is immutable, and the addAll branch below would throw on
            // it.
            controllerState.downloadChanges = new HashSet<>(matched);

            scheduleNextControllerStateRunnable_Unconditionally(
                    controllerState,
                    "downloadChanges=" + matched
            );
        } else {
            if(controllerState.downloadChanges.addAll(matched)) {
                if(logger.isTraceEnabled()) {
                    logger.trace(
                            "{}submitSyncStateTaskForControllerState: setting downloadChanges set to include matched={}",
                            controllerState.logPrefix, matched
                    );
                }
            } else {
                if(logger.isTraceEnabled()) {
                    logger.trace(
                            "{}submitSyncStateTaskForControllerState: downloadChanges already constains matched, controllerState.downloadChanges={}, matched={}",
                            controllerState.logPrefix, controllerState.downloadChanges, matched
                    );
                }
            }
        }
    }
}
