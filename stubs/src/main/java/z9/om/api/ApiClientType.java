// Stand-in for the platform's z9.om.api.ApiClientType (the platform can't be had).
package z9.om.api;

public enum ApiClientType
{
    API
}
