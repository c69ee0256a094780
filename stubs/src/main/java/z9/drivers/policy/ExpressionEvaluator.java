// Stand-in for the platform's z9.drivers.policy.ExpressionEvaluator (the platform can't be had).
package z9.drivers.policy;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import org.hibernate.Session;
import z9.db.SessionHolder;
import z9.om.dev.Dev;
import z9.om.dev.DevType;
import z9.om.dev.SpecificDevRestriction;
import z9.om.dev.DevExpression;

/**
 * Resolves a policy's dev expression to the devs it names: those of its specific dev restriction,
 * read afresh through the session; devs no longer in the database are left out.
 */
public class ExpressionEvaluator
{
    private ExpressionEvaluator()
    {
    }

    public static Set<Dev> getDevs(PolicyActionContext context, @CheckForNull DevExpression expression, SessionHolder sessionHolder)
    {
        Set<Dev> devs = new LinkedHashSet<>();
        SpecificDevRestriction restriction = expression == null || expression.getGeneralDevRestriction() == null ? null
                : expression.getGeneralDevRestriction().getSpecificDevRestriction();
        Collection<Dev> named = restriction != null ? restriction.getDevs() : null;
        if (named == null || named.isEmpty())
        {
            return devs;
        }
        Session session = sessionHolder.getOrOpenSession();
        for (Dev dev : named)
        {
            Dev current = dev.getUnid() != null ? session.get(Dev.class, dev.getUnid()) : null;
            if (current != null)
            {
                devs.add(current);
            }
        }
        return devs;
    }

    /** The type all the named devs share; null when they name none or several types. */
    @CheckForNull
    public static DevType getDevType(PolicyActionContext context, @CheckForNull DevExpression expression, SessionHolder sessionHolder)
    {
        DevType type = null;
        for (Dev dev : getDevs(context, expression, sessionHolder))
        {
            if (type != null && type != dev.getDevType())
            {
                return null;
            }
            type = dev.getDevType();
        }
        return type;
    }
}
