// Stand-in for the platform's z9.om.ledger.LedgerChainAnchor (the platform can't be had).
package z9.om.ledger;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

/** Per controller: the ledger key pinned on first use and the highest verified chain index. */
@Entity
public class LedgerChainAnchor
{
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer unid;
    private Integer accountUnid;
    @Column(unique = true)
    private String controllerUuid;
    private Long highWaterChainIndex;
    @Column(length = 10000)
    private String pinnedLedgerPublicKeyPem;
    private Date pinnedTime;

    public void setAccountUnid(Integer accountUnid) { this.accountUnid = accountUnid; }
    public void setControllerUuid(String controllerUuid) { this.controllerUuid = controllerUuid; }
    public Long getHighWaterChainIndex() { return highWaterChainIndex; }
    public void setHighWaterChainIndex(Long index) { this.highWaterChainIndex = index; }
    public String getPinnedLedgerPublicKeyPem() { return pinnedLedgerPublicKeyPem; }
    public void setPinnedLedgerPublicKeyPem(String pem) { this.pinnedLedgerPublicKeyPem = pem; }
    public void setPinnedTime(Date pinnedTime) { this.pinnedTime = pinnedTime; }
}
