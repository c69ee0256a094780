// Stand-in for the platform's z9.om.evt.EvtCredRef (the platform can't be had).
package z9.om.evt;

import java.math.BigInteger;

import javax.persistence.Column;
import javax.persistence.Embeddable;

import z9.om.cred.Cred;

@Embeddable
public class EvtCredRef implements java.io.Serializable
{
    @Column(name = "credUnid")
    private Integer unid;
    @Column(name = "credNum", precision = 40, scale = 0)
    private BigInteger credNum;
    @Column(name = "credFacilityCode")
    private Integer facilityCode;
    @Column(name = "credIssueCode", precision = 40, scale = 0)
    private BigInteger issueCode;

    public EvtCredRef()
    {
    }

    public EvtCredRef(Cred cred)
    {
        this.unid = cred.getUnid();
        this.credNum = cred.getCredNum();
        this.facilityCode = cred.getFacilityCode();
        this.issueCode = cred.getIssueCode();
    }

    public EvtCredRef(EvtCredRef other)
    {
        this.unid = other.unid;
        this.credNum = other.credNum;
        this.facilityCode = other.facilityCode;
        this.issueCode = other.issueCode;
    }

    public Integer getUnid() { return unid; }
    public void setUnid(Integer unid) { this.unid = unid; }
    public BigInteger getCredNum() { return credNum; }
    public void setCredNum(BigInteger credNum) { this.credNum = credNum; }
    public Integer getFacilityCode() { return facilityCode; }
    public void setFacilityCode(Integer facilityCode) { this.facilityCode = facilityCode; }
    public BigInteger getIssueCode() { return issueCode; }
    public void setIssueCode(BigInteger issueCode) { this.issueCode = issueCode; }

    @Override
    public String toString() { return "EvtCredRef[unid=" + unid + "]"; }
}
