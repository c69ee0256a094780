package z9.drivers.spcore.syncconfig;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import z9.drivers.spcore.SpCoreSyncConfig;
import z9.om.sync.SyncObjSubType;
import z9.om.sync.SyncObjType;
import z9.spcore.proto.SpCoreProto;

/**
 * Building blocks shared by the sync profiles of this package.
 */
final class SyncConfigSupport
{
    /** Body length of a native SP-Core controller (the length the driver itself announces). */
    static final int MAX_BODY_LENGTH_NATIVE = 262143;
    /** Body length of the bridged third-party models. */
    static final int MAX_BODY_LENGTH_BRIDGED = 131071;

    /**
     * Types whose changes are counted against getMaxChanges; each goes out in messages of its own. The rest are
     * small configuration types, sent together in one message.
     */
    private static final Set<SyncObjType> WITH_MAX = EnumSet.of(SyncObjType.PRIV, SyncObjType.CRED_HOLDER,
        SyncObjType.CRED, SyncObjType.CRED_HOLDER_PHOTO, SyncObjType.CRED_HOLDER_SIGNATURE, SyncObjType.CRED_PHOTO,
        SyncObjType.CRED_SIGNATURE);

    private SyncConfigSupport()
    {
    }

    /**
     * @param types in the order they are synced (referenced types first); with DEV, every device sub type goes too
     */
    @NonNull
    static SpCoreSyncConfig.SyncObjTypes types(@NonNull SyncObjType... types)
    {
        List<SyncObjType> noMax = new ArrayList<>();
        List<SyncObjType> withMax = new ArrayList<>();
        for (SyncObjType type : types)
        {
            (WITH_MAX.contains(type) ? withMax : noMax).add(type);
        }
        SyncObjSubType[] subTypes = Arrays.asList(types).contains(SyncObjType.DEV) ? SyncObjSubType.values()
            : new SyncObjSubType[0];
        return new SpCoreSyncConfig.SyncObjTypes(types.clone(), noMax.toArray(new SyncObjType[0]),
            withMax.toArray(new SyncObjType[0]), subTypes);
    }

    @NonNull
    static SpCoreSyncConfig.SyncObjTypes none()
    {
        return new SpCoreSyncConfig.SyncObjTypes();
    }

    /**
     * The given types less those the controller does not list among its supported sync object types. A
     * controller that lists none is taken to support them all.
     */
    @NonNull
    static SpCoreSyncConfig.SyncObjTypes supportedOnly(@NonNull SpCoreSyncConfig.SyncObjTypes types,
        @CheckForNull SpCoreProto.ProtocolCapabilities capabilities)
    {
        if (capabilities == null || capabilities.getSupportedEnumsSyncObjTypeCount() == 0)
        {
            return types;
        }
        Set<Integer> supported = new HashSet<>(capabilities.getSupportedEnumsSyncObjTypeList());
        List<SyncObjType> kept = new ArrayList<>();
        for (SyncObjType type : types.all)
        {
            if (supported.contains(type.ordinal()))
            {
                kept.add(type);
            }
        }
        return types(kept.toArray(new SyncObjType[0]));
    }

    /**
     * @return whether the controller can report controlled-area state; null capabilities (not identified yet)
     *         count as yes
     */
    static boolean supportsControlledAreaState(@CheckForNull SpCoreProto.ProtocolCapabilities capabilities)
    {
        return capabilities == null || capabilities.getSupportsControlledAreaStateRecord();
    }

    /**
     * One profile per distinct capability variant (the parts of the capabilities a profile depends on), built on
     * first use.
     */
    @NonNull
    static SpCoreSyncConfig variant(@NonNull Map<String, SpCoreSyncConfig> cache,
        @CheckForNull SpCoreProto.ProtocolCapabilities capabilities,
        @NonNull Function<SpCoreProto.ProtocolCapabilities, SpCoreSyncConfig> factory)
    {
        String key = capabilities == null ? "" : capabilities.getSupportedEnumsSyncObjTypeList() + "/"
            + capabilities.getSupportsControlledAreaStateRecord();
        return cache.computeIfAbsent(key, k -> factory.apply(capabilities));
    }
}
