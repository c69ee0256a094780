// Stand-in for the platform's z9.om.dev.DevMod (the platform can't be had).
package z9.om.dev;

/** Device models; each belongs to one platform. */
public enum DevMod
{
    IO_CONTROLLER_COMMUNITY(DevPlatform.Z9_SECURITY),
    IO_CONTROLLER_HIGHPOWER(DevPlatform.Z9_SECURITY),
    IO_CONTROLLER_Z9_SPCORE(DevPlatform.Z9_SECURITY),
    IO_CONTROLLER_Z9_SPCORE_ALLEGION(DevPlatform.Z9_SECURITY),
    IO_CONTROLLER_Z9_SPCORE_APOLLO(DevPlatform.Z9_SECURITY),
    IO_CONTROLLER_Z9_SPCORE_APOLLO_IC2(DevPlatform.Z9_SECURITY),
    IO_CONTROLLER_Z9_SPCORE_APOLLO_IC4(DevPlatform.Z9_SECURITY),
    IO_CONTROLLER_Z9_SPCORE_ASCEND(DevPlatform.Z9_SECURITY),
    IO_CONTROLLER_Z9_SPCORE_DORMAKABA_BLUE(DevPlatform.Z9_SECURITY),
    IO_CONTROLLER_Z9_SPCORE_MDI_DDC2(DevPlatform.Z9_SECURITY),
    IO_CONTROLLER_Z9_SPCORE_NIAGARA(DevPlatform.Z9_NIAGARA),
    IO_CONTROLLER_Z9_SPCORE_ZK_C5(DevPlatform.Z9_SECURITY),
    IO_CONTROLLER_Z9_SPCORE_ZK_C5_1_DOOR(DevPlatform.Z9_SECURITY),
    IO_CONTROLLER_Z9_SPCORE_ZK_C5_2_DOOR(DevPlatform.Z9_SECURITY),
    IO_CONTROLLER_Z9_SPCORE_ZK_C5_4_DOOR(DevPlatform.Z9_SECURITY),
    IO_CONTROLLER_Z9_SPCORE_ZK_INBIO(DevPlatform.Z9_SECURITY),
    IO_CONTROLLER_Z9_SPCORE_ZK_INBIO_1_DOOR(DevPlatform.Z9_SECURITY),
    IO_CONTROLLER_Z9_SPCORE_ZK_INBIO_2_DOOR(DevPlatform.Z9_SECURITY),
    IO_CONTROLLER_Z9_SPCORE_ZK_INBIO_4_DOOR(DevPlatform.Z9_SECURITY);

    private final DevPlatform platform;

    DevMod(DevPlatform platform) { this.platform = platform; }

    public DevPlatform getPlatform() { return platform; }
}
