// Stand-in for the platform's z9.om.softwareupdate.SoftwareUpdate (the platform can't be had).
package z9.om.softwareupdate;

import java.io.File;
import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;

import z9.om.DomainObj;
import z9.om.dev.DevMod;
import z9.om.dev.DevPlatform;
import z9.om.dev.DevType;

/** A software version for devices of one platform, model and type. */
@Entity
public class SoftwareUpdate extends DomainObj
{
    private String name;
    private String filename;
    private String path;
    private String contentHash;
    private String versionNumber;
    private Date versionTime;
    @Enumerated(EnumType.STRING)
    private DevPlatform devPlatform;
    @Enumerated(EnumType.STRING)
    private DevMod devMod;
    @Enumerated(EnumType.STRING)
    private DevType devType;

    public String getName() { return name; }
    public String getFilename() { return filename; }
    public void setFilename(String filename) { this.filename = filename; }
    public String getPath() { return path; }
    public String getContentHash() { return contentHash; }
    public void setContentHash(String contentHash) { this.contentHash = contentHash; }
    public String getVersionNumber() { return versionNumber; }
    public void setVersionNumber(String versionNumber) { this.versionNumber = versionNumber; }
    public Date getVersionTime() { return versionTime; }
    public void setVersionTime(Date versionTime) { this.versionTime = versionTime; }
    public DevPlatform getDevPlatform() { return devPlatform; }
    public void setDevPlatform(DevPlatform devPlatform) { this.devPlatform = devPlatform; }
    public DevMod getDevMod() { return devMod; }
    public void setDevMod(DevMod devMod) { this.devMod = devMod; }
    public void setDevType(DevType devType) { this.devType = devType; }

    /** The folder of the file, relative to the software update folder: softwareUpdates/&lt;unid&gt;. */
    public static String getDefaultPath(SoftwareUpdate softwareUpdate)
    {
        return "softwareUpdates" + File.separator + softwareUpdate.getUnid();
    }
}
