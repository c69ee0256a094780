// Stand-in for the platform's z9.db.IntUniqueComparator (the platform can't be had).
package z9.db;

import java.util.Comparator;

import z9.om.IntUnique;

/** Orders by unid, ascending; null unids (unsaved objects) first. */
public class IntUniqueComparator implements Comparator<IntUnique>
{
    @Override
    public int compare(IntUnique a, IntUnique b)
    {
        return Comparator.nullsFirst(Integer::compare).compare(a.getUnid(), b.getUnid());
    }
}
