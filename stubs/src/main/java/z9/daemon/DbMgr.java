// Stand-in for the platform's DB manager held in Z9DaemonGlobals (the platform can't be had).
package z9.daemon;

import java.util.Collection;

import javax.validation.Validator;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

import z9.meta.ObjectModel;

/** The database of the daemon: its Hibernate session factory, object model and validator. */
public class DbMgr
{
    private final SessionFactory sessionFactory;
    private final ObjectModel objectModel = new ObjectModel();
    private final Validator validator = new ConstraintAnnotationValidator();

    public DbMgr(SessionFactory sessionFactory)
    {
        this.sessionFactory = sessionFactory;
    }

    /** A session factory on the JDBC URL (H2) over the given mapped classes; missing tables are created. */
    public static SessionFactory buildSessionFactory(String jdbcUrl, Collection<Class<?>> annotatedClasses)
    {
        Configuration cfg = new Configuration()
                .setProperty("hibernate.connection.url", jdbcUrl)
                .setProperty("hibernate.connection.driver_class", "org.h2.Driver")
                .setProperty("hibernate.connection.pool_size", "20")
                .setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect")
                .setProperty("hibernate.hbm2ddl.auto", "update");
        for (Class<?> c : annotatedClasses)
            cfg.addAnnotatedClass(c);
        return cfg.buildSessionFactory();
    }

    public SessionFactory getSessionFactory()
    {
        return sessionFactory;
    }

    public ObjectModel getObjectModel()
    {
        return objectModel;
    }

    public Validator getValidator()
    {
        return validator;
    }
}
