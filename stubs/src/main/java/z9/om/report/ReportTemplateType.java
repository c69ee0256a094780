// Stand-in for the platform's z9.om.report.ReportTemplateType (the platform can't be had).
package z9.om.report;

/** The code names no constant. */
public enum ReportTemplateType
{
}
