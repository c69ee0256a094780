// Stand-in for the platform's z9.om.dev.state.CommEncryptionState (the platform can't be had).
package z9.om.dev.state;

public enum CommEncryptionState
{
    ENCRYPTED,
    UNENCRYPTED
}
