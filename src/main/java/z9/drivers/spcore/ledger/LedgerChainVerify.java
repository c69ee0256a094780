package z9.drivers.spcore.ledger;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.MessageLite;

import z9.spcore.proto.SpCoreProtoData;
import z9.spcore.proto.SpCoreProtoEnums;

/**
 * Hashes of the controller's ledger hash chain, all SHA-256 as lowercase hex.
 * <ul>
 * <li>Content hash: over the deterministic protobuf encoding of the Evt or DirectiveEvaluation as received.</li>
 * <li>Record hash: over the canonical encoding of a chain record's fields (see {@link #canonicalRecordBytes}); the
 * next record carries it as its prevHash, and the controller signs the same canonical bytes.</li>
 * <li>The first record's prevHash is the genesis hash, 64 zeros.</li>
 * </ul>
 */
public final class LedgerChainVerify
{
    private static final String GENESIS_PREV_HASH_HEX = "0".repeat(64);

    private LedgerChainVerify()
    {
    }

    @NonNull
    public static String contentHashHex(@NonNull SpCoreProtoData.Evt evt)
    {
        return contentHashHex((MessageLite) evt);
    }

    @NonNull
    public static String contentHashHex(@NonNull SpCoreProtoData.DirectiveEvaluation directiveEvaluation)
    {
        return contentHashHex((MessageLite) directiveEvaluation);
    }

    @NonNull
    public static String genesisPrevHashHex()
    {
        return GENESIS_PREV_HASH_HEX;
    }

    /**
     * The record hash of a received record. Absent fields count as they are stored: canonical version 0, chain
     * index -1, record type EVT (also for unknown types), strings "".
     */
    @NonNull
    public static String recordHashHex(@NonNull SpCoreProtoData.ChainRecord record)
    {
        return sha256Hex(canonicalRecordBytes(record));
    }

    @NonNull
    public static String recordHashHexFromFields(int canonicalVersion, long chainIndex, int recordTypeNumber,
        @NonNull String recordUuid, @NonNull String contentHash, @NonNull String prevHash)
    {
        return sha256Hex(canonicalRecordBytes(canonicalVersion, chainIndex, recordTypeNumber, recordUuid, contentHash,
            prevHash));
    }

    @NonNull
    static byte[] canonicalRecordBytes(@NonNull SpCoreProtoData.ChainRecord record)
    {
        SpCoreProtoEnums.LedgerRecordType type = SpCoreProtoEnums.LedgerRecordType.LedgerRecordType_EVT;
        if (record.hasRecordType()
            && record.getRecordType() == SpCoreProtoEnums.LedgerRecordType.LedgerRecordType_DIRECTIVE_EVALUATION)
        {
            type = SpCoreProtoEnums.LedgerRecordType.LedgerRecordType_DIRECTIVE_EVALUATION;
        }
        return canonicalRecordBytes(
            record.hasCanonicalVersion() ? record.getCanonicalVersion() : 0,
            record.hasChainIndex() ? record.getChainIndex() : -1L,
            type.getNumber(),
            record.hasRecordUuid() ? record.getRecordUuid() : "",
            record.hasContentHash() ? record.getContentHash() : "",
            record.hasPrevHash() ? record.getPrevHash() : "");
    }

    /**
     * Canonical encoding: canonicalVersion (int32), chainIndex (int64), recordTypeNumber (int32), all big-endian,
     * then recordUuid, contentHash and prevHash, each as its UTF-8 length (int32) and bytes.
     */
    @NonNull
    private static byte[] canonicalRecordBytes(int canonicalVersion, long chainIndex, int recordTypeNumber,
        String recordUuid, String contentHash, String prevHash)
    {
        try
        {
            ByteArrayOutputStream buf = new ByteArrayOutputStream(128);
            DataOutputStream out = new DataOutputStream(buf);
            out.writeInt(canonicalVersion);
            out.writeLong(chainIndex);
            out.writeInt(recordTypeNumber);
            for (String s : new String[] { recordUuid, contentHash, prevHash })
            {
                byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
                out.writeInt(bytes.length);
                out.write(bytes);
            }
            out.flush();
            return buf.toByteArray();
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    @NonNull
    private static String contentHashHex(@NonNull MessageLite message)
    {
        try
        {
            byte[] bytes = new byte[message.getSerializedSize()];
            CodedOutputStream out = CodedOutputStream.newInstance(bytes);
            out.useDeterministicSerialization();
            message.writeTo(out);
            out.checkNoSpaceLeft();
            return sha256Hex(bytes);
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    @NonNull
    private static String sha256Hex(@NonNull byte[] bytes)
    {
        try
        {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException("SHA-256 not available", e);
        }
    }
}
