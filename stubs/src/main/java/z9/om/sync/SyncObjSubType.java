// Stand-in for the platform's z9.om.sync.SyncObjSubType (the platform can't be had).
package z9.om.sync;

import z9.om.IntUnique;
import z9.om.dev.Dev;
import z9.om.dev.DevType;
import z9.om.dev.types.ControlledArea;
import z9.om.dev.types.Controller;
import z9.om.dev.types.CredReader;
import z9.om.dev.types.Door;

/** Kinds within a SyncObjType, told apart by a discriminator (the DevType of a Dev). */
public enum SyncObjSubType
{
    DEV_CONTROLLED_AREA(SyncObjType.DEV, ControlledArea.class, DevType.CONTROLLED_AREA),
    DEV_CRED_READER(SyncObjType.DEV, CredReader.class, DevType.CRED_READER),
    DEV_DOOR(SyncObjType.DEV, Door.class, DevType.DOOR),
    DEV_IO_CONTROLLER(SyncObjType.DEV, Controller.class, DevType.IO_CONTROLLER);

    public final SyncObjType syncObjType;
    public final Class<? extends IntUnique> domainClass;
    public final DevType discriminator;

    SyncObjSubType(SyncObjType syncObjType, Class<? extends IntUnique> domainClass, DevType discriminator)
    {
        this.syncObjType = syncObjType;
        this.domainClass = domainClass;
        this.discriminator = discriminator;
    }

    /** The sub type of a synchronized object, or null if it has none. */
    public static SyncObjSubType forObjectIfSyncObj(IntUnique o)
    {
        if (o instanceof Dev)
        {
            for (SyncObjSubType t : values())
            {
                if (t.syncObjType == SyncObjType.DEV && t.discriminator == ((Dev) o).getDevType())
                {
                    return t;
                }
            }
        }
        return null;
    }
}
