// Stand-in for the platform's z9.om.dev.types.CredReader (the platform can't be had).
package z9.om.dev.types;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.ManyToMany;
import javax.persistence.OrderColumn;

import z9.om.cred.datalayout.DataLayout;
import z9.om.dev.Dev;
import z9.om.dev.DevType;

@Entity
public class CredReader extends Dev
{
    @ManyToMany
    @OrderColumn(name = "layoutOrder")
    private List<DataLayout> dataLayouts = new ArrayList<>();

    public CredReader() { super(DevType.CRED_READER); }

    /** The layouts to decode its reads with, in the order to try them. */
    public List<DataLayout> getDataLayouts() { return dataLayouts; }
}
