// Stand-in for the platform's z9.om.api.AuthenticateResult (the platform can't be had).
package z9.om.api;

import java.util.LinkedHashSet;
import java.util.Set;

import z9.om.cred.priv.app.permissions.Permission;
import z9.om.evt.EvtCredHolderRef;
import z9.om.evt.EvtCredRef;
import z9.webapp.auth.AppAccessModifiers;

public class AuthenticateResult
{
    private boolean authenticated;
    private Boolean canReceiveEmail;
    private Boolean canReceiveSms;
    private EvtCredRef evtCredRef;
    private EvtCredHolderRef evtCredHolderRef;
    private String language;
    private NotAuthenticatedReason notAuthenticatedReason;
    private String notAuthenticatedReasonText;
    private AppAccessModifiers appAccessModifiers;
    private final Set<Permission> permissions = new LinkedHashSet<>();

    public boolean getAuthenticated() { return authenticated; }
    public void setAuthenticated(boolean authenticated) { this.authenticated = authenticated; }
    public Boolean getCanReceiveEmail() { return canReceiveEmail; }
    public void setCanReceiveEmail(Boolean canReceiveEmail) { this.canReceiveEmail = canReceiveEmail; }
    public Boolean getCanReceiveSms() { return canReceiveSms; }
    public void setCanReceiveSms(Boolean canReceiveSms) { this.canReceiveSms = canReceiveSms; }
    public EvtCredRef getEvtCredRef() { return evtCredRef; }
    public void setEvtCredRef(EvtCredRef evtCredRef) { this.evtCredRef = evtCredRef; }
    public EvtCredHolderRef getEvtCredHolderRef() { return evtCredHolderRef; }
    public void setEvtCredHolderRef(EvtCredHolderRef evtCredHolderRef) { this.evtCredHolderRef = evtCredHolderRef; }
    public String getLanguage() { return language; }
    public void setLanguage(String language) { this.language = language; }
    public void setNotAuthenticatedReason(NotAuthenticatedReason r) { this.notAuthenticatedReason = r; }
    public String getNotAuthenticatedReasonText() { return notAuthenticatedReasonText; }
    public void setNotAuthenticatedReasonText(String text) { this.notAuthenticatedReasonText = text; }
    public void setAppAccessModifiers(AppAccessModifiers m) { this.appAccessModifiers = m; }
    public Set<Permission> getPermissions() { return permissions; }
}
