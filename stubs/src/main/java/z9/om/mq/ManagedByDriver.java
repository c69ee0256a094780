// Stand-in for the platform's z9.om.mq.ManagedByDriver (the platform can't be had).
package z9.om.mq;

public enum ManagedByDriver
{
    SP_CORE
}
