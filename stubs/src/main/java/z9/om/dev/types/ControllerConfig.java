// Stand-in for the platform's z9.om.dev.types.ControllerConfig (the platform can't be had).
package z9.om.dev.types;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import z9.om.cred.encryptionkeys.EncryptionKeyRef;

/** Connection settings of a controller, owned by it. */
@Entity
public class ControllerConfig
{
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer unid;
    private String arch;
    private Boolean devInitiatesConnection;
    private String password;
    private Boolean syncEvtTracking;
    @ManyToOne
    private EncryptionKeyRef encryptionKeyRef;

    public String getArch() { return arch; }
    public void setArch(String arch) { this.arch = arch; }
    public Boolean getDevInitiatesConnection() { return devInitiatesConnection; }
    public void setDevInitiatesConnection(Boolean b) { this.devInitiatesConnection = b; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
    public Boolean getSyncEvtTracking() { return syncEvtTracking; }
    public void setSyncEvtTracking(Boolean syncEvtTracking) { this.syncEvtTracking = syncEvtTracking; }
    public EncryptionKeyRef getEncryptionKeyRef() { return encryptionKeyRef; }
    public void setEncryptionKeyRef(EncryptionKeyRef ref) { this.encryptionKeyRef = ref; }
}
