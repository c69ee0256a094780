// Stand-in for the platform's z9.db.DbFacade (the platform can't be had).
package z9.db;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.CacheMode;
import org.hibernate.Criteria;
import org.hibernate.Hibernate;
import org.hibernate.LockOptions;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import z9.config.MailServerConfig;
import z9.config.PolicyDriverConfig;
import z9.config.SmsProviderConfig;
import z9.config.Z9DaemonConfig;
import z9.daemon.DbMgr;
import z9.daemon.Z9DaemonGlobals;
import z9.db.devstatedelta.ActivityStateDelta;
import z9.db.devstatedelta.DevAspectStateDelta;
import z9.om.Account;
import z9.om.AccountLinked;
import z9.om.ChangeTracked;
import z9.om.DbMetadata;
import z9.om.IntUnique;
import z9.om.KeyValuePair;
import z9.om.Node;
import z9.om.Taggable;
import z9.om.ThreatLvl;
import z9.om.cred.Cred;
import z9.om.cred.datalayout.DataLayout;
import z9.om.cred.encryptionkeys.EncryptionKey;
import z9.om.cred.encryptionkeys.EncryptionKeyRef;
import z9.om.cred.state.ControlledAreaStateRecord;
import z9.om.cred.state.CredHolderStateRecord;
import z9.om.cred.state.CredStateRecord;
import z9.om.credholder.CredHolder;
import z9.om.credholder.CredHolderPhone;
import z9.om.credholder.CredHolderPhoneType;
import z9.om.dev.Dev;
import z9.om.dev.DevModRestriction;
import z9.om.dev.DevMod;
import z9.om.dev.DevPlatform;
import z9.om.dev.DevSubType;
import z9.om.dev.DevType;
import z9.om.dev.claim.DevClaim;
import z9.om.dev.state.ActivityState;
import z9.om.dev.state.DataPoint;
import z9.om.dev.state.DevAspect;
import z9.om.dev.state.DevAspectState;
import z9.om.dev.state.DevStateRecord;
import z9.om.dev.types.ControlledArea;
import z9.om.dev.types.Controller;
import z9.om.dev.types.Door;
import z9.om.dev.types.NodeDev;
import z9.om.evt.Evt;
import z9.om.evt.EvtAccountRef;
import z9.om.evt.EvtCredHolderRef;
import z9.om.evt.EvtCredRef;
import z9.om.evt.EvtDevRef;
import z9.om.evt.EvtLocRef;
import z9.om.ledger.ChainRecord;
import z9.om.ledger.LedgerChainAnchor;
import z9.om.loc.Loc;
import z9.om.policy.DevAspectStatePolicyAssertion;
import z9.om.softwareupdate.SoftwareUpdate;
import z9.om.sync.SyncEvt;
import z9.om.sync.SyncStateElement;
import z9.util.Logging;
import z9.util.NullSafe;
import z9.util.TimeZones;

/**
 * The drivers' access to the database: Hibernate sessions of the daemon's DbMgr, lookups by the keys the drivers
 * know, events, data points and device states, and the criteria the drivers share.
 */
public class DbFacade
{
    private static final Logger staticLogger = LogManager.getLogger(DbFacade.class);

    /** MAC addresses are stored and compared in lower case. */
    public static final boolean AUTO_LOWERCASE_MAC_ADDRESS = true;

    /** Marker for changeDevAspectState: the events' db time is their hardware time. */
    public static final DateTime DB_TIME_SAME_AS_HW_TIME = new DateTime(0L, DateTimeZone.UTC);

    private final Logger logger;
    private final Logger evtLogger;
    private final Z9DaemonGlobals daemonGlobals;

    public DbFacade(Logger logger, Logger evtLogger, Z9DaemonGlobals daemonGlobals)
    {
        this.logger = logger;
        this.evtLogger = evtLogger;
        this.daemonGlobals = daemonGlobals;
    }

    public DbMgr getDbMgr()
    {
        return daemonGlobals.dbMgr;
    }

    // ---- sessions and transactions ----

    Session openSession(boolean noCache)
    {
        Session session = getDbMgr().getSessionFactory().openSession();
        if (noCache)
            session.setCacheMode(CacheMode.IGNORE);
        return session;
    }

    /** A new session that neither reads nor fills the second-level cache. */
    public Session openSessionNoCache()
    {
        return openSession(true);
    }

    /** Rolls back what was left uncommitted, then closes the session. */
    public void closeSession(Session session)
    {
        if (session == null || !session.isOpen())
            return;
        try
        {
            if (transactionActive(session))
                session.getTransaction().rollback();
        }
        catch (RuntimeException e)
        {
            logger.warn("closeSession: rollback failed: " + e, e);
        }
        finally
        {
            session.close();
        }
    }

    public static boolean transactionActive(Session session)
    {
        Transaction tx = session.getTransaction();
        return tx != null && tx.isActive();
    }

    public static void beginTransactionIfNotActive(Session session)
    {
        if (!transactionActive(session))
            session.beginTransaction();
    }

    /** Writes pending changes and commits; changes made outside a transaction get one of their own. */
    public static void flushAndCommit(Session session)
    {
        beginTransactionIfNotActive(session);
        session.flush();
        session.getTransaction().commit();
    }

    /** Loads the object's lazy state (proxy and collections) so it can be used after the session closes. */
    public void fullyLoad(Object o)
    {
        if (o == null)
            return;
        Hibernate.initialize(o);
    }

    // ---- criteria ----

    public static void devPlatformCriteria(Criteria criteria, Set<DevPlatform> devPlatforms)
    {
        criteria.add(Restrictions.in("devPlatform", devPlatforms));
    }

    public static void restrictionToCriteria_Dev(DevModRestriction restriction, Criteria criteria)
    {
        if (restriction != null)
            criteria.add(Restrictions.in("devMod", restriction.devMods));
    }

    /** The account's own objects and the shared ones (no account). */
    public static void addAccountCriteria(Account account, Criteria criteria)
    {
        if (account != null)
            criteria.add(Restrictions.or(Restrictions.eq("account", account), Restrictions.isNull("account")));
    }

    /** Restricts account-linked classes to the account of the ref (when it names one). */
    public static Criteria addAccountCriteriaIfApplicable(EvtAccountRef evtAccountRef, Criteria criteria, Class<? extends IntUnique> clazz)
    {
        if (evtAccountRef != null && evtAccountRef.getUnid() != null && AccountLinked.class.isAssignableFrom(clazz))
            criteria.add(Restrictions.eq("account.id", evtAccountRef.getUnid()));
        return criteria;
    }

    public static List<DataLayout> enabledDataLayouts(List<?> dataLayouts)
    {
        List<DataLayout> result = new ArrayList<>();
        for (Object o : dataLayouts)
        {
            DataLayout dataLayout = (DataLayout) o;
            if (!NullSafe.equals(dataLayout.getEnabled(), false))
                result.add(dataLayout);
        }
        return result;
    }

    // ---- accounts, nodes, tags ----

    /** Whether the object belongs to the ref's account; a ref without account matches everything. */
    public static boolean accountsMatch(Object o, EvtAccountRef evtAccountRef)
    {
        if (evtAccountRef == null || evtAccountRef.getUnid() == null)
            return true;
        Account account = o instanceof AccountLinked ? ((AccountLinked) o).getAccount() : null;
        return account != null && evtAccountRef.getUnid().equals(account.getUnid());
    }

    /** The rebranding code of the account or of its nearest ancestor that has one. */
    public static Integer getRebrandingCode(Account account)
    {
        for (Account a = account; a != null; a = a.getParent())
        {
            if (a.getRebrandingCode() != null)
                return a.getRebrandingCode();
        }
        return null;
    }

    /** The account's node, else the first node of the database. */
    public Node getNode(Session session, Account account)
    {
        if (account != null && account.getNode() != null)
            return account.getNode();
        return (Node) session.createCriteria(Node.class).addOrder(Order.asc("id")).setMaxResults(1).uniqueResult();
    }

    public Node getNode(Session session, EvtAccountRef evtAccountRef)
    {
        return getNode(session, accountOf(session, evtAccountRef));
    }

    private static Account accountOf(Session session, EvtAccountRef evtAccountRef)
    {
        return evtAccountRef == null || evtAccountRef.getUnid() == null ? null : session.get(Account.class, evtAccountRef.getUnid());
    }

    /** The NodeDev standing for the account's node. */
    public NodeDev getNodeDev(Session session, Account account)
    {
        Node node = getNode(session, account);
        if (node == null)
            return null;
        return (NodeDev) session.createCriteria(NodeDev.class).add(Restrictions.eq("node", node)).addOrder(Order.asc("id"))
            .setMaxResults(1).uniqueResult();
    }

    public EvtDevRef getEvtNodeDevRef(Session session, EvtAccountRef evtAccountRef)
    {
        NodeDev nodeDev = getNodeDev(session, accountOf(session, evtAccountRef));
        return nodeDev == null ? null : new EvtDevRef(nodeDev);
    }

    /** The threat level set on the device or its nearest ancestor, null if none. */
    public ThreatLvl getThreatLvl(Session session, EvtDevRef evtDevRef)
    {
        if (evtDevRef == null || evtDevRef.getUnid() == null)
            return null;
        for (Dev dev = session.get(Dev.class, evtDevRef.getUnid()); dev != null; dev = dev.getPhysicalParent())
        {
            if (dev.getThreatLvl() != null)
                return dev.getThreatLvl();
        }
        return null;
    }

    /** The default language of the database's (first) node, null if not set. */
    public String getLanguage(Session session)
    {
        Node node = getNode(session, (Account) null);
        return node == null ? null : node.getLanguage();
    }

    /** Sets key to value in the map and in the metadata; false if it already had that value. */
    public static boolean addToOrUpdateDbMetadata(String key, String value, Map<String, String> keyValuePairs, DbMetadata dbMetadata, String logPrefix)
    {
        if (NullSafe.equals(keyValuePairs.get(key), value))
            return false;
        staticLogger.info(logPrefix + "DbMetadata: " + key + (keyValuePairs.containsKey(key) ? " updated" : " added"));
        keyValuePairs.put(key, value);
        for (KeyValuePair kvp : dbMetadata.getKeyValuePairs())
        {
            if (NullSafe.equals(kvp.getKeyStr(), key))
            {
                kvp.setValueStr(value);
                return true;
            }
        }
        KeyValuePair kvp = new KeyValuePair();
        kvp.setKeyStr(key);
        kvp.setValueStr(value);
        dbMetadata.getKeyValuePairs().add(kvp);
        return true;
    }

    public static Taggable findByTag(Session session, Class<?> clazz, String tag)
    {
        return (Taggable) session.createCriteria(clazz).add(Restrictions.eq("tag", tag)).uniqueResult();
    }

    public static Taggable findByTagAndAccount(Session session, Class<?> clazz, String tag, Integer accountUnid)
    {
        Criteria criteria = session.createCriteria(clazz).add(Restrictions.eq("tag", tag));
        criteria.add(accountUnid == null ? Restrictions.isNull("account") : Restrictions.eq("account.id", accountUnid));
        return (Taggable) criteria.uniqueResult();
    }

    public static Object findCredByTag(Session session, String tag)
    {
        return findByTag(session, Cred.class, tag);
    }

    @SuppressWarnings("unchecked")
    public static <T> T findByUuid(Session session, Class<T> clazz, String uuid, boolean caseSensitive)
    {
        if (uuid == null)
            return null;
        return (T) session.createCriteria(clazz)
            .add(caseSensitive ? Restrictions.eq("uuid", uuid) : Restrictions.eq("uuid", uuid).ignoreCase())
            .addOrder(Order.asc("id")).setMaxResults(1).uniqueResult();
    }

    // ---- devices ----

    public static boolean getDevInitiatesConnection(Controller controller)
    {
        return controller.getControllerConfig() != null && NullSafe.equals(controller.getControllerConfig().getDevInitiatesConnection(), true);
    }

    /** The nearest proper ancestor of the given type, null if none. */
    public static Dev getAncestorWithType(SessionHolder sessionHolder, Dev dev, DevType devType)
    {
        for (Dev d = dev.getPhysicalParent(); d != null; d = d.getPhysicalParent())
        {
            if (d.getDevType() == devType)
                return d;
        }
        return null;
    }

    /** The nearest controller above the door that is not a sub-controller (the one deciding access). */
    public static Dev getControllerAncestor_NonSub(Door door)
    {
        for (Dev d = door.getPhysicalParent(); d != null; d = d.getPhysicalParent())
        {
            if (d.getDevType() == DevType.IO_CONTROLLER && d.getDevSubType() != DevSubType.IO_CONTROLLER_SUB)
                return d;
        }
        return null;
    }

    /** The devices of the given types among devs, and, for the others, their physical descendants of those types. */
    @SuppressWarnings("unchecked")
    public static <T extends Dev> List<T> getDevOrMembers(Set<Dev> devs, DevType[] devTypes)
    {
        Set<DevType> types = EnumSet.noneOf(DevType.class);
        Collections.addAll(types, devTypes);
        Set<Dev> result = new LinkedHashSet<>();
        List<Dev> todo = new ArrayList<>(devs);
        while (!todo.isEmpty())
        {
            Dev dev = todo.remove(todo.size() - 1);
            if (types.contains(dev.getDevType()))
                result.add((Dev) Hibernate.unproxy(dev));
            else
                todo.addAll(dev.getPhysicalChildren());
        }
        return new ArrayList<>((Collection<T>) result);
    }

    /** Controllers of the same account as the given one (itself excluded), enabled ones only. */
    @SuppressWarnings("unchecked")
    public static Collection<Integer> findPeerControllerUnids(Session session, Integer controllerUnid)
    {
        Controller controller = session.get(Controller.class, controllerUnid);
        if (controller == null)
            return Collections.emptyList();
        Criteria criteria = session.createCriteria(Controller.class).add(Restrictions.ne("id", controllerUnid))
            .add(Restrictions.eq("enabled", true))
            .add(controller.getAccount() == null ? Restrictions.isNull("account") : Restrictions.eq("account", controller.getAccount()));
        return criteria.setProjection(Projections.id()).list();
    }

    /** The newest unexpired claim for the id (a MAC address) or the serial number. */
    public static DevClaim findDevClaim(Session session, String id, String serialNumber)
    {
        if (NullSafe.isNullOrBlank(id) && NullSafe.isNullOrBlank(serialNumber))
            return null;
        Criteria criteria = session.createCriteria(DevClaim.class);
        if (NullSafe.isNullOrBlank(serialNumber))
            criteria.add(Restrictions.eq("devInfo.macAddress", id).ignoreCase());
        else if (NullSafe.isNullOrBlank(id))
            criteria.add(Restrictions.eq("devInfo.serialNum", serialNumber));
        else
            criteria.add(Restrictions.or(Restrictions.eq("devInfo.macAddress", id).ignoreCase(), Restrictions.eq("devInfo.serialNum", serialNumber)));
        criteria.add(Restrictions.or(Restrictions.isNull("expires"), Restrictions.gt("expires", new Date())));
        return (DevClaim) criteria.addOrder(Order.desc("lastModified")).setMaxResults(1).uniqueResult();
    }

    public Dev findByEvtDevRef(Session session, EvtDevRef evtDevRef)
    {
        return evtDevRef == null || evtDevRef.getUnid() == null ? null : session.get(Dev.class, evtDevRef.getUnid());
    }

    public static EvtLocRef buildEvtLocRef(Dev dev)
    {
        for (Dev d = dev; d != null; d = d.getPhysicalParent())
        {
            Loc loc = d.getLoc();
            if (loc != null)
                return new EvtLocRef(loc);
        }
        return null;
    }

    /** The device itself if it is a controller with a time zone, else its nearest such ancestor, else null. */
    private static Controller controllerWithTimeZone(Dev dev)
    {
        for (Dev d = dev; d != null; d = d.getPhysicalParent())
        {
            Object unproxied = Hibernate.unproxy(d);
            if (unproxied instanceof Controller && !NullSafe.isNullOrBlank(((Controller) unproxied).getTimeZone()))
                return (Controller) unproxied;
        }
        return null;
    }

    /** The time zone of the controller, else of its nearest controller ancestor with one, else defaultTimeZone. */
    public static String getTimeZone(Controller controller, String defaultTimeZone)
    {
        Controller c = controllerWithTimeZone(controller);
        return c == null ? defaultTimeZone : c.getTimeZone();
    }

    /** The zone schedules of the device are evaluated in: that of its nearest controller with one, else the host's. */
    public static DateTimeZone getSchedEvaluationTimeZone(Dev dev)
    {
        Controller c = controllerWithTimeZone(dev);
        return c == null ? DateTimeZone.getDefault()
            : DateTimeZone.forID(TimeZones.getEffectiveTimeZone(c.getTimeZone(), NullSafe.equals(c.getIgnoreDaylightSavings(), true)));
    }

    /** The aspects each device type has state for; PRIMARY for every type. */
    private static Set<DevAspect> aspectsOf(DevType devType)
    {
        switch (devType)
        {
            case IO_CONTROLLER:
                return EnumSet.allOf(DevAspect.class);
            case CRED_READER:
                return EnumSet.of(DevAspect.PRIMARY, DevAspect.SOFTWARE_UPDATE, DevAspect.SOFTWARE_VERSION, DevAspect.DEVICE_FILE_TRANSFER);
            case DOOR:
                return EnumSet.of(DevAspect.PRIMARY, DevAspect.SOFTWARE_UPDATE, DevAspect.SOFTWARE_VERSION);
            default:
                return EnumSet.of(DevAspect.PRIMARY);
        }
    }

    public static boolean devAspectStatePolicyAssertionAppliesToDevType(DevAspectStatePolicyAssertion assertion, DevType devType)
    {
        DevAspect devAspect = assertion.getDevAspect() == null ? DevAspect.PRIMARY : assertion.getDevAspect();
        return aspectsOf(devType).contains(devAspect);
    }

    /** The newest software update for the type and mod (by version time, then version number). */
    @SuppressWarnings("unchecked")
    public static SoftwareUpdate getMostRecentApplicableSoftwareUpdate(Session session, DevType devType, DevMod devMod)
    {
        List<SoftwareUpdate> updates = session.createCriteria(SoftwareUpdate.class).add(Restrictions.eq("devType", devType))
            .add(Restrictions.eq("devMod", devMod)).list();
        return updates.isEmpty() ? null : Collections.max(updates, new SoftwareUpdateComparator());
    }

    public EncryptionKey loadEncryptionKey(Session session, EncryptionKeyRef encryptionKeyRef)
    {
        if (encryptionKeyRef == null)
            return null;
        if (!NullSafe.equals(encryptionKeyRef.getKeystoreIdentifier(), "DB"))
            throw new IllegalStateException("EncryptionKeyRef " + encryptionKeyRef.getUnid() + " is kept in keystore "
                + encryptionKeyRef.getKeystoreIdentifier() + ", not in the database");
        return encryptionKeyRef.getEncryptionKey();
    }

    // ---- creds ----

    @SuppressWarnings("unchecked")
    public static List<Cred> listCredsMatchingUsername(Session session, String username)
    {
        return session.createCriteria(Cred.class).add(Restrictions.eq("userWithEncryptedPass.username", username).ignoreCase()).list();
    }

    /** The cred with the number and facility code (in the account, when given); null if none or several match. */
    @SuppressWarnings("unchecked")
    public Cred resolveCredByCredNum(Session session, BigInteger credNum, Integer facilityCode, Integer accountUnid, String logPrefix)
    {
        if (credNum == null)
            return null;
        Criteria criteria = session.createCriteria(Cred.class).add(Restrictions.eq("credNum", credNum))
            .add(facilityCode == null ? Restrictions.isNull("facilityCode") : Restrictions.eq("facilityCode", facilityCode));
        if (accountUnid != null)
            criteria.add(Restrictions.eq("account.id", accountUnid));
        List<Cred> creds = criteria.list();
        if (creds.size() > 1)
            logger.warn(logPrefix + "resolveCredByCredNum: " + creds.size() + " creds with credNum=" + credNum + " facilityCode=" + facilityCode);
        return creds.size() == 1 ? creds.get(0) : null;
    }

    private static CredHolder credHolderOf(EvtCredRef evtCredRef, EvtCredHolderRef evtCredHolderRef, Session session)
    {
        if (evtCredHolderRef != null && evtCredHolderRef.getUnid() != null)
            return session.get(CredHolder.class, evtCredHolderRef.getUnid());
        if (evtCredRef != null && evtCredRef.getUnid() != null)
        {
            Cred cred = session.get(Cred.class, evtCredRef.getUnid());
            return cred == null ? null : cred.getCredHolder();
        }
        return null;
    }

    /** Mail is configured and enabled, and the holder has an email address. */
    public static Boolean canReceiveEmail(EvtCredRef evtCredRef, EvtCredHolderRef evtCredHolderRef, Session session, Z9DaemonConfig config)
    {
        PolicyDriverConfig policyConfig = config == null ? null : config.getPolicyDriverConfig();
        MailServerConfig mail = policyConfig == null ? null : policyConfig.getMailServerConfig();
        if (mail == null || !NullSafe.equals(mail.getEnabled(), true))
            return false;
        CredHolder credHolder = credHolderOf(evtCredRef, evtCredHolderRef, session);
        return credHolder != null && !NullSafe.isNullOrBlank(credHolder.getEmail());
    }

    /** SMS is configured and enabled, and the holder has a mobile number. */
    public static Boolean canReceiveSms(EvtCredRef evtCredRef, EvtCredHolderRef evtCredHolderRef, Session session, Z9DaemonConfig config)
    {
        PolicyDriverConfig policyConfig = config == null ? null : config.getPolicyDriverConfig();
        SmsProviderConfig sms = policyConfig == null ? null : policyConfig.getSmsProviderConfig();
        if (sms == null || !NullSafe.equals(sms.getEnabled(), true))
            return false;
        CredHolder credHolder = credHolderOf(evtCredRef, evtCredHolderRef, session);
        if (credHolder == null || credHolder.getPhones() == null)
            return false;
        for (CredHolderPhone phone : credHolder.getPhones())
        {
            if (phone.getType() == CredHolderPhoneType.MOBILE && !NullSafe.isNullOrBlank(phone.getPhoneNumber()))
                return true;
        }
        return false;
    }

    public static void setCreated(ChangeTracked o, Date created, Object by)
    {
        o.setCreated(created);
    }

    public static void setLastModified(ChangeTracked o, Date lastModified, Object by)
    {
        o.setLastModified(lastModified);
    }

    // ---- events, sync events, ledger ----

    /** Stamps the event's missing hardware and db times with now and saves it. */
    public Evt saveEvt(String logPrefix, Session session, EvtBuilder evtBuilder)
    {
        Evt evt = evtBuilder.getEvt();
        Date now = new Date();
        if (evt.getHwTime() == null)
            evt.setHwTime(now);
        if (evt.getDbTime() == null)
            evt.setDbTime(now);
        beginTransactionIfNotActive(session);
        session.save(evt);
        if (evtLogger.isInfoEnabled())
            evtLogger.info(logPrefix + Logging.evtToString(evt));
        return evt;
    }

    /** An already saved event that is the same as evt: same uuid, else same controller, sequence number and code. */
    public static Evt findDuplicateEvt(Session session, Evt evt)
    {
        Criteria criteria = session.createCriteria(Evt.class);
        if (!NullSafe.isNullOrBlank(evt.getUuid()))
            criteria.add(Restrictions.eq("uuid", evt.getUuid()));
        else if (evt.getSeqNo() != null && evt.getEvtControllerRef() != null && evt.getEvtControllerRef().getUnid() != null)
        {
            criteria.add(Restrictions.eq("seqNo", evt.getSeqNo()))
                .add(Restrictions.eq("evtControllerRef.unid", evt.getEvtControllerRef().getUnid()))
                .add(Restrictions.eq("evtCode", evt.getEvtCode()));
            if (evt.getHwTime() != null)
                criteria.add(Restrictions.eq("hwTime", evt.getHwTime()));
        }
        else
            return null;
        if (evt.getUnid() != null)
            criteria.add(Restrictions.ne("id", evt.getUnid()));
        return (Evt) criteria.addOrder(Order.asc("id")).setMaxResults(1).uniqueResult();
    }

    public void saveSyncEvt(String logPrefix, Session session, SyncEvt syncEvt)
    {
        beginTransactionIfNotActive(session);
        session.save(syncEvt);
        if (logger.isDebugEnabled())
            logger.debug(logPrefix + "saveSyncEvt: " + syncEvt.getSyncEvtCode());
    }

    /** Forgets what was downloaded to the controller, so the next download sends everything again. */
    public static void clearSyncState(Session session, Controller controller)
    {
        beginTransactionIfNotActive(session);
        session.createQuery("delete from " + SyncStateElement.class.getName() + " e where e.controllerUnid = :unid")
            .setParameter("unid", controller.getUnid()).executeUpdate();
    }

    public static ChainRecord findLastChainRecord(Session session, String controllerUuid)
    {
        return (ChainRecord) session.createCriteria(ChainRecord.class).add(Restrictions.eq("controllerUuid", controllerUuid))
            .addOrder(Order.desc("chainIndex")).setMaxResults(1).uniqueResult();
    }

    public static LedgerChainAnchor findLedgerChainAnchor(Session session, String controllerUuid)
    {
        return (LedgerChainAnchor) session.createCriteria(LedgerChainAnchor.class).add(Restrictions.eq("controllerUuid", controllerUuid))
            .uniqueResult();
    }

    public static void saveOrUpdateLedgerChainAnchor(Session session, LedgerChainAnchor anchor)
    {
        beginTransactionIfNotActive(session);
        session.saveOrUpdate(anchor);
    }

    // ---- device states ----

    private static DevStateRecord findDevStateRecord(Session session, Dev dev)
    {
        return (DevStateRecord) session.createCriteria(DevStateRecord.class).add(Restrictions.eq("dev", dev)).uniqueResult();
    }

    /** The device's state record; a new one (not yet saved) if it has none. */
    public DevStateRecord getOrCreateDevStateRecord(Session session, Dev dev)
    {
        DevStateRecord record = findDevStateRecord(session, dev);
        if (record == null)
        {
            record = new DevStateRecord();
            record.setDev(dev);
        }
        return record;
    }

    public DevAspectState getDevAspectState(Session session, Dev dev, DevAspect devAspect, DevAspectState defaultState)
    {
        DevStateRecord record = findDevStateRecord(session, dev);
        DevAspectState state = record == null ? null : record.getAspectStates().get(devAspect);
        return state != null ? state : defaultState;
    }

    /** Removes all aspect states of the devices (their state is unknown while no driver serves them). */
    @SuppressWarnings("unchecked")
    public void clearDevStateRecords(Session session, Set<Integer> devUnids)
    {
        if (devUnids.isEmpty())
            return;
        beginTransactionIfNotActive(session);
        for (DevStateRecord record : (List<DevStateRecord>) session.createCriteria(DevStateRecord.class)
            .add(Restrictions.in("dev.id", devUnids)).list())
        {
            lockAndRefresh(session, record);
            record.getAspectStates().clear();
        }
    }

    /** Gives the controller and all its physical descendants a state record, with no aspect states. */
    public void ensureDevStateRecordsExistAndClear_Recursive(Session session, Controller controller)
    {
        beginTransactionIfNotActive(session);
        List<Dev> todo = new ArrayList<>();
        todo.add(controller);
        while (!todo.isEmpty())
        {
            Dev dev = todo.remove(todo.size() - 1);
            DevStateRecord record = getOrCreateDevStateRecord(session, dev);
            record.getAspectStates().clear();
            session.saveOrUpdate(record);
            todo.addAll(dev.getPhysicalChildren());
        }
    }

    /** Another session may be changing the same record: waits for it, then reads what it wrote. */
    private static void lockAndRefresh(Session session, DevStateRecord record)
    {
        session.flush();
        session.buildLockRequest(LockOptions.UPGRADE).lock(record);
        session.refresh(record);
    }

    private static boolean isEmpty(DevAspectState state)
    {
        return state.getCommState() == null && state.getActivityState() == null && state.getConfigState() == null
            && state.getLicenseState() == null && state.getCommOfflineReason() == null
            && state.getCommEncryptionState() == null && state.getData() == null;
    }

    public Set<DevAspectStateDelta> changeDevAspectState(String logPrefix, Session session, Dev dev, DevAspectStateDelta[] deltas)
    {
        return applyDeltas(logPrefix, session, dev, new DateTime(), DB_TIME_SAME_AS_HW_TIME, false, deltas);
    }

    /** In a session and transaction of its own; returns the deltas that changed something. */
    public Set<DevAspectStateDelta> changeDevAspectState(String logPrefix, int devUnid, DevAspectStateDelta[] deltas)
    {
        Session session = openSessionNoCache();
        try
        {
            beginTransactionIfNotActive(session);
            Dev dev = session.get(Dev.class, devUnid);
            if (dev == null)
            {
                logger.warn(logPrefix + "changeDevAspectState: no Dev unid=" + devUnid);
                return Collections.emptySet();
            }
            Set<DevAspectStateDelta> changed = applyDeltas(logPrefix, session, dev, new DateTime(), DB_TIME_SAME_AS_HW_TIME, false, deltas);
            flushAndCommit(session);
            return changed;
        }
        finally
        {
            closeSession(session);
        }
    }

    /**
     * @param hwTime       time of the change (and of its events)
     * @param dbTime       db time of the events; DB_TIME_SAME_AS_HW_TIME, or null for now
     * @param alwaysSaveEvts save the deltas' events even when the state did not change
     */
    public void changeDevAspectState(String logPrefix, Session session, int devUnid, DateTime hwTime, DateTime dbTime,
        boolean alwaysSaveEvts, DevAspectStateDelta[] deltas)
    {
        Dev dev = session.get(Dev.class, devUnid);
        if (dev == null)
        {
            logger.warn(logPrefix + "changeDevAspectState: no Dev unid=" + devUnid);
            return;
        }
        applyDeltas(logPrefix, session, dev, hwTime, dbTime, alwaysSaveEvts, deltas);
    }

    private Set<DevAspectStateDelta> applyDeltas(String logPrefix, Session session, Dev dev, DateTime hwTime, DateTime dbTime,
        boolean alwaysSaveEvts, DevAspectStateDelta[] deltas)
    {
        beginTransactionIfNotActive(session);
        DevStateRecord record = getOrCreateDevStateRecord(session, dev);
        if (session.contains(record))
            lockAndRefresh(session, record);
        Set<DevAspectStateDelta> changed = new LinkedHashSet<>();
        for (DevAspectStateDelta delta : deltas)
        {
            DevAspectState state = record.getAspectStates().get(delta.devAspect);
            boolean isNew = state == null;
            if (isNew)
                state = new DevAspectState();
            boolean didChange = delta.applyTo(state);
            // An aspect is in the map only while something is set on it: a row of nulls reads back as no entry,
            // so a state whose last value was cleared leaves the map (and its row goes).
            if (didChange && isEmpty(state))
                record.getAspectStates().remove(delta.devAspect);
            else if (didChange && isNew)
                record.getAspectStates().put(delta.devAspect, state);
            if (didChange)
                changed.add(delta);
            if (delta.evtBuilder != null && (didChange || alwaysSaveEvts))
            {
                Evt evt = delta.evtBuilder.getEvt();
                if (evt.getEvtDevRef() == null)
                    delta.evtBuilder.dev(dev);
                evt.setHwTime(hwTime.toDate());
                evt.setDbTime(dbTime == DB_TIME_SAME_AS_HW_TIME ? hwTime.toDate() : dbTime == null ? new Date() : dbTime.toDate());
                saveEvt(logPrefix, session, delta.evtBuilder);
            }
        }
        if (!changed.isEmpty())
        {
            session.saveOrUpdate(record);
            if (logger.isDebugEnabled())
                logger.debug(logPrefix + "changeDevAspectState: " + Logging.toRefString(dev) + ": " + changed);
        }
        return changed;
    }

    /** Saves a measurement of the device's aspect; its activity state, if given, also becomes the aspect's. */
    public void saveDataPoint(String logPrefix, Dev dev, DevAspect devAspect, Session session, DateTime hwTime, BigDecimal rawValue,
        BigDecimal cookedValue, ActivityState activityState)
    {
        beginTransactionIfNotActive(session);
        DataPoint dataPoint = new DataPoint();
        dataPoint.setDev(dev);
        dataPoint.setDevAspect(devAspect);
        dataPoint.setHwTime(hwTime == null ? new Date() : hwTime.toDate());
        dataPoint.setDbTime(new Date());
        dataPoint.setRawValue(rawValue);
        dataPoint.setCookedValue(cookedValue);
        dataPoint.setActivityState(activityState);
        session.save(dataPoint);
        if (activityState != null)
            applyDeltas(logPrefix, session, dev, hwTime == null ? new DateTime() : hwTime, DB_TIME_SAME_AS_HW_TIME, false,
                new DevAspectStateDelta[] { new ActivityStateDelta(devAspect, activityState) });
    }

    // ---- state records of creds, holders and areas ----

    public CredStateRecord getOrCreateCredStateRecord(Session session, Cred cred)
    {
        CredStateRecord record = (CredStateRecord) session.createCriteria(CredStateRecord.class).add(Restrictions.eq("cred", cred)).uniqueResult();
        if (record == null)
        {
            record = new CredStateRecord();
            record.setCred(cred);
        }
        return record;
    }

    public CredHolderStateRecord getOrCreateCredHolderStateRecord(Session session, CredHolder credHolder)
    {
        CredHolderStateRecord record = (CredHolderStateRecord) session.createCriteria(CredHolderStateRecord.class)
            .add(Restrictions.eq("credHolder", credHolder)).uniqueResult();
        if (record == null)
        {
            record = new CredHolderStateRecord();
            record.setCredHolder(credHolder);
        }
        return record;
    }

    public ControlledAreaStateRecord getOrCreateControlledAreaStateRecord(Session session, ControlledArea controlledArea)
    {
        ControlledAreaStateRecord record = (ControlledAreaStateRecord) session.createCriteria(ControlledAreaStateRecord.class)
            .add(Restrictions.eq("controlledArea", controlledArea)).uniqueResult();
        if (record == null)
        {
            record = new ControlledAreaStateRecord();
            record.setControlledArea(controlledArea);
        }
        return record;
    }
}
