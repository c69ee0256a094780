/*
 * Holds the wanted NTP flag and ordered server list for an SP-Core controller, stored embedded
 * with the servers in their own collection table. The copy constructor and equality both cover the
 * two fields, so defaults and per-controller settings can be copied and compared by value.
 */
package z9.drivers.spcore.om;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Embeddable;
import javax.persistence.FetchType;
import javax.persistence.OrderColumn;

/**
 * Time synchronisation wanted for an SP-Core controller: whether it keeps its clock by NTP and from which servers
 * (in order). Part of {@link SpCoreControllerDevModConfig} and {@link DefaultSpCoreControllerDevModConfig}.
 */
@Embeddable
public class SpCoreTimeSyncConfig implements Serializable
{
    private static final long serialVersionUID = 1L;

    @Column(name = "timeSyncNtp")
    private Boolean ntp;
    /**
     * Eager fetch loads the servers with their owner, and the idx column keeps the list in its
     * stored order.
     */
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "SpCoreTimeSyncNtpServer")
    @OrderColumn(name = "idx")
    @Column(name = "ntpServer")
    private List<String> ntpServers = new ArrayList<>();

    public SpCoreTimeSyncConfig()
    {
    }

    public SpCoreTimeSyncConfig(SpCoreTimeSyncConfig other)
    {
        this.ntp = other.ntp;
        // A fresh list, so later edits to either config's servers do not reach the other; a null
        // list stays null.
        this.ntpServers = other.ntpServers == null ? null : new ArrayList<>(other.ntpServers);
    }

    public Boolean getNtp()
    {
        return ntp;
    }

    public List<String> getNtpServers()
    {
        return ntpServers;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (!(o instanceof SpCoreTimeSyncConfig))
            return false;
        SpCoreTimeSyncConfig other = (SpCoreTimeSyncConfig) o;
        // List equality is order-sensitive: servers [a, b] and [b, a] differ.
        return Objects.equals(ntp, other.ntp) && Objects.equals(ntpServers, other.ntpServers);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(ntp, ntpServers);
    }
}
