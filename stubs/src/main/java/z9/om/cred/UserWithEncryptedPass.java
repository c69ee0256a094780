// Stand-in for the platform's z9.om.cred.UserWithEncryptedPass (the platform can't be had).
package z9.om.cred;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.persistence.Embeddable;

@Embeddable
public class UserWithEncryptedPass
{
    private String username;
    private String encryptedPasswordHex;

    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }
    public String getEncryptedPasswordHex() { return encryptedPasswordHex; }
    public void setEncryptedPasswordHex(String hex) { this.encryptedPasswordHex = hex; }

    /** SHA-256 of "username:password" in lower-case hex; null without a password. */
    public static String hashToHex(String username, String password)
    {
        if (password == null)
        {
            return null;
        }
        try
        {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(
                    ((username == null ? "" : username) + ":" + password).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest)
            {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
