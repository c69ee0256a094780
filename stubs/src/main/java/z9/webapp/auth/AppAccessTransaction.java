// Stand-in for the platform's z9.webapp.auth.AppAccessTransaction (the platform can't be had).
package z9.webapp.auth;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.Session;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import z9.db.DbFacade;
import z9.drivers.access.AccessDeniedReason;
import z9.drivers.access.SchedRestrictionEvaluator;
import z9.om.Account;
import z9.om.Node;
import z9.om.Partition;
import z9.om.ThreatLvl;
import z9.om.api.ApiClientType;
import z9.om.cred.Cred;
import z9.om.cred.UserWithEncryptedPass;
import z9.om.cred.priv.Priv;
import z9.om.cred.priv.PrivBinding;
import z9.om.cred.priv.PrivType;
import z9.om.cred.priv.app.permissions.Permission;
import z9.om.evt.EvtAccountRef;
import z9.om.evt.EvtCredHolderRef;
import z9.om.evt.EvtCredRef;

/**
 * Decides a login by user name and password. The password is checked against the stored salted
 * hash of the creds with that user name; the matching cred must be enabled and hold at least one
 * APP priv whose Sched admits the time. A grant carries the cred, its holder, its account and the
 * permissions of those privs. Second factors, API clients and threat levels are not modelled here.
 */
public class AppAccessTransaction
{
    private static final Logger logger = LogManager.getLogger(AppAccessTransaction.class);

    public enum State
    {
        PENDING, GRANT, DENY
    }

    private DateTimeZone schedEvaluationTimeZone;
    private State state = State.PENDING;
    private EvtAccountRef evtAccountRef;
    private EvtCredRef evtCredRef;
    private EvtCredHolderRef evtCredHolderRef;
    private final Set<Permission> permissions = new LinkedHashSet<>();
    private final List<AccessDeniedReason> accessDeniedReasons = new ArrayList<>();

    public void setSchedEvaluationTimeZone(@CheckForNull DateTimeZone schedEvaluationTimeZone)
    {
        this.schedEvaluationTimeZone = schedEvaluationTimeZone;
    }

    public void processLogin(DbFacade dbFacade, Session session, @CheckForNull Object twoFactorAuthenticationMgr, boolean remote,
            String username, String password, @CheckForNull ApiClientType apiClientType, @CheckForNull String clientId,
            @CheckForNull String clientAuthorizationCode, @CheckForNull Node node, @CheckForNull Partition partition,
            @CheckForNull Account account, @CheckForNull Integer rebrandingCode, @CheckForNull DateTime now,
            @CheckForNull ThreatLvl threatLvl, boolean passwordChange, @CheckForNull String otp)
    {
        List<Cred> creds = DbFacade.listCredsMatchingUsername(session, username);
        Cred cred = null;
        for (Cred c : creds)
        {
            if (passwordMatches(c.getUserWithEncryptedPass(), password))
            {
                cred = c;
                break;
            }
        }
        if (cred == null)
        {
            deny(creds.isEmpty() ? AccessDeniedReason.UNKNOWN_CRED : AccessDeniedReason.INVALID_PASSWORD, username);
            return;
        }
        evtCredRef = new EvtCredRef(cred);
        evtCredHolderRef = cred.getCredHolder() != null ? new EvtCredHolderRef(cred.getCredHolder()) : null;
        evtAccountRef = cred.getAccount() != null ? new EvtAccountRef(cred.getAccount()) : null;
        if (!Boolean.TRUE.equals(cred.getEnabled()))
        {
            deny(AccessDeniedReason.CRED_DISABLED, username);
            return;
        }
        SchedRestrictionEvaluator evaluator = new SchedRestrictionEvaluator(schedEvaluationTimeZone);
        DateTime when = now != null ? now : new DateTime();
        boolean appPriv = false;
        boolean granted = false;
        Collection<PrivBinding> bindings = cred.getPrivBindings();
        for (PrivBinding binding : bindings != null ? bindings : Collections.<PrivBinding>emptyList())
        {
            Priv priv = binding.getPriv();
            if (priv == null || priv.getPrivType() != PrivType.APP)
            {
                continue;
            }
            appPriv = true;
            if (evaluator.isWithin(priv.getSched(), when))
            {
                granted = true;
                if (priv.getPermissions() != null)
                {
                    permissions.addAll(priv.getPermissions());
                }
            }
        }
        if (!granted)
        {
            deny(appPriv ? AccessDeniedReason.SCHED_RESTRICTED : AccessDeniedReason.NO_PRIV, username);
            return;
        }
        state = State.GRANT;
        logger.info("login " + username + ": granted " + evtCredRef + " with " + permissions.size() + " permission(s)");
    }

    private static boolean passwordMatches(@CheckForNull UserWithEncryptedPass user, String password)
    {
        if (user == null || user.getEncryptedPasswordHex() == null || password == null)
        {
            return false;
        }
        String hex = UserWithEncryptedPass.hashToHex(user.getUsername(), password);
        return hex != null && MessageDigest.isEqual(hex.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8),
                user.getEncryptedPasswordHex().toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8));
    }

    private void deny(AccessDeniedReason reason, String username)
    {
        state = State.DENY;
        accessDeniedReasons.add(reason);
        logger.info("login " + username + ": denied: " + reason);
    }

    public State getState()
    {
        return state;
    }

    @CheckForNull
    public EvtAccountRef getEvtAccountRef()
    {
        return evtAccountRef;
    }

    @CheckForNull
    public EvtCredRef getEvtCredRef()
    {
        return evtCredRef;
    }

    @CheckForNull
    public EvtCredHolderRef getEvtCredHolderRef()
    {
        return evtCredHolderRef;
    }

    public Set<Permission> getPermissions()
    {
        return permissions;
    }

    public List<AccessDeniedReason> getAccessDeniedReasons()
    {
        return accessDeniedReasons;
    }

    /** The stand-in's creds carry no app access modifiers. */
    @CheckForNull
    public AppAccessModifiers getAppAccessModifiers()
    {
        return null;
    }
}
