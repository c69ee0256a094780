// Stand-in for the platform's z9.drivers.sync.SyncActionType (the platform can't be had).
package z9.drivers.sync;

public enum SyncActionType
{
    INSERT,
    UPDATE,
    DELETE
}
