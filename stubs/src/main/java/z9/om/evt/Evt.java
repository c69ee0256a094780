// Stand-in for the platform's z9.om.evt.Evt (the platform can't be had).
package z9.om.evt;

import java.util.Date;

import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

/** An event, with copies of the identities of what it concerns. */
@Entity
public class Evt
{
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer unid;
    @Enumerated(EnumType.STRING)
    private EvtCode evtCode;
    private Date hwTime;
    private Date dbTime;
    private Long seqNo;
    private String uuid;
    private String externalId;
    @Column(length = 100000)
    private String data;
    @Embedded
    private EvtDevRef evtDevRef;
    @Embedded
    @AttributeOverrides({
        @AttributeOverride(name = "unid", column = @Column(name = "ctrlUnid")),
        @AttributeOverride(name = "name", column = @Column(name = "ctrlName")),
        @AttributeOverride(name = "tag", column = @Column(name = "ctrlTag")),
        @AttributeOverride(name = "address", column = @Column(name = "ctrlAddress")),
        @AttributeOverride(name = "devType", column = @Column(name = "ctrlDevType")),
        @AttributeOverride(name = "devMod", column = @Column(name = "ctrlDevMod")),
        @AttributeOverride(name = "devPlatform", column = @Column(name = "ctrlDevPlatform")),
        @AttributeOverride(name = "devUse", column = @Column(name = "ctrlDevUse")) })
    private EvtDevRef evtControllerRef;
    @Embedded
    private EvtAccountRef evtAccountRef;
    @Embedded
    private EvtPartitionRef evtPartitionRef;
    @Embedded
    private EvtCredRef evtCredRef;
    @Embedded
    private EvtCredHolderRef evtCredHolderRef;
    @Embedded
    private EvtLocRef evtLocRef;

    public Integer getUnid() { return unid; }
    public EvtCode getEvtCode() { return evtCode; }
    public void setEvtCode(EvtCode evtCode) { this.evtCode = evtCode; }
    public Date getHwTime() { return hwTime; }
    public void setHwTime(Date hwTime) { this.hwTime = hwTime; }
    public Date getDbTime() { return dbTime; }
    public void setDbTime(Date dbTime) { this.dbTime = dbTime; }
    public Long getSeqNo() { return seqNo; }
    public void setSeqNo(Long seqNo) { this.seqNo = seqNo; }
    public String getUuid() { return uuid; }
    public void setUuid(String uuid) { this.uuid = uuid; }
    public String getExternalId() { return externalId; }
    public void setExternalId(String externalId) { this.externalId = externalId; }
    public String getData() { return data; }
    public void setData(String data) { this.data = data; }
    public EvtDevRef getEvtDevRef() { return evtDevRef; }
    public void setEvtDevRef(EvtDevRef evtDevRef) { this.evtDevRef = evtDevRef; }
    public EvtDevRef getEvtControllerRef() { return evtControllerRef; }
    public void setEvtControllerRef(EvtDevRef evtControllerRef) { this.evtControllerRef = evtControllerRef; }
    public void setEvtAccountRef(EvtAccountRef evtAccountRef) { this.evtAccountRef = evtAccountRef; }
    public void setEvtPartitionRef(EvtPartitionRef evtPartitionRef) { this.evtPartitionRef = evtPartitionRef; }
    public EvtCredRef getEvtCredRef() { return evtCredRef; }
    public void setEvtCredRef(EvtCredRef evtCredRef) { this.evtCredRef = evtCredRef; }
    public EvtCredHolderRef getEvtCredHolderRef() { return evtCredHolderRef; }
    public void setEvtCredHolderRef(EvtCredHolderRef evtCredHolderRef) { this.evtCredHolderRef = evtCredHolderRef; }
    public void setEvtLocRef(EvtLocRef evtLocRef) { this.evtLocRef = evtLocRef; }
}
