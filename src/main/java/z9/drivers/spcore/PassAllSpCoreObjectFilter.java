package z9.drivers.spcore;

/**
 * Lets every object through; used until a controller is identified and its filter is known.
 */
public class PassAllSpCoreObjectFilter implements SpCoreObjectFilter
{
    @Override
    public boolean skipDueToFilter(Object o)
    {
        return false;
    }
}
