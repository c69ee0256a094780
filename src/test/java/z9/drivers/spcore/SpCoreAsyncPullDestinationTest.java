/*
 * Drives the buffered file destination with drain tasks that wait in a plain queue until the test
 * runs them, so the ready and drained flags, the state-change callback and the byte cap can be
 * checked at fixed points. A recorder destination logs every call it receives as a string, which
 * lets the test compare delivery order, offsets and lengths exactly.
 */
package z9.drivers.spcore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/** Issue 16, job 51: buffered asynchronous delivery of pulled data. */
class SpCoreAsyncPullDestinationTest
{
    private static final int KIB = 1024;

    @Test
    void deliversInOrderFollowsTheThresholdsAndFailsPastTheCap() throws Exception
    {
        // The drain tasks wait here until the test runs them, as the pull delivery executor would.
        ArrayDeque<Runnable> tasks = new ArrayDeque<>();
        AtomicInteger stateChanges = new AtomicInteger();
        List<String> delivered = new ArrayList<>();
        SpCoreAsyncPullDestination.File dest = new SpCoreAsyncPullDestination.File(recorder(delivered), tasks::add,
                stateChanges::incrementAndGet, "test: ");

        // At 60 KiB buffered the destination is both ready for more and drained.
        dest.onBytes(new byte[60 * KIB], 0);
        assertTrue(dest.isReadyForMore());
        assertTrue(dest.isDrainedForResume());
        // At 200 KiB it is still ready but no longer drained; at 300 KiB it stops being ready.
        dest.onBytes(new byte[140 * KIB], 60 * KIB);
        assertTrue(dest.isReadyForMore());
        assertFalse(dest.isDrainedForResume());
        dest.onBytes(new byte[100 * KIB], 200 * KIB);
        assertFalse(dest.isReadyForMore());
        dest.onEof();
        // Four calls were made but only one drain task was queued, because a drain already pending
        // is not scheduled again.
        assertEquals(1, tasks.size(), "one drain at a time");

        // The single drain delivers the three chunks with their offsets and then EOF, in call
        // order, and the counter reaches 2.
        tasks.poll().run();
        assertEquals(List.of("bytes@0:" + 60 * KIB, "bytes@" + 60 * KIB + ":" + 140 * KIB,
                "bytes@" + 200 * KIB + ":" + 100 * KIB, "eof"), delivered);
        assertTrue(dest.isReadyForMore());
        assertTrue(dest.isDrainedForResume());
        // Once below 256 KiB (300 -> 240) and once below 64 KiB (100 -> 0).
        assertEquals(2, stateChanges.get());

        // The second destination shares the task queue and the counter, so the counter carries on
        // from 2.
        List<String> cappedDelivered = new ArrayList<>();
        SpCoreAsyncPullDestination.File capped = new SpCoreAsyncPullDestination.File(recorder(cappedDelivered),
                tasks::add, stateChanges::incrementAndGet, "test: ");
        byte[] mib = new byte[KIB * KIB];
        // Sixteen chunks of 1 MiB with no drain run buffer exactly 16 MiB, which is still
        // accepted.
        for (int i = 0; i < 16; i++)
        {
            capped.onBytes(mib, (long) i * mib.length);
        }
        assertNull(capped.getFailure(), "exactly MAX_BUFFERED_BYTES is still taken");
        // One more byte passes the cap: the call throws, stores the failure, clears readiness and
        // bumps the counter to 3.
        IOException stalled = assertThrows(IOException.class, () -> capped.onBytes(new byte[1], 16L * mib.length));
        assertNotNull(capped.getFailure());
        assertFalse(capped.isReadyForMore());
        assertEquals(3, stateChanges.get());
        // Once failed, every later call throws, whatever its offset.
        assertThrows(IOException.class, () -> capped.onBytes(new byte[1], 0));
        // Runs every queued drain, so the failure reaches the recorder.
        while (!tasks.isEmpty())
        {
            tasks.poll().run();
        }
        // The undelivered bytes are dropped; the destination learns of the failure only.
        assertEquals(List.of("exception:" + stalled.getMessage()), cappedDelivered);
    }

    private static SpCoreDriver.PullFileDestination recorder(List<String> delivered)
    {
        return new SpCoreDriver.PullFileDestination()
        {
            @Override
            public void onBytes(byte[] bytes, long offset)
            {
                delivered.add("bytes@" + offset + ":" + bytes.length);
            }

            @Override
            public void onEof()
            {
                delivered.add("eof");
            }

            @Override
            public void onException(Exception e)
            {
                delivered.add("exception:" + e.getMessage());
            }
        };
    }
}
