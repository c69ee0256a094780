// Stand-in for the platform's z9.om.sync.SyncEvtCode (the platform can't be had).
package z9.om.sync;

public enum SyncEvtCode
{
    SYNC,
    SYNC_FAILED,
    UNSYNC,
    UNSYNC_FAILED
}
