// Stand-in for the platform's type of ControlledAreaStateRecord.getControlledAreaState() (the platform can't be had).
package z9.om.cred.state;

import java.util.Date;

import javax.persistence.Embeddable;

@Embeddable
public class ControlledAreaState
{
    private Date lastModified;

    public Date getLastModified() { return lastModified; }
    public void setLastModified(Date lastModified) { this.lastModified = lastModified; }
}
