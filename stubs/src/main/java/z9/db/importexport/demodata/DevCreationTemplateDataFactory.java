// Stand-in for the platform's z9.db.importexport.demodata.DevCreationTemplateDataFactory (the platform can't be had).
package z9.db.importexport.demodata;

import java.util.List;

import z9.om.api.DevCreationTemplateParams;
import z9.om.api.DevCreationTemplateType;
import z9.om.cred.datalayout.DataLayout;

/** Makes the parameters and the data of one device creation template. */
public class DevCreationTemplateDataFactory
{
    private final DevCreationTemplateType type;

    public DevCreationTemplateDataFactory(DevCreationTemplateType type)
    {
        this.type = type;
    }

    public DevCreationTemplateParams createDevCreationTemplateParams(DevCreationTemplateType type)
    {
        if (type != this.type)
            throw new IllegalArgumentException("factory of " + this.type + " asked for " + type);
        return new DevCreationTemplateParams();
    }

    /** The stand-in's templates create the root controller only; language and data layouts are not used by it. */
    public DevCreationTemplateData createTemplateData(Long nodeId, String language, DevCreationTemplateParams params, List<DataLayout> dataLayouts)
    {
        return new DevCreationTemplateData(type, nodeId, params);
    }
}
