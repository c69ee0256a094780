// Stand-in for the platform's z9.om.KeyValuePair (the platform can't be had).
package z9.om;

public class KeyValuePair
{
    private String keyStr;
    private String valueStr;

    public String getKeyStr() { return keyStr; }
    public void setKeyStr(String keyStr) { this.keyStr = keyStr; }
    public String getValueStr() { return valueStr; }
    public void setValueStr(String valueStr) { this.valueStr = valueStr; }
}
