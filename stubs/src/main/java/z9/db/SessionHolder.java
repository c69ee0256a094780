// Stand-in for the platform's z9.db.SessionHolder (the platform can't be had).
package z9.db;

import org.hibernate.Session;

/**
 * A Hibernate session for one unit of work, opened on first use. getOrOpenSession() also begins a transaction if
 * none is active; committing is the caller's business (DbFacade.flushAndCommit). A holder that opened its session
 * closes it in closeSession(), rolling back what was not committed; a holder given a session only borrows it.
 */
public class SessionHolder
{
    private final DbFacade dbFacade;
    private final boolean noCache;
    private final boolean owner;
    private Session session;

    public SessionHolder(DbFacade dbFacade)
    {
        this(dbFacade, false);
    }

    /** @param noCache open the session with the second-level cache ignored (DbFacade.openSessionNoCache) */
    public SessionHolder(DbFacade dbFacade, boolean noCache)
    {
        this.dbFacade = dbFacade;
        this.noCache = noCache;
        this.owner = true;
    }

    public SessionHolder(DbFacade dbFacade, Session session)
    {
        this.dbFacade = dbFacade;
        this.noCache = false;
        this.owner = false;
        this.session = session;
    }

    /** The session, or null while none has been opened. */
    public Session getSession()
    {
        return session;
    }

    public Session getOrOpenSession()
    {
        if (session == null)
            session = dbFacade.openSession(noCache);
        DbFacade.beginTransactionIfNotActive(session);
        return session;
    }

    public void closeSession()
    {
        if (owner && session != null)
        {
            try
            {
                dbFacade.closeSession(session);
            }
            finally
            {
                session = null;
            }
        }
    }
}
