// Stand-in for the platform's z9.om.policy.PolicyTemplateType (the platform can't be had).
package z9.om.policy;

/** The code names no constant. */
public enum PolicyTemplateType
{
}
