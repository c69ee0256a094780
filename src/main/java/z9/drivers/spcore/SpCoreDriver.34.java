package z9.drivers.spcore;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.HttpClient;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.Session;
import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;
import z9.config.SpCoreDriverConfig;
import z9.db.DbFacade;
import z9.drivers.DriverBase;
import z9.drivers.LocalAddressFinder;
import z9.license.LicenseFacade;
import z9.license.exceptions.BlacklistLicenseException;
import z9.obfuscation.Obfuscate;
import z9.om.DbMetadata;
import z9.om.DbMetadataKey;
import z9.om.KeyValuePair;
import z9.om.api.ApiClientType;
import z9.om.dev.DevMod;
import z9.om.dev.DevUse;
import z9.om.dev.types.Controller;
import z9.om.dev.types.ControllerConfig;
import z9.spcore.JsonApi_SpCore;
import z9.util.Dates;
import z9.util.HTTP;
import z9.util.NullSafe;
import z9.util.Streams;
import z9.util.Strings;
import z9.util.TimeZones;
import z9.xml.ControllerRef;

@Obfuscate
public class SpCoreDriver extends DriverBase {

	private static final Logger logger = LogManager.getLogger("z9.drivers.spcore.Z9OpenDriver");

	private SpCoreDriverConfig driverConfig;

	private File crtFile;

	private ScheduledExecutorService executor_Takeover;

	private volatile boolean stopping = false;

	class SecondaryIncomingStateTakeoverRunnable implements Runnable {

		private final int controllerUnid;

		private final String logPrefix;

		void runSafe() {
			SecondaryIncomingState secondaryIncomingState = getSecondaryIncomingState(controllerUnid);

			// if null, may have been identified by another thread
			if (secondaryIncomingState == null) {
				return;
			}

			if (!secondaryIncomingState.takeover) {
				// already identified by another thread
				return;
			}

			// if configured for secure connection
			boolean https;
			if (driverConfig.getSecondaryTakeoverUseHTTPS() == null) {
				https = true;
			} else {
				https = driverConfig.getSecondaryTakeoverUseHTTPS().booleanValue();
			}

			// if configured to verify certificate
			boolean validateCert;
			if (!https) {
				// not applicable
				validateCert = false;
			} else if (driverConfig.getSecondaryTakeoverValidateCert() == null) {
				// not configured, use default
				if (logger.isDebugEnabled()) {
					logger.debug(secondaryIncomingState.logPrefix + "driverConfig.getSecondaryTakeoverValidateCert() == null; using default=false");
				}
				validateCert = false;
			} else {
				// configured, so use value
				if (logger.isDebugEnabled()) {
					logger.debug(secondaryIncomingState.logPrefix + "Using driverConfig.getSecondaryTakeoverValidateCert().booleanValue()=" + driverConfig.getSecondaryTakeoverValidateCert());
				}
				validateCert = driverConfig.getSecondaryTakeoverValidateCert();
			}

			if (https) {
				if (logger.isDebugEnabled()) {
					logger.debug(secondaryIncomingState.logPrefix + "validateCert is " + validateCert);
				}
			} else {
				if (logger.isDebugEnabled()) {
					logger.debug(secondaryIncomingState.logPrefix + "https is " + https);
				}
			}

			int port;

			if (secondaryIncomingState.getPort() != null) {
				port = secondaryIncomingState.getPort().intValue();
			} else {
				if (https) {
					port = 443;
				} else {
					port = 80;
				}
			}

			String address = secondaryIncomingState.getAddress();

			if (NullSafe.isNullOrBlank(address)) {
				if (logger.isDebugEnabled()) {
					logger.debug(secondaryIncomingState.logPrefix + "SecondaryIncomingStateTakeoverRunnable.run: no address, skipping");
				}
				return;
			} else if (logger.isDebugEnabled()) {
				logger.debug(secondaryIncomingState.logPrefix + "SecondaryIncomingStateTakeoverRunnable.run: " + address + ":" + port + " https=" + https);
			}

			// default to rescheduling the takeover attempt
			boolean reschedule = true;

			try {
				do {
					// if secondary state or driver stopping
					if (secondaryIncomingState.stopping || stopping) {
						logger.info(secondaryIncomingState.logPrefix + "SecondaryIncomingStateTakeoverRunnable.run: stopping=true, returning");
						return;
					}

					// already fully connected
					if (getControllerState(controllerUnid) != null) {
						if (logger.isDebugEnabled()) {
							logger.debug(secondaryIncomingState.logPrefix + "already fully connected, not rescheduling");
						}

						// already associated with driver, is fully accessible for read/write
						return;
					}

					// we determine the appropriate IP Address to connect on
					InetAddress secondaryIncomingConnectionAddress = LocalAddressFinder.getBestLocalAddress(address, driverConfig.getSecondaryConnectToAddress());

					// configured secondary address
					String secondaryConnectToAddress_Secondary = driverConfig.getSecondaryConnectToAddress_Secondary();

					String username = "primary";

					String password = "PLACEHOLDER_PASSWORD";

					// Niagara variant serves the API under a base path
					String takeoverBasePath;
					if (secondaryIncomingState.getDevMod() == DevMod.IO_CONTROLLER_Z9_SPCORE_NIAGARA) {
						takeoverBasePath = "z9open";
					} else {
						takeoverBasePath = null;
					}

					HttpClient httpClient = createHttpClient(https, validateCert, port);

					// no sessionToken yet
					JsonApi_SpCore api = new JsonApi_SpCore(address, port, https, null, null, takeoverBasePath);

					// bind the client
					api.bind(httpClient);

					boolean authenticated = false;
					String sessionToken = null;

					String timeZone;
					boolean ignoreDaylightSavings;
					boolean supportsIgnoreDaylightSavings;
					Long controllerDateTimeMillis;

					String authenticateUrl = null;
					String authenticateResponseRaw = null;

					// we now need to obtain the sessionToken
					try {
						Map<String, String> params = new HashMap<>();
						params.put("username", "primary");
						params.put("password", "PLACEHOLDER_PASSWORD");

						params.put("apiClientType", "" + ApiClientType.API.ordinal());

						authenticateUrl = api.buildUrl("authenticate", params);

						authenticateResponseRaw = api.invoke(authenticateUrl);

						JSONObject authenticationResult = new JSONObject(authenticateResponseRaw);
						if (logger.isDebugEnabled()) {
							logger.debug(secondaryIncomingState.logPrefix + "result of authenticate: " + authenticationResult);
						}

						// do not accept empty or null response as authenticated
						authenticated = authenticationResult.getBoolean("authenticated");
						if (!authenticated) {
							throw new Exception("not authenticated");
						}

						// controller provides sessionToken
						sessionToken = authenticationResult.getString("sessionToken");
						if (sessionToken == null) {
							throw new Exception("no sessionToken");
						}

						if (logger.isDebugEnabled()) {
							logger.debug(secondaryIncomingState.logPrefix + "authenticated, sessionToken: " + "********");
						}

						timeZone = authenticationResult.getString("timeZone");
						if (logger.isDebugEnabled()) {
							logger.debug(secondaryIncomingState.logPrefix + "authenticated, timeZone: " + timeZone);
						}

						if (authenticationResult.has("ignoreDaylightSavings")) {
							ignoreDaylightSavings = authenticationResult.getBoolean("ignoreDaylightSavings");
							supportsIgnoreDaylightSavings = true;
						} else {
							ignoreDaylightSavings = false;
							supportsIgnoreDaylightSavings = false;
						}

						String dateTime = authenticationResult.getString("dateTime");
						controllerDateTimeMillis = Dates.parseIsoDateTime(dateTime).getTime();
						if (logger.isDebugEnabled()) {
							logger.debug(secondaryIncomingState.logPrefix + "authenticated, timeZone=" + timeZone + " dateTime=" + dateTime);
						}

						// for controller; avoid requiring sessionToken for each request
						Map<String, String> additionalHeaderProperties = new HashMap<>();
						additionalHeaderProperties.put("sessionToken", sessionToken);
						sessionToken = null;
						api.getAdditionalHeaderProperties().putAll(additionalHeaderProperties);

						if (secondaryIncomingState.getDevMod() == null) {
							throw new Exception("Cannot takeover secondary controller without DevMod");
						}

						if (secondaryIncomingState.getDevUse() == null) {
							throw new Exception("Cannot takeover secondary controller without DevUse");
						}

						if (!authenticationResult.has("evtDevRef")) {
							throw new Exception("AuthenticationResult missing: evtDevRef");
						}

						JSONObject evtDevRef = authenticationResult.getJSONObject("evtDevRef");

						if (!evtDevRef.has("devMod")) {
							throw new Exception("EvtDevRef missing: devMod");
						}

						int devModOrdinal = evtDevRef.getInt("devMod");

						// if the controller does not report the expected DevMod
						if (devModOrdinal != secondaryIncomingState.getDevMod().ordinal()) {
							throw new Exception("Expected DevMod: " + secondaryIncomingState.getDevMod().ordinal() + " received: " + devModOrdinal);
						}

						if (!evtDevRef.has("devUse")) {
							throw new Exception("EvtDevRef missing: devUse");
						}
						int devUseOrdinal = evtDevRef.getInt("devUse");

						if (devUseOrdinal != DevUse.IO_CONTROLLER_SECONDARY.ordinal()) {
							throw new Exception("Expected DevUse: " + DevUse.IO_CONTROLLER_SECONDARY.ordinal() + " received: " + devUseOrdinal);
						}
					} catch (Exception e) {

						String urlStr;
						if (authenticateUrl != null) {
							urlStr = HTTP.censorUrl(authenticateUrl);
						} else {
							urlStr = "<url not built>";
						}

						String responseStr;
						if (authenticateResponseRaw != null) {
							responseStr = "; response[" + authenticateResponseRaw.length() + " chars]: " + Strings.truncate(authenticateResponseRaw, 500);
						} else {
							responseStr = "";
						}

						String exceptionStr = "" + e;

						boolean logFailureDetailsAtWarn;

						if (!NullSafe.equals(exceptionStr, secondaryIncomingState.lastAuthenticateExceptionStr)) {
							logFailureDetailsAtWarn = true;

							secondaryIncomingState.lastAuthenticateExceptionStr = "" + e;
						} else {
							logFailureDetailsAtWarn = false;
						}

						if (logFailureDetailsAtWarn) {
							logger.warn(secondaryIncomingState.logPrefix + "Failed to authenticate at " + urlStr + ": " + exceptionStr + responseStr);
						} else {
							if (logger.isDebugEnabled()) {
								logger.debug(secondaryIncomingState.logPrefix + "Failed to authenticate at " + urlStr + ": " + exceptionStr + responseStr);
							}
						}

						// we did not authenticate
						break;
					}

					// successfully connected, so if this exception occurs again, we will treat it as a new issue
					secondaryIncomingState.lastAuthenticateExceptionStr = null;

					Map<String, String> sessionTokenParams = new HashMap<>();
					if (sessionToken != null) {
						sessionTokenParams.put("sessionToken", sessionToken);
					}

					if (secondaryIncomingState.stopping || stopping) {
						logger.info(secondaryIncomingState.logPrefix + "SecondaryIncomingStateTakeoverRunnable.run: stopping=true, returning");
						break;
					}

					DbMetadata dbMetadata = new DbMetadata();

					do {
						Map<String, String> params = new HashMap<>();
						if (sessionToken != null) {
							params.put("sessionToken", sessionToken);
						}

						String dbMetadataUrl = api.buildUrl("dbMetadata/list", params);

						JSONObject dbMetadataListResult = api.invoke_ReturnJSONObject(dbMetadataUrl);

						JSONArray instanceList = dbMetadataListResult.getJSONArray("instanceList");
						if (instanceList.isEmpty()) {
							// not found
							break;
						}

						JSONObject instance = instanceList.getJSONObject(0);

						if (instance.has("unid")) {
							dbMetadata.setUnid(instance.getInt("unid"));
						}

						if (!instance.has("keyValuePairs")) {
							// has no keyValuePairs
							break;
						}

						JSONArray keyValuePairs = instance.getJSONArray("keyValuePairs");

						for (int j = 0; j < keyValuePairs.length(); j++) {
							JSONObject kvpJson = keyValuePairs.getJSONObject(j);

							KeyValuePair kvp = new KeyValuePair();

							if (kvpJson.has("keyStr")) {
								kvp.setKeyStr(kvpJson.getString("keyStr"));
							}
							if (kvpJson.has("valueStr")) {
								kvp.setValueStr(kvpJson.getString("valueStr"));
							}

							dbMetadata.getKeyValuePairs().add(kvp);
						}
					} while (false);

					for (KeyValuePair kvp : dbMetadata.getKeyValuePairs()) {
						if (logger.isDebugEnabled()) {
							logger.debug(secondaryIncomingState.logPrefix + "DbMetadata: " + kvp.getKeyStr() + "=" + (censorDbMetadata(kvp.getKeyStr()) ? "********" : kvp.getValueStr()));
						}
					}

					Map<String, String> dbMetadataKeyValuePairsAsMap = new HashMap<>();
					for (KeyValuePair kvp : dbMetadata.getKeyValuePairs()) {
						dbMetadataKeyValuePairsAsMap.put(kvp.getKeyStr(), kvp.getValueStr());
					}

					if (secondaryIncomingState.stopping || stopping) {
						logger.info(secondaryIncomingState.logPrefix + "SecondaryIncomingStateTakeoverRunnable.run: stopping=true, returning");
						break;
					}

					do {
						String key = "config.id";
						String configId = dbMetadataKeyValuePairsAsMap.get(key);
						if (configId == null) {
							throw new Exception("missing: " + key);
						}

						String brand = dbMetadataKeyValuePairsAsMap.get(DbMetadataKey.BUILD_BRAND.value);

						if (LicenseFacade.isBlacklisted(brand, configId)) {
							logger.warn(secondaryIncomingState.logPrefix + "onIdentification: blacklisted: " + "brand=" + brand + " configId=" + configId);

							throw new BlacklistLicenseException("Blacklisted: " + configId);
						}

						// if we have not discovered macaddress yet
						if (NullSafe.isNullOrBlank(secondaryIncomingState.getMacAddress())) {
							if (logger.isDebugEnabled()) {
								logger.debug(secondaryIncomingState.logPrefix + "!secondaryIncomingState.controller.has_macaddress(), configId: " + configId);
							}

							secondaryIncomingState.setController(updateMacAddress(secondaryIncomingState.logPrefix, configId, secondaryIncomingState.controllerUnid));
						} else {
							// retrieved macaddress and configId
							if (NullSafe.equals(configId, secondaryIncomingState.getMacAddress())) {
								// the secondary config.id is correct
								if (logger.isDebugEnabled()) {
									logger.debug(secondaryIncomingState.logPrefix + "configId matches secondaryIncomingState.controller.macaddress(): " + configId);
								}
							} else {
								logger.warn(secondaryIncomingState.logPrefix + "configId != secondaryIncomingState.controller.macaddress(), configId=" + configId + " macAddress=" + secondaryIncomingState.getMacAddress());
								throw new Exception("configId != secondaryIncomingState.controller.macaddress()");
							}
						}

						// how controller was flashed
						key = "config.spCoreDevUse";
						String spCoreDevUse = dbMetadataKeyValuePairsAsMap.get(key);
						if (spCoreDevUse == null) {
							throw new Exception("missing: " + key);
						} else if (NullSafe.equals(spCoreDevUse, "" + DevUse.IO_CONTROLLER_SECONDARY)) {
							if (logger.isDebugEnabled()) {
								logger.debug(secondaryIncomingState.logPrefix + "spCoreDevUse matches " + DevUse.IO_CONTROLLER_SECONDARY);
							}
						} else if (NullSafe.equals(spCoreDevUse, "IO_CONTROLLER_SLAVE")) {
							// legacy name, accepted as well
							if (logger.isDebugEnabled()) {
								logger.debug(secondaryIncomingState.logPrefix + "spCoreDevUse matches " + DevUse.IO_CONTROLLER_SECONDARY);
							}
						} else {
							throw new Exception("spCoreDevUse != " + DevUse.IO_CONTROLLER_SECONDARY + ": " + spCoreDevUse);
						}

						break;
					} while (false);

					// if secondary should have password
					if (secondaryIncomingState.syncConfig != null && secondaryIncomingState.syncConfig.autoSetPassword) {
						// if the secondary does not have a password set
						if (NullSafe.isNullOrBlank(secondaryIncomingState.getPassword())) {
							logger.info(secondaryIncomingState.logPrefix + "No password, generating one");

							String newPassword = UUID.randomUUID().toString();

							Session session = dbFacade.openSessionNoCache();
							try {
								DbFacade.beginTransactionIfNotActive(session);

								Controller controllerReloaded = (Controller) session.get(Controller.class, secondaryIncomingState.controllerUnid);

								if (controllerReloaded == null) {
									// controller not found, should never happen
									logger.warn(secondaryIncomingState.logPrefix + "SecondaryIncomingStateTakeoverRunnable.run: Controller not found in db, cannot set password: " + secondaryIncomingState.controllerUnid);
									break;
								}

								ControllerConfig reloadedCc = controllerReloaded.getControllerConfig();

								if (reloadedCc == null) {
									logger.warn(secondaryIncomingState.logPrefix
										+ "SecondaryIncomingStateTakeoverRunnable.run: Controller has no ControllerConfig, skipping config-dependent work: "
										+ new ControllerRef(controllerReloaded));
								} else if (!NullSafe.isNullOrBlank(reloadedCc.getPassword())) {
									// already set
									logger.warn(secondaryIncomingState.logPrefix + "Password already set for " + new ControllerRef(controllerReloaded) + " to " + "********");
								} else {
									fullyLoad(controllerReloaded);

									reloadedCc.setPassword(newPassword);

									if (logger.isDebugEnabled()) {
										logger.debug(secondaryIncomingState.logPrefix + "SecondaryIncomingStateTakeoverRunnable.run: updating password to random: " + "********");
									}

									controllerReloaded.setVersion(controllerReloaded.getVersion() == null ? 0 : controllerReloaded.getVersion().intValue() + 1);

									session.update(controllerReloaded);

									DbFacade.flushAndCommit(session);
								}

								secondaryIncomingState.setController(controllerReloaded);
							} finally {
								dbFacade.closeSession(session);
							}
						}
					}

					boolean alreadySet = false;

					String key = "config.hostAddress";
					String value = secondaryIncomingConnectionAddress.getHostAddress();
					if (!DbFacade.addToOrUpdateDbMetadata(key, value, dbMetadataKeyValuePairsAsMap, dbMetadata, secondaryIncomingState.logPrefix)) {
						alreadySet = true;
					}

					// configuration in driver
					if (!NullSafe.isNullOrBlank(secondaryConnectToAddress_Secondary)) {
						key = "config.hostAddress_Secondary";
						value = secondaryConnectToAddress_Secondary;
						if (!DbFacade.addToOrUpdateDbMetadata(key, value, dbMetadataKeyValuePairsAsMap, dbMetadata, secondaryIncomingState.logPrefix)) {
							alreadySet = true;
						}
					}

					key = DbMetadataKey.SETUP_WIZARD_RUN.value;
					value = "true";
					DbFacade.addToOrUpdateDbMetadata(key, value, dbMetadataKeyValuePairsAsMap, dbMetadata, secondaryIncomingState.logPrefix);

					if (!NullSafe.isNullOrBlank(secondaryIncomingState.getPassword())) {
						key = "config.hostDriverIncomingPassword";
						value = secondaryIncomingState.getPassword();

						DbFacade.addToOrUpdateDbMetadata(key, value, dbMetadataKeyValuePairsAsMap, dbMetadata, secondaryIncomingState.logPrefix);
						logger.info(secondaryIncomingState.logPrefix + "SecondaryIncomingStateTakeoverRunnable.run: updating hostDriverIncomingPassword to: " + "********");

						key = "config.hostDriverOutgoingPassword";
						value = secondaryIncomingState.getPassword();

						DbFacade.addToOrUpdateDbMetadata(key, value, dbMetadataKeyValuePairsAsMap, dbMetadata, secondaryIncomingState.logPrefix);
						logger.info(secondaryIncomingState.logPrefix + "SecondaryIncomingStateTakeoverRunnable.run: updating hostDriverOutgoingPassword to: " + "********");
					}

					String targetTimeZone;
					boolean targetIgnoreDaylightSavings;
					boolean timeZoneMatchesTarget;
					if (secondaryIncomingState.syncConfig.setTimeZone) {
						// identify target timezone

						if (!NullSafe.isNullOrBlank(secondaryIncomingState.getTimeZone())) {
							if (supportsIgnoreDaylightSavings) {
								targetTimeZone = secondaryIncomingState.getTimeZone();
								targetIgnoreDaylightSavings = NullSafe.equals(secondaryIncomingState.getIgnoreDaylightSavings(), Boolean.TRUE);
							} else {
								// simulate ignoreDaylightSavings by changing the time zone id
								targetTimeZone = TimeZones.getEffectiveTimeZone(secondaryIncomingState.getTimeZone(), NullSafe.equals(secondaryIncomingState.getIgnoreDaylightSavings(), Boolean.TRUE));
								targetIgnoreDaylightSavings = false;
							}
						} else {
							// use this server's timezone
							targetTimeZone = getLocalTimeZoneId();
							targetIgnoreDaylightSavings = false;
						}

						targetTimeZone = SpCoreDriverHelper.mapTimeZoneIdToControllerPreferred(targetTimeZone);

						// if controller is set to expected time zone
						timeZoneMatchesTarget = NullSafe.equals(timeZone, targetTimeZone) && ignoreDaylightSavings == targetIgnoreDaylightSavings;

						if (!timeZoneMatchesTarget) {
							logger.info(secondaryIncomingState.logPrefix + "SecondaryIncomingStateTakeoverRunnable.run: target and secondary controller time zone differ: secondaryTimeZone=" + timeZone + " (ignoreDaylightSavings=" + ignoreDaylightSavings + ")" + "  targetTimeZone=" + targetTimeZone + " (ignoreDaylightSavings=" + targetIgnoreDaylightSavings + ")");
						} else if (logger.isDebugEnabled()) {
							logger.debug(secondaryIncomingState.logPrefix + "SecondaryIncomingStateTakeoverRunnable.run: target and secondary controller time zone already match: " + targetTimeZone + " (ignoreDaylightSavings=" + targetIgnoreDaylightSavings + ")");
						}
					} else {
						// not configured to set time zone; keep the secondary's

						targetTimeZone = timeZone;
						targetIgnoreDaylightSavings = ignoreDaylightSavings;
						timeZoneMatchesTarget = true;

						if (logger.isDebugEnabled()) {
							logger.debug(secondaryIncomingState.logPrefix + "Not configured to set time zone: " + "secondaryTimeZone=" + timeZone + " (ignoreDaylightSavings=" + ignoreDaylightSavings + ")");
						}
					}

					// absolute difference in milliseconds between controller and this server
					long primaryDateTimeMillis = System.currentTimeMillis();
					long diffDateTimeAbsMillis;
					if (controllerDateTimeMillis > primaryDateTimeMillis) {
						diffDateTimeAbsMillis = controllerDateTimeMillis - primaryDateTimeMillis;
					} else {
						diffDateTimeAbsMillis = primaryDateTimeMillis - controllerDateTimeMillis;
					}

					// one minute margin
					boolean timeMillisMatchPrimary = diffDateTimeAbsMillis <= 1 * 60 * 1000;

					boolean alreadySecondaryForThisPrimary = alreadySet && timeZoneMatchesTarget;

					if (alreadySecondaryForThisPrimary) {
						if (logger.isDebugEnabled()) {
							logger.debug(secondaryIncomingState.logPrefix + "alreadySecondaryForThisPrimary=true, not updating");
						}

						// nothing to reconfigure; end the session
						api.invoke(api.buildUrl("terminate", sessionTokenParams));

						break;
					}

					// we want it to start using this secondary
					logger.info(secondaryIncomingState.logPrefix + "alreadySecondaryForThisPrimary=false, updating");

					try {
						if (logger.isDebugEnabled()) {
							logger.debug(logPrefix + "Requesting identity certificate");
						}
						byte[] bytes = api.invoke_ReturnBytes(api.buildUrl("keys/identity/download/cert.crt", sessionTokenParams));
						if (bytes == null || bytes.length == 0) {
							throw new Exception("No bytes received from download request");
						}
						String bytesAsString = new String(bytes, StandardCharsets.US_ASCII);
						if (!bytesAsString.contains("-----BEGIN CERTIFICATE-----")) {
							logger.warn(logPrefix + "identity certificate bytes as string:\n" + bytesAsString);
							throw new Exception("identity certificate not valid");
						}
					} catch (Exception e) {
						logger.warn(logPrefix + "unable to obtain identity certificate from secondary: " + e);
					}

					if (crtFile == null) {
						logger.warn(secondaryIncomingState.logPrefix + "no .crt file, not sending to secondary.");
					} else if (!crtFile.exists()) {
						logger.warn(secondaryIncomingState.logPrefix + ".crt file " + crtFile.getPath() + "does not exist, not sending to secondary.");
					} else {

						try {
							String crtContents = Streams.readAllFromFileToString(crtFile, "US-ASCII");

							MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

							ByteArrayBody fileBody = new ByteArrayBody(crtContents.getBytes(), "application/x-x509-ca-cert", "cert.crt");

							entity.addPart("file", fileBody);

							logger.info(secondaryIncomingState.logPrefix + "Sending .crt file");
							api.postEntity_ReturnJSONObject(api.buildUrl("keys/spcore_upstream/upload", sessionTokenParams), entity);

							// update dbMetadata
							DbFacade.addToOrUpdateDbMetadata("config.hostDriverValidateCert", "true", dbMetadataKeyValuePairsAsMap, dbMetadata, secondaryIncomingState.logPrefix);
						} catch (Exception e) {
							logger.warn(secondaryIncomingState.logPrefix + "unable to send .crt file to secondary: " + e, e);
						}
					}

					Map<String, String> params = new HashMap<>();
					if (sessionToken != null) {
						params.put("sessionToken", sessionToken);
					}

					int index = 0;
					for (KeyValuePair kvp : dbMetadata.getKeyValuePairs()) {
						params.put("keyValuePairs[" + index + "].keyStr", kvp.getKeyStr());
						params.put("keyValuePairs[" + index + "].valueStr", kvp.getValueStr());

						index++;
					}

					api.invoke_ReturnJSONObject(api.buildUrl("dbMetadata/update/" + dbMetadata.getUnid(), params));

					// validate config
					api.invoke_ReturnJSONObject(api.buildUrl("dbMetadata/list", sessionTokenParams));

					// set time zone and/or time if needed
					if (secondaryIncomingState.syncConfig.setTimeZone && !timeZoneMatchesTarget
							|| secondaryIncomingState.syncConfig.setTime && !timeMillisMatchPrimary) {
						DateTime localDateTime = new DateTime();

						logger.info(secondaryIncomingState.logPrefix + "SecondaryIncomingStateTakeoverRunnable.run: setting timeZone=" + targetTimeZone + " ignoreDaylightSavings=" + targetIgnoreDaylightSavings + " localDateTime=" + localDateTime);

						params = new HashMap<>();
						if (sessionToken != null) {
							params.put("sessionToken", sessionToken);
						}

						if (secondaryIncomingState.syncConfig.setTimeZone) {
							params.put("timeZone", targetTimeZone);

							// if secondary controller supports
							if (supportsIgnoreDaylightSavings) {
								params.put("ignoreDaylightSavings", targetIgnoreDaylightSavings ? "true" : "false");
							}
						}

						if (secondaryIncomingState.syncConfig.setTime) {
							params.put("dateTime_year", "" + localDateTime.getYear());
							params.put("dateTime_month", "" + localDateTime.getMonthOfYear());
							params.put("dateTime_day", "" + localDateTime.getDayOfMonth());
							params.put("dateTime_hour", "" + localDateTime.getHourOfDay());
							params.put("dateTime_minute", "" + localDateTime.getMinuteOfHour());
							params.put("dateTime_second", "" + localDateTime.getSecondOfMinute());
						}

						// restart is performed separately below
						params.put("restart", "0");

						api.invoke_ReturnJSONObject(api.buildUrl("time/update", params));
					}

					String bootIdBefore = api.invoke(api.buildUrl("bootId", sessionTokenParams));

					if (logger.isDebugEnabled()) {
						logger.debug(secondaryIncomingState.logPrefix + "bootIdBefore: " + bootIdBefore);
					}

					// sending license with restart=false; controller restarts by itself when needed
					boolean licenseUploadTriggeredRestart = false;
					List<SerializableDevLicense> devLicenses = secondaryIncomingState.getDevLicenses();
					if (devLicenses != null && !devLicenses.isEmpty()) {
						logger.info(secondaryIncomingState.logPrefix + "Sending licenses: " + devLicenses.size());

						for (SerializableDevLicense devLicense : devLicenses) {
							try {
								byte[] licenseBytes = devLicense.getRawLicenseBytes();
								String filename = licenseStringToFilename(licenseBytes);

								if (licenseUploadTriggeredRestart) {
									logger.warn(secondaryIncomingState.logPrefix + "Previous license upload triggered restart, Not sending license, filename=" + filename + " contents=" + new String(licenseBytes));
									continue;
								}

								if (logger.isDebugEnabled()) {
									logger.debug(secondaryIncomingState.logPrefix + "Sending license, filename=" + filename + " contents=" + new String(licenseBytes));
								}

								MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

								ByteArrayBody fileBody = new ByteArrayBody(licenseBytes, "application/binary", filename);

								entity.addPart("file", fileBody);

								params = new HashMap<>();
								params.putAll(sessionTokenParams);

								params.put("restart", "false");

								JSONObject licenseUploadResult = api.postEntity_ReturnJSONObject(api.buildUrl("license/upload", params), entity);

								if (logger.isDebugEnabled()) {
									logger.debug(secondaryIncomingState.logPrefix + "result of license upload: " + licenseUploadResult);
								}

								boolean restarting = licenseUploadResult.getBoolean("restarting");

								logger.info(secondaryIncomingState.logPrefix + "After sending license, restarting=" + restarting);

								// if license upload triggers restart, do not send any further licenses
								if (restarting) {
									licenseUploadTriggeredRestart = true;
								}
							} catch (Exception e) {
								logger.warn(secondaryIncomingState.logPrefix + "unable to send license to secondary: " + e, e);
							}
						}
					}

					if (licenseUploadTriggeredRestart) {
						logger.info(secondaryIncomingState.logPrefix + "Not performing explicit restart, because license upload triggered it");
					} else {
						logger.info(secondaryIncomingState.logPrefix + "Performing explicit restart");

						api.invoke(api.buildUrl("restart", sessionTokenParams));
					}

					logger.info(secondaryIncomingState.logPrefix + "Waiting for bootId to change from: " + bootIdBefore);

					// 30 seconds
					int attempts = 30;

					boolean changed = false;

					for (int i = 0; i < attempts; i++) {
						// if driver stopping
						if (secondaryIncomingState.stopping || stopping) {
							logger.info(secondaryIncomingState.logPrefix + "SecondaryIncomingStateTakeoverRunnable.run: stopping=true, returning");
							return;
						}

						Thread.sleep(1000);

						// if driver stopping
						if (secondaryIncomingState.stopping || stopping) {
							logger.info(secondaryIncomingState.logPrefix + "SecondaryIncomingStateTakeoverRunnable.run: stopping=true, returning");
							return;
						}

						try {
							String bootIdAfter = api.invoke(api.buildUrl("bootId", sessionTokenParams));

							if (logger.isDebugEnabled()) {
								logger.debug(secondaryIncomingState.logPrefix + "bootIdAfter: " + bootIdAfter);
							}

							if (NullSafe.equals(bootIdAfter, bootIdBefore)) {
								// keep waiting
								continue;
							} else {
								changed = true;
								logger.info(secondaryIncomingState.logPrefix + "bootId changed from " + bootIdBefore + " -> " + bootIdAfter);
								break;
							}
						} catch (Exception e) {
							// wait for startup; not an error here
							logger.info(secondaryIncomingState.logPrefix + e);
						}
					}

					if (!changed) {
						throw new Exception("Timeout waiting for bootId to change");
					}

					logger.info(secondaryIncomingState.logPrefix + "Takeover complete.");
				} while (false);
			} catch (IOException e) {
				logger.warn(secondaryIncomingState.logPrefix + "SecondaryIncomingStateTakeoverRunnable.run: IOException: " + e);

			} catch (Exception e) {
				logger.warn(secondaryIncomingState.logPrefix + "SecondaryIncomingStateTakeoverRunnable.run: Exception: " + e, e);

			} finally {

				if (logger.isDebugEnabled()) {
					logger.debug(secondaryIncomingState.logPrefix + "SecondaryIncomingStateTakeoverRunnable.run: " + address + ":" + port + ": complete, reschedule=" + reschedule);
				}

				if (stopping || stopping) {
					return;
				}

				if (reschedule) {
					if (secondaryIncomingState.takeover) {
						if (NullSafe.equals(driverConfig.getNoTakeover(), Boolean.TRUE)) {
							logger.warn(secondaryIncomingState.logPrefix + "takeover=true, but driver configured for no takeover, ignoring: " + secondaryIncomingState.evtDevRef);
						} else {
							// so it regularly verifies controllers
							executor_Takeover.schedule(new SecondaryIncomingStateTakeoverRunnable(controllerUnid, logPrefix), 60000, TimeUnit.MILLISECONDS);
						}
					}

					if (logger.isDebugEnabled()) {
						logger.debug(secondaryIncomingState.logPrefix + "SecondaryIncomingStateTakeoverRunnable.run: " + address + ":" + port + ": complete, rescheduled.");
					}
				}
			}
		}
	}
}
