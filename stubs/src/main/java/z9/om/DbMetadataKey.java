// Stand-in for the platform's z9.om.DbMetadataKey (the platform can't be had).
package z9.om;

/** Keys of the key/value database metadata; the key strings are this stand-in's own. */
public enum DbMetadataKey
{
    BUILD_BRAND("build.brand"),
    SETUP_WIZARD_RUN("setup.wizardRun");

    public final String value;

    DbMetadataKey(String value) { this.value = value; }
}
