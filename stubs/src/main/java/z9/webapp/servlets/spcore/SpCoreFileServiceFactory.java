// Stand-in for the platform's z9.webapp.servlets.spcore.SpCoreFileServiceFactory (the platform can't be had).
package z9.webapp.servlets.spcore;

import java.util.Objects;

/** Names the shared-cache record that says which hub owns an SP-Core controller. */
public class SpCoreFileServiceFactory
{
    private SpCoreFileServiceFactory()
    {
    }

    public static String spCoreOwnerKey(Integer controllerUnid)
    {
        return "spcore:owner:" + Objects.requireNonNull(controllerUnid, "controllerUnid");
    }
}
