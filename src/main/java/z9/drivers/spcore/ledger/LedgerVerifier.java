package z9.drivers.spcore.ledger;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import z9.spcore.proto.SpCoreProtoData;

/**
 * Seal verdict of one ledger chain record: FAILED when its chain index, previous hash, signature or content hash
 * does not match; PENDING when it cannot be checked yet (content not received, or no key pinned); VERIFIED
 * otherwise.
 */
public final class LedgerVerifier
{
    public static final class Result
    {
        private static final Result VERIFIED = new Result(true, false, null);

        private final boolean verified;
        private final boolean pending;
        @CheckForNull
        public final String detail;

        private Result(boolean verified, boolean pending, @CheckForNull String detail)
        {
            this.verified = verified;
            this.pending = pending;
            this.detail = detail;
        }

        public boolean isVerified()
        {
            return verified;
        }

        public boolean isPending()
        {
            return pending;
        }
    }

    private LedgerVerifier()
    {
    }

    /**
     * The chain (index, previous hash) and the signature are checked first, as they do not depend on the content.
     *
     * @param expectedContentHash hash of the record's Evt or DirectiveEvaluation, null when not received (yet)
     * @param contentLabel what the content is, for the detail ("event", "directive evaluation")
     * @param pinnedPublicKeyPem the controller's ledger public key (X.509 SubjectPublicKeyInfo, PEM or bare base64)
     */
    @NonNull
    public static Result verifyResolved(@CheckForNull String expectedContentHash, @NonNull String contentLabel,
        @NonNull SpCoreProtoData.ChainRecord record, @CheckForNull String pinnedPublicKeyPem, long expectedChainIndex,
        @NonNull String expectedPrevHash)
    {
        if (!record.hasChainIndex() || record.getChainIndex() != expectedChainIndex)
        {
            return failed("chain index " + (record.hasChainIndex() ? record.getChainIndex() : "missing") + ", expected "
                + expectedChainIndex);
        }
        if (!record.hasPrevHash() || !record.getPrevHash().equalsIgnoreCase(expectedPrevHash))
        {
            return failed("previous hash " + (record.hasPrevHash() ? record.getPrevHash() : "missing") + ", expected "
                + expectedPrevHash);
        }
        if (pinnedPublicKeyPem == null || pinnedPublicKeyPem.isBlank())
        {
            return new Result(false, true, "no ledger public key pinned, signature not checked");
        }
        if (!record.hasSignature() || record.getSignature().isEmpty())
        {
            return failed("record is not signed");
        }
        String signatureProblem = checkSignature(pinnedPublicKeyPem, record);
        if (signatureProblem != null)
        {
            return failed(signatureProblem);
        }
        if (expectedContentHash == null)
        {
            return new Result(false, true, contentLabel + " " + (record.hasRecordUuid() ? record.getRecordUuid() : "?")
                + " not received yet, content hash not checked");
        }
        if (!record.hasContentHash() || !record.getContentHash().equalsIgnoreCase(expectedContentHash))
        {
            return failed(contentLabel + " content hash "
                + (record.hasContentHash() ? record.getContentHash() : "missing") + " does not match the received "
                + contentLabel + " (" + expectedContentHash + ")");
        }
        return Result.VERIFIED;
    }

    @NonNull
    private static Result failed(@NonNull String detail)
    {
        return new Result(false, false, detail);
    }

    /**
     * @return null when the base64 signature over the record's canonical bytes verifies with the key, else why not
     */
    @CheckForNull
    private static String checkSignature(@NonNull String publicKeyPem, @NonNull SpCoreProtoData.ChainRecord record)
    {
        PublicKey key;
        try
        {
            key = parsePublicKey(publicKeyPem);
        }
        catch (GeneralSecurityException | IllegalArgumentException e)
        {
            return "pinned ledger public key unusable: " + e.getMessage();
        }
        try
        {
            Signature signature = Signature.getInstance(signatureAlgorithm(key));
            signature.initVerify(key);
            signature.update(LedgerChainVerify.canonicalRecordBytes(record));
            if (!signature.verify(Base64.getDecoder().decode(record.getSignature().trim())))
            {
                return "signature does not verify with the pinned ledger public key";
            }
            return null;
        }
        catch (GeneralSecurityException | IllegalArgumentException e)
        {
            return "signature does not verify with the pinned ledger public key: " + e;
        }
    }

    @NonNull
    private static PublicKey parsePublicKey(@NonNull String pem) throws GeneralSecurityException
    {
        String base64 = pem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        X509EncodedKeySpec spec = new X509EncodedKeySpec(Base64.getDecoder().decode(base64));
        GeneralSecurityException last = null;
        for (String algorithm : new String[] { "EC", "Ed25519", "RSA" })
        {
            try
            {
                return KeyFactory.getInstance(algorithm).generatePublic(spec);
            }
            catch (GeneralSecurityException e)
            {
                last = e;
            }
        }
        throw last;
    }

    @NonNull
    private static String signatureAlgorithm(@NonNull PublicKey key)
    {
        switch (key.getAlgorithm())
        {
            case "EC":
                return "SHA256withECDSA";
            case "RSA":
                return "SHA256withRSA";
            default:
                return key.getAlgorithm(); // EdDSA keys: "Ed25519" / "EdDSA"
        }
    }
}
