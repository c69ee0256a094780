package z9.drivers.spcore;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLongArray;

import z9.spcore.proto.SpCoreProto;

/**
 * Test-only instrumentation for {@link SpCoreDriver}: failure injection,
 * identification duplication and opt-in recorders.
 */
public final class SpCoreDriverTestHooks
{

    /**
     * Failure armed by {@link #injectIncomingMessageFailure(Exception)}; consumed
     * once by {@link #takeIncomingMessageFailure()}.
     */
    private volatile Exception incomingMessageFailure;

    /**
     * When set, the next {@code IDENTIFICATION} message is reported once by
     * {@link #takeDuplicateIncomingIdentification(SpCoreProto.SpCoreMessage)},
     * which clears the flag.
     */
    private volatile boolean duplicateNextIncomingIdentification;

    /**
     * Names of threads that reached controller work; {@code null} until
     * {@link #startRecordingControllerWorkThreadNames()} is called.
     */
    private volatile Set<String> controllerWorkThreadNames;

    /**
     * Db-change dev counts. Index 0 = devs added across all change messages,
     * 1 = devs removed across all change messages, 2 = the most devs added in one
     * message, 3 = the most devs removed in one message; only touched by
     * {@link #recordDbChangeDevs}. {@code null} until
     * {@link #startRecordingDbChangeDevs()} is called.
     */
    private volatile AtomicLongArray dbChangeDevs;

    SpCoreDriverTestHooks()
    {
    }

    /**
     * Test-only: arms a failure to be returned once by
     * {@link #takeIncomingMessageFailure()}.
     *
     * @param failure non-null failure to deliver.
     */
    public void injectIncomingMessageFailure(@NonNull Exception failure)
    {
        this.incomingMessageFailure = failure;
    }

    /**
     * Returns and clears the armed failure, or {@code null} if none is armed.
     */
    @CheckForNull
    Exception takeIncomingMessageFailure()
    {
        // The read and the clear are separate volatile steps, so the once-only handout holds for a
        // single consuming thread.
        Exception injected = this.incomingMessageFailure;
        if (injected != null)
        {
            this.incomingMessageFailure = null;
        }
        return injected;
    }

    /**
     * Test-only: arms the flag so the next incoming {@code IDENTIFICATION}
     * message is reported as to be duplicated.
     */
    public void duplicateNextIncomingIdentification()
    {
        this.duplicateNextIncomingIdentification = true;
    }

    /**
     * Returns {@code true} exactly once for the next {@code IDENTIFICATION}
     * message after {@link #duplicateNextIncomingIdentification()}, clearing the flag.
     */
    boolean takeDuplicateIncomingIdentification(@NonNull SpCoreProto.SpCoreMessage message)
    {
        // A message of any other type leaves the flag armed.
        if (this.duplicateNextIncomingIdentification && message.getType() == SpCoreProto.SpCoreMessage.Type.IDENTIFICATION)
        {
            this.duplicateNextIncomingIdentification = false;
            return true;
        }
        return false;
    }

    /**
     * Test-only, opt-in: starts recording the names of threads that reach the
     * controller work. Recording is off otherwise.
     */
    public void startRecordingControllerWorkThreadNames()
    {
        // Calling this again replaces the set and drops the names recorded so far.
        this.controllerWorkThreadNames = ConcurrentHashMap.newKeySet();
    }

    /**
     * Records the current thread's name when recording has been started; a null
     * field disables recording.
     */
    void recordControllerWorkThread()
    {
        // The field is read once so the null check and the add use the same set.
        final Set<String> recordedThreadNames = this.controllerWorkThreadNames;
        if (recordedThreadNames != null)
        {
            recordedThreadNames.add(Thread.currentThread().getName());
        }
    }

    /**
     * Test-only: the names of threads recorded since
     * {@link #startRecordingControllerWorkThreadNames()}.
     *
     * @return an unmodifiable view of the recorded thread names.
     * @throws IllegalStateException if recording was never started via
     *                               {@link #startRecordingControllerWorkThreadNames()}.
     */
    @NonNull
    public Set<String> getControllerWorkThreadNames()
    {
        final Set<String> recordedThreadNames = this.controllerWorkThreadNames;
        if (recordedThreadNames == null)
        {
            throw new IllegalStateException("getControllerWorkThreadNames: call startRecordingControllerWorkThreadNames() before the driver runs");
        }
        // The view is live: it reflects names recorded after this call, not a copy.
        return Collections.unmodifiableSet(recordedThreadNames);
    }

    /**
     * Test-only, opt-in: starts recording db-change dev counts from an all-zero
     * array. Recording is off otherwise.
     */
    public void startRecordingDbChangeDevs()
    {
        // Four slots, as listed on the field. Calling this again restarts all counts from zero.
        this.dbChangeDevs = new AtomicLongArray(4);
    }

    /**
     * Records one db-change message's dev adds/removes when recording has been
     * started. A null field disables recording; a message carrying no
     * {@code DbChange} is not counted.
     */
    void recordDbChangeDevs(@NonNull SpCoreProto.SpCoreMessage.Builder sendM)
    {
        // The field is read once so a concurrent restart cannot split one message across two
        // arrays.
        final AtomicLongArray t = this.dbChangeDevs;
        if (t != null && sendM.hasDbChange())
        {
            // Example: messages adding 3 and then 5 devs leave index 0 at 8 and index 2 at 5. The
            // four updates are separate, so a reader may see a message only partly applied.
            t.addAndGet(0, sendM.getDbChange().getDevCount());
            t.addAndGet(1, sendM.getDbChange().getDevDeleteCount());
            t.accumulateAndGet(2, sendM.getDbChange().getDevCount(), Math::max);
            t.accumulateAndGet(3, sendM.getDbChange().getDevDeleteCount(), Math::max);
        }
    }

    /**
     * Peak dev-adds put in ONE db-change message.
     * @throws IllegalStateException if recording was never started via {@link #startRecordingDbChangeDevs()}.
     */
    public long getMaxDbChangeDevsInOneMessage()
    {
        return this.requireDbChangeDevs().get(2);
    }

    /**
     * Peak dev-deletes put in ONE db-change message.
     * @throws IllegalStateException if recording was never started via {@link #startRecordingDbChangeDevs()}.
     */
    public long getMaxDbChangeDevDeletesInOneMessage()
    {
        return this.requireDbChangeDevs().get(3);
    }

    /**
     * Dev-adds put across ALL change messages since recording started.
     * @throws IllegalStateException if recording was never started via {@link #startRecordingDbChangeDevs()}.
     */
    public long getDbChangeDevsWritten()
    {
        return this.requireDbChangeDevs().get(0);
    }

    /**
     * Dev-deletes put across ALL change messages since recording started.
     * @throws IllegalStateException if recording was never started via {@link #startRecordingDbChangeDevs()}.
     */
    public long getDbChangeDevDeletesWritten()
    {
        return this.requireDbChangeDevs().get(1);
    }

    /**
     * Shared by the getters so each fails the same way before recording starts.
     */
    private @NonNull AtomicLongArray requireDbChangeDevs()
    {
        final AtomicLongArray t = this.dbChangeDevs;
        if (t == null)
        {
            throw new IllegalStateException("call startRecordingDbChangeDevs() first");
        }
        return t;
    }
}
