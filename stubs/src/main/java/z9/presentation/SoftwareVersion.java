// Stand-in for the platform's z9.presentation.SoftwareVersion (the platform can't be had).
package z9.presentation;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import z9.brand.Brand;

/**
 * The running build: version and product from the jar manifest (Implementation-Version / -Title, overridable by the
 * system properties z9.version / z9.product / z9.branch), the brand from z9.brand (else Z9_SECURITY), the timestamp
 * from the modification time of the code.
 */
public final class SoftwareVersion
{
    public static final String VERSION = value("z9.version", SoftwareVersion.class.getPackage().getImplementationVersion(), "0.0.0");
    public static final String PRODUCT = value("z9.product", SoftwareVersion.class.getPackage().getImplementationTitle(), "z9");
    public static final String BRANCH = System.getProperty("z9.branch");
    public static final String BRAND = value("z9.brand", null, Brand.Z9_SECURITY.brandStr);
    public static final String TIMESTAMP = buildTimestamp();

    private SoftwareVersion()
    {
    }

    private static String value(String property, String fromManifest, String fallback)
    {
        String v = System.getProperty(property);
        if (v != null)
            return v;
        return fromManifest != null ? fromManifest : fallback;
    }

    private static String buildTimestamp()
    {
        long millis = 0;
        try
        {
            millis = new File(SoftwareVersion.class.getProtectionDomain().getCodeSource().getLocation().toURI()).lastModified();
        }
        catch (Exception e)
        {
            // no code source (unusual class loader): the epoch stands for "unknown"
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }
}
