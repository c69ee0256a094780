// Stand-in for the platform's z9.om.sync.SyncStateElement (the platform can't be had).
package z9.om.sync;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

/** What a controller holds of one object: which version was sent, under which tag. */
@Entity
public class SyncStateElement
{
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer unid;
    private Integer controllerUnid;
    private Integer parentUnid;
    @Enumerated(EnumType.STRING)
    private SyncObjType syncObjType;
    private Integer objUnid;
    private String objTag;
    private Integer objVersion;
    @Column(length = 10000)
    private String remoteExtra;

    public Integer getUnid() { return unid; }
    public void setControllerUnid(Integer controllerUnid) { this.controllerUnid = controllerUnid; }
    public Integer getParentUnid() { return parentUnid; }
    public void setParentUnid(Integer parentUnid) { this.parentUnid = parentUnid; }
    public SyncObjType getSyncObjType() { return syncObjType; }
    public void setSyncObjType(SyncObjType syncObjType) { this.syncObjType = syncObjType; }
    public Integer getObjUnid() { return objUnid; }
    public void setObjUnid(Integer objUnid) { this.objUnid = objUnid; }
    public String getObjTag() { return objTag; }
    public void setObjTag(String objTag) { this.objTag = objTag; }
    public Integer getObjVersion() { return objVersion; }
    public void setObjVersion(Integer objVersion) { this.objVersion = objVersion; }
    public String getRemoteExtra() { return remoteExtra; }
    public void setRemoteExtra(String remoteExtra) { this.remoteExtra = remoteExtra; }
}
