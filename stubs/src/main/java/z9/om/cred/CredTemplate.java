// Stand-in for the platform's z9.om.cred.CredTemplate (the platform can't be had).
package z9.om.cred;

import javax.persistence.Entity;

import z9.om.DomainObj;

@Entity
public class CredTemplate extends DomainObj
{
}
