// Stand-in for the platform's z9.om.ObjPropertyAuto (the platform can't be had).
package z9.om;

/** Property names of the mapped classes, as used in criteria and in intermediate deltas. */
public final class ObjPropertyAuto
{
    private ObjPropertyAuto() { }

    public static final class Property
    {
        public final String propertyName;

        Property(String propertyName) { this.propertyName = propertyName; }

        @Override
        public String toString() { return propertyName; }
    }

    public static final class Controller
    {
        public static final Property address = new Property("address");
        public static final Property controllerConfig = new Property("controllerConfig");
        public static final Property devMod = new Property("devMod");
        public static final Property devModConfig = new Property("devModConfig");
        public static final Property enabled = new Property("enabled");
        public static final Property macAddress = new Property("macAddress");
        public static final Property port = new Property("port");
        public static final Property serialNum = new Property("serialNum");
        public static final Property speed = new Property("speed");
        public static final Property unid = new Property("unid");
    }

    public static final class Dev
    {
        public static final Property unid = new Property("unid");
    }

    public static final class Evt
    {
        public static final Property evtCode = new Property("evtCode");
        public static final Property evtDevRef = new Property("evtDevRef");
        public static final Property hwTime = new Property("hwTime");
    }

    public static final class EvtDevRef
    {
        public static final Property unid = new Property("unid");
    }

    public static final class SpCoreControllerDevModConfig
    {
        public static final Property authenticationConfig = new Property("authenticationConfig");
        public static final Property spCoreSshConfig = new Property("spCoreSshConfig");
        public static final Property version = new Property("version");
        public static final Property webAppEnableConfig = new Property("webAppEnableConfig");
    }
}
