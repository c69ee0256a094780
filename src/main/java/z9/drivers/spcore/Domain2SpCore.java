/*
 * Translates platform domain objects to and from SP-Core protobuf messages for one controller
 * connection. Downloads go through addToDbChange into per-type builders such as toDev and toCred.
 * These check sync types and enum ordinals against the controller's announced capabilities and
 * write references through visible, which consults the object filter. Uploads go through
 * fromProtobufObj and update, which copy only differing values and map the controller's unids to
 * local objects through an ObjRefResolver. Events, state records, host-grant sequences, login
 * results and device actions have their own converters, and preserveDownloadedRefUnids must follow
 * fromEvt when it is used. The volatile driver config is the only mutable state.
 */
package z9.drivers.spcore;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigInteger;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.ToIntFunction;

import org.apache.logging.log4j.Logger;
import org.hibernate.Hibernate;
import org.hibernate.Session;
import org.joda.time.DateTime;

import com.google.protobuf.ByteString;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;

import z9.config.SpCoreDriverConfig;
import z9.daemon.Z9DaemonGlobals;
import z9.db.DbFacade;
import z9.db.EvtBuilder;
import z9.drivers.SkipDomainObjectException;
import z9.drivers.UnconvertableDomainObjectException;
import z9.drivers.access.AccessDeniedReason;
import z9.drivers.access.SerializableDoorAccessTransactionSequence;
import z9.drivers.spcore.om.DefaultControllerConfig;
import z9.drivers.spcore.om.SpCoreControllerDevModConfig;
import z9.meta.intermediate.ObjRef;
import z9.meta.intermediate.ObjRefResolver;
import z9.meta.intermediate.UnresolvableObjRefException;
import z9.om.IntUnique;
import z9.om.Taggable;
import z9.om.api.AuthenticateResult;
import z9.om.api.DevDiscoveryParams;
import z9.om.api.DevDiscoveryResult;
import z9.om.cred.Cred;
import z9.om.cred.CredPhoto;
import z9.om.cred.CredPresentation;
import z9.om.cred.CredSignature;
import z9.om.cred.CredTemplate;
import z9.om.cred.UserWithEncryptedPass;
import z9.om.cred.priv.Priv;
import z9.om.cred.priv.PrivBinding;
import z9.om.cred.priv.app.permissions.Permission;
import z9.om.cred.state.ControlledAreaStateRecord;
import z9.om.cred.state.CredHolderStateRecord;
import z9.om.cred.state.CredStateRecord;
import z9.om.credholder.CredHolder;
import z9.om.credholder.CredHolderPhoto;
import z9.om.credholder.CredHolderSignature;
import z9.om.dev.Dev;
import z9.om.dev.DevMod;
import z9.om.dev.DevType;
import z9.om.dev.DevUse;
import z9.om.dev.actions.DevActionParams;
import z9.om.dev.actions.DevActionType;
import z9.om.dev.actions.RestoreBackupDevActionParams;
import z9.om.dev.state.ActivityState;
import z9.om.dev.state.CommState;
import z9.om.dev.state.DevAspect;
import z9.om.dev.state.DevAspectState;
import z9.om.dev.state.DevStateRecord;
import z9.om.dev.types.Controller;
import z9.om.directive.DirectiveEvaluation;
import z9.om.evt.Evt;
import z9.om.evt.EvtCode;
import z9.om.evt.EvtCredHolderRef;
import z9.om.evt.EvtCredRef;
import z9.om.evt.EvtDevRef;
import z9.om.loc.Loc;
import z9.om.policy.DevAspectStatePolicyAssertion;
import z9.om.sync.SyncObjSubType;
import z9.om.sync.SyncObjType;
import z9.spcore.proto.SpCoreProto;
import z9.spcore.proto.SpCoreProto.ProtocolCapabilities;
import z9.spcore.proto.SpCoreProtoAuto;
import z9.spcore.proto.SpCoreProtoData;
import z9.spcore.sdk.SpCoreProtoUtil;
import z9.util.NullSafe;
import z9.util.UnobfuscatedLoggerFactory;

/**
 * Converts between the platform's objects and the SP-Core protocol's messages. An instance belongs to one identified
 * connection: it knows what the controller can hold (its ProtocolCapabilities), which referenced objects it may see
 * (the object filter) and whether cred holder names may go down. The static members need no connection.
 * <p>
 * Platform enums travel as their ordinals; a value beyond the maximum the controller announced cannot be converted.
 * The per-type fields of DbChange, DbQuery, DbQueryResp and DbChangeMonitor are named after the SyncObjType of the
 * domain class in lowerCamelCase (CRED_HOLDER_PHOTO: credHolderPhoto, credHolderPhotoDelete, ...) and are found by
 * that name.
 */
public class Domain2SpCore
{
    /**
     * Used by static and instance members alike: instance log lines carry the logPrefix field, and
     * static methods take the prefix as a parameter.
     */
    private static final Logger logger = UnobfuscatedLoggerFactory.getLogger(Domain2SpCore.class,
        "z9.drivers.spcore", "Domain2SpCore");

    /** What a HostGrant transaction sequence may contain when read back from a controller. */
    private static final ObjectInputFilter TRANSACTION_SEQUENCE_FILTER = ObjectInputFilter.Config.createFilter(
        "maxdepth=20;maxbytes=65536;z9.**;java.lang.*;java.util.*;java.math.*;org.joda.time.**;!*");

    /**
     * Null for the connectionless constructor; resolvePiiLevel reads only its
     * defaultNoDownloadPII.
     */
    @CheckForNull
    private final SpCoreSyncConfig syncConfig;
    /**
     * The controller's own name-download setting; null means it has none, and the sync profile or
     * the driver config decides instead.
     */
    @CheckForNull
    private final Boolean downloadCredHolderName;
    /**
     * Null means no limits are checked: toOrdinal skips its maximum test and supports accepts
     * every SyncObjType.
     */
    @CheckForNull
    private final ProtocolCapabilities protocolCapabilities;
    /**
     * visible consults it for every referenced object written into a download message; it is never
     * null, so visible needs no check for it.
     */
    @NonNull
    private final SpCoreObjectFilter objectFilter;
    /**
     * Unid of the cred whose global admin app priv is written even when the filter hides that
     * priv; see toCred.
     */
    @CheckForNull
    private final Integer globalAdminCredUnid;
    /**
     * Unid of that priv; this and globalAdminCredUnid must both match for the exception in toCred
     * to apply.
     */
    @CheckForNull
    private final Integer globalAdminAppPrivUnid;
    /**
     * Prepended to the instance's log lines; the connectionless constructor sets it empty.
     */
    @NonNull
    private final String logPrefix;
    /**
     * Volatile and the only non-final field, so a config passed to setDriverConfig is seen by
     * conversions running on other threads. Code that uses it more than once copies it to a local
     * first, as toDev does.
     */
    @CheckForNull
    private volatile SpCoreDriverConfig driverConfig;

    /** Without a connection: only for conversions that depend on none (toEvtDevRef). */
    public Domain2SpCore()
    {
        // Every capability-dependent check is off here: with protocolCapabilities null, toOrdinal
        // and supports accept any value, and with no sync or driver config downloadNames resolves
        // to false.
        this.syncConfig = null;
        this.downloadCredHolderName = null;
        this.protocolCapabilities = null;
        this.objectFilter = new PassAllSpCoreObjectFilter();
        this.globalAdminCredUnid = null;
        this.globalAdminAppPrivUnid = null;
        this.logPrefix = "";
    }

    /**
     * For an identified controller. The daemon globals, the controller's and node's refs and the identification
     * are part of the connection's context but no conversion needs them.
     */
    public Domain2SpCore(Z9DaemonGlobals daemonGlobals, @CheckForNull SpCoreDriverConfig driverConfig,
            @CheckForNull SpCoreSyncConfig syncConfig, @CheckForNull Boolean downloadCredHolderName,
            EvtDevRef controllerRef, @CheckForNull EvtDevRef nodeDevRef, SpCoreProto.Identification identification,
            @CheckForNull ProtocolCapabilities protocolCapabilities, @NonNull SpCoreObjectFilter objectFilter,
            @CheckForNull Integer globalAdminCredUnid, @CheckForNull Integer globalAdminAppPrivUnid,
            @NonNull String logPrefix)
    {
        // Every field is assigned before the log line below, because downloadNames reads them.
        this.driverConfig = driverConfig;
        this.syncConfig = syncConfig;
        this.downloadCredHolderName = downloadCredHolderName;
        this.protocolCapabilities = protocolCapabilities;
        this.objectFilter = objectFilter;
        this.globalAdminCredUnid = globalAdminCredUnid;
        this.globalAdminAppPrivUnid = globalAdminAppPrivUnid;
        this.logPrefix = logPrefix;
        // Logged once, so a later setDriverConfig can change the outcome without a new line.
        // Example: downloadCredHolderName null, profile defaultNoDownloadPII true and
        // noDownloadPII false give downloaded.
        logger.info(logPrefix + "cred holder names are " + (downloadNames() ? "downloaded" : "withheld")
            + " (downloadCredHolderName=" + downloadCredHolderName
            + ", profile defaultNoDownloadPII=" + (syncConfig == null ? null : syncConfig.defaultNoDownloadPII)
            + ", noDownloadPII=" + (driverConfig == null ? null : driverConfig.getNoDownloadPII()) + ")");
    }

    /** A reloaded driver config; its defaults and noDownloadPII apply to the next conversions. */
    public void setDriverConfig(@CheckForNull SpCoreDriverConfig driverConfig)
    {
        // No other field changes, so the capabilities, the filter and the controller's own name
        // setting stay as constructed.
        this.driverConfig = driverConfig;
    }

    /**
     * Whether cred holder names go down to a controller: the controller's own setting (downloadCredHolderName) when
     * it has one; else yes when its sync profile allows PII by default (defaultNoDownloadPII false); else the
     * driver-wide noDownloadPII decides, where null means no names.
     */
    static boolean resolvePiiLevel(@CheckForNull Boolean downloadCredHolderName,
            @CheckForNull SpCoreSyncConfig syncConfig, @CheckForNull SpCoreDriverConfig driverConfig)
    {
        // An explicit per-controller value wins over both configs, so false withholds names even
        // when the profile allows PII.
        if (downloadCredHolderName != null)
        {
            return downloadCredHolderName.booleanValue();
        }
        // A profile with defaultNoDownloadPII true does not forbid names outright; it only passes
        // the decision on to the driver-wide setting.
        if (syncConfig != null && !syncConfig.defaultNoDownloadPII)
        {
            return true;
        }
        // Only an explicit FALSE allows names; TRUE and null both withhold them. Example: no
        // controller setting, no sync config and noDownloadPII null give false.
        return driverConfig != null && Boolean.FALSE.equals(driverConfig.getNoDownloadPII());
    }

    /**
     * Evaluated on each call rather than cached, so a driver config set later affects the next
     * toCredHolder.
     */
    private boolean downloadNames()
    {
        return resolvePiiLevel(downloadCredHolderName, syncConfig, driverConfig);
    }

    // ---------------------------------------------------------------------------------------------------------------
    // Enums: ordinals on the wire
    // ---------------------------------------------------------------------------------------------------------------

    /** The constant with that ordinal, or null when the platform has none. */
    @CheckForNull
    private static <E extends Enum<E>> E fromOrdinal(@NonNull Class<E> enumClass, int ordinal)
    {
        // getEnumConstants returns the constants in ordinal order, so array index and ordinal
        // coincide. Example: ordinal -1, or one equal to values.length, gives null instead of an
        // ArrayIndexOutOfBoundsException.
        E[] values = enumClass.getEnumConstants();
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : null;
    }

    /**
     * The ordinal of a value; unconvertable when it is null or beyond the maximum the controller announced
     * (max null: the protocol announces none for this enum).
     */
    private int toOrdinal(@CheckForNull Enum<?> value, @CheckForNull ToIntFunction<ProtocolCapabilities> max)
    {
        // A null value is unconvertable even when the enum has no announced maximum.
        if (value == null)
        {
            throw new UnconvertableDomainObjectException("no value");
        }
        // The maximum is inclusive: with an announced maximum of 4, ordinal 4 passes and ordinal 5
        // throws. The test is skipped when there is no maximum function or the connection has no
        // capabilities.
        if (max != null && protocolCapabilities != null && value.ordinal() > max.applyAsInt(protocolCapabilities))
        {
            throw new UnconvertableDomainObjectException(value.getDeclaringClass().getSimpleName() + "." + value
                + " (" + value.ordinal() + ") is beyond the controller's maximum "
                + max.applyAsInt(protocolCapabilities));
        }
        return value.ordinal();
    }

    @CheckForNull
    public static DevMod fromDevMod(int devMod)
    {
        // An out-of-range ordinal comes back as null; callers such as fromDev test for null before
        // using the result.
        return fromOrdinal(DevMod.class, devMod);
    }

    @CheckForNull
    public static DevUse fromDevUse(int devUse)
    {
        return fromOrdinal(DevUse.class, devUse);
    }

    @CheckForNull
    public static DevAspect fromDevAspect(int devAspect)
    {
        return fromOrdinal(DevAspect.class, devAspect);
    }

    @CheckForNull
    public static ActivityState fromActivityState(int activityState)
    {
        return fromOrdinal(ActivityState.class, activityState);
    }

    @CheckForNull
    public static CredPresentation fromCredPresentation(int credPresentation)
    {
        return fromOrdinal(CredPresentation.class, credPresentation);
    }

    public int toDevActionType(@CheckForNull DevActionType devActionType)
    {
        // Checked against the maximum the controller announced for device action types.
        return toOrdinal(devActionType, ProtocolCapabilities::getMaxEnumDevActionType);
    }

    public int toAccessDeniedReason(@CheckForNull AccessDeniedReason accessDeniedReason)
    {
        // No maximum applies here; only a null reason is rejected.
        return toOrdinal(accessDeniedReason, null);
    }

    /** The type, when the controller supports it (within maxEnumSyncObjType and, if listed, supportedEnumsSyncObjType). */
    public int toSyncObjType(@NonNull SyncObjType syncObjType)
    {
        // An unsupported type is unconvertable here, whereas addToDbChange raises a skip for the
        // same case.
        if (!supports(syncObjType))
        {
            throw new UnconvertableDomainObjectException("the controller does not support " + syncObjType);
        }
        return syncObjType.ordinal();
    }

    private boolean supports(@NonNull SyncObjType syncObjType)
    {
        // Without announced capabilities, every type counts as supported.
        if (protocolCapabilities == null)
        {
            return true;
        }
        int n = syncObjType.ordinal();
        // Both limits must hold, and an empty supported list allows every ordinal up to the
        // maximum. Example: maximum 10 with list [1, 3, 7] accepts ordinal 7 and rejects 5;
        // ordinal 11 fails whatever the list holds.
        return n <= protocolCapabilities.getMaxEnumSyncObjType()
            && (protocolCapabilities.getSupportedEnumsSyncObjTypeCount() == 0
                || protocolCapabilities.getSupportedEnumsSyncObjTypeList().contains(n));
    }

    // ---------------------------------------------------------------------------------------------------------------
    // Per-type fields of DbChange, DbQuery, DbQueryResp and DbChangeMonitor
    // ---------------------------------------------------------------------------------------------------------------

    /** The field named after the domain class's SyncObjType (lowerCamelCase) followed by suffix. */
    @NonNull
    private static FieldDescriptor typeField(@NonNull MessageOrBuilder m, @NonNull Class<?> domainClass,
            @NonNull String suffix)
    {
        // The SyncObjType decides the field name, not the class name.
        SyncObjType syncObjType = SyncObjType.forDomainClass(domainClass);
        if (syncObjType == null)
        {
            throw new UnconvertableDomainObjectException("not a synchronized class: " + domainClass.getName());
        }
        StringBuilder name = new StringBuilder();
        // Locale.ROOT keeps the lowercasing independent of the default locale. Example:
        // CRED_HOLDER_PHOTO splits into cred, holder and photo and becomes credHolderPhoto; with
        // suffix Delete, the field looked up is credHolderPhotoDelete.
        for (String part : syncObjType.name().toLowerCase(Locale.ROOT).split("_"))
        {
            // The first part stays lowercase and each later part gets an uppercase initial.
            name.append(name.length() == 0 ? part : Character.toUpperCase(part.charAt(0)) + part.substring(1));
        }
        name.append(suffix);
        // The lookup is by proto field name, so renaming a SyncObjType constant or a proto field
        // breaks the match at run time rather than at compile time.
        FieldDescriptor field = m.getDescriptorForType().findFieldByName(name.toString());
        if (field == null)
        {
            throw new UnconvertableDomainObjectException(m.getDescriptorForType().getName() + " has no field " + name);
        }
        return field;
    }

    public static void setDbChangeDeleteAll(@NonNull SpCoreProto.DbChange.Builder b, @NonNull Class<?> domainClass)
    {
        // Sets the type's DeleteAll flag, e.g. credDeleteAll for Cred.
        b.setField(typeField(b, domainClass, "DeleteAll"), Boolean.TRUE);
    }

    public static void addDeleteToDbChange(@NonNull SpCoreProto.DbChange.Builder b, @NonNull Class<?> domainClass,
            @CheckForNull Integer unid)
    {
        if (unid == null)
        {
            // A delete needs the unid the controller knows the object by, so a null unid is
            // unconvertable rather than left out.
            throw new UnconvertableDomainObjectException("delete of a " + domainClass.getSimpleName() + " without unid");
        }
        b.addRepeatedField(typeField(b, domainClass, "Delete"), unid);
    }

    public static void setDbQueryAll(@NonNull SpCoreProto.DbQuery.Builder b, @NonNull Class<?> domainClass)
    {
        // Asks for every object of the type, e.g. devAll for Dev.
        b.setField(typeField(b, domainClass, "All"), Boolean.TRUE);
    }

    public static void setDbQueryPagination(@NonNull SpCoreProto.DbQuery.Builder b, @NonNull Class<?> domainClass,
            @NonNull SpCoreProto.PaginationReq.Builder pagination)
    {
        // The pagination builder is built at this point, so later changes to it do not reach the
        // query.
        b.setField(typeField(b, domainClass, "Pagination"), pagination.build());
    }

    public static void addDbQueryUnids(@NonNull SpCoreProto.DbQuery.Builder b, @NonNull Class<?> domainClass,
            @NonNull Integer unid)
    {
        b.addRepeatedField(typeField(b, domainClass, "Unids"), unid);
    }

    public static int getDbQueryRespCount(@NonNull SpCoreProto.DbQueryResp resp, @NonNull Class<?> domainClass)
    {
        // The empty suffix selects the repeated field that holds the objects themselves, e.g. dev
        // for Dev.
        return resp.getRepeatedFieldCount(typeField(resp, domainClass, ""));
    }

    /** The i-th object of the type: a SpCoreProtoData message. */
    @NonNull
    public static Object getDbQueryRespObj(@NonNull SpCoreProto.DbQueryResp resp, @NonNull Class<?> domainClass,
            int i)
    {
        // Returned as Object because the element type differs per field; callers cast it to the
        // SpCoreProtoData message of the type.
        return resp.getRepeatedField(typeField(resp, domainClass, ""), i);
    }

    @CheckForNull
    public static Integer getDbQueryRespUnid(@NonNull SpCoreProto.DbQueryResp resp, @NonNull Class<?> domainClass,
            int i)
    {
        // Null when the object's message type has no unid field or the field is not set.
        return (Integer) presentField((Message) getDbQueryRespObj(resp, domainClass, i), "unid");
    }

    @CheckForNull
    public static String getDbQueryRespTag(@NonNull SpCoreProto.DbQueryResp resp, @NonNull Class<?> domainClass,
            int i)
    {
        return (String) presentField((Message) getDbQueryRespObj(resp, domainClass, i), "tag");
    }

    @CheckForNull
    private static Object presentField(@NonNull Message m, @NonNull String name)
    {
        FieldDescriptor field = m.getDescriptorForType().findFieldByName(name);
        // Message types without the field are tolerated: a missing descriptor gives null rather
        // than an exception.
        return field != null && m.hasField(field) ? m.getField(field) : null;
    }

    /** The sub type of a received object (a Dev's devType), or null. */
    @CheckForNull
    public static SyncObjSubType getSyncObjSubType(@CheckForNull Object protoObj)
    {
        // Only devices carry a sub type; any other message, or null, gives null.
        if (protoObj instanceof SpCoreProtoData.Dev)
        {
            // An unknown devType ordinal gives null here, and null then matches only a DEV sub
            // type whose discriminator is null.
            DevType devType = fromOrdinal(DevType.class, ((SpCoreProtoData.Dev) protoObj).getDevType());
            for (SyncObjSubType t : SyncObjSubType.values())
            {
                // Enum constants are compared by identity, and the first matching sub type in
                // declaration order wins.
                if (t.syncObjType == SyncObjType.DEV && t.discriminator == devType)
                {
                    return t;
                }
            }
        }
        return null;
    }

    public static boolean getDbChangeMonitorAll(@NonNull SpCoreProto.DbChangeMonitor m, @NonNull Class<?> domainClass)
    {
        // The field's boxed Boolean is unboxed for the return.
        return (Boolean) m.getField(typeField(m, domainClass, "All"));
    }

    public static int getDbChangeMonitorDeleteCount(@NonNull SpCoreProto.DbChangeMonitor m,
            @NonNull Class<?> domainClass)
    {
        // Counts the unids the controller reports as deleted for the type, e.g. credDelete for
        // Cred; read them with getDbChangeMonitorDelete for indexes 0 to count minus one.
        return m.getRepeatedFieldCount(typeField(m, domainClass, "Delete"));
    }

    @NonNull
    public static Integer getDbChangeMonitorDelete(@NonNull SpCoreProto.DbChangeMonitor m,
            @NonNull Class<?> domainClass, int i)
    {
        return (Integer) m.getRepeatedField(typeField(m, domainClass, "Delete"), i);
    }

    public static int getDbChangeMonitorUnidsCount(@NonNull SpCoreProto.DbChangeMonitor m,
            @NonNull Class<?> domainClass)
    {
        // Counts the unids in the type's Unids field; read them one at a time with
        // getDbChangeMonitorUnids.
        return m.getRepeatedFieldCount(typeField(m, domainClass, "Unids"));
    }

    @NonNull
    public static Integer getDbChangeMonitorUnids(@NonNull SpCoreProto.DbChangeMonitor m,
            @NonNull Class<?> domainClass, int i)
    {
        return (Integer) m.getRepeatedField(typeField(m, domainClass, "Unids"), i);
    }

    // ---------------------------------------------------------------------------------------------------------------
    // Download: synchronized objects
    // ---------------------------------------------------------------------------------------------------------------

    /**
     * Adds the object to its type's list. A type the controller does not support is skipped; an object whose values
     * it cannot hold is unconvertable.
     */
    public void addToDbChange(@NonNull SpCoreProto.DbChange.Builder b, @NonNull Object o)
    {
        // The runtime class decides the type, and an unmapped class is unconvertable before any
        // capability check.
        SyncObjType syncObjType = SyncObjType.forDomainClass(o.getClass());
        if (syncObjType == null)
        {
            throw new UnconvertableDomainObjectException("not a synchronized object: " + o.getClass().getName());
        }
        // A SkipDomainObjectException lets callers tell an object left out on purpose from one
        // that failed to convert.
        if (!supports(syncObjType))
        {
            throw new SkipDomainObjectException("the controller does not support " + syncObjType);
        }
        // Controllers are Devs and take this branch; toDev adds their time zone fields.
        if (o instanceof Dev)
        {
            b.addDev(toDev((Dev) o));
        }
        else if (o instanceof Cred)
        {
            b.addCred(toCred((Cred) o));
        }
        else if (o instanceof CredHolder)
        {
            b.addCredHolder(toCredHolder((CredHolder) o));
        }
        else if (o instanceof CredPhoto)
        {
            CredPhoto p = (CredPhoto) o;
            // Photos and signatures share toImage; the last argument names the message's owner
            // field, which differs between cred images and cred holder images.
            b.addCredPhoto(toImage(SpCoreProtoData.CredPhoto.newBuilder(), p, p.getBytes(), p.getCred(), "credUnid"));
        }
        else if (o instanceof CredSignature)
        {
            CredSignature p = (CredSignature) o;
            b.addCredSignature(toImage(SpCoreProtoData.CredSignature.newBuilder(), p, p.getBytes(), p.getCred(),
                "credUnid"));
        }
        else if (o instanceof CredHolderPhoto)
        {
            CredHolderPhoto p = (CredHolderPhoto) o;
            b.addCredHolderPhoto(toImage(SpCoreProtoData.CredHolderPhoto.newBuilder(), p, p.getBytes(),
                p.getCredHolder(), "credHolderUnid"));
        }
        else if (o instanceof CredHolderSignature)
        {
            CredHolderSignature p = (CredHolderSignature) o;
            b.addCredHolderSignature(toImage(SpCoreProtoData.CredHolderSignature.newBuilder(), p, p.getBytes(),
                p.getCredHolder(), "credHolderUnid"));
        }
        else if (o instanceof CredTemplate)
        {
            // Templates carry only unid and tag.
            SpCoreProtoData.CredTemplate.Builder m = SpCoreProtoData.CredTemplate.newBuilder();
            setUnidAndTag(m, (CredTemplate) o);
            b.addCredTemplate(m);
        }
        else if (o instanceof Loc)
        {
            Loc loc = (Loc) o;
            SpCoreProtoData.Loc.Builder m = SpCoreProtoData.Loc.newBuilder();
            // Locations carry unid, tag and, when set, name.
            setUnidAndTag(m, loc);
            if (loc.getName() != null)
            {
                m.setName(loc.getName());
            }
            b.addLoc(m);
        }
        else if (o instanceof Priv)
        {
            b.addPriv(toPriv((Priv) o));
        }
        else
        {
            // Reached for a synchronized type that the controller supports but that has no branch
            // in this method.
            throw new UnconvertableDomainObjectException("no conversion for " + syncObjType);
        }
    }

    /** A referenced object the controller may know: present, saved, and not filtered away. */
    private boolean visible(@CheckForNull IntUnique o)
    {
        // An unsaved object (null unid) counts as invisible, so a reference that passes here
        // always has a non-null unid.
        return o != null && o.getUnid() != null && !objectFilter.skipDueToFilter(o);
    }

    private static <T extends IntUnique & Taggable> void setUnidAndTag(@NonNull Message.Builder m, @NonNull T o)
    {
        // Fields are found by name, so any message with unid and tag fields works; a null value
        // leaves its field unset rather than being passed to setField.
        if (o.getUnid() != null)
        {
            m.setField(m.getDescriptorForType().findFieldByName("unid"), o.getUnid());
        }
        if (o.getTag() != null)
        {
            m.setField(m.getDescriptorForType().findFieldByName("tag"), o.getTag());
        }
    }

    /** A photo or signature: its bytes, and the unid of its owner (field ownerField) when the owner is visible. */
    @NonNull
    private <B extends Message.Builder, T extends IntUnique & Taggable> B toImage(@NonNull B m, @NonNull T o,
            @CheckForNull byte[] bytes, @CheckForNull IntUnique owner, @NonNull String ownerField)
    {
        // The bytes field is always set, with empty bytes used for null. ByteString.copyFrom
        // copies the array, so later changes to it do not reach the message.
        m.setField(m.getDescriptorForType().findFieldByName("bytes"),
            bytes == null ? ByteString.EMPTY : ByteString.copyFrom(bytes));
        setUnidAndTag(m, o);
        // An invisible or unsaved owner leaves the owner field unset rather than pointing at an
        // object the controller cannot have.
        if (visible(owner))
        {
            m.setField(m.getDescriptorForType().findFieldByName(ownerField), owner.getUnid());
        }
        return m;
    }

    @NonNull
    private SpCoreProtoData.Dev.Builder toDev(@NonNull Dev dev)
    {
        SpCoreProtoData.Dev.Builder m = SpCoreProtoData.Dev.newBuilder();
        setUnidAndTag(m, dev);
        if (dev.getUuid() != null)
        {
            m.setUuid(dev.getUuid());
        }
        if (dev.getName() != null)
        {
            m.setName(dev.getName());
        }
        // devType is required: a null type makes toOrdinal throw, so such a device is
        // unconvertable. No controller maximum applies to it.
        m.setDevType(toOrdinal(dev.getDevType(), null));
        if (dev.getDevMod() != null)
        {
            // devMod and devUse are optional, but a value that is present must be within the
            // controller's announced maximum, else the whole device is unconvertable.
            m.setDevMod(toOrdinal(dev.getDevMod(), ProtocolCapabilities::getMaxEnumDevMod));
        }
        if (dev.getDevUse() != null)
        {
            m.setDevUse(toOrdinal(dev.getDevUse(), ProtocolCapabilities::getMaxEnumDevUse));
        }
        m.setEnabled(dev.getEnabled());
        // A parent that is filtered away or not yet saved is left out, so the device goes down
        // without a parent.
        if (visible(dev.getPhysicalParent()))
        {
            m.setPhysicalParentUnid(dev.getPhysicalParent().getUnid());
        }
        if (dev instanceof Controller)
        {
            // The controller's own zone, else inherited, else the driver's default.
            Controller controller = (Controller) dev;
            // The volatile field is read once, so the defaults and the time zone come from the
            // same config even if setDriverConfig runs in the meantime.
            SpCoreDriverConfig config = driverConfig;
            DefaultControllerConfig defaults = config == null ? null : config.getDefaultControllerConfig();
            String timeZone = DbFacade.getTimeZone(controller, defaults == null ? null : defaults.getTimeZone());
            if (timeZone != null)
            {
                m.setTimeZone(timeZone);
            }
            // The controller's own value wins and the default applies only when it has none; with
            // neither, the field is left unset.
            Boolean ignoreDaylightSavings = controller.getIgnoreDaylightSavings() != null
                ? controller.getIgnoreDaylightSavings()
                : (defaults == null ? null : defaults.getIgnoreDaylightSavings());
            if (ignoreDaylightSavings != null)
            {
                m.setIgnoreDaylightSavings(ignoreDaylightSavings);
            }
        }
        return m;
    }

    @NonNull
    private SpCoreProtoData.Cred.Builder toCred(@NonNull Cred cred)
    {
        SpCoreProtoData.Cred.Builder m = SpCoreProtoData.Cred.newBuilder();
        setUnidAndTag(m, cred);
        // The cred holder link is written only when the controller may see that holder.
        if (visible(cred.getCredHolder()))
        {
            m.setCredHolderUnid(cred.getCredHolder().getUnid());
        }
        if (cred.getCredNum() != null)
        {
            // credNum and issueCode travel as BigInteger.toByteArray bytes, the big-endian
            // two's-complement form that fromBigIntegerData reads back. Example: 255 becomes the
            // two bytes 00 FF.
            m.setCredNum(ByteString.copyFrom(cred.getCredNum().toByteArray()));
        }
        if (cred.getFacilityCode() != null)
        {
            m.setFacilityCode(cred.getFacilityCode());
        }
        if (cred.getIssueCode() != null)
        {
            m.setIssueCode(ByteString.copyFrom(cred.getIssueCode().toByteArray()));
        }
        if (cred.getEnabled() != null)
        {
            m.setEnabled(cred.getEnabled());
        }
        UserWithEncryptedPass user = cred.getUserWithEncryptedPass();
        // Username and password hash are each set on their own, so a user with only one of them
        // sends just that one.
        if (user != null && user.getUsername() != null)
        {
            m.setUsername(user.getUsername());
        }
        if (user != null && user.getEncryptedPasswordHex() != null)
        {
            m.setEncryptedPasswordHex(user.getEncryptedPasswordHex());
        }
        // The global admin cred keeps its ADMIN app priv even where the filter hides that priv.
        boolean globalAdmin = cred.getUnid() != null && NullSafe.equals(cred.getUnid(), globalAdminCredUnid);
        for (PrivBinding privBinding : cred.getPrivBindings())
        {
            Priv priv = privBinding.getPriv();
            // Example: the global admin's ADMIN app priv, hidden by the filter, still goes down
            // because both unids match, while the same priv on any other cred is left out. Either
            // branch ensures priv and its unid are non-null before addPrivUnids.
            if (visible(priv) || (globalAdmin && priv != null && priv.getUnid() != null
                && NullSafe.equals(priv.getUnid(), globalAdminAppPrivUnid)))
            {
                m.addPrivUnids(priv.getUnid());
            }
        }
        return m;
    }

    @NonNull
    private SpCoreProtoData.CredHolder.Builder toCredHolder(@NonNull CredHolder credHolder)
    {
        SpCoreProtoData.CredHolder.Builder m = SpCoreProtoData.CredHolder.newBuilder();
        setUnidAndTag(m, credHolder);
        // Language is sent whatever the name setting is.
        if (credHolder.getLanguage() != null)
        {
            m.setLanguage(credHolder.getLanguage());
        }
        // First and last name go down only when downloadNames allows it; otherwise the controller
        // gets the holder without them.
        if (downloadNames())
        {
            if (credHolder.getFirstName() != null)
            {
                m.setFirstName(credHolder.getFirstName());
            }
            if (credHolder.getLastName() != null)
            {
                m.setLastName(credHolder.getLastName());
            }
        }
        return m;
    }

    @NonNull
    private SpCoreProtoData.Priv.Builder toPriv(@NonNull Priv priv)
    {
        SpCoreProtoData.Priv.Builder m = SpCoreProtoData.Priv.newBuilder();
        setUnidAndTag(m, priv);
        if (priv.getPrivType() != null)
        {
            // privType is checked only for null, by the test above; no controller maximum applies
            // to it.
            m.setPrivType(toOrdinal(priv.getPrivType(), null));
        }
        // Only visible devices are listed, so a priv over filtered devices goes down with fewer
        // devUnids, or none.
        for (Dev dev : priv.getDevs())
        {
            if (visible(dev))
            {
                m.addDevUnids(dev.getUnid());
            }
        }
        return m;
    }

    /** The configured admin password of a controller (its SP-Core DevModConfig), or null when none is set. */
    @CheckForNull
    public static String getAdminPassword(@NonNull Controller controller)
    {
        // unproxy turns a lazy Hibernate proxy into its entity, so the instanceof test sees the
        // actual config class; any other config type gives null.
        Object devModConfig = Hibernate.unproxy(controller.getDevModConfig());
        if (devModConfig instanceof SpCoreControllerDevModConfig)
        {
            String adminPassword = ((SpCoreControllerDevModConfig) devModConfig).getAdminPassword();
            // A blank password counts as none.
            return NullSafe.isNullOrBlank(adminPassword) ? null : adminPassword;
        }
        return null;
    }

    // ---------------------------------------------------------------------------------------------------------------
    // Upload: synchronized objects
    // ---------------------------------------------------------------------------------------------------------------

    /**
     * Copies what the controller sent into a new or existing local object; references (remote unids) go through the
     * resolver, and one it cannot resolve leaves the local reference as it is. True when a value changed.
     */
    public static boolean fromProtobufObj(@NonNull Object remote, @NonNull Object local,
            @CheckForNull ObjRefResolver objRefResolver)
    {
        // The message and the local object must be of matching kinds; any other pair falls through
        // to the exception at the end.
        if (remote instanceof SpCoreProtoData.Dev && local instanceof Dev)
        {
            return fromDev((SpCoreProtoData.Dev) remote, (Dev) local, objRefResolver);
        }
        if (remote instanceof SpCoreProtoData.Cred && local instanceof Cred)
        {
            return fromCred((SpCoreProtoData.Cred) remote, (Cred) local, objRefResolver);
        }
        if (remote instanceof SpCoreProtoData.CredHolder && local instanceof CredHolder)
        {
            SpCoreProtoData.CredHolder r = (SpCoreProtoData.CredHolder) remote;
            CredHolder credHolder = (CredHolder) local;
            boolean changed = false;
            // Only fields the message carries are copied, so an absent field leaves the local
            // value as it is; this holds for all three fields.
            if (r.hasFirstName())
            {
                changed |= update(credHolder.getFirstName(), r.getFirstName(), credHolder::setFirstName);
            }
            if (r.hasLastName())
            {
                changed |= update(credHolder.getLastName(), r.getLastName(), credHolder::setLastName);
            }
            if (r.hasLanguage())
            {
                changed |= update(credHolder.getLanguage(), r.getLanguage(), credHolder::setLanguage);
            }
            return changed;
        }
        throw new UnconvertableDomainObjectException("no upload of " + remote.getClass().getSimpleName() + " into "
            + local.getClass().getSimpleName());
    }

    private static boolean fromDev(@NonNull SpCoreProtoData.Dev r, @NonNull Dev dev,
            @CheckForNull ObjRefResolver objRefResolver)
    {
        boolean changed = false;
        // Every copy goes through update, so changed is true only when some value actually
        // differed.
        if (r.hasUuid())
        {
            changed |= update(dev.getUuid(), r.getUuid(), dev::setUuid);
        }
        if (r.hasName())
        {
            changed |= update(dev.getName(), r.getName(), dev::setName);
        }
        // devType has no presence test: the message's value is always read, and an ordinal the
        // platform does not know leaves the local type as it is.
        DevType devType = fromOrdinal(DevType.class, r.getDevType());
        if (devType != null)
        {
            changed |= update(dev.getDevType(), devType, dev::setDevType);
        }
        // An unknown devMod or devUse ordinal is ignored rather than clearing the local value.
        if (r.hasDevMod() && fromDevMod(r.getDevMod()) != null)
        {
            changed |= update(dev.getDevMod(), fromDevMod(r.getDevMod()), dev::setDevMod);
        }
        if (r.hasDevUse() && fromDevUse(r.getDevUse()) != null)
        {
            changed |= update(dev.getDevUse(), fromDevUse(r.getDevUse()), dev::setDevUse);
        }
        // enabled has no presence test, so the message's value is always compared with the local
        // one and copied when they differ.
        changed |= update(dev.getEnabled(), r.getEnabled(), dev::setEnabled);
        if (r.hasPhysicalParentUnid())
        {
            // The remote unid is the controller's own. Only a resolved local Dev is linked, and an
            // unresolvable parent leaves the current link in place.
            Object parent = resolve(objRefResolver, Dev.class, r.getPhysicalParentUnid());
            if (parent instanceof Dev)
            {
                changed |= update(dev.getPhysicalParent(), (Dev) parent, dev::setPhysicalParent);
            }
        }
        return changed;
    }

    private static boolean fromCred(@NonNull SpCoreProtoData.Cred r, @NonNull Cred cred,
            @CheckForNull ObjRefResolver objRefResolver)
    {
        boolean changed = false;
        if (r.hasCredNum())
        {
            // fromBigIntegerData decodes the bytes; empty bytes decode to null, and update then
            // sets null over a non-null local number.
            changed |= update(cred.getCredNum(), fromBigIntegerData(r.getCredNum()), cred::setCredNum);
        }
        if (r.hasFacilityCode())
        {
            changed |= update(cred.getFacilityCode(), r.getFacilityCode(), cred::setFacilityCode);
        }
        if (r.hasIssueCode())
        {
            changed |= update(cred.getIssueCode(), fromBigIntegerData(r.getIssueCode()), cred::setIssueCode);
        }
        if (r.hasEnabled())
        {
            changed |= update(cred.getEnabled(), r.getEnabled(), cred::setEnabled);
        }
        if (r.hasUsername() || r.hasEncryptedPasswordHex())
        {
            // A user record is created on demand, and creating it counts as a change even before
            // any value is copied into it.
            if (cred.getUserWithEncryptedPass() == null)
            {
                cred.setUserWithEncryptedPass(new UserWithEncryptedPass());
                changed = true;
            }
            UserWithEncryptedPass user = cred.getUserWithEncryptedPass();
            if (r.hasUsername())
            {
                changed |= update(user.getUsername(), r.getUsername(), user::setUsername);
            }
            if (r.hasEncryptedPasswordHex())
            {
                changed |= update(user.getEncryptedPasswordHex(), r.getEncryptedPasswordHex(),
                    user::setEncryptedPasswordHex);
            }
        }
        if (r.hasCredHolderUnid())
        {
            // Same rule as for the device parent: only a resolved CredHolder replaces the local
            // link.
            Object credHolder = resolve(objRefResolver, CredHolder.class, r.getCredHolderUnid());
            if (credHolder instanceof CredHolder)
            {
                changed |= update(cred.getCredHolder(), (CredHolder) credHolder, cred::setCredHolder);
            }
        }
        return changed;
    }

    /** Sets the value when it differs from the current one; true when it did. */
    private static <T> boolean update(@CheckForNull T current, @CheckForNull T value, @NonNull Consumer<T> setter)
    {
        // Objects.equals treats two nulls as equal, so null over null reports no change; for
        // BigInteger it compares values.
        if (Objects.equals(current, value))
        {
            return false;
        }
        setter.accept(value);
        return true;
    }

    /** The local object a remote unid stands for, or null when there is no resolver or it cannot tell. */
    @CheckForNull
    private static Object resolve(@CheckForNull ObjRefResolver objRefResolver, @NonNull Class<?> clazz, int unid)
    {
        if (objRefResolver == null)
        {
            return null;
        }
        try
        {
            // Only UnresolvableObjRefException maps to null; any other exception from the resolver
            // propagates.
            return objRefResolver.resolve(null, new ObjRef(clazz, unid));
        }
        catch (UnresolvableObjRefException e)
        {
            return null;
        }
    }

    // ---------------------------------------------------------------------------------------------------------------
    // Events
    // ---------------------------------------------------------------------------------------------------------------

    /**
     * Fills the builder from a controller's event; false when the platform has no such event code. In upload mode the
     * controller's unids are its own: refs are resolved to local objects, and a ref that cannot be resolved keeps its
     * values without a unid.
     */
    public static boolean fromEvt(@NonNull SpCoreProtoData.Evt e, @NonNull EvtBuilder b,
            @CheckForNull ObjRefResolver objRefResolver, boolean upload, @NonNull String logPrefix)
    {
        // Without a platform EvtCode, the method returns before touching the builder, and false
        // tells the caller it was not filled.
        EvtCode evtCode = fromOrdinal(EvtCode.class, e.getEvtCode());
        if (evtCode == null)
        {
            if (logger.isDebugEnabled())
            {
                logger.debug(logPrefix + "fromEvt: unknown evtCode " + e.getEvtCode());
            }
            return false;
        }
        Evt evt = b.getEvt();
        evt.setEvtCode(evtCode);
        if (e.hasUuid())
        {
            b.uuid(e.getUuid());
        }
        if (e.hasHwTime())
        {
            // With nowIfAbsent false, an hwTime that fromDateTimeData cannot turn into a time
            // gives a null hwTime rather than the current time; the current millis are only the
            // reference for the future-time check.
            DateTime hwTime = EvtBuilder.correctFutureHwTimeToNow(fromDateTimeData(e.getHwTime(), false),
                System.currentTimeMillis());
            evt.setHwTime(hwTime == null ? null : hwTime.toDate());
        }
        if (e.hasData())
        {
            b.data(e.getData());
        }
        if (e.hasEvtDevRef())
        {
            // Device and controller refs follow the same resolution rule; see the private
            // fromEvtDevRef.
            b.evtDevRef(fromEvtDevRef(e.getEvtDevRef(), objRefResolver, upload));
        }
        if (e.hasEvtControllerRef())
        {
            b.evtControllerRef(fromEvtDevRef(e.getEvtControllerRef(), objRefResolver, upload));
        }
        if (e.hasEvtCredRef())
        {
            EvtCredRef ref = fromEvtCredRef(e.getEvtCredRef());
            // In upload mode, the controller's cred unid is replaced by the resolved local cred's
            // unid, or by null when it does not resolve; credNum and the codes stay either way.
            // Outside upload mode, the unid is taken as it is.
            if (upload && ref.getUnid() != null)
            {
                Object cred = resolve(objRefResolver, Cred.class, ref.getUnid());
                ref.setUnid(cred instanceof Cred ? ((Cred) cred).getUnid() : null);
            }
            b.evtCredRef(ref);
        }
        if (e.hasEvtCredHolderRef())
        {
            // The ref is created even when the message's ref has no unid, so the event then
            // carries an empty cred holder ref.
            EvtCredHolderRef ref = new EvtCredHolderRef();
            if (e.getEvtCredHolderRef().hasUnid())
            {
                Integer unid = e.getEvtCredHolderRef().getUnid();
                if (upload)
                {
                    Object credHolder = resolve(objRefResolver, CredHolder.class, unid);
                    // Resolved as for creds: the local holder's unid, or null when the
                    // controller's unid does not resolve.
                    unid = credHolder instanceof CredHolder ? ((CredHolder) credHolder).getUnid() : null;
                }
                ref.setUnid(unid);
            }
            evt.setEvtCredHolderRef(ref);
        }
        return true;
    }

    /**
     * In upload mode, refs to creds and cred holders that this platform downloads carry its own unids: put them back
     * where fromEvt resolved them as the controller's.
     */
    public static void preserveDownloadedRefUnids(@NonNull EvtBuilder b, @NonNull SpCoreProtoData.Evt e,
            boolean credDownloaded, boolean credHolderDownloaded)
    {
        // Must run after fromEvt, because it overwrites the unids fromEvt resolved or cleared.
        // Example: in upload mode fromEvt resolves a downloaded cred's unid 42 as if it were the
        // controller's; this method sets it back to 42.
        Evt evt = b.getEvt();
        if (credDownloaded && e.hasEvtCredRef() && e.getEvtCredRef().hasUnid())
        {
            // A missing ref is rebuilt from the message so that the unid has somewhere to go.
            if (evt.getEvtCredRef() == null)
            {
                evt.setEvtCredRef(fromEvtCredRef(e.getEvtCredRef()));
            }
            evt.getEvtCredRef().setUnid(e.getEvtCredRef().getUnid());
        }
        if (credHolderDownloaded && e.hasEvtCredHolderRef() && e.getEvtCredHolderRef().hasUnid())
        {
            if (evt.getEvtCredHolderRef() == null)
            {
                evt.setEvtCredHolderRef(new EvtCredHolderRef());
            }
            evt.getEvtCredHolderRef().setUnid(e.getEvtCredHolderRef().getUnid());
        }
    }

    @NonNull
    private static EvtDevRef fromEvtDevRef(@NonNull SpCoreProtoData.EvtDevRef r,
            @CheckForNull ObjRefResolver objRefResolver, boolean upload)
    {
        // Outside upload mode, or when there is no unid, the message's values are copied as they
        // are.
        if (upload && r.hasUnid())
        {
            Object dev = resolve(objRefResolver, Dev.class, r.getUnid());
            if (dev instanceof Dev)
            {
                // A resolved ref is built from the local Dev rather than from the message's
                // values.
                return new EvtDevRef((Dev) dev);
            }
            EvtDevRef ref = fromEvtDevRef(r);
            // An unresolved controller unid must not pass as a local one, so it is dropped while
            // name and type stay.
            ref.setUnid(null);
            return ref;
        }
        return fromEvtDevRef(r);
    }

    @NonNull
    public static EvtDevRef fromEvtDevRef(@NonNull SpCoreProtoData.EvtDevRef r)
    {
        EvtDevRef ref = new EvtDevRef();
        if (r.hasUnid())
        {
            ref.setUnid(r.getUnid());
        }
        if (r.hasName())
        {
            ref.setName(r.getName());
        }
        if (r.hasDevType())
        {
            // An unknown devType ordinal sets a null type.
            ref.setDevType(fromOrdinal(DevType.class, r.getDevType()));
        }
        return ref;
    }

    @NonNull
    public SpCoreProtoData.EvtDevRef.Builder toEvtDevRef(@NonNull EvtDevRef ref)
    {
        SpCoreProtoData.EvtDevRef.Builder m = SpCoreProtoData.EvtDevRef.newBuilder();
        if (ref.getUnid() != null)
        {
            m.setUnid(ref.getUnid());
        }
        if (ref.getName() != null)
        {
            m.setName(ref.getName());
        }
        if (ref.getDevType() != null)
        {
            // No controller maximum applies to devType; only a null type is left out, by the test
            // above.
            m.setDevType(toOrdinal(ref.getDevType(), null));
        }
        return m;
    }

    @NonNull
    private static EvtCredRef fromEvtCredRef(@NonNull SpCoreProtoData.EvtCredRef r)
    {
        EvtCredRef ref = new EvtCredRef();
        if (r.hasUnid())
        {
            ref.setUnid(r.getUnid());
        }
        if (r.hasCredNum())
        {
            // Empty credNum or issueCode bytes decode to null, which leaves that value unset.
            ref.setCredNum(fromBigIntegerData(r.getCredNum()));
        }
        if (r.hasFacilityCode())
        {
            ref.setFacilityCode(r.getFacilityCode());
        }
        if (r.hasIssueCode())
        {
            ref.setIssueCode(fromBigIntegerData(r.getIssueCode()));
        }
        return ref;
    }

    @NonNull
    private static SpCoreProtoData.EvtCredRef.Builder toEvtCredRef(@NonNull EvtCredRef ref)
    {
        SpCoreProtoData.EvtCredRef.Builder m = SpCoreProtoData.EvtCredRef.newBuilder();
        if (ref.getUnid() != null)
        {
            m.setUnid(ref.getUnid());
        }
        if (ref.getCredNum() != null)
        {
            // Encoded in the same big-endian two's-complement form as in toCred.
            m.setCredNum(ByteString.copyFrom(ref.getCredNum().toByteArray()));
        }
        if (ref.getFacilityCode() != null)
        {
            m.setFacilityCode(ref.getFacilityCode());
        }
        if (ref.getIssueCode() != null)
        {
            m.setIssueCode(ByteString.copyFrom(ref.getIssueCode().toByteArray()));
        }
        return m;
    }

    @NonNull
    private static SpCoreProtoData.EvtCredHolderRef.Builder toEvtCredHolderRef(@NonNull EvtCredHolderRef ref)
    {
        // Only the unid travels for a cred holder.
        SpCoreProtoData.EvtCredHolderRef.Builder m = SpCoreProtoData.EvtCredHolderRef.newBuilder();
        if (ref.getUnid() != null)
        {
            m.setUnid(ref.getUnid());
        }
        return m;
    }

    /**
     * A platform event for the controller. Device refs go through the resolver, which gives the unid the controller
     * knows the device by (an ObjRef whose id is it, or the object); a ref it cannot resolve is sent without unid.
     */
    @NonNull
    public SpCoreProtoData.Evt.Builder toEvt(@NonNull Evt evt, @NonNull ObjRefResolver objRefResolver)
    {
        SpCoreProtoData.Evt.Builder m = SpCoreProtoData.Evt.newBuilder();
        if (evt.getUnid() != null)
        {
            // The event's own unid is sent unchanged; only device refs are mapped through the
            // resolver.
            m.setUnid(evt.getUnid());
        }
        // evtCode is required and must be within the controller's maximum, else the event is
        // unconvertable.
        m.setEvtCode(toOrdinal(evt.getEvtCode(), ProtocolCapabilities::getMaxEnumEvtCode));
        if (evt.getUuid() != null)
        {
            m.setUuid(evt.getUuid());
        }
        if (evt.getSeqNo() != null)
        {
            m.setSeqNo(evt.getSeqNo());
        }
        if (evt.getHwTime() != null)
        {
            // Joda's DateTime(Object) constructor places the Date in the default time zone before
            // it is encoded.
            m.setHwTime(SpCoreProtoAuto.toDateTimeData(new DateTime(evt.getHwTime())));
        }
        if (evt.getData() != null)
        {
            m.setData(evt.getData());
        }
        if (evt.getEvtDevRef() != null)
        {
            m.setEvtDevRef(toEvtDevRef(evt.getEvtDevRef(), objRefResolver));
        }
        if (evt.getEvtControllerRef() != null)
        {
            m.setEvtControllerRef(toEvtDevRef(evt.getEvtControllerRef(), objRefResolver));
        }
        if (evt.getEvtCredRef() != null)
        {
            m.setEvtCredRef(toEvtCredRef(evt.getEvtCredRef()));
        }
        if (evt.getEvtCredHolderRef() != null)
        {
            m.setEvtCredHolderRef(toEvtCredHolderRef(evt.getEvtCredHolderRef()));
        }
        return m;
    }

    @NonNull
    private SpCoreProtoData.EvtDevRef.Builder toEvtDevRef(@NonNull EvtDevRef ref,
            @NonNull ObjRefResolver objRefResolver)
    {
        // The public conversion copies the platform's unid, so it is cleared at once; only a unid
        // the resolver confirms reaches the controller.
        SpCoreProtoData.EvtDevRef.Builder m = toEvtDevRef(ref);
        m.clearUnid();
        if (ref.getUnid() != null)
        {
            ObjRef objRef = new ObjRef(Dev.class, ref.getUnid());
            // Tag and name are put on the ObjRef as well, so the resolver receives them along with
            // the unid.
            objRef.tag = ref.getTag();
            objRef.name = ref.getName();
            try
            {
                Object resolved = objRefResolver.resolve(null, objRef);
                // Two result shapes yield a unid: an ObjRef whose id is an Integer, or an
                // IntUnique with a non-null unid. Any other result, including null, leaves the ref
                // without one.
                if (resolved instanceof ObjRef && ((ObjRef) resolved).id instanceof Integer)
                {
                    m.setUnid((Integer) ((ObjRef) resolved).id);
                }
                else if (resolved instanceof IntUnique && ((IntUnique) resolved).getUnid() != null)
                {
                    m.setUnid(((IntUnique) resolved).getUnid());
                }
            }
            catch (UnresolvableObjRefException e)
            {
                if (logger.isTraceEnabled())
                {
                    logger.trace(logPrefix + "toEvt: " + objRef + " not resolvable, sent without unid");
                }
            }
        }
        return m;
    }

    /** A directive evaluation to save, or null when it has no uuid or one with its uuid is already saved. */
    @CheckForNull
    public static DirectiveEvaluation fromDirectiveEvaluation(@NonNull SpCoreProtoData.DirectiveEvaluation d,
            @NonNull Session session, @NonNull String logPrefix)
    {
        // hasUuid alone is not enough, because a blank uuid is treated as none.
        if (!d.hasUuid() || NullSafe.isNullOrBlank(d.getUuid()))
        {
            logger.warn(logPrefix + "fromDirectiveEvaluation: no uuid, not saved");
            return null;
        }
        // Duplicates are detected by uuid: an evaluation the controller sends again is counted
        // here and not returned.
        Long count = session.createQuery("select count(*) from DirectiveEvaluation where uuid = :uuid", Long.class)
            .setParameter("uuid", d.getUuid())
            .uniqueResult();
        if (count != null && count.longValue() > 0)
        {
            if (logger.isDebugEnabled())
            {
                logger.debug(logPrefix + "fromDirectiveEvaluation: uuid=" + d.getUuid() + " already saved");
            }
            return null;
        }
        DirectiveEvaluation directiveEvaluation = new DirectiveEvaluation();
        directiveEvaluation.setUuid(d.getUuid());
        // The new object carries only the uuid from the message.
        return directiveEvaluation;
    }

    // ---------------------------------------------------------------------------------------------------------------
    // State records
    // ---------------------------------------------------------------------------------------------------------------

    /**
     * Applies the controller's aspect states; aspects the platform does not know are left out. For the controller's
     * own record the comm state stays the driver's (it knows whether the controller is connected).
     */
    public static void fromDevStateRecord(@NonNull SpCoreProtoData.DevStateRecord r, @NonNull DevStateRecord record,
            boolean excludeDriverManagedControllerState)
    {
        for (SpCoreProtoData.DevAspectState s : r.getDevAspectStateList())
        {
            DevAspect devAspect = fromDevAspect(s.getDevAspect());
            if (devAspect == null)
            {
                continue;
            }
            // computeIfAbsent creates a state for each known aspect listed, even when the message
            // sets none of that aspect's fields.
            DevAspectState state = record.getAspectStates().computeIfAbsent(devAspect, a -> new DevAspectState());
            // With excludeDriverManagedControllerState true, the comm state is left to the driver,
            // while activity state and data still apply.
            if (s.hasCommState() && !excludeDriverManagedControllerState)
            {
                state.setCommState(fromOrdinal(CommState.class, s.getCommState()));
            }
            if (s.hasActivityState())
            {
                // An unknown activity ordinal sets null, which replaces the previous activity
                // state.
                state.setActivityState(fromActivityState(s.getActivityState()));
            }
            if (s.hasData())
            {
                state.setData(s.getData());
            }
        }
        // lastModified is the local receive time, and it is set even when the message lists no
        // aspects.
        record.setLastModified(new Date());
    }

    @CheckForNull
    public static DateTime fromDateTimeData(@CheckForNull SpCoreProtoData.DateTimeData dateTimeData,
            boolean nowIfAbsent)
    {
        return SpCoreProtoUtil.fromDateTimeDataAndMillis(dateTimeData, null, nowIfAbsent);
    }

    @CheckForNull
    private static Date toDate(@CheckForNull SpCoreProtoData.DateTimeData dateTimeData)
    {
        DateTime dateTime = fromDateTimeData(dateTimeData, false);
        return dateTime == null ? null : dateTime.toDate();
    }

    public static void fromCredStateRecord(@NonNull Session session, @NonNull SpCoreProtoData.CredStateRecord r,
            @NonNull CredStateRecord record)
    {
        // Only the state's lastModified time is copied from the message; the other two state
        // records below follow the same rule.
        record.getCredState().setLastModified(toDate(r.getCredState().getLastModified()));
    }

    public static void fromCredHolderStateRecord(@NonNull Session session,
            @NonNull SpCoreProtoData.CredHolderStateRecord r, @NonNull CredHolderStateRecord record)
    {
        record.getCredHolderState().setLastModified(toDate(r.getCredHolderState().getLastModified()));
    }

    public static void fromControlledAreaStateRecord(@NonNull Session session,
            @NonNull SpCoreProtoData.ControlledAreaStateRecord r, @NonNull ControlledAreaStateRecord record)
    {
        record.getControlledAreaState().setLastModified(toDate(r.getControlledAreaState().getLastModified()));
    }

    // ---------------------------------------------------------------------------------------------------------------
    // Host grant, login, device actions, discovery, policies
    // ---------------------------------------------------------------------------------------------------------------

    /** A big-endian two's-complement number; empty bytes are no number. */
    @CheckForNull
    public static BigInteger fromBigIntegerData(@NonNull ByteString bytes)
    {
        // Example: bytes 00 FF give 255, FF gives -1 and empty bytes give null. The leading 00 is
        // what keeps a value with its top bit set positive.
        return bytes.isEmpty() ? null : new BigInteger(bytes.toByteArray());
    }

    /** The host's transaction state as the controller returns it (Java-serialized, only the expected classes). */
    @NonNull
    public static SerializableDoorAccessTransactionSequence fromSerializableDoorAccessTransactionSequence(
            @NonNull ByteString bytes)
    {
        // Try-with-resources closes the stream even when reading fails.
        try (ObjectInputStream in = new ObjectInputStream(bytes.newInput()))
        {
            // Set before readObject, so every class in the stream is checked. The limits are depth
            // 20 and 65536 bytes; allowed are classes in the z9 and org.joda.time packages and
            // their subpackages, or directly in java.lang, java.util or java.math. Anything else
            // is rejected.
            in.setObjectInputFilter(TRANSACTION_SEQUENCE_FILTER);
            return (SerializableDoorAccessTransactionSequence) in.readObject();
        }
        catch (IOException | ClassNotFoundException | ClassCastException e)
        {
            // A class the filter rejects surfaces as an IOException, and a stream holding some
            // other object as a ClassCastException; both are reported as unconvertable.
            throw new UnconvertableDomainObjectException("unreadable transactionSequence: " + e);
        }
    }

    @NonNull
    public ByteString toSerializableDoorAccessTransactionSequence(
            @NonNull SerializableDoorAccessTransactionSequence transactionSequence)
    {
        ByteString.Output bytes = ByteString.newOutput();
        // The ObjectOutputStream is closed before toByteString so that its buffered data is
        // flushed into the output; reading the bytes inside the try could miss the tail.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes))
        {
            out.writeObject(transactionSequence);
        }
        catch (IOException e)
        {
            throw new UnconvertableDomainObjectException("transactionSequence not serializable: " + e);
        }
        return bytes.toByteString();
    }

    @NonNull
    public SpCoreProtoData.AuthenticateResult.Builder toAuthenticateResult(@NonNull AuthenticateResult r)
    {
        SpCoreProtoData.AuthenticateResult.Builder m = SpCoreProtoData.AuthenticateResult.newBuilder();
        m.setAuthenticated(r.getAuthenticated());
        if (r.getLanguage() != null)
        {
            m.setLanguage(r.getLanguage());
        }
        if (r.getNotAuthenticatedReasonText() != null)
        {
            m.setNotAuthenticatedReasonText(r.getNotAuthenticatedReasonText());
        }
        if (r.getEvtCredRef() != null)
        {
            m.setEvtCredRef(toEvtCredRef(r.getEvtCredRef()));
        }
        if (r.getEvtCredHolderRef() != null)
        {
            m.setEvtCredHolderRef(toEvtCredHolderRef(r.getEvtCredHolderRef()));
        }
        for (Permission p : r.getPermissions())
        {
            // Permissions travel by name only.
            m.addPermissions(p.getName());
        }
        // The contact flags are sent only when known; null leaves them unset.
        if (r.getCanReceiveEmail() != null)
        {
            m.setCanReceiveEmail(r.getCanReceiveEmail());
        }
        if (r.getCanReceiveSms() != null)
        {
            m.setCanReceiveSms(r.getCanReceiveSms());
        }
        return m;
    }

    /** Only a backup restore carries parameters the controller reads (the backup's path). */
    @NonNull
    public SpCoreProtoData.DevActionParams.Builder toDevActionParams(@NonNull DevActionParams params)
    {
        // Every other parameter type is unconvertable, so a new kind of action parameters needs
        // its own branch here.
        if (params instanceof RestoreBackupDevActionParams)
        {
            SpCoreProtoData.DevActionParams.Builder m = SpCoreProtoData.DevActionParams.newBuilder();
            String path = ((RestoreBackupDevActionParams) params).getPath();
            if (path != null)
            {
                m.setPath(path);
            }
            return m;
        }
        throw new UnconvertableDomainObjectException("no conversion for " + params.getClass().getSimpleName());
    }

    /** Neither side has fields yet. */
    @NonNull
    public SpCoreProtoData.DevDiscoveryParams.Builder toDevDiscoveryParams(@NonNull DevDiscoveryParams params)
    {
        return SpCoreProtoData.DevDiscoveryParams.newBuilder();
    }

    /** Neither side has fields yet. */
    @NonNull
    public static DevDiscoveryResult fromDevDiscoveryResult(@NonNull SpCoreProtoData.DevDiscoveryResult result)
    {
        return new DevDiscoveryResult();
    }

    /** The asserted aspect and state; the devices travel as the request's devUnid. */
    @NonNull
    public SpCoreProtoData.DevAspectStatePolicyAssertion.Builder toPolicyAssertion(
            @NonNull DevAspectStatePolicyAssertion assertion)
    {
        SpCoreProtoData.DevAspectStatePolicyAssertion.Builder m =
            SpCoreProtoData.DevAspectStatePolicyAssertion.newBuilder();
        // The aspect is required and is checked against the controller's maximum; the activity
        // state is optional and has no maximum.
        m.setDevAspect(toOrdinal(assertion.getDevAspect(), ProtocolCapabilities::getMaxEnumDevAspect));
        if (assertion.getActivityState() != null)
        {
            m.setActivityState(toOrdinal(assertion.getActivityState(), null));
        }
        return m;
    }

    public int toPolicyPriority(@NonNull Integer policyPriority)
    {
        // Sent unchanged, with no controller range check.
        return policyPriority.intValue();
    }
}
