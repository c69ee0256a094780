// Stand-in for the platform's z9.om.api.DevCreationTemplateType (the platform can't be had).
package z9.om.api;

import z9.om.dev.DevMod;

/** The code names no constant; each constant carries the DevMod of the root device it creates. */
public enum DevCreationTemplateType
{
    ;

    public final DevMod devMod;

    DevCreationTemplateType(DevMod devMod) { this.devMod = devMod; }
}
