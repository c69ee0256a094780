// Stand-in helper of the platform's object model: the list of its mapped classes (the platform can't be had).
package z9.om;

/** Every @Entity class of the object model stand-in, to register with a Hibernate Configuration. */
public final class OmEntities
{
    private OmEntities() { }

    public static final Class<?>[] CLASSES = {
        z9.om.Account.class,
        z9.om.Node.class,
        z9.om.Partition.class,
        z9.om.ThreatLvl.class,
        z9.om.cred.Cred.class,
        z9.om.cred.CredPhoto.class,
        z9.om.cred.CredSignature.class,
        z9.om.cred.CredTemplate.class,
        z9.om.cred.datalayout.DataLayout.class,
        z9.om.cred.encryptionkeys.EncryptionKey.class,
        z9.om.cred.encryptionkeys.EncryptionKeyRef.class,
        z9.om.cred.priv.Priv.class,
        z9.om.cred.state.ControlledAreaStateRecord.class,
        z9.om.cred.state.CredHolderStateRecord.class,
        z9.om.cred.state.CredStateRecord.class,
        z9.om.credholder.CredHolder.class,
        z9.om.credholder.CredHolderPhoto.class,
        z9.om.credholder.CredHolderSignature.class,
        z9.om.dev.Dev.class,
        z9.om.dev.DevModConfig.class,
        z9.om.dev.claim.AddDevClaimAction.class,
        z9.om.dev.claim.DevClaim.class,
        z9.om.dev.claim.DevClaimAction.class,
        z9.om.dev.claim.RedirectDevClaimAction.class,
        z9.om.dev.state.DataPoint.class,
        z9.om.dev.state.DevStateRecord.class,
        z9.om.dev.types.ControlledArea.class,
        z9.om.dev.types.Controller.class,
        z9.om.dev.types.ControllerConfig.class,
        z9.om.dev.types.CredReader.class,
        z9.om.dev.types.Door.class,
        z9.om.dev.types.NodeDev.class,
        z9.om.devicefile.DeviceFile.class,
        z9.om.directive.DirectiveEvaluation.class,
        z9.om.evt.Evt.class,
        z9.om.ledger.ChainRecord.class,
        z9.om.ledger.LedgerChainAnchor.class,
        z9.om.loc.Loc.class,
        z9.om.sched.Sched.class,
        z9.om.softwareupdate.SoftwareUpdate.class,
        z9.om.sync.SyncEvt.class,
        z9.om.sync.SyncStateElement.class,
    };
}
