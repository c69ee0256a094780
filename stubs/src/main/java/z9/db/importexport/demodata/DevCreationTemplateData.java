// Stand-in for the platform's z9.db.importexport.demodata.DevCreationTemplateData (the platform can't be had).
package z9.db.importexport.demodata;

import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;
import javax.validation.Validator;

import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;

import z9.om.Account;
import z9.om.Node;
import z9.om.api.DevCreationTemplateParams;
import z9.om.api.DevCreationTemplateType;
import z9.om.cred.encryptionkeys.EncryptionKeyRef;
import z9.om.dev.Dev;
import z9.om.dev.DevMod;
import z9.om.dev.DevUse;
import z9.om.dev.types.Controller;
import z9.om.dev.types.ControllerConfig;
import z9.om.dev.types.NodeDev;

/** The devices a template creates: a primary controller of the template's DevMod below the node's NodeDev. */
public class DevCreationTemplateData
{
    private final DevCreationTemplateType type;
    private final Long nodeId;
    private final DevCreationTemplateParams params;

    DevCreationTemplateData(DevCreationTemplateType type, Long nodeId, DevCreationTemplateParams params)
    {
        this.type = type;
        this.nodeId = nodeId;
        this.params = params;
    }

    /**
     * Builds the devices, checks them with the validator (when given) and, if save, saves them in the session.
     *
     * @param logPrefix ignored when null
     * @param account   account of the new devices; null: the one of the params
     */
    public DevCreationTemplateDataResult importData(Session session, String logPrefix, Validator validator, Account account, boolean save)
    {
        if (account == null && params.getAccount() != null && params.getAccount().getUnid() != null)
            account = session.get(Account.class, params.getAccount().getUnid());
        Controller controller = new Controller();
        Date now = new Date();
        controller.setCreated(now);
        controller.setLastModified(now);
        controller.setEnabled(true);
        controller.setName(params.getName());
        controller.setAddress(params.getAddress());
        controller.setMacAddress(params.getMacAddress());
        controller.setSerialNum(params.getSerialNum());
        controller.setDevMod(type.devMod);
        controller.setDevPlatform(type.devMod == null ? null : type.devMod.getPlatform());
        controller.setDevUse(DevUse.IO_CONTROLLER_PRIMARY);
        controller.setUuid(UUID.randomUUID().toString());
        controller.setAccount(account);
        ControllerConfig config = new ControllerConfig();
        config.setDevInitiatesConnection(true);
        if (params.getEncryptionKeyRefUnid() != null)
            config.setEncryptionKeyRef(session.load(EncryptionKeyRef.class, params.getEncryptionKeyRefUnid()));
        controller.setControllerConfig(config);
        Node node = nodeId == null ? null
            : (Node) session.createCriteria(Node.class).add(Restrictions.eq("nodeId", nodeId)).setMaxResults(1).uniqueResult();
        if (node != null)
        {
            controller.setNode(node);
            NodeDev nodeDev = (NodeDev) session.createCriteria(NodeDev.class).add(Restrictions.eq("node", node)).setMaxResults(1).uniqueResult();
            controller.setPhysicalParent(nodeDev);
        }
        if (validator != null)
        {
            Set<ConstraintViolation<Controller>> violations = validator.validate(controller);
            if (!violations.isEmpty())
                throw new ConstraintViolationException((logPrefix == null ? "" : logPrefix) + "template " + type + " is not valid", violations);
        }
        DevCreationTemplateDataResult result = new DevCreationTemplateDataResult();
        result.toInsert.add(controller);
        if (save)
        {
            for (Object o : result.toInsert)
                session.save(o);
        }
        return result;
    }

    /** The inserted device with the DevMod whose physical parent was not inserted with it. */
    public static Dev getGeneratedRootDevMatchingDevMod(List<Object> toInsert, DevMod devMod)
    {
        for (Object o : toInsert)
        {
            if (o instanceof Dev && ((Dev) o).getDevMod() == devMod && !toInsert.contains(((Dev) o).getPhysicalParent()))
                return (Dev) o;
        }
        return null;
    }
}
