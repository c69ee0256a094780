// Stand-in for the platform's policy-driver settings of Z9DaemonConfig (the platform can't be had).
package z9.config;

public class PolicyDriverConfig
{
    private MailServerConfig mailServerConfig = new MailServerConfig();
    private SmsProviderConfig smsProviderConfig = new SmsProviderConfig();

    public MailServerConfig getMailServerConfig() { return mailServerConfig; }
    public SmsProviderConfig getSmsProviderConfig() { return smsProviderConfig; }
}
