// Stand-in for the platform's z9.om.mq.ManagedControllerState (the platform can't be had).
package z9.om.mq;

import z9.om.dev.types.Controller;

/** A snapshot, safe to hand to other threads, of whether a driver manages and reaches a controller. */
public class ManagedControllerState
{
    public final Integer controllerUnid;
    public final boolean managed;
    public final boolean connected;
    public final ManagedByDriver managedByDriver;

    public ManagedControllerState(long timeMillis, Controller controller, boolean managed, boolean connected,
            ManagedByDriver managedByDriver)
    {
        this.controllerUnid = controller.getUnid();
        this.managed = managed;
        this.connected = connected;
        this.managedByDriver = managedByDriver;
    }

    @Override
    public String toString()
    {
        return "ManagedControllerState[controllerUnid=" + controllerUnid + ", managed=" + managed + ", connected="
                + connected + ", " + managedByDriver + "]";
    }
}
