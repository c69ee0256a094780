// Stand-in for the platform's z9.om.dev.state.DevAspect (the platform can't be had).
package z9.om.dev.state;

public enum DevAspect
{
    DEVICE_FILE_TRANSFER,
    LAST_DB_BACKUP,
    MAC_ADDRESS,
    PRIMARY,
    SERIAL_NUMBER,
    SOFTWARE_UPDATE,
    SOFTWARE_VERSION
}
