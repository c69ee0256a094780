// Stand-in for the platform's z9.om.dev.DevPlatform (the platform can't be had).
package z9.om.dev;

public enum DevPlatform
{
    ALLEGION_ENGAGE,
    Z9_NIAGARA,
    Z9_SECURITY
}
