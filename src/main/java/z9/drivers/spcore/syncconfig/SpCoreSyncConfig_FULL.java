package z9.drivers.spcore.syncconfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import z9.drivers.spcore.SpCoreSyncConfig;
import z9.om.cred.bio.BioTechnology;
import z9.om.sync.SyncObjType;

/**
 * A native SP-Core controller: every type goes down, with all biometric technologies; credential, device and area
 * state, events (consumed) and backups come up; time, zone, NTP and the admin password are kept by the platform.
 */
public final class SpCoreSyncConfig_FULL extends SpCoreSyncConfig
{
    /** Every sync object type, in sync order: referenced types before the types that refer to them. */
    public static final List<SyncObjType> SYNC_OBJ_TYPES = syncOrder(SyncObjType.LOC, SyncObjType.DEV,
        SyncObjType.PRIV, SyncObjType.CRED_TEMPLATE, SyncObjType.CRED_HOLDER, SyncObjType.CRED_HOLDER_PHOTO,
        SyncObjType.CRED_HOLDER_SIGNATURE, SyncObjType.CRED, SyncObjType.CRED_PHOTO, SyncObjType.CRED_SIGNATURE);

    public static final SpCoreSyncConfig_FULL INSTANCE = new SpCoreSyncConfig_FULL();

    private SpCoreSyncConfig_FULL()
    {
        super("SpCoreSyncConfig_FULL",
            SyncConfigSupport.types(SYNC_OBJ_TYPES.toArray(new SyncObjType[0])),
            SyncConfigSupport.none(),
            null, // credPreserveBioSamples
            null, // credCascadeDeleteBioSamples
            null, // credAutoVersion
            null, // credByTag
            true, // uploadCredState
            true, // uploadCredHolderState
            true, // uploadDevState
            true, // uploadControlledAreaState
            true, // uploadEvt
            false, // downloadEvt
            true, // setTimeZone
            true, // setTime
            true, // autoSetPassword
            true, // consumeEvt
            false, // includeLastModifiedNow
            true, // uploadBackups
            true, // setNTP
            SyncConfigSupport.MAX_BODY_LENGTH_NATIVE, // defaultMaxBodyLength
            true, // useSelectiveDelete
            true); // defaultNoDownloadPII
        this.supportedBioTechnologies = EnumSet.allOf(BioTechnology.class);
    }

    /** The given types first, then any other type in declaration order. */
    private static List<SyncObjType> syncOrder(SyncObjType... first)
    {
        Set<SyncObjType> ordered = new LinkedHashSet<>(Arrays.asList(first));
        ordered.addAll(Arrays.asList(SyncObjType.values()));
        return Collections.unmodifiableList(new ArrayList<>(ordered));
    }
}
