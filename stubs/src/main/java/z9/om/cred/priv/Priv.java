// Stand-in for the platform's z9.om.cred.priv.Priv (the platform can't be had).
package z9.om.cred.priv;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;

import z9.om.DomainObj;
import z9.om.cred.priv.app.permissions.Permission;
import z9.om.dev.Dev;
import z9.om.sched.Sched;

/** A privilege: the devices it opens within its schedule, or (APP) the app permissions it grants. */
@Entity
public class Priv extends DomainObj
{
    @Enumerated(EnumType.STRING)
    private PrivType privType;
    @ManyToMany
    private Set<Dev> devs = new HashSet<>();
    @ManyToOne
    private Sched sched;
    @ElementCollection(fetch = FetchType.EAGER)
    private Set<Permission> permissions = new HashSet<>();

    public PrivType getPrivType() { return privType; }
    public void setPrivType(PrivType privType) { this.privType = privType; }
    public Set<Dev> getDevs() { return devs; }
    public Sched getSched() { return sched; }
    public Set<Permission> getPermissions() { return permissions; }
}
