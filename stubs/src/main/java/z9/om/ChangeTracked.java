// Stand-in for the platform's z9.om.ChangeTracked (the platform can't be had).
package z9.om;

import java.util.Date;

public interface ChangeTracked
{
    void setCreated(Date created);

    void setLastModified(Date lastModified);
}
