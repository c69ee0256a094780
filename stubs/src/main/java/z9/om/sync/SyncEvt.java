// Stand-in for the platform's z9.om.sync.SyncEvt (the platform can't be had).
package z9.om.sync;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

import org.joda.time.DateTime;

import z9.om.evt.EvtAccountRef;
import z9.om.evt.EvtCredHolderRef;
import z9.om.evt.EvtCredRef;
import z9.om.evt.EvtDevRef;

/** The outcome of sending an object to, or deleting it from, a device. */
@Entity
public class SyncEvt
{
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer unid;
    @Enumerated(EnumType.STRING)
    private SyncEvtCode syncEvtCode;
    @Enumerated(EnumType.STRING)
    private SyncObjType syncObjType;
    private Integer objVersion;
    private Date syncDateTime;
    @Column(length = 10000)
    private String failureReason;
    @Embedded
    private EvtDevRef destDevRef;
    @Embedded
    private EvtAccountRef evtAccountRef;
    @Embedded
    private EvtCredRef evtCredRef;
    @Embedded
    private EvtCredHolderRef evtCredHolderRef;

    public SyncEvtCode getSyncEvtCode() { return syncEvtCode; }
    public void setSyncEvtCode(SyncEvtCode syncEvtCode) { this.syncEvtCode = syncEvtCode; }
    public SyncObjType getSyncObjType() { return syncObjType; }
    public void setSyncObjType(SyncObjType syncObjType) { this.syncObjType = syncObjType; }
    public void setObjVersion(Integer objVersion) { this.objVersion = objVersion; }
    public void setSyncDateTime(DateTime t) { this.syncDateTime = t == null ? null : t.toDate(); }
    public String getFailureReason() { return failureReason; }
    public void setFailureReason(String failureReason) { this.failureReason = failureReason; }
    public void setDestDevRef(EvtDevRef destDevRef) { this.destDevRef = destDevRef; }
    public void setEvtAccountRef(EvtAccountRef evtAccountRef) { this.evtAccountRef = evtAccountRef; }
    public void setEvtCredRef(EvtCredRef evtCredRef) { this.evtCredRef = evtCredRef; }
    public void setEvtCredHolderRef(EvtCredHolderRef evtCredHolderRef) { this.evtCredHolderRef = evtCredHolderRef; }
}
