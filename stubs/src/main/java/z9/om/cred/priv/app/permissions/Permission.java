// Stand-in for the platform's z9.om.cred.priv.app.permissions.Permission (the platform can't be had).
package z9.om.cred.priv.app.permissions;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/** A permission an app privilege grants, by name. */
@Embeddable
public class Permission implements Serializable
{
    private static final long serialVersionUID = 1L;

    @Column(name = "permissionName")
    private String name;

    protected Permission()
    {
    }

    public Permission(String name) { this.name = name; }

    public String getName() { return name; }

    @Override
    public boolean equals(Object o) { return o instanceof Permission && Objects.equals(name, ((Permission) o).name); }

    @Override
    public int hashCode() { return Objects.hashCode(name); }

    @Override
    public String toString() { return "Permission[" + name + "]"; }
}
