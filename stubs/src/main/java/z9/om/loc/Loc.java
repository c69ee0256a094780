// Stand-in for the platform's z9.om.loc.Loc (the platform can't be had).
package z9.om.loc;

import javax.persistence.Entity;

import z9.om.DomainObj;

/** A location. */
@Entity
public class Loc extends DomainObj
{
    private String name;

    public String getName() { return name; }
}
