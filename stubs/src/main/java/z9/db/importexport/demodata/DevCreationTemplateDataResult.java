// Stand-in for the platform's z9.db.importexport.demodata.DevCreationTemplateDataResult (the platform can't be had).
package z9.db.importexport.demodata;

import java.util.ArrayList;
import java.util.List;

/** What a template import created. */
public class DevCreationTemplateDataResult
{
    /** The new objects, parents before children. */
    public final List<Object> toInsert = new ArrayList<>();
}
