// Stand-in for the platform's z9.om.ledger.ChainRecord (the platform can't be had).
package z9.om.ledger;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

/** One record of a controller's hash-chained ledger, as received and verified. */
@Entity
public class ChainRecord
{
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer unid;
    private Integer accountUnid;
    private String controllerUuid;
    private int canonicalVersion;
    private Long chainIndex;
    @Enumerated(EnumType.STRING)
    private LedgerRecordType recordType;
    private String recordUuid;
    private String contentHash;
    private String prevHash;
    @Column(length = 10000)
    private String signature;
    @Enumerated(EnumType.STRING)
    private LedgerVerificationStatus verificationStatus;
    @Column(length = 10000)
    private String verificationDetail;
    private Date receivedTime;

    public void setAccountUnid(Integer accountUnid) { this.accountUnid = accountUnid; }
    public void setControllerUuid(String controllerUuid) { this.controllerUuid = controllerUuid; }
    public int getCanonicalVersion() { return canonicalVersion; }
    public void setCanonicalVersion(int canonicalVersion) { this.canonicalVersion = canonicalVersion; }
    public Long getChainIndex() { return chainIndex; }
    public void setChainIndex(Long chainIndex) { this.chainIndex = chainIndex; }
    public LedgerRecordType getRecordType() { return recordType; }
    public void setRecordType(LedgerRecordType recordType) { this.recordType = recordType; }
    public String getRecordUuid() { return recordUuid; }
    public void setRecordUuid(String recordUuid) { this.recordUuid = recordUuid; }
    public String getContentHash() { return contentHash; }
    public void setContentHash(String contentHash) { this.contentHash = contentHash; }
    public String getPrevHash() { return prevHash; }
    public void setPrevHash(String prevHash) { this.prevHash = prevHash; }
    public void setSignature(String signature) { this.signature = signature; }
    public void setVerificationStatus(LedgerVerificationStatus s) { this.verificationStatus = s; }
    public void setVerificationDetail(String verificationDetail) { this.verificationDetail = verificationDetail; }
    public void setReceivedTime(Date receivedTime) { this.receivedTime = receivedTime; }
}
