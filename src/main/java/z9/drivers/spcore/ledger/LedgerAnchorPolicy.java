package z9.drivers.spcore.ledger;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

/**
 * Decisions around a controller's ledger anchor: the signing key pinned on first use, and the durable high-water
 * mark of verified chain indexes.
 */
public final class LedgerAnchorPolicy
{
    public enum KeyDecision
    {
        /** Nothing pinned yet and a key presented: pin it. */
        PIN_NEW,
        /** Keep what is pinned (same key presented, no key presented, or nothing at all). */
        KEEP_PINNED,
        /** A key is pinned and the controller presents a different one. */
        MISMATCH
    }

    private LedgerAnchorPolicy()
    {
    }

    @NonNull
    public static KeyDecision decideKey(@CheckForNull String pinned, @CheckForNull String presented)
    {
        if (isBlank(presented))
        {
            return KeyDecision.KEEP_PINNED;
        }
        if (isBlank(pinned))
        {
            return KeyDecision.PIN_NEW;
        }
        // Compared without whitespace, so line breaks or a trailing newline in the PEM do not count.
        return stripWhitespace(pinned).equals(stripWhitespace(presented)) ? KeyDecision.KEEP_PINNED
            : KeyDecision.MISMATCH;
    }

    /**
     * @return the chain index the next record must carry: after the last stored one and after the high-water mark
     */
    public static long expectedChainIndexFrom(long lastStoredIndex, @CheckForNull Long highWater)
    {
        long next = lastStoredIndex + 1;
        return highWater == null ? next : Math.max(next, highWater + 1);
    }

    /**
     * @return whether the stored chain ends below the high-water mark (records verified before are gone)
     */
    public static boolean isRollback(long lastStoredIndex, @CheckForNull Long highWater)
    {
        return highWater != null && lastStoredIndex < highWater;
    }

    private static boolean isBlank(@CheckForNull String s)
    {
        return s == null || s.isBlank();
    }

    @NonNull
    private static String stripWhitespace(@NonNull String s)
    {
        return s.replaceAll("\\s", "");
    }
}
