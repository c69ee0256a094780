// Stand-in for the platform's z9.om.api.DevCreationTemplateParams (the platform can't be had).
package z9.om.api;

import z9.om.evt.EvtAccountRef;

public class DevCreationTemplateParams
{
    private EvtAccountRef account;
    private String address;
    private Integer encryptionKeyRefUnid;
    private String macAddress;
    private String name;
    private String serialNum;

    public EvtAccountRef getAccount() { return account; }
    public void setAccount(EvtAccountRef account) { this.account = account; }
    public String getAddress() { return address; }
    public void setAddress(String address) { this.address = address; }
    public Integer getEncryptionKeyRefUnid() { return encryptionKeyRefUnid; }
    public void setEncryptionKeyRefUnid(Integer unid) { this.encryptionKeyRefUnid = unid; }
    public String getMacAddress() { return macAddress; }
    public void setMacAddress(String macAddress) { this.macAddress = macAddress; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getSerialNum() { return serialNum; }
    public void setSerialNum(String serialNum) { this.serialNum = serialNum; }
}
