// Stand-in for the platform's z9.om.devicefile.DeviceFile (the platform can't be had).
package z9.om.devicefile;

import java.io.File;

import javax.persistence.Entity;

import z9.om.DomainObj;

/** A file to be pushed to a device. */
@Entity
public class DeviceFile extends DomainObj
{
    private String name;
    private String filename;
    private Integer externalFileType;

    public String getName() { return name; }
    public String getFilename() { return filename; }
    public void setFilename(String filename) { this.filename = filename; }
    public Integer getExternalFileType() { return externalFileType; }
    public void setExternalFileType(Integer t) { this.externalFileType = t; }

    /** The folder of the file, relative to the software update folder: deviceFiles/&lt;unid&gt;. */
    public static String getDefaultPath(DeviceFile deviceFile)
    {
        return "deviceFiles" + File.separator + deviceFile.getUnid();
    }
}
