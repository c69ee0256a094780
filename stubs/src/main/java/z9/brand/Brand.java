// Stand-in for the platform's z9.brand.Brand (the platform can't be had).
package z9.brand;

public enum Brand
{
    Z9_SECURITY;

    /** The brand as controllers and builds report it. */
    public final String brandStr = name();
}
