// Stand-in for the platform's z9.license.Quantifiable (the platform can't be had).
package z9.license;

/** Licensed features. */
public enum Quantifiable
{
    CONTROLLER_REDIRECT,
    PEER_COORDINATION
}
