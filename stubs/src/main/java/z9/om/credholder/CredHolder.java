// Stand-in for the platform's z9.om.credholder.CredHolder (the platform can't be had).
package z9.om.credholder;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;

import z9.om.DomainObj;

@Entity
public class CredHolder extends DomainObj
{
    private String firstName;
    private String lastName;
    private String language;
    private String email;
    @ElementCollection(fetch = FetchType.EAGER)
    private Set<CredHolderPhone> phones = new HashSet<>();

    public String getFirstName() { return firstName; }
    public void setFirstName(String firstName) { this.firstName = firstName; }
    public String getLastName() { return lastName; }
    public void setLastName(String lastName) { this.lastName = lastName; }
    public String getLanguage() { return language; }
    public void setLanguage(String language) { this.language = language; }
    public String getEmail() { return email; }
    public Set<CredHolderPhone> getPhones() { return phones; }
}
