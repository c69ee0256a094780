// Stand-in for the platform's z9.drivers.access.SerializableDoorPersistentState (the platform can't be had).
package z9.drivers.access;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import java.io.Serializable;
import org.joda.time.DateTime;

/** What a door keeps from one access to the next: its last grant. */
public class SerializableDoorPersistentState implements Serializable
{
    private static final long serialVersionUID = 1L;

    @CheckForNull
    public Integer lastGrantCredUnid;
    @CheckForNull
    public DateTime lastGrantDateTime;

    public SerializableDoorPersistentState()
    {
    }

    public SerializableDoorPersistentState(SerializableDoorPersistentState other)
    {
        this.lastGrantCredUnid = other.lastGrantCredUnid;
        this.lastGrantDateTime = other.lastGrantDateTime;
    }
}
