// Stand-in for the platform's z9.om.dev.DevType (the platform can't be had).
package z9.om.dev;

public enum DevType
{
    CAMERA,
    CONTROLLED_AREA,
    CRED_READER,
    DEV_GROUP,
    DOOR,
    ELEVATOR_FLOOR,
    IO_CONTROLLER,
    NODE_DEV,
    VMS
}
