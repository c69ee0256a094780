package z9.drivers.spcore;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.Session;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import z9.config.SpCoreDriverConfig;
import z9.db.DbFacade;
import z9.db.SessionHolder;
import z9.drivers.DriverBase;
import z9.drivers.spcore.om.SpCoreControllerDevModConfig;
import z9.drivers.spcore.om.SpCoreTimeSyncConfig;
import z9.meta.ObjectModel;
import z9.obfuscation.Obfuscate;
import z9.om.cred.Cred;
import z9.om.dev.DevModConfig;
import z9.om.dev.DevModConfigType;
import z9.om.dev.types.Controller;
import z9.om.evt.EvtCredRef;
import z9.spcore.proto.SpCoreProto;
import z9.spcore.proto.SpCoreProtoAuto;
import z9.spcore.proto.SpCoreProtoData;
import z9.util.Logging;
import z9.util.NullSafe;
import z9.util.TimeZones;

@Obfuscate
public class SpCoreDriver extends DriverBase {
    private static final Logger logger = LogManager.getLogger("z9.drivers.spcore.Z9OpenDriver");

    /**
     * Compares the controller's reported clock, zone and NTP settings with the configured targets.
     * If any enabled setting differs, it queues one SET_TIME_REQ.
     */
    private void onGetTimeResp(
            @NonNull ControllerState controllerState, @NonNull SpCoreProto.SpCoreMessage in,
            @CheckForNull Long messageMillis, @NonNull SessionHolder sessionHolder
    ) {
        final SpCoreProtoData.DateTimeConfig dateTimeConfig = in.getDateTimeConfig();

        if (logger.isDebugEnabled()) {
            logger.debug(controllerState.logPrefix + "onGetTimeResp: dateTime=" +
                    dateTimeConfig.getDateTime().getMillis() +
                    " timeZone=" + dateTimeConfig.getTimeZone() +
                    " ignoreDaylightSavings=" + dateTimeConfig.getIgnoreDaylightSavings());
        }

        final long controllerMillis = dateTimeConfig.getDateTime().getMillis();
        long diff;
        boolean timeMillisMatchMaster;

        // Without a message timestamp, the node's current clock is used as the reference.
        if (messageMillis == null) {
            messageMillis = Long.valueOf(System.currentTimeMillis());
        }
        // The drift is taken as an absolute value, so a controller clock that is ahead or behind
        // is treated the same. For example, Node=1,000,000 and Controller=1,045,000 give
        // diff=45,000, which is within 60,000, so the times count as matching.
        if (messageMillis.longValue() >= controllerMillis) {
            diff = messageMillis.longValue() - controllerMillis;
        } else {
            diff = controllerMillis - messageMillis.longValue();
        }
        // Up to one minute of drift counts as a match
        timeMillisMatchMaster = diff <= 60000L;

        if (diff == 0) {
            logger.debug(controllerState.logPrefix + "Node time and Controller time match exactly: " + messageMillis.longValue());
        } else if (timeMillisMatchMaster) {
            logger.debug(controllerState.logPrefix + "Node time and Controller time differ by (<=" + Logging.formatMillisDuration(60000L) + "): " + diff + "; Node=" + messageMillis.longValue() + " Controller=" + controllerMillis);
        } else {
            logger.warn(controllerState.logPrefix + "Node time and Controller time differ by " + Logging.formatMillisDuration(diff) + "; Node=" + messageMillis.longValue() + " Controller=" + controllerMillis);
        }

        if (controllerState.syncConfig.setTimeZone || controllerState.syncConfig.setTime || controllerState.syncConfig.setNTP) {
            Controller controller;
            // The session is closed before the controller is used below. fullyLoad runs while the
            // session is still open.
            Session session = dbFacade.openSessionNoCache();

            try {
                controller = findController(
                        session,
                        controllerState.identification, controllerState.outgoing,
                        controllerState.outgoing && controllerState.controllerUnid != null ? controllerState.controllerUnid : null,
                        false
                );
                fullyLoad(controller);
            } finally {
                dbFacade.closeSession(session);
            }

            // With no controller, nothing is sent, even when the node and controller differ.
            if (controller == null) {
                logger.error(controllerState.logPrefix + "Unable to get Controller from ControllerState to determine timezone");
            } else {
                final boolean timeZoneMatchesTarget;
                final String secondaryTimeZone;
                String targetTimeZone;
                // An absent field and an explicit false both count as not ignoring daylight
                // savings.
                final boolean secondaryIgnoreDaylightSavings = NullSafe.equals(dateTimeConfig.getIgnoreDaylightSavings(), Boolean.TRUE);
                final boolean targetIgnoreDaylightSavings;
                // Whether the controller includes this field is used as its capability flag. It is
                // separate from the field's value.
                final boolean secondarySupportsIgnoreDaylightSavings = dateTimeConfig.getIgnoreDaylightSavingsPresenceCase() == SpCoreProtoData.DateTimeConfig.IgnoreDaylightSavingsPresenceCase.IGNOREDAYLIGHTSAVINGS;

                // NTP counts as on only when the field is present and true.
                final boolean secondaryNTP = dateTimeConfig.getNtpPresenceCase() == SpCoreProtoData.DateTimeConfig.NtpPresenceCase.NTP &&
                       NullSafe.equals(dateTimeConfig.getNtp(), Boolean.TRUE);
                final boolean ntpMatchesTarget;
                boolean targetNTP;

                boolean ntpServersMatchesTarget;

                SpCoreTimeSyncConfig timeSyncConfig = null;


                secondaryTimeZone = dateTimeConfig.getTimeZone();

                if (controllerState.syncConfig.setTimeZone) {
                    String resolvedTimeZone = DbFacade.getTimeZone(controller, null);
                    // A blank or missing configured zone falls back to the node's local zone id,
                    // with daylight savings not ignored.
                    if (NullSafe.isNullOrBlank(resolvedTimeZone)) {
                        targetTimeZone = getLocalTimeZoneId();
                        targetIgnoreDaylightSavings = false;
                    } else {
                        if (secondarySupportsIgnoreDaylightSavings) {
                            targetTimeZone = resolvedTimeZone;
                            targetIgnoreDaylightSavings = NullSafe.equals(controller.getIgnoreDaylightSavings(), Boolean.TRUE);
                        } else {
                            // The controller cannot take the flag, so the effective zone id is
                            // sent instead and the flag stays false. This makes the comparison at
                            // line 124 line up with what the controller reports.
                            targetTimeZone = TimeZones.getEffectiveTimeZone(resolvedTimeZone, NullSafe.equals(controller.getIgnoreDaylightSavings(), Boolean.TRUE));
                            targetIgnoreDaylightSavings = false;
                        }
                    }
                    // Mapping runs after both branches and before the comparison, so the match
                    // test uses the controller's preferred id form.
                    targetTimeZone = SpCoreDriverHelper.mapTimeZoneIdToControllerPreferred(targetTimeZone);
                    timeZoneMatchesTarget =
                            NullSafe.equals(secondaryTimeZone, targetTimeZone) &&
                            secondaryIgnoreDaylightSavings == targetIgnoreDaylightSavings;
                    if (!timeZoneMatchesTarget) {
                        if (logger.isDebugEnabled()) {
                            logger.debug(controllerState.logPrefix + "Node timezone and controller time zone differ: secondaryTimeZone="+ secondaryTimeZone + " (ignoreDaylightSavings="+ secondaryIgnoreDaylightSavings + ")  targetTimeZone=" + targetTimeZone + " (ignoreDaylightSavings=" + targetIgnoreDaylightSavings + ")");
                        }
                    } else {
                        if (logger.isDebugEnabled()) {
                            logger.debug(controllerState.logPrefix + "Node timezone and controller time zone match: " + targetTimeZone + " (ignoreDaylightSavings=" + targetIgnoreDaylightSavings + ")");
                        }
                    }
                } else {
                    targetTimeZone = secondaryTimeZone;
                    targetIgnoreDaylightSavings = secondaryIgnoreDaylightSavings;
                    timeZoneMatchesTarget = true; //Don't want to set time zone, so act like it matches in all the conditionals below

                    if (logger.isDebugEnabled()) {
                        logger.debug(controllerState.logPrefix + "Not configured to set time zone: secondaryTimeZone="+ secondaryTimeZone + " (ignoreDaylightSavings=" + secondaryIgnoreDaylightSavings + ")");
                    }
                }

                if (controllerState.syncConfig.setNTP) {
                    DevModConfig devModConfig;
                    SpCoreControllerDevModConfig spCoreControllerDevModConfig;

                    devModConfig = controller.getDevModConfig();
                    if (devModConfig != null && devModConfig.getType() == DevModConfigType.CONTROLLER_Z9_SPCORE) {
                        spCoreControllerDevModConfig = ObjectModel.proxySafeCast(devModConfig, SpCoreControllerDevModConfig.class);
                    } else {
                        spCoreControllerDevModConfig = null;
                    }
                    if (spCoreControllerDevModConfig == null) {
                        timeSyncConfig = null;
                    } else {
                        timeSyncConfig = spCoreControllerDevModConfig.getTimeSyncConfig();
                    }

                    targetNTP = timeSyncConfig != null && NullSafe.equals(timeSyncConfig.getNtp(), Boolean.TRUE);

                    // NTP that is enabled with no servers is sent as NTP off. This downgrade has
                    // to happen before ntpMatchesTarget is computed, so the controller is compared
                    // against what will actually be sent.
                    if (targetNTP && (timeSyncConfig == null || timeSyncConfig.getNtpServers() == null || timeSyncConfig.getNtpServers().isEmpty())) {
                        logger.warn(controllerState.logPrefix + "NTP is configured true, but no NTP Servers are configured. Treating NTP as false");
                        targetNTP = false;
                    }

                    ntpMatchesTarget = targetNTP == secondaryNTP;

                    if (targetNTP) {
                        if (timeSyncConfig == null || timeSyncConfig.getNtpServers() == null || timeSyncConfig.getNtpServers().isEmpty()) {
                            if (dateTimeConfig.getNtpServersCount() > 0) {
                                ntpServersMatchesTarget = false;
                            } else {
                                ntpServersMatchesTarget = true;
                            }
                        } else {
                            // The comparison depends on order. The same servers in a different
                            // order count as a mismatch and cause a resend.
                            if (dateTimeConfig.getNtpServersCount() == timeSyncConfig.getNtpServers().size()) {
                                ntpServersMatchesTarget = true;
                                for (int idx = 0; idx < dateTimeConfig.getNtpServersCount(); idx++) {
                                    if (!dateTimeConfig.getNtpServers(idx).equals(timeSyncConfig.getNtpServers().get(idx))) {
                                        ntpServersMatchesTarget = false;
                                        break;
                                    }
                                }
                            } else {
                                ntpServersMatchesTarget = false;
                            }
                        }
                        logger.debug(controllerState.logPrefix + "ntpServersMatchesTarget=" + ntpServersMatchesTarget);
                    } else {
                        // With NTP off, the server list is not compared, so stale servers on the
                        // controller do not trigger an update.
                        ntpServersMatchesTarget = true;
                    }

                    logger.debug(controllerState.logPrefix + "targetNTP=" + targetNTP + " secondaryNTP=" + secondaryNTP + " NTPmatches=" + ntpMatchesTarget);
                } else {
                    ntpMatchesTarget = true;
                    targetNTP = false;
                    ntpServersMatchesTarget = true;
                }

                // A single mismatch in any enabled area sends one SET_TIME_REQ. The time zone is
                // always included. When setTimeZone is off, it carries the controller's own
                // reported zone, copied at line 137, so the zone stays unchanged.
                if (
                        (controllerState.syncConfig.setTimeZone && !timeZoneMatchesTarget) ||
                        (controllerState.syncConfig.setTime && !timeMillisMatchMaster) ||
                        (controllerState.syncConfig.setNTP && !ntpMatchesTarget) ||
                        (controllerState.syncConfig.setNTP && !ntpServersMatchesTarget)
                ) {
                    SpCoreProto.SpCoreMessage.Builder out;
                    SpCoreProtoData.DateTimeConfig.Builder outDateTimeConfig;

                    if (logger.isDebugEnabled()) {
                        if (controllerState.syncConfig.setTimeZone && !timeZoneMatchesTarget) {
                            logger.debug(controllerState.logPrefix + "Updating timezone and time on controller: secondaryTimeZone="+ secondaryTimeZone + " (ignoreDaylightSavings="+ secondaryIgnoreDaylightSavings + ")  targetTimeZone=" + targetTimeZone + " (ignoreDaylightSavings=" + targetIgnoreDaylightSavings + ")");
                        }
                        if (controllerState.syncConfig.setNTP) {
                            if (!ntpMatchesTarget) {
                                logger.debug(controllerState.logPrefix + "Updating ntp on controller:targetNTP=" + targetNTP + " secondaryNTP=" + secondaryNTP);
                            }
                            if (!ntpServersMatchesTarget) {
                                // ntpServersMatchesTarget is only false when targetNTP is true.
                                // After line 164, that means timeSyncConfig and its server list
                                // are non-null here.
                                logger.debug(controllerState.logPrefix + "Updating ntp servers on controller:targetNTPServers=" + timeSyncConfig.getNtpServers() + " secondaryNTPServers=" + dateTimeConfig.getNtpServersList());
                            }
                        }
                        // This uses the same condition as line 247, so the log line matches
                        // whether a dateTime is actually added.
                        if (controllerState.syncConfig.setTime && (!controllerState.syncConfig.setNTP || !targetNTP)) {
                            logger.debug(controllerState.logPrefix + "Updating time on controller");
                        }
                    }

                    out = SpCoreProto.SpCoreMessage.newBuilder();

                    out.setType(SpCoreProto.SpCoreMessage.Type.SET_TIME_REQ);

                    outDateTimeConfig = SpCoreProtoData.DateTimeConfig.newBuilder();

                    outDateTimeConfig.setTimeZone(targetTimeZone);
                    // The ignoreDaylightSavings and effectiveTimeZone fields are only sent to
                    // controllers that reported the ignoreDaylightSavings field. For other
                    // controllers, the daylight-savings choice was already folded into the zone id
                    // at line 119.
                    if (secondarySupportsIgnoreDaylightSavings) {
                        outDateTimeConfig.setIgnoreDaylightSavings(targetIgnoreDaylightSavings);
                        outDateTimeConfig.setEffectiveTimeZone(TimeZones.getEffectiveTimeZone(outDateTimeConfig.getTimeZone(), NullSafe.equals(outDateTimeConfig.getIgnoreDaylightSavings(), Boolean.TRUE)));
                    }

                    // The ntp field is only written when NTP sync is enabled. Servers are only
                    // added when NTP is on.
                    if (controllerState.syncConfig.setNTP) {
                        outDateTimeConfig.setNtp(targetNTP);
                        if (targetNTP && timeSyncConfig != null && timeSyncConfig.getNtpServers() != null && !timeSyncConfig.getNtpServers().isEmpty()) {
                            outDateTimeConfig.addAllNtpServers(timeSyncConfig.getNtpServers());
                        }
                    }
                    // The clock is only pushed when NTP is not driving it. The value is the node's
                    // current UTC time at send time, not messageMillis.
                    if ((!controllerState.syncConfig.setNTP || !targetNTP) && controllerState.syncConfig.setTime) {
                        outDateTimeConfig.setDateTime(SpCoreProtoAuto.toDateTimeData(new DateTime(DateTimeZone.UTC)));
                    }
                    out.setDateTimeConfig(outDateTimeConfig);

                    // The message is queued and the runnable is scheduled under the
                    // controllerState lock, so other code that synchronizes on it sees both steps
                    // together.
                    synchronized(controllerState) {
                        controllerState.outgoingMessages.add(out);
                        scheduleNextControllerStateRunnable_Unconditionally(controllerState, "onGetTimeResp");
                    }
                }
            }
        }
    }

    /**
     * The reply is only logged. No state changes when the controller acknowledges a set-time
     * request.
     */
    private void onSetTimeResp(
            @NonNull ControllerState controllerState, @NonNull SpCoreProto.SpCoreMessage in,
            @CheckForNull Long messageMillis, @NonNull SessionHolder sessionHolder
    ) {
        if (logger.isDebugEnabled()) {
            logger.debug(controllerState.logPrefix + "onSetTimeResp");
        }
    }

    /**
     * A null setting counts as true. Otherwise the configured value is returned as is.
     */
    static boolean evtNeedsDbEnrichment(@NonNull SpCoreDriverConfig driverConfig) {
        return driverConfig.getNoDownloadPII() == null ? true : driverConfig.getNoDownloadPII();
    }

    private Cred resolveCredByCredNum(
            @NonNull Session session, @NonNull ControllerState controllerState,
            @NonNull EvtCredRef evtCredRef
    ) {
        final Integer accountUnid;
        // With no account reference, accountUnid is passed as null.
        accountUnid = controllerState.evtAccountRef != null ? controllerState.evtAccountRef.getUnid() : null;
        return dbFacade.resolveCredByCredNum(
                session, evtCredRef.getCredNum(), evtCredRef.getFacilityCode(),
                accountUnid, controllerState.logPrefix + "onEvt: "
        );
    }
}
