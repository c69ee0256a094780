// Stand-in for the platform's z9.om.DbMetadata (the platform can't be had).
package z9.om;

import java.util.ArrayList;
import java.util.List;

public class DbMetadata
{
    private Integer unid;
    private final List<KeyValuePair> keyValuePairs = new ArrayList<>();

    public Integer getUnid() { return unid; }
    public void setUnid(Integer unid) { this.unid = unid; }
    public List<KeyValuePair> getKeyValuePairs() { return keyValuePairs; }
}
