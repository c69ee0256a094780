// Stand-in for the platform's rebranding package manager (the platform can't be had).
package z9.daemon;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** Per rebranding code, the mail settings that replace the daemon's (e.g. "fromAddress"). */
public class RebrandingPackageMgr
{
    private final Map<Integer, Map<String, String>> mailOverrides = new HashMap<>();

    public synchronized void setMailRebrandingOverrides(Integer rebrandingCode, Map<String, String> overrides)
    {
        mailOverrides.put(rebrandingCode, new HashMap<>(overrides));
    }

    /** The overrides for the code; empty when it has none. */
    public synchronized Map<String, String> getMailRebrandingOverrides(Integer rebrandingCode)
    {
        Map<String, String> o = mailOverrides.get(rebrandingCode);
        return o == null ? Collections.emptyMap() : new HashMap<>(o);
    }
}
