// Stand-in for the platform's z9.validation.EncryptionKeyValidator (the platform can't be had).
package z9.validation;

import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import z9.om.cred.encryptionkeys.EncryptionKey;
import z9.util.KeystoreUtil;

/**
 * A key of type "CERT_&lt;ALG&gt;" must hold an X.509 certificate whose public key has algorithm ALG (EC, RSA, ...) and
 * the stated size in bits; any other key type must have exactly size/8 bytes.
 */
public class EncryptionKeyValidator implements ConstraintValidator<EncryptionKeyValid, EncryptionKey>
{
    @Override
    public boolean isValid(EncryptionKey key, ConstraintValidatorContext context)
    {
        if (key == null)
            return true;
        String type = key.getKeyType();
        byte[] bytes = key.getBytes();
        if (type == null || bytes == null || bytes.length == 0 || key.getKeySize() <= 0)
            return false;
        if (!type.startsWith("CERT_"))
            return bytes.length * 8 == key.getKeySize();
        PublicKey publicKey;
        try
        {
            publicKey = KeystoreUtil.parseCertificate(bytes).getPublicKey();
        }
        catch (GeneralSecurityException e)
        {
            return false;
        }
        String algorithm = type.substring("CERT_".length());
        if (!publicKey.getAlgorithm().equalsIgnoreCase(algorithm))
            return false;
        if (publicKey instanceof ECPublicKey)
            return ((ECPublicKey) publicKey).getParams().getCurve().getField().getFieldSize() == key.getKeySize();
        if (publicKey instanceof RSAPublicKey)
            return ((RSAPublicKey) publicKey).getModulus().bitLength() == key.getKeySize();
        return true;
    }
}
