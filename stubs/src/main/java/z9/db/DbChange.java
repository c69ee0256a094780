// Stand-in for the platform's z9.db.DbChange (the platform can't be had).
package z9.db;

/** One changed persistent object, as handed to DriverBase.onDbChanges. */
public class DbChange
{
    public enum Type
    {
        INSERT, UPDATE, DELETE
    }

    public final Class<?> clazz;
    public final Integer unid;
    public final Type type;
    /** The account of the changed object, null when it has none or it is unknown. */
    public final Integer accountUnid;

    public DbChange(Class<?> clazz, Integer unid, Type type, Integer accountUnid)
    {
        this.clazz = clazz;
        this.unid = unid;
        this.type = type;
        this.accountUnid = accountUnid;
    }

    @Override
    public String toString()
    {
        return type + " " + (clazz == null ? "?" : clazz.getSimpleName()) + " unid=" + unid
            + (accountUnid == null ? "" : " account=" + accountUnid);
    }
}
