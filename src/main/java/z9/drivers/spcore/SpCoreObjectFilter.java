package z9.drivers.spcore;

/**
 * Decides which platform objects stay away from a controller: objects it downloads, and objects those refer to.
 */
public interface SpCoreObjectFilter
{
    /** True when the object must not reach the controller. */
    boolean skipDueToFilter(Object o);
}
