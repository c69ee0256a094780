package z9.drivers.spcore;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;
import java.io.File;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import javax.validation.ConstraintValidator;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.Session;
import z9.config.SpCoreDriverConfig;
import z9.db.DbFacade;
import z9.db.EvtBuilder;
import z9.db.SessionHolder;
import z9.drivers.DriverBase;
import z9.drivers.RoundRobinScheduledExecutorService;
import z9.drivers.UnknownDeviceRejectedTracker;
import z9.drivers.apisync.DriverManagedStateDistributor;
import z9.drivers.spcore.om.SpCoreControllerDevModConfig;
import z9.drivers.spcore.syncconfig.SpCoreSyncConfig_EMPTY;
import z9.drivers.sync.SyncStateTracker;
import z9.license.LicenseException;
import z9.license.LicenseFacade;
import z9.license.Quantifiable;
import z9.license.exceptions.BlacklistLicenseException;
import z9.meta.ObjectModel;
import z9.meta.intermediate.ObjContent;
import z9.obfuscation.Obfuscate;
import z9.om.Account;
import z9.om.cred.Cred;
import z9.om.cred.encryptionkeys.EncryptionKey;
import z9.om.cred.encryptionkeys.EncryptionKeyRef;
import z9.om.cred.priv.Priv;
import z9.om.cred.priv.PrivBinding;
import z9.om.cred.priv.PrivType;
import z9.om.dev.Dev;
import z9.om.dev.DevMod;
import z9.om.dev.DevModConfig;
import z9.om.dev.DevModConfigType;
import z9.om.dev.DevType;
import z9.om.dev.claim.AddDevClaimAction;
import z9.om.dev.claim.DevClaim;
import z9.om.dev.claim.DevClaimActionType;
import z9.om.dev.claim.RedirectDevClaimAction;
import z9.om.dev.types.Controller;
import z9.om.evt.EvtAccountRef;
import z9.om.evt.EvtCode;
import z9.om.evt.EvtDevRef;
import z9.om.evt.EvtPartitionRef;
import z9.om.mq.ManagedByDriver;
import z9.om.mq.ManagedControllerState;
import z9.om.sync.SyncObjSubType;
import z9.om.sync.SyncObjType;
import z9.spcore.proto.SpCoreProto;
import z9.util.Logging;
import z9.util.NullSafe;
import z9.util.Processes;
import z9.util.Streams;
import z9.validation.BasicConstraintValidatorContext;
import z9.validation.EncryptionKeyValid;
import z9.validation.EncryptionKeyValidator;
import z9.validation.HeadlessValidationMgr;
import z9.xml.AccountRef;
import z9.xml.ControllerRef;
import z9.xml.CredRef;
import z9.xml.EncryptionKeyRefRef;

/**
 * The driver-wide fields below are shared by every connection; per-connection data lives in
 * ControllerState, which onIdentification writes under its own lock.
 */
@Obfuscate
public class SpCoreDriver extends DriverBase {
	private static final Logger logger = LogManager.getLogger("z9.drivers.spcore.Z9OpenDriver");
	
	/**
	 * One generator serves all connections; it supplies the 16-byte nonces used for identification
	 * challenges.
	 */
	private static SecureRandom secureRandom = new SecureRandom();
	
  	private SpCoreDriverConfig driverConfig;
  	private File crtFile;
  	private RoundRobinScheduledExecutorService executor;
  	private final AtomicLong identificationsCompleted = new AtomicLong();
  	private DriverManagedStateDistributor driverManagedStateDistributor;
  	
	private final SpCoreDriverTestHooks testHooks = new SpCoreDriverTestHooks();

	enum PushFileReason {
		UPGRADE,
		INSTALL_PUBLIC_KEY,
		RESTORE_BACKUP,
		DEVICE_FILE_TRANSFER
	}
	
	/**
	 * Throttles UNKNOWN_CONTROLLER_REJECTED events per identification id, so a controller that
	 * keeps reconnecting does not write an event on every attempt.
	 */
	private final UnknownDeviceRejectedTracker unknownControllerRejectedTracker = new UnknownDeviceRejectedTracker();
	
	/**
	 * Result of applying an ADD DevClaim. Auto-add goes ahead only when account is non-null; a
	 * result without an account leads to rejection.
	 */
	static class AutoAddInfo {
		public String name;
		public Account account;
		public Integer encryptionKeyRefUnid;
	}
	
    /**
     * Find existing Controller. If auto-add enabled, also, if no existing
     * Controller, autoAdd
     */
	private void onIdentification(
			@NonNull final ControllerState controllerState, 
			@NonNull final SpCoreProto.SpCoreMessage in, 
			@CheckForNull Long messageMillis,
			@NonNull final SessionHolder sessionHolder) throws Exception {
		// Outcomes of this method: it returns early after a redirect, after sending STFU, after
		// issuing an identification challenge, or after ignoring a redelivered challenged
		// identification. Every other refusal is thrown as an exception. Only a full pass
		// publishes the controller into controllerState.
		HeadlessValidationMgr.setHeadless(true);
		String logPrefix = controllerState.logPrefix;
		// A reconnect after an MQTT restart must not inherit pulls from the previous connection.
		// The state is reset under the lock, and the abandoned pulls are failed after the lock is
		// released.
		if (controllerState.mqttRestartPending) {
			controllerState.mqttRestartPending = false;
			final AbandonedPulls abandonedPulls;
			synchronized (controllerState) {
				abandonedPulls = resetControllerStateConnectionScoped(controllerState);
			}
			abandonedPulls.fail();
			logger.info(logPrefix + "onIdentification: MQTT controller reconnected after restart; reset connection-scoped state");
		}
		final SpCoreProto.Identification identification = in.getIdentification();
		if (logger.isDebugEnabled()) {
			logger.debug(logPrefix + "onIdentification: id=" + identification.getId()
					+ " softwareVersion=" + identification.getSoftwareVersion()
					+ " timestamp=" + identification.getSoftwareVersionTimestamp()
					+ " product=" + identification.getSoftwareVersionProduct()
					+ " brand=" + identification.getSoftwareVersionBrand()
					+ " devMod=" + (identification.getSpCoreDevModPresenceCase() == SpCoreProto.Identification.SpCoreDevModPresenceCase.SPCOREDEVMOD ? identification.getSpCoreDevMod() : "")
					+ " branch=" + identification.getSoftwareVersionBranch()
					+ " serialNumber=" + identification.getSerialNumber()
					+ " password=" + (NullSafe.isNullOrBlank(identification.getPassword()) ? "" : "********"));
		}
		// Incoming connections have no known identity until now, so the prefix is taken from the
		// id. Outgoing connections already have one.
		if (!controllerState.outgoing && !NullSafe.isNullOrBlank(identification.getId())) {
			// for incoming, set logPrefix asap, from identification
			controllerState.setLogPrefixFromId(identification.getId());
			logPrefix = controllerState.logPrefix;
		}
		// Rejection happens only when the field is present and false. Firmware that omits the
		// field passes this check.
		if (
				identification.getSpCoreLicensedPresenceCase() == SpCoreProto.Identification.SpCoreLicensedPresenceCase.SPCORELICENSED
				&& !identification.getSpCoreLicensed()) {
			throw new LicenseException("!spCoreLicensed");
		}
		final DevMod devMod = Domain2SpCore.fromDevMod(identification.getSpCoreDevMod());
		if (!isLicensedSpCoreDevMod(devMod)) {
			throw new LicenseException("DevMod not licensed: " + devMod);
		}
		if (z9.license.LicenseFacade.isBlacklisted(identification.getSoftwareVersionBrand(), identification.getId())) {
			logger.warn(logPrefix + "onIdentification: blacklisted: id=" + identification.getId());
			throw new BlacklistLicenseException("Blacklisted: " + identification.getId());
		}
		if (isPotentiallyInsecureFirmwareVersion_IdentificationPassword(identification.getProtocolCapabilities(), controllerState.outgoing)) {
			// A null setting counts as strict, so an older firmware is rejected unless the setting
			// is explicitly false. The challenge check below is the reverse: it rejects only when
			// its setting is explicitly true.
			if (!NullSafe.equals(driverConfig.getStrictFirmwareVersionSecurity(), false)) {
				logger.warn(logPrefix + "onIdentification: isPotentiallyInsecureFirmwareVersion_IdentificationPassword, rejecting");
				throw new SpCoreIdentificationRejectedException("isPotentiallyInsecureFirmwareVersion_IdentificationPassword");
			} else {
				logger.warn(logPrefix + "onIdentification: isPotentiallyInsecureFirmwareVersion_IdentificationPassword, allowing");
			}
		}
		if (isPotentiallyInsecureFirmwareVersion_IdentificationChallenge(identification.getProtocolCapabilities(), controllerState.outgoing)) {
			if (NullSafe.equals(driverConfig.getStrictFirmwareVersionSecurity_IdentificationChallenge(), true)) {
				logger.warn(logPrefix + "onIdentification: isPotentiallyInsecureFirmwareVersion_IdentificationChallenge, rejecting");
				throw new SpCoreIdentificationRejectedException("isPotentiallyInsecureFirmwareVersion_IdentificationChallenge");
			} else {
				logger.warn(logPrefix + "onIdentification: isPotentiallyInsecureFirmwareVersion_IdentificationChallenge, allowing");
			}
		}
		if (identification.getProtocolCapabilities() != null) {
			controllerState.protocolCapabilities = identification.getProtocolCapabilities();
		} else {
			controllerState.protocolCapabilities = SpCoreProto.ProtocolCapabilities.getDefaultInstance();
		}
		Controller controller = null;
		Set<Integer> peerControllerUnids = new HashSet<Integer>();
		EvtAccountRef evtAccountRef = null;
		Integer rebrandingCode = null;
		EvtPartitionRef evtPartitionRef = null;
		ControllerOnlineRunnable controllerOnlineRunnable = null;
		boolean controllerLostPolicyAssertions = true;
		Long controllerBootId = null;
		Integer globalAdminCredUnid = null;
		Integer globalAdminAppPrivUnid = null;
		EvtDevRef evtDevRef;
		ObjContent intermediate;
		boolean upload;
		boolean configOnly;
		Boolean downloadCredHolderName;
		SpCoreSyncConfig syncConfig;
		Session session = dbFacade.openSessionNoCache();
		try {
			DbFacade.beginTransactionIfNotActive(session);
			// A known controllerUnid narrows the lookup only for outgoing connections. Incoming
			// ones are matched from the identification alone.
			controller = findController(session, identification, controllerState.outgoing, controllerState.outgoing && controllerState.controllerUnid != null ? controllerState.controllerUnid : null, false);
			if (controller == null) {
				boolean autoAdd = false;
				DevClaim devClaim = null;
				AddDevClaimAction addDevClaimAction = null;
				AutoAddInfo autoAddInfo = null;
				RedirectDevClaimAction redirectDevClaimAction = null;
				devClaim = DbFacade.findDevClaim(session, identification.getId(), identification.getSerialNumber());
				if (devClaim != null) {
					logger.info(logPrefix + "onIdentification: Found DevClaim for id=" + identification.getId() + " serialNumber=" + identification.getSerialNumber() + ": DevClaim unid=" + devClaim.getUnid() + " lastModified=" + devClaim.getLastModified());
				} else {
					if (logger.isDebugEnabled()) {
						logger.debug(logPrefix + "onIdentification: Found no DevClaim for id=" + identification.getId() + " serialNumber=" + identification.getSerialNumber());
					}
				}
				if (devClaim != null) {
					if (!devClaimMatchCheck(controllerState, identification, devClaim)) {
						logger.warn(logPrefix + "onIdentification: DevClaim for id=" + identification.getId() + " serialNumber=" + identification.getSerialNumber() + ": devClaimMatchCheck returned false");
						devClaim = null;
					} else {
						logger.info(logPrefix + "onIdentification: DevClaim for id=" + identification.getId() + " serialNumber=" + identification.getSerialNumber() + ": Action: " + devClaim.getAction().getType());
						if (devClaim.getAction().getType() == DevClaimActionType.ADD) {
							addDevClaimAction = ObjectModel.proxySafeCast(devClaim.getAction(), AddDevClaimAction.class);
						} else if (devClaim.getAction().getType() == DevClaimActionType.REDIRECT) {
							redirectDevClaimAction = ObjectModel.proxySafeCast(devClaim.getAction(), RedirectDevClaimAction.class);
						} else {
							logger.warn(logPrefix + "onIdentification: DevClaim for id=" + identification.getId() + " serialNumber=" + identification.getSerialNumber() + ": unknown/unsupported DevClaimAction type: " + devClaim.getAction().getType());
							devClaim = null;
						}
					}
				}
				// If the redirect fails, execution falls through. Auto-add below requires
				// redirectDevClaimAction == null, so a failed redirect always ends in the
				// unknown-controller path.
				if (redirectDevClaimAction != null) {
					try {
						LicenseFacade.verifyForDriver(Quantifiable.CONTROLLER_REDIRECT);
						redirect(controllerState, session, redirectDevClaimAction);
						logger.info(logPrefix + "onIdentification: id=" + identification.getId() + (identification.getSerialNumber() == null ? "" : " serialNumber=" + identification.getSerialNumber()) + ": redirected");
						return;
					} catch (Exception e) {
						logger.warn(logPrefix + "onIdentification: id=" + identification.getId() + (identification.getSerialNumber() == null ? "" : " serialNumber=" + identification.getSerialNumber()) + ": unable to redirect: " + e);
					}
				}
				final boolean autoAddUnknown = NullSafe.equals(driverConfig.getAutoAddUnknown(), true); 
				// Auto-add applies only to incoming connections not yet tied to a controller unid.
				if (autoAddUnknown && !controllerState.outgoing && controllerState.controllerUnid == null && redirectDevClaimAction == null) {
					logger.info(logPrefix + "onIdentification: autoAddUnknown=true, id=" + identification.getId() + (identification.getSerialNumber() == null ? "" : " serialNumber=" + identification.getSerialNumber()));
					// A controller that already matches by MAC address or by serial number blocks
					// auto-add. autoAddInfo then stays null and the connection is rejected below.
					final Controller controllerMatchingMacAddress = findController(session, identification, controllerState.outgoing, null, true);
					final Controller controllerMatchingSerialNum = identification.getSerialNumber() == null ? null : findControllerBySerialNum(session, identification.getSerialNumber());
					if (controllerMatchingMacAddress != null) {
						logger.warn(logPrefix + "onIdentification: autoAddUnknown=true, but found existing incompatible Controller for id=" + identification.getId() + ": " + new ControllerRef(controllerMatchingMacAddress));
					} else if (controllerMatchingSerialNum != null) {
						logger.warn(logPrefix + "onIdentification: autoAddUnknown=true, but found existing Controller with serialNum=" + identification.getSerialNumber() + ": " + new ControllerRef(controllerMatchingSerialNum));
					} else {
						if (addDevClaimAction != null) {
							try {
								autoAddInfo = addDevClaimActionForAutoAdd(controllerState, session, addDevClaimAction);
							} catch (Exception e) {
								logger.warn(logPrefix + "onIdentification: addDevClaimActionForAutoAdd failed: " + e, e);
							}
						} else if (logger.isTraceEnabled()) {
							logger.trace(logPrefix + "onIdentification: no matching DevClaim");
						}
					}
					if (autoAddInfo != null) {
						if (autoAddInfo.account != null) {
							autoAdd = true;
						} else {
							logger.warn(logPrefix + "onIdentification: autoAddInfo has no account");
						}
					}
				}
				if (!autoAdd) {
					if (!autoAddUnknown) {
						if (logger.isDebugEnabled()) {
							logger.debug(logPrefix + "onIdentification: autoAddUnknown=" + autoAddUnknown);
						}
					}
					final String rejectedId = identification.getId();
					final String rejectedSerialNumber = identification.getSerialNumberPresenceCase() == SpCoreProto.Identification.SerialNumberPresenceCase.SERIALNUMBER ? identification.getSerialNumber() : null;
					// Whether or not an event is saved, the connection is still refused below,
					// either with STFU or with an exception.
					if (unknownControllerRejectedTracker.shouldSave(rejectedId)) {
						EvtDevRef evtDevRef1 = new EvtDevRef();
						evtDevRef1.setDevType(DevType.IO_CONTROLLER);
						evtDevRef1.setDevMod(Domain2SpCore.fromDevMod(identification.getSpCoreDevMod()));
						evtDevRef1.setDevUse(Domain2SpCore.fromDevUse(identification.getSpCoreDevUse()));
						evtDevRef1.setDevPlatform(evtDevRef1.getDevMod() == null ? null : evtDevRef1.getDevMod().getPlatform());
						evtDevRef1.setAddress(controllerState.incomingAddress);
						if (logger.isDebugEnabled()) {
							logger.debug("shouldSaveUnknownControllerRejectedEvt=true rejectedId=" + rejectedId + (rejectedSerialNumber == null ? "" : " rejectedSerialNumber=" + rejectedSerialNumber));
						}
						dbFacade.saveEvt(logPrefix, session, new EvtBuilder(EvtCode.UNKNOWN_CONTROLLER_REJECTED).evtDevRef(evtDevRef1).data(rejectedId));
						DbFacade.flushAndCommit(session);
					} else {
						if (logger.isDebugEnabled()) {
							logger.debug("shouldSaveUnknownControllerRejectedEvt=false rejectedId=" + rejectedId + (rejectedSerialNumber == null ? "" : " rejectedSerialNumber=" + rejectedSerialNumber));
						}
					}
					// Whether STFU is sent depends only on devMod and devUse. STFU ends the method
					// quietly; otherwise the caller receives SpCoreUnknownControllerException.
					final boolean sendStfuOnUnknownController = SEND_STFU_ON_UNKNOWN_CONTROLLER(Domain2SpCore.fromDevMod(identification.getSpCoreDevMod()), Domain2SpCore.fromDevUse(identification.getSpCoreDevUse()));
					if (sendStfuOnUnknownController) {
						logger.warn(logPrefix + "No matching Controller found, id=" + identification.getId() + ", devMod=" + identification.getSpCoreDevMod() + ", devUse=" + identification.getSpCoreDevUse() + ": Sending STFU");
						SpCoreProto.SpCoreMessage.Builder out = SpCoreProto.SpCoreMessage.newBuilder();
						out.setType(SpCoreProto.SpCoreMessage.Type.STFU);
						writeMessage(controllerState, out);
						return;
					} else {
						throw new SpCoreUnknownControllerException("No matching Controller found, sendStfuOnUnknownController=" + sendStfuOnUnknownController + ", id=" + identification.getId() + ", spCoreDevMod=" + identification.getSpCoreDevMod() + ", devUse=" + identification.getSpCoreDevUse());
					}
				}
				logger.info(logPrefix + "onIdentification: autoAdd=true");
				// The DevClaim is handed over for deletion only when its ADD action drove this
				// auto-add.
				DevClaim deleteDevClaim = null;
				if (addDevClaimAction != null) {
					deleteDevClaim = devClaim;
				}				
				controller = autoAdd(controllerState, identification, session, autoAddInfo, addDevClaimAction, deleteDevClaim);
			}
			// These checks apply both to found and to auto-added controllers. A missing
			// ControllerConfig is rejected here because later steps dereference it without checks.
			if (controller != null) {
				if (controller.getControllerConfig() == null) {
					logger.warn(logPrefix + "onIdentification: Controller has no ControllerConfig, rejecting: " + new ControllerRef(controller));
					throw new SpCoreIdentificationRejectedException("Controller has no ControllerConfig: " + new ControllerRef(controller));
				}
				if (!controller.getEnabled()) {
					throw new SpCoreIdentificationRejectedException("Controller is disabled, rejecting connection from " + new ControllerRef(controller));
				}
				if (controller.getAccount() != null && NullSafe.equals(controller.getAccount().getEnabled(), false)) {
					throw new SpCoreIdentificationRejectedException(String.valueOf(new AccountRef(controller.getAccount())) + " is disabled, rejecting connection from " + new ControllerRef(controller));
				}
				if (controller.getDevLicenses() != null) {
					controllerState.devLicenses = new HashSet<>(controller.getDevLicenses());
				}
				if (NullSafe.equals(controller.getControllerConfig().getDevInitiatesConnection(), true)) {
					if (controllerState.evtAccountRef == null && controller.getAccount() != null) {
						controllerState.evtAccountRef = new EvtAccountRef(controller.getAccount());
					}
					controllerState.setLogPrefixFromId(controller.getMacAddress());
					logPrefix = controllerState.logPrefix;
					if (controllerState.evtDevRef == null) {
						controllerState.evtDevRef = new EvtDevRef(controller);
					}					
					// For controllers that open the connection, the distributor claim must
					// succeed, or the connection is refused.
					if (!driverManagedStateDistributor.claimOrRenew(controllerState.evtDevRef, "onIdentification")) {
						logger.warn(logPrefix + "onIdentification: unable to claim/renew from driverManagedStateDistributor: " + controllerState.evtDevRef);
						throw new SpCoreIdentificationRejectedException("unable to claim/renew from driverManagedStateDistributor: " + controllerState.evtDevRef);
					} else {
						logger.info(logPrefix + "onIdentification: claimed/renewed from driverManagedStateDistributor: " + controllerState.evtDevRef);
					}
				}
			}
			if (logger.isTraceEnabled()) {
				logger.trace(logPrefix + "onIdentification: outgoing=" + controllerState.outgoing);
			}
			boolean identificationChallengeResponsePresentAndVerified = false;
			// The challenge takes two identifications. The first gets a nonce and the method
			// returns. The second must carry the signed response and is checked against the stored
			// nonce.
			if (!controllerState.outgoing && supportsIdentificationChallenge(identification.getProtocolCapabilities())) {
				if (controllerState.identificationChallenge == null) {
					PublicKey publicKey = getPublicKey(controllerState, controller, session);
					if (publicKey == null) {
						// When no public key is available, the certificate sent by the controller
						// is stored as its key. This happens only if the controller has no
						// EncryptionKeyRef yet; an existing ref is never overwritten here.
						if (identification.getIdentificationCertificate() == null) {
							throw new SpCoreIdentificationRejectedException("Unable to perform identification challenge: no PublicKey, and no identificationCertificate sent by controller");
						} else {
							if (logger.isDebugEnabled()) {
								logger.debug(logPrefix + "onIdentification: We have no PublicKey for this Controller, but it sent identificationCertificate");
							}
						}
						if (controller.getControllerConfig().getEncryptionKeyRef() != null) {
							throw new SpCoreIdentificationRejectedException("Unable to obtain PublicKey, but Controller has EncryptionKeyRef already, not storing/updating");
						} else {
							if (logger.isDebugEnabled()) {
								logger.debug(logPrefix + "onIdentification: no EncryptionKeyRef, controller sent identificationCertificate, storing/updating");
							}
						}
						byte[] identificationCertificateBytes = identification.getIdentificationCertificate().toByteArray();
						String identificationCertificateCrtString = z9.util.KeystoreUtil.exportToCrtString(identificationCertificateBytes);
						if (logger.isTraceEnabled()) {
							logger.trace(logPrefix + "onIdentification: identificationCertificateCrtString:" + '\n' + identificationCertificateCrtString);
						}
						EncryptionKey encryptionKey = new EncryptionKey("CERT_EC", 256, java.util.UUID.randomUUID().toString(), identificationCertificateBytes);
						Account account = controller.getAccount();
						encryptionKey.setAccount(account);
						ConstraintValidator v = new EncryptionKeyValidator(); 
						BasicConstraintValidatorContext ctx = new BasicConstraintValidatorContext(EncryptionKeyValid.class);
						if (!v.isValid(encryptionKey, ctx)) {
							logger.warn(logPrefix + "onIdentification: identificationCertificateCrtString:" + '\n' + identificationCertificateCrtString);
							throw new SpCoreIdentificationRejectedException("EncryptionKey based on identificationCertificate sent by controller is not valid: " + ctx.getDefaultConstraintMessageTemplate());
						}
						session.save(encryptionKey);
						EncryptionKeyRef encryptionKeyRef = new EncryptionKeyRef(encryptionKey);
						encryptionKeyRef.setAccount(account);
						session.save(encryptionKeyRef);
						controller.getControllerConfig().setEncryptionKeyRef(encryptionKeyRef);
						// The version is bumped because the config changed: null becomes 0,
						// otherwise 3 becomes 4.
						controller.setVersion(controller.getVersion() == null ? 0 : controller.getVersion() + 1);
						session.update(controller);
						if (logger.isDebugEnabled()) {
							logger.debug(logPrefix + "onIdentification: Updated controller to use " + new EncryptionKeyRefRef(encryptionKeyRef));
						}
						// This re-reads the key through the same path used later, so a stored
						// certificate that still yields no key is refused now.
						publicKey = getPublicKey(controllerState, controller, session);
						if (publicKey == null) {
							throw new SpCoreIdentificationRejectedException("Unable to get PublicKey after updating it");
						}
					}
					if (publicKey != null) {
						if (logger.isDebugEnabled()) {
							logger.debug(logPrefix + "onIdentification: Generating nonce for identificationChallenge");
						}
						// Size matches the minimum enforced when the response arrives (length < 16
						// is rejected).
						byte[] nonce = new byte[16];
						secureRandom.nextBytes(nonce);
						controllerState.identificationChallenge = nonce;
						controllerState.identificationChallengedIdentification = identification;
						// Defaults to 180 s, which gives expiresAfter = now + 180000 ms.
						int identificationChallengeResponseTimeoutSecs = driverConfig.getIdentificationChallengeResponseTimeoutSecs() != null ? driverConfig.getIdentificationChallengeResponseTimeoutSecs() : 180;
						controllerState.identificationChallengeExpiresAfter = System.currentTimeMillis() + (identificationChallengeResponseTimeoutSecs * 1000);
						if (logger.isDebugEnabled()) {
							logger.debug(logPrefix + "onIdentification: identificationChallengeExpiresAfter=" + new Date(controllerState.identificationChallengeExpiresAfter));
						}
						// Sends the challenge and commits any newly stored key. The controller is
						// not published into controllerState on this pass.
						writeIdentification(controllerState);
						DbFacade.flushAndCommit(session);
						return;
					}
				} else {
					// A redelivered copy of the challenged identification leaves the pending nonce
					// in place, so the real response can still be verified.
					if (isRedeliveredChallengedIdentification(
							controllerState.identificationChallengedIdentification,
							controllerState.identificationChallengeExpiresAfter,
							identification,
							messageMillis != null ? messageMillis : System.currentTimeMillis()
							)) {
						logger.info(logPrefix + "onIdentification: ignoring a duplicate of the identification already challenged; still awaiting identificationChallengeResponse until " + new Date(controllerState.identificationChallengeExpiresAfter));
						DbFacade.flushAndCommit(session);
						return;
					}
					// The nonce is cleared before any check can throw. Each challenge is therefore
					// consumed once, and a failed attempt needs a new identification to get a new
					// nonce.
					byte[] identificationChallenge = controllerState.identificationChallenge;
					controllerState.identificationChallenge = null;
					controllerState.identificationChallengedIdentification = null;
					if (identificationChallenge.length < 16) {
						throw new SpCoreIdentificationRejectedException("identificationChallenge too short");
					}
					String crtString = getCrtString(controllerState, controller, session);
					if (crtString == null) {
						throw new SpCoreIdentificationRejectedException("No PublicKey");
					}
					if (identification.getIdentificationChallengeResponsePresenceCase() != SpCoreProto.Identification.IdentificationChallengeResponsePresenceCase.IDENTIFICATIONCHALLENGERESPONSE) {
						throw new SpCoreIdentificationRejectedException("No identificationChallengeResponse");
					}
					final byte[] identificationChallengeResponse = identification.getIdentificationChallengeResponse().toByteArray();
					if (identificationChallengeResponse.length == 0) {
						throw new SpCoreIdentificationRejectedException("Empty identificationChallengeResponse");
					}
					final long now = System.currentTimeMillis();
					// Without a message timestamp, expiry is judged against the local receive
					// time.
					if (messageMillis == null) {
						logger.warn(logPrefix + "onIdentification: messageMillis is null, using current time");
						messageMillis = now;
					}
					// Expiry is judged by when the message was sent. A response sent in time but
					// processed late is only logged.
					if (messageMillis > controllerState.identificationChallengeExpiresAfter) {
						throw new SpCoreIdentificationRejectedException("identificationChallengeResponse received after expiration=" + new Date(controllerState.identificationChallengeExpiresAfter));
					} else if (now > controllerState.identificationChallengeExpiresAfter) {
						logger.warn(logPrefix + "onIdentification: identificationChallengeResponse received before expiration=" + new Date(controllerState.identificationChallengeExpiresAfter) + ", but processing after expiration");
					}
					// createTempFile supplies unique paths, and each file is removed at once. The
					// files exist only after they are written below; the finally block deletes
					// whichever ones do exist.
					File crtFile = File.createTempFile("controller", ".crt");
					crtFile.delete();
					File publicKeyPemFile = File.createTempFile("controller", ".public");
					publicKeyPemFile.delete();
					File identificationChallengeFile = File.createTempFile("identificationChallenge", ".dat");
					identificationChallengeFile.delete();
					File identificationChallengeResponseFile = File.createTempFile("identificationChallengeResponse", ".sig");					
					identificationChallengeResponseFile.delete();
					try {
						Streams.writeToFile(crtFile, crtString.getBytes());
						Streams.writeToFile(identificationChallengeFile, identificationChallenge);
						Streams.writeToFile(identificationChallengeResponseFile, identificationChallengeResponse);						
						// openssl extracts the PEM public key from the stored certificate, because
						// dgst -verify below takes a public key file, not a certificate.
						String publicKeyPemString = Processes.executeProcessStringResult(new String[]{z9.util.KeystoreUtil.OPENSSL_EXE, "x509", "-in", crtFile.getPath(), "-pubkey", "-noout"}, logger, "extract public key: ");
						Streams.writeToFile(publicKeyPemFile, publicKeyPemString.getBytes());
						if (!publicKeyPemFile.exists()) {
							throw new SpCoreIdentificationRejectedException("Does not exist after extract public key: " + publicKeyPemFile.getPath());
						}
						if (publicKeyPemFile.length() == 0) {
							throw new SpCoreIdentificationRejectedException("Empty after extract public key: " + publicKeyPemFile.getPath());
						}
						try {
							// The signature is a SHA-256 signature over the raw nonce bytes. A
							// non-zero openssl exit becomes a rejection; other exceptions
							// propagate unchanged.
							Processes.executeProcess(new String[]{z9.util.KeystoreUtil.OPENSSL_EXE, "dgst", "-sha256", "-verify", publicKeyPemFile.getPath(), "-signature", identificationChallengeResponseFile.getPath(), identificationChallengeFile.getPath()}, logger, Level.DEBUG, Level.INFO, logPrefix + "onIdentification: verify challenge response: ");
						} catch (Processes.ExitCodeException e) {
							throw new SpCoreIdentificationRejectedException("Failed to verify challenge response: " + e);
						}
						if (logger.isDebugEnabled()) {
							logger.debug(logPrefix + "onIdentification: Verified identificationChallengeResponse");
						}
						identificationChallengeResponsePresentAndVerified = true;
					} finally {
						if (crtFile.exists()) {
							crtFile.delete();
						}
						if (publicKeyPemFile.exists()) {
							publicKeyPemFile.delete();
						}
						if (identificationChallengeFile.exists()) {
							identificationChallengeFile.delete();
						}
						if (identificationChallengeResponseFile.exists()) {
							identificationChallengeResponseFile.delete();
						}
					}
				}
			}
			// The password is checked only for incoming connections. A wrong password is always
			// rejected. A missing one is rejected unless strictFirmwareVersionSecurity is
			// explicitly false.
			if (!controllerState.outgoing) {
				String receivedPassword = identification.getPassword();
				String expectPassword = controller.getControllerConfig().getPassword();
				if (!NullSafe.isNullOrBlank(expectPassword)) {
					if (NullSafe.isNullOrBlank(receivedPassword)) {
						if (!NullSafe.equals(driverConfig.getStrictFirmwareVersionSecurity(), false)) {
							logger.warn(logPrefix + "onIdentification: Expected password=********, received none, rejecting");
							throw new SpCoreIdentificationRejectedException("Expected password=********, received none");
						} else {
							logger.warn(logPrefix + "onIdentification: Expected password=********, received none, allowing");
						}
					} else if (!NullSafe.equals(receivedPassword, expectPassword)) {
						logger.warn(logPrefix + "onIdentification: Expected password=********, received incorrect password=********");
						throw new SpCoreIdentificationRejectedException("Expected password=********, received incorrect password=********");
					} else  {
						if (logger.isDebugEnabled()) logger.debug(logPrefix + "onIdentification: Verified password=********");
					}
				} else if (controllerState.identificationChallenge == null && !identificationChallengeResponsePresentAndVerified) {
					logger.warn(logPrefix + "onIdentification: No password configured");
				} else {
					if (logger.isDebugEnabled()) {
						logger.debug(logPrefix + "onIdentification: No password configured, and identificationChallenge in use");
					}
				}
			}
			if (logger.isTraceEnabled()) {
				logger.trace(logPrefix + "onIdentification: storing identification");
			}
			controllerState.identification = identification;
			boolean updateController = false;
			// Takeover is on unless noTakeover is true or the SpCore dev-mod config sets takeover
			// to false. The stored address then follows the socket's peer address.
			if (!controllerState.outgoing && !NullSafe.equals(driverConfig.getNoTakeover(), true)) {
				SpCoreControllerDevModConfig spCoreControllerDevModConfig;
				DevModConfig devModConfig = controller.getDevModConfig();
				if (devModConfig != null && devModConfig.getType() == DevModConfigType.CONTROLLER_Z9_SPCORE) {
					spCoreControllerDevModConfig = ObjectModel.proxySafeCast(devModConfig, SpCoreControllerDevModConfig.class);
				} else {
					spCoreControllerDevModConfig = null;
				}
				boolean takeover = spCoreControllerDevModConfig == null || !NullSafe.equals(spCoreControllerDevModConfig.getTakeover(), false);
				if (takeover && controllerState.socketWorkerThread != null && controllerState.socketWorkerThread.socket != null) {
					String connectedAddress = controllerState.socketWorkerThread.socket.getInetAddress().getHostAddress();
					if (!NullSafe.equals(controller.getAddress(), connectedAddress)) {
						logger.info(logPrefix + "onIdentification: takeover=" + takeover + ": address changed from " + controller.getAddress() + " to " + connectedAddress + ", updating");
						controller.setAddress(connectedAddress);
						updateController = true;
					}
				}
			}
			// An outgoing controller without a MAC address takes it from the identification id.
			if (controllerState.outgoing && controller.getMacAddress() == null) {
				// outgoing connection without a known MAC address: take it from the identification id
				String configId = identification.getId();
				updateMacAddress(logPrefix, configId, controller, session);
				updateController = true;
			}
			final String targetArch = getArch(identification, controller.getDevMod());
			if (!NullSafe.equals(controller.getControllerConfig().getArch(), targetArch)) {
				logger.info(logPrefix + "onIdentification: ControllerConfig.arch changed from " + controller.getControllerConfig().getArch() + " to " + targetArch + ", updating");
				controller.getControllerConfig().setArch(targetArch);
				updateController = true;
			}			
			SpCoreControllerDevModConfig spCoreControllerDevModConfig;
			DevModConfig devModConfig = controller.getDevModConfig();
			if (devModConfig != null && devModConfig.getType() == DevModConfigType.CONTROLLER_Z9_SPCORE) {
				spCoreControllerDevModConfig = ObjectModel.proxySafeCast(devModConfig, SpCoreControllerDevModConfig.class);
			} else {
				spCoreControllerDevModConfig = null;
			}
			// Upload is enabled by the dev-mod config or, regardless of it, by a
			// bidirectional-integration devMod.
			upload = (spCoreControllerDevModConfig != null && NullSafe.equals(spCoreControllerDevModConfig.getUpload(), true))
					|| SpCoreSyncConfig.isBidirectionalIntegration(controller.getDevMod());
			configOnly = spCoreControllerDevModConfig != null && NullSafe.equals(spCoreControllerDevModConfig.getConfigOnly(), true);
			downloadCredHolderName = spCoreControllerDevModConfig == null ? null : spCoreControllerDevModConfig.getDownloadCredHolderName();
			syncConfig = SpCoreSyncConfig.getSyncConfig(controller.getDevMod(), controller.getDevUse(), upload, configOnly, controllerState.protocolCapabilities, daemonGlobals.daemonConfig);
			// The lookup passed in resolves a UUID to an existing Dev in this session. A true
			// result means the controller changed and needs saving.
			if (adoptIdentifiedUuid(
					logPrefix,
					upload,
					syncConfig.uploadTypes.subTypes.contains(SyncObjSubType.DEV_IO_CONTROLLER),
					controller,
					identification, 
					(UUID uuid) -> DbFacade.findByUuid(session, Dev.class, uuid, false))) {
				updateController = true;
			}
			// One version bump covers every change made above (address, MAC, arch, UUID).
			if (updateController) {
				controller.setVersion(controller.getVersion() == null ? 0 : controller.getVersion() + 1);
				session.update(controller);
			}			
			dbFacade.ensureDevStateRecordsExistAndClear_Recursive(session, controller);
			if (logger.isDebugEnabled()) logger.debug(logPrefix + "onIdentification: ControllerConfig: " + Logging.controllerConfigToString(controller.getControllerConfig()));
			evtDevRef = new EvtDevRef(controller);
			if (controller.getAccount() != null) {
				evtAccountRef = new EvtAccountRef(controller.getAccount());
				rebrandingCode = DbFacade.getRebrandingCode(controller.getAccount());
			}
			if (controller.getPartition() != null) {
				evtPartitionRef = new EvtPartitionRef(controller.getPartition());
			}
			intermediate = (ObjContent) dbFacade.getDbMgr().getObjectModel().toIntermediate(controller);
			controllerOnlineRunnable = new ControllerOnlineRunnable(controller.getUnid(), logPrefix);
			controllerBootId = identification.hasBootId() ? identification.getBootId() : null;
			// When the controller has rebooted since it was last seen, policyAssertionReplay is
			// armed with its bootId below.
			controllerLostPolicyAssertions = controllerRestartedSinceLastSeen(controller.getUnid(), controllerBootId, logPrefix);			
			fullyLoad(controller);
			final Cred globalAdminCred = findGlobalAdminCred(session, logPrefix);
			if (globalAdminCred != null) {
				globalAdminCredUnid = globalAdminCred.getUnid();
				// If several ADMIN app privs are bound, the last one in iteration order is kept.
				for (PrivBinding pb : globalAdminCred.getPrivBindings()) {
					if (pb.getPriv() != null && pb.getPriv().getPrivType() == PrivType.APP && NullSafe.equals(pb.getPriv().getTag(), "ADMIN")) {
						final Priv adminAppPriv = pb.getPriv();
						logger.info(logPrefix + "onIdentification: adminAppPriv=" + Logging.toRefString(adminAppPriv));
						globalAdminAppPrivUnid = pb.getPriv().getUnid();
					}
				}
				if (globalAdminAppPrivUnid == null) {
					logger.warn(logPrefix + "onIdentification: no admin app priv found for globalAdminCred=" + new CredRef(globalAdminCred));
				}
			}
			// The peer lookup runs after the commit, on the same session, and only when
			// PEER_COORDINATION is licensed for the account. Otherwise the peer set stays empty.
			DbFacade.flushAndCommit(session);
			if (z9.license.LicenseFacade.check(Quantifiable.PEER_COORDINATION, controller.getAccount())) {
				peerControllerUnids = new HashSet<>(DbFacade.findPeerControllerUnids(session, controller.getUnid()));
			} else {
				if (logger.isDebugEnabled()) {
					logger.debug(logPrefix + "onIdentification: PEER_COORDINATION not licensed; not pushing peer coordination set for controllerUnid=" + controller.getUnid());
				}
			}
		} finally {
			dbFacade.closeSession(session);
		}
		// All per-connection fields are published together under the lock, after the session is
		// closed, so other threads never see a half-updated state.
		synchronized (controllerState) {
			controllerState.controller = controller;
			controllerState.controllerUnid = controller.getUnid();
			controllerState.peerControllerUnids = peerControllerUnids;
			controllerState.evtNodeDevRef = controller.getPhysicalParent() != null && controller.getPhysicalParent().getDevType() == DevType.NODE_DEV ? new EvtDevRef(controller.getPhysicalParent()) : null;
			if (logger.isTraceEnabled()) {
				logger.trace(logPrefix + "onIdentification: set controllerUnid=" + controllerState.controllerUnid);
			}
			testHooks.recordControllerWorkThread();
			controllerState.upload = upload;
			if (logger.isTraceEnabled()) {
				logger.trace(logPrefix + "onIdentification: set upload=" + controllerState.upload);
			}
			controllerState.configOnly = configOnly;
			controllerState.downloadCredHolderName = downloadCredHolderName;
			controllerState.syncConfig = syncConfig;
			if (logger.isTraceEnabled()) {
				logger.trace(logPrefix + "onIdentification: set syncConfig=" + controllerState.syncConfig.name);
			}			
			controllerState.evtDevRef = evtDevRef;
			controllerState.evtAccountRef = evtAccountRef;
			controllerState.rebrandingCode = rebrandingCode;
			controllerState.evtPartitionRef = evtPartitionRef;
			controllerState.intermediate = intermediate;
			controllerState.syncStateTracker = new SyncStateTracker(controllerState.controller, SyncStateTracker.NO_DEV_PLATFORM_FILTER); 
			controllerState.syncStateTracker.open(dbFacade);
			// The marker combines account, partition, peer set and sync config name. Stale
			// filtered entries are dropped right after it changes.
			controllerState.filteredMarker = filteredMarker(evtAccountRef == null ? null : evtAccountRef.getUnid(), evtPartitionRef == null ? null : evtPartitionRef.getUnid(), peerControllerUnids, controllerState.syncConfig.name);
			untrackStaleFilteredElements(controllerState);
			controllerState.sendGetTime = true;
			if (controllerLostPolicyAssertions) {
				controllerState.policyAssertionReplay.pending = true;
				controllerState.policyAssertionReplay.bootId = controllerBootId;
			}
			// Every download type starts marked as changed, so a new connection gets a full
			// download.
			for (SyncObjType syncObjType : controllerState.syncConfig.downloadTypes.all) {
				controllerState.downloadChanges.add(syncObjType);
			}
			controllerState.objectFilter = new ControllerStateObjectFilter(controllerState);
 			controllerState.domain2SpCore = new Domain2SpCore(daemonGlobals, driverConfig, controllerState.syncConfig, controllerState.downloadCredHolderName, controllerState.evtDevRef, controllerState.evtNodeDevRef, identification, controllerState.protocolCapabilities, controllerState.objectFilter, globalAdminCredUnid, globalAdminAppPrivUnid, controllerState.logPrefix);
			// Events are checked for duplicates when this driver uploads events it does not
			// consume.
			if (controllerState.syncConfig.uploadEvt && !controllerState.syncConfig.consumeEvt) {
				controllerState.checkDuplicateEvts = true;
				logger.info(logPrefix + "onIdentification: Setting checkDuplicateEvts=true");
			}
			controllerState.globalAdminCredUnid = globalAdminCredUnid;
			controllerState.globalAdminAppPrivUnid = globalAdminAppPrivUnid;
		}
		// Work is queued per controller unid, so runnables for one controller run in submission
		// order.
		executor.submit(controller.getUnid(), logPrefix, controllerOnlineRunnable);
    	controllerState.remoteIdentifiedToLocal = true;
    	identificationsCompleted.incrementAndGet();
    	// Only incoming connections get an identification written at this point.
    	if (!controllerState.outgoing) {
			writeIdentification(controllerState);
			controllerState.localIdentifiedToRemote = true;
    	}    	
    	boolean sendingCrtFile = false;
    	if (!controllerState.outgoing) {
    		// The driver certificate is pushed only when the controller states explicitly that
    		// client-side certificate checking is off. An absent field means no push.
    		if (identification.getClientSideCertificateCheckingEnabledPresenceCase() == SpCoreProto.Identification.ClientSideCertificateCheckingEnabledPresenceCase.CLIENTSIDECERTIFICATECHECKINGENABLED) {
    			if (!identification.getClientSideCertificateCheckingEnabled()) {
    				if (logger.isDebugEnabled()) {
    					logger.debug(logPrefix + "onIdentification: clientSideCertificateCheckingEnabled=" + identification.getClientSideCertificateCheckingEnabled());
    				}
    			} else {
    				if (logger.isDebugEnabled()) {
    					logger.debug(logPrefix + "onIdentification: clientSideCertificateCheckingEnabled=" + identification.getClientSideCertificateCheckingEnabled());
    				}    				
    			}
    			if (!identification.getClientSideCertificateCheckingEnabled()) {
					if (this.crtFile == null) {
						logger.warn(logPrefix + "onIdentification: !clientSideCertificateCheckingEnabled: no .crt file, not sending to secondary.");
					} else if (!this.crtFile.exists()) {
						logger.warn(logPrefix + "onIdentification: !clientSideCertificateCheckingEnabled: .crt file " + this.crtFile.getPath() + "does not exist, not sending to secondary.");
					} else {
						if (logger.isDebugEnabled()) {
							logger.debug(logPrefix + "onIdentification: !clientSideCertificateCheckingEnabled: sending .crt file to secondary");
						}						
						PushFileState pushFileState = new PushFileState(SpCoreProto.FileCategory.FileCategory_KEYS, "spcore_upstream/cert.crt", null, null, this.crtFile, PushFileReason.INSTALL_PUBLIC_KEY);
						synchronized (controllerState) {
							// Only one conflicting push may be queued. A conflict throws after the
							// controller has already been marked as identified.
							if (anyConflict(controllerState.pushFiles, pushFileState)) {
								throw new Exception("Push file already in progress for devRef=" + pushFileState.devRef + " reason=" + pushFileState.reason);
							}
							controllerState.pushFiles.add(pushFileState);
						}
						sendingCrtFile = true;
						scheduleNextControllerStateRunnable_Unconditionally(controllerState, "onIdentification, sendingCrtFile=true");
					}
    			} else {
					logger.debug(logPrefix + "onIdentification: client side cert checking already enabled, not sending .crt to secondary.");
    			}
    		} else {
    			logger.warn(logPrefix + "onIdentification: clientSideCertificateCheckingEnabled unspecified, presumably older firmware version, not sending .crt to secondary.");
    		}
    	}
    	// During the certificate push no data flows: the empty sync config, null tracker and null
    	// domain2SpCore stop downloads, uploads and time sync on this connection.
    	if (sendingCrtFile) {
    		if (logger.isDebugEnabled()) {
    			logger.debug(logPrefix + "onIdentification: Sending .crt file, not initiating data flow");
    		}
    		controllerState.sendGetTime = false;
    		controllerState.downloadChanges.clear();
    		controllerState.syncConfig = SpCoreSyncConfig_EMPTY.INSTANCE;
    		if (logger.isTraceEnabled()) {
    			logger.trace(logPrefix + "onIdentification: set syncConfig=" + controllerState.syncConfig.name);
    		}
    		controllerState.syncStateTracker = null;
    		controllerState.domain2SpCore = null;
    	} else {
    		// Each flow-control request asks for one batch, so the controller sends no more events
    		// or dev-state records until asked again.
    		if (controllerState.syncConfig.uploadEvt) {
    			writeEvtFlowControl(controllerState, SpCoreProto.EvtFlowControl.EvtFlowControl_SEND_ONE_BATCH);
    		}    	
    		if (controllerState.syncConfig.uploadDevState) {
    			writeDevStateRecordFlowControl(controllerState, SpCoreProto.DevStateRecordFlowControl.DevStateRecordFlowControl_SEND_ONE_BATCH);
    		} else {
    			if (logger.isTraceEnabled()) {	
    				logger.trace(logPrefix + "onIdentification: syncConfig.uploadDevState=false, not invoking writeDevStateRecordFlowControl.  syncConfig: " + controllerState.syncConfig.name);
    			}
    		}
    		if (controllerState.upload) {
    			writeDbChangeMonitorFlowControl(controllerState, SpCoreProto.DbChangeMonitorFlowControl.DbChangeMonitorFlowControl_START_CONTINUOUS);
    			// Both unlimited and capped upload types are requested in full on connect.
    			for (SyncObjType syncObjType : controllerState.syncConfig.uploadTypes.noMax) {
    				controllerState.uploadAll.add(syncObjType);
    			}
    			for (SyncObjType syncObjType : controllerState.syncConfig.uploadTypes.withMax) {
    				controllerState.uploadAll.add(syncObjType);
    			}
    			scheduleNextControllerStateRunnable_Unconditionally(controllerState, "onIdentification, controllerState.upload=true");
    		}
    	}
		// Failure to notify the coordinator is logged only and does not undo the completed
		// identification.
		try {
			if (DbFacade.getDevInitiatesConnection(controller)) {
				daemonGlobals.driverCoordinator.onManagedControllerStateChange(new ManagedControllerState(System.currentTimeMillis(), controller, true, true, ManagedByDriver.SP_CORE));
			}
		} catch (Exception e) {
			logger.warn(logPrefix + "onIdentification: " + e, e);
		}
	}
	
}
