// Stand-in for the platform's z9.om.cred.datalayout.DataLayout (the platform can't be had).
package z9.om.cred.datalayout;

import javax.persistence.Entity;

import z9.om.DomainObj;

/**
 * How to decode a raw credential read: its bit count (null any) and, per field, the offset of its first bit counted
 * from the most significant and its length (null or 0 = field absent).
 */
@Entity
public class DataLayout extends DomainObj
{
    private Boolean enabled;
    private Integer numBits;
    private Integer credNumStart;
    private Integer credNumLen;
    private Integer facilityCodeStart;
    private Integer facilityCodeLen;
    private Integer issueCodeStart;
    private Integer issueCodeLen;

    public Boolean getEnabled() { return enabled; }
    public void setEnabled(Boolean enabled) { this.enabled = enabled; }
    public Integer getNumBits() { return numBits; }
    public Integer getCredNumStart() { return credNumStart; }
    public Integer getCredNumLen() { return credNumLen; }
    public Integer getFacilityCodeStart() { return facilityCodeStart; }
    public Integer getFacilityCodeLen() { return facilityCodeLen; }
    public Integer getIssueCodeStart() { return issueCodeStart; }
    public Integer getIssueCodeLen() { return issueCodeLen; }
}
