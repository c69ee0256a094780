/*
 * Checks which sync profile SpCoreSyncConfig.getSyncConfig picks and what the profile singletons
 * contain. The first test walks the order of precedence: bidirectional models first, then upload,
 * then config-only, and last the model together with its use. For the config-only case, Allegion
 * is split by the Allegion Engage site software key in the daemon config. The remaining tests
 * check that every profile's type lists agree with each other, that the capability-dependent
 * profiles drop types a controller does not list and are cached per capability set, and the
 * per-type change and delete limits together with the linked types.
 */
package z9.drivers.spcore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import z9.config.AllegionEngageDriverConfig;
import z9.config.Z9DaemonConfig;
import z9.drivers.spcore.syncconfig.SpCoreSyncConfig_ALLEGION;
import z9.drivers.spcore.syncconfig.SpCoreSyncConfig_ALLEGION_CONFIG_ONLY_GT;
import z9.drivers.spcore.syncconfig.SpCoreSyncConfig_ALLEGION_CONFIG_ONLY_OG;
import z9.drivers.spcore.syncconfig.SpCoreSyncConfig_APOLLO;
import z9.drivers.spcore.syncconfig.SpCoreSyncConfig_ASCEND;
import z9.drivers.spcore.syncconfig.SpCoreSyncConfig_COMMUNITY;
import z9.drivers.spcore.syncconfig.SpCoreSyncConfig_DORMAKABA_BLUE;
import z9.drivers.spcore.syncconfig.SpCoreSyncConfig_DORMAKABA_BLUE_UPLOAD;
import z9.drivers.spcore.syncconfig.SpCoreSyncConfig_EMPTY;
import z9.drivers.spcore.syncconfig.SpCoreSyncConfig_FULL;
import z9.drivers.spcore.syncconfig.SpCoreSyncConfig_MDI_DDC2;
import z9.drivers.spcore.syncconfig.SpCoreSyncConfig_NIAGARA;
import z9.drivers.spcore.syncconfig.SpCoreSyncConfig_ZKC5_UPLOAD;
import z9.drivers.spcore.syncconfig.SpCoreSyncConfig_ZK_C5;
import z9.om.dev.DevMod;
import z9.om.dev.DevUse;
import z9.om.sync.SyncObjSubType;
import z9.om.sync.SyncObjType;
import z9.spcore.proto.SpCoreProto;

class SpCoreSyncConfigTest
{
    /**
     * Every ZK C5 and InBio variant; each must give the ZK upload profile when upload is true and
     * the ZK_C5 profile when it is false, whatever the use.
     */
    private static final Set<DevMod> ZK = EnumSet.of(DevMod.IO_CONTROLLER_Z9_SPCORE_ZK_C5,
        DevMod.IO_CONTROLLER_Z9_SPCORE_ZK_C5_1_DOOR, DevMod.IO_CONTROLLER_Z9_SPCORE_ZK_C5_2_DOOR,
        DevMod.IO_CONTROLLER_Z9_SPCORE_ZK_C5_4_DOOR, DevMod.IO_CONTROLLER_Z9_SPCORE_ZK_INBIO,
        DevMod.IO_CONTROLLER_Z9_SPCORE_ZK_INBIO_1_DOOR, DevMod.IO_CONTROLLER_Z9_SPCORE_ZK_INBIO_2_DOOR,
        DevMod.IO_CONTROLLER_Z9_SPCORE_ZK_INBIO_4_DOOR);

    private static final DevUse SECONDARY = DevUse.IO_CONTROLLER_SECONDARY;
    private static final DevUse PRIMARY = DevUse.IO_CONTROLLER_PRIMARY;

    /**
     * getSyncConfig's fifth argument is always null in these tests; the only other input varied is
     * the daemon config, through allegionSite.
     */
    private static SpCoreSyncConfig pick(DevMod devMod, DevUse devUse, Boolean upload, Boolean configOnly,
        Z9DaemonConfig daemonConfig)
    {
        return SpCoreSyncConfig.getSyncConfig(devMod, devUse, upload, configOnly, null, daemonConfig);
    }

    /**
     * A default Z9DaemonConfig has no Allegion Engage config, which is the missing-config case for
     * Allegion's config-only pick.
     */
    private static SpCoreSyncConfig pick(DevMod devMod, DevUse devUse, Boolean upload, Boolean configOnly)
    {
        return pick(devMod, devUse, upload, configOnly, new Z9DaemonConfig());
    }

    /**
     * Builds a daemon config whose Allegion Engage config carries the given site software key,
     * which may be null.
     */
    private static Z9DaemonConfig allegionSite(String siteSoftwareKey)
    {
        Z9DaemonConfig daemonConfig = new Z9DaemonConfig();
        AllegionEngageDriverConfig allegion = new AllegionEngageDriverConfig();
        allegion.setSiteSoftwareKey(siteSoftwareKey);
        daemonConfig.setAllegionEngageDriverConfig(allegion);
        return daemonConfig;
    }

    @Test
    void picksTheProfileByBidirectionalModelThenUploadThenConfigOnlyThenModel()
    {
        // Bidirectional integrations win over upload and config-only.
        for (Boolean flag : new Boolean[] { null, false, true })
        {
            // Each model is tried with upload and config-only both null, both false and both true,
            // so neither flag can move these models off their own profile.
            assertSame(SpCoreSyncConfig_ASCEND.INSTANCE,
                pick(DevMod.IO_CONTROLLER_Z9_SPCORE_ASCEND, SECONDARY, flag, flag));
            assertSame(SpCoreSyncConfig_NIAGARA.INSTANCE,
                pick(DevMod.IO_CONTROLLER_Z9_SPCORE_NIAGARA, PRIMARY, flag, flag));
        }

        // Upload (wins over config-only).
        for (DevMod zk : ZK)
        {
            // Upload true wins even though config-only is also true. With upload false the profile
            // is compared by identity with INSTANCE(null), so the pick returns the cached instance
            // made without capabilities.
            assertSame(SpCoreSyncConfig_ZKC5_UPLOAD.INSTANCE, pick(zk, PRIMARY, true, true));
            assertSame(SpCoreSyncConfig_ZK_C5.INSTANCE(null), pick(zk, SECONDARY, false, null));
        }
        assertSame(SpCoreSyncConfig_DORMAKABA_BLUE_UPLOAD.INSTANCE,
            pick(DevMod.IO_CONTROLLER_Z9_SPCORE_DORMAKABA_BLUE, PRIMARY, true, false));
        // Allegion has no upload profile, so upload true gives EMPTY instead of falling through to
        // config-only or the model; with no model and no use, upload true also gives EMPTY.
        assertSame(SpCoreSyncConfig_EMPTY.INSTANCE, pick(DevMod.IO_CONTROLLER_Z9_SPCORE_ALLEGION, PRIMARY, true, true));
        assertSame(SpCoreSyncConfig_EMPTY.INSTANCE, pick(null, null, true, false));

        // Config-only: Allegion by site software key (lenel, unknown and missing all give _OG).
        DevMod allegion = DevMod.IO_CONTROLLER_Z9_SPCORE_ALLEGION;
        // Only the key "genetec" gives _GT, and upload false or null both leave the decision to
        // config-only.
        assertSame(SpCoreSyncConfig_ALLEGION_CONFIG_ONLY_GT.INSTANCE,
            pick(allegion, SECONDARY, false, true, allegionSite("genetec")));
        assertSame(SpCoreSyncConfig_ALLEGION_CONFIG_ONLY_OG.INSTANCE,
            pick(allegion, SECONDARY, null, true, allegionSite("lenel")));
        assertSame(SpCoreSyncConfig_ALLEGION_CONFIG_ONLY_OG.INSTANCE,
            pick(allegion, SECONDARY, null, true, allegionSite("other")));
        assertSame(SpCoreSyncConfig_ALLEGION_CONFIG_ONLY_OG.INSTANCE,
            pick(allegion, SECONDARY, null, true, allegionSite(null)));
        assertSame(SpCoreSyncConfig_ALLEGION_CONFIG_ONLY_OG.INSTANCE, pick(allegion, SECONDARY, null, true));
        // Config-only for a model without a config-only profile gives EMPTY, although plain
        // SP-Core as a secondary would otherwise get FULL (see below).
        assertSame(SpCoreSyncConfig_EMPTY.INSTANCE, pick(DevMod.IO_CONTROLLER_Z9_SPCORE, SECONDARY, false, true));
        assertSame(SpCoreSyncConfig_EMPTY.INSTANCE, pick(null, SECONDARY, null, true));

        // By model; MDI, Apollo and plain SP-Core used as primaries sync nothing.
        assertSame(SpCoreSyncConfig_ALLEGION.INSTANCE, pick(allegion, SECONDARY, false, false));
        // Community and Highpower both give COMMUNITY, whether used as secondary or primary.
        assertSame(SpCoreSyncConfig_COMMUNITY.INSTANCE, pick(DevMod.IO_CONTROLLER_COMMUNITY, SECONDARY, null, null));
        assertSame(SpCoreSyncConfig_COMMUNITY.INSTANCE, pick(DevMod.IO_CONTROLLER_HIGHPOWER, PRIMARY, null, null));
        assertSame(SpCoreSyncConfig_DORMAKABA_BLUE.INSTANCE,
            pick(DevMod.IO_CONTROLLER_Z9_SPCORE_DORMAKABA_BLUE, PRIMARY, false, false));
        // With a null use MDI gets its own profile; only PRIMARY turns it to EMPTY, which is the
        // same rule Apollo and plain SP-Core follow below.
        assertSame(SpCoreSyncConfig_MDI_DDC2.INSTANCE(null),
            pick(DevMod.IO_CONTROLLER_Z9_SPCORE_MDI_DDC2, null, null, null));
        assertSame(SpCoreSyncConfig_EMPTY.INSTANCE, pick(DevMod.IO_CONTROLLER_Z9_SPCORE_MDI_DDC2, PRIMARY, null, null));
        for (DevMod apollo : EnumSet.of(DevMod.IO_CONTROLLER_Z9_SPCORE_APOLLO,
            DevMod.IO_CONTROLLER_Z9_SPCORE_APOLLO_IC2, DevMod.IO_CONTROLLER_Z9_SPCORE_APOLLO_IC4))
        {
            assertSame(SpCoreSyncConfig_APOLLO.INSTANCE(null), pick(apollo, SECONDARY, null, null));
            assertSame(SpCoreSyncConfig_EMPTY.INSTANCE, pick(apollo, PRIMARY, null, null));
        }
        assertSame(SpCoreSyncConfig_FULL.INSTANCE, pick(DevMod.IO_CONTROLLER_Z9_SPCORE, SECONDARY, null, null));
        assertSame(SpCoreSyncConfig_EMPTY.INSTANCE, pick(DevMod.IO_CONTROLLER_Z9_SPCORE, PRIMARY, null, null));
        // With nothing known the pick falls to FULL, whereas upload true with nothing known gave
        // EMPTY above.
        assertSame(SpCoreSyncConfig_FULL.INSTANCE, pick(null, null, null, null));
    }

    @Test
    void profilesCarryConsistentTypesAndTheirDirection()
    {
        // Fourteen profiles, with the capability-dependent ones built for null capabilities.
        SpCoreSyncConfig[] all = { SpCoreSyncConfig_EMPTY.INSTANCE, SpCoreSyncConfig_FULL.INSTANCE,
            SpCoreSyncConfig_ASCEND.INSTANCE, SpCoreSyncConfig_NIAGARA.INSTANCE, SpCoreSyncConfig_ZKC5_UPLOAD.INSTANCE,
            SpCoreSyncConfig_DORMAKABA_BLUE_UPLOAD.INSTANCE, SpCoreSyncConfig_ALLEGION_CONFIG_ONLY_GT.INSTANCE,
            SpCoreSyncConfig_ALLEGION_CONFIG_ONLY_OG.INSTANCE, SpCoreSyncConfig_ALLEGION.INSTANCE,
            SpCoreSyncConfig_COMMUNITY.INSTANCE, SpCoreSyncConfig_DORMAKABA_BLUE.INSTANCE,
            SpCoreSyncConfig_ZK_C5.INSTANCE(null), SpCoreSyncConfig_MDI_DDC2.INSTANCE(null),
            SpCoreSyncConfig_APOLLO.INSTANCE(null) };
        for (SpCoreSyncConfig config : all)
        {
            for (SpCoreSyncConfig.SyncObjTypes types : Arrays.asList(config.downloadTypes, config.uploadTypes))
            {
                // all is exactly noMax plus withMax, each type once.
                Set<SyncObjType> split = new HashSet<>(Arrays.asList(types.noMax));
                split.addAll(Arrays.asList(types.withMax));
                // The set comparison catches a type missing from allSet. The length check catches
                // duplicates the set would hide: with noMax {DEV} and withMax {DEV}, the union
                // {DEV} matches an allSet of {DEV}, but all.length 1 differs from 1 + 1.
                assertEquals(types.allSet, split, config.name);
                assertEquals(types.all.length, types.noMax.length + types.withMax.length, config.name);
            }
        }

        // FULL downloads every type and uploads none; EMPTY does nothing at all.
        assertEquals(EnumSet.allOf(SyncObjType.class), SpCoreSyncConfig_FULL.INSTANCE.downloadTypes.allSet);
        // SYNC_OBJ_TYPES has exactly as many entries as SyncObjType has values.
        assertEquals(SyncObjType.values().length, SpCoreSyncConfig_FULL.SYNC_OBJ_TYPES.size());
        assertTrue(SpCoreSyncConfig_FULL.INSTANCE.uploadTypes.allSet.isEmpty());
        SpCoreSyncConfig empty = SpCoreSyncConfig_EMPTY.INSTANCE;
        assertTrue(empty.downloadTypes.allSet.isEmpty() && empty.uploadTypes.allSet.isEmpty());
        // EMPTY also has every upload, time, password, event-consuming and backup flag off.
        assertFalse(empty.uploadEvt || empty.uploadDevState || empty.setTime || empty.setTimeZone || empty.setNTP
            || empty.autoSetPassword || empty.consumeEvt || empty.uploadBackups);

        // Upload profiles bring the panel's data up and send nothing down; Niagara uploads sub-controllers.
        for (SpCoreSyncConfig upload : new SpCoreSyncConfig[] { SpCoreSyncConfig_ZKC5_UPLOAD.INSTANCE,
            SpCoreSyncConfig_DORMAKABA_BLUE_UPLOAD.INSTANCE })
        {
            assertTrue(upload.downloadTypes.allSet.isEmpty(), upload.name);
            // containsAll is used, so an upload profile may bring up more types than DEV and CRED.
            assertTrue(upload.uploadTypes.allSet.containsAll(EnumSet.of(SyncObjType.DEV, SyncObjType.CRED)),
                upload.name);
        }
        assertTrue(SpCoreSyncConfig_NIAGARA.INSTANCE.uploadTypes.subTypes.contains(SyncObjSubType.DEV_IO_CONTROLLER));
        // Ascend downloads events but does not consume them.
        assertTrue(SpCoreSyncConfig_ASCEND.INSTANCE.downloadEvt && !SpCoreSyncConfig_ASCEND.INSTANCE.consumeEvt);

        // Config-only profiles send configuration without creds or people.
        for (SpCoreSyncConfig configOnly : new SpCoreSyncConfig[] { SpCoreSyncConfig_ALLEGION_CONFIG_ONLY_GT.INSTANCE,
            SpCoreSyncConfig_ALLEGION_CONFIG_ONLY_OG.INSTANCE })
        {
            // Each config-only profile downloads DEV, never CRED or CRED_HOLDER, and uploads
            // nothing.
            assertTrue(configOnly.downloadTypes.allSet.contains(SyncObjType.DEV), configOnly.name);
            assertFalse(configOnly.downloadTypes.allSet.contains(SyncObjType.CRED), configOnly.name);
            assertFalse(configOnly.downloadTypes.allSet.contains(SyncObjType.CRED_HOLDER), configOnly.name);
            assertTrue(configOnly.uploadTypes.allSet.isEmpty(), configOnly.name);
        }
    }

    @Test
    void capabilityProfilesLeaveOutUnsupportedTypesAndAreCachedPerVariant()
    {
        // The capabilities list only DEV and CRED, by ordinal, so the ZK_C5 profile built from
        // them downloads exactly those two, while its null-capability instance also has
        // CRED_HOLDER.
        SpCoreProto.ProtocolCapabilities caps = SpCoreProto.ProtocolCapabilities.newBuilder()
            .addSupportedEnumsSyncObjType(SyncObjType.DEV.ordinal())
            .addSupportedEnumsSyncObjType(SyncObjType.CRED.ordinal())
            .build();
        SpCoreSyncConfig zk = SpCoreSyncConfig_ZK_C5.INSTANCE(caps);
        assertEquals(EnumSet.of(SyncObjType.DEV, SyncObjType.CRED), zk.downloadTypes.allSet);
        // An equal but separately built capabilities message returns the same instance, so the
        // cache matches capabilities by value; null capabilities give a different instance.
        assertSame(zk, SpCoreSyncConfig_ZK_C5.INSTANCE(caps.toBuilder().build()));
        assertNotSame(zk, SpCoreSyncConfig_ZK_C5.INSTANCE(null));
        assertTrue(SpCoreSyncConfig_ZK_C5.INSTANCE(null).downloadTypes.allSet.contains(SyncObjType.CRED_HOLDER));
        // No list means every type is supported; area state only when the controller can report it.
        SpCoreSyncConfig apollo =
            SpCoreSyncConfig_APOLLO.INSTANCE(SpCoreProto.ProtocolCapabilities.getDefaultInstance());
        assertEquals(SpCoreSyncConfig_APOLLO.INSTANCE(null).downloadTypes.allSet, apollo.downloadTypes.allSet);
        assertFalse(apollo.uploadControlledAreaState);
        assertTrue(SpCoreSyncConfig_APOLLO.INSTANCE(null).uploadControlledAreaState);
    }

    @Test
    void changeLimitsAndLinkedTypes()
    {
        // Body lengths 131071 and 262143.
        SpCoreSyncConfig small = SpCoreSyncConfig_COMMUNITY.INSTANCE;
        SpCoreSyncConfig large = SpCoreSyncConfig_FULL.INSTANCE;
        // COMMUNITY caps CRED and CRED_HOLDER at 100 changes, and the photo and signature types at
        // 1 change and 1 delete each.
        assertEquals(100, small.getMaxChanges(SyncObjType.CRED));
        assertEquals(100, small.getMaxChanges(SyncObjType.CRED_HOLDER));
        for (SyncObjType photo : EnumSet.of(SyncObjType.CRED_PHOTO, SyncObjType.CRED_SIGNATURE,
            SyncObjType.CRED_HOLDER_PHOTO, SyncObjType.CRED_HOLDER_SIGNATURE))
        {
            assertEquals(1, small.getMaxChanges(photo));
            assertEquals(1, small.getMaxDeletes(photo));
        }
        assertEquals(100, small.getMaxChanges(SyncObjType.PRIV));
        // The PRIV limit depends on the profile: 100 for COMMUNITY, 500 for FULL.
        assertEquals(500, large.getMaxChanges(SyncObjType.PRIV));
        // Changes and deletes are limited separately per type: DEV gets -1 for changes but 500 for
        // deletes, LOC gets 500 changes, and CRED gets 100 deletes.
        assertEquals(-1, small.getMaxChanges(SyncObjType.DEV));
        assertEquals(500, small.getMaxDeletes(SyncObjType.DEV));
        assertEquals(500, small.getMaxChanges(SyncObjType.LOC));
        assertEquals(100, small.getMaxDeletes(SyncObjType.CRED));

        // CRED without CRED_HOLDER links CRED to CRED_HOLDER; with both, nothing is linked.
        SyncObjType[] credOnly = { SyncObjType.CRED };
        // The types are built directly, with CRED alone in both array positions that hold types,
        // an empty array in the other and no sub-types; linkedTypes then maps CRED to CRED_HOLDER,
        // the type that is absent.
        Map<SyncObjType, Set<SyncObjType>> linked = new SpCoreSyncConfig.SyncObjTypes(credOnly, new SyncObjType[0],
            credOnly, new SyncObjSubType[0]).linkedTypes;
        assertEquals(Map.of(SyncObjType.CRED, Set.of(SyncObjType.CRED_HOLDER)), linked);
        // ALLEGION's download types produce no links at all.
        assertTrue(SpCoreSyncConfig_ALLEGION.INSTANCE.downloadTypes.linkedTypes.isEmpty());
    }
}
