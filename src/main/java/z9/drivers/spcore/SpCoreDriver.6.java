package z9.drivers.spcore;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;
import z9.db.DbFacade;
import z9.drivers.DriverBase;
import z9.obfuscation.Obfuscate;
import z9.om.ObjPropertyAuto;
import z9.om.dev.DevPlatform;
import z9.om.dev.types.Controller;
import z9.om.sync.SyncObjType;
import z9.spcore.proto.SpCoreProto;
import z9.util.Logging;
import z9.util.NullSafe;
import z9.xml.ControllerRef;

@Obfuscate
public class SpCoreDriver extends DriverBase {
	private static final Logger logger = LogManager.getLogger( "z9.drivers.spcore.Z9OpenDriver" );

	private static final Set<DevPlatform> PLATFORMS = SpCoreDriverHelper.PLATFORMS;

	/**
	 * Returns the first candidate that passes every check, fully loaded and validated, or null
	 * when none does. It looks up by unid when requireControllerUnid is set, otherwise by MAC
	 * among enabled controllers only. checkUnidOrMacAddressOnly skips the device model and
	 * connection direction checks.
	 */
	private Controller findController( Session session, SpCoreProto.Identification identification, boolean outgoing, Integer requireControllerUnid, boolean checkUnidOrMacAddressOnly ) {
		Criteria criteria = session.createCriteria( Controller.class );
		DbFacade.devPlatformCriteria( criteria, PLATFORMS );

		if ( requireControllerUnid != null ) {
			criteria.add( Restrictions.eq( ObjPropertyAuto.Controller.unid.propertyName, requireControllerUnid ) );
		} else {
			String macAddress = identification.getId();
	
			// The MAC is lowercased here and again in the loop, so the query and the in-memory
			// comparison use the same form. A null id is passed on unchanged.
			if ( DbFacade.AUTO_LOWERCASE_MAC_ADDRESS && macAddress != null )
				macAddress = macAddress.toLowerCase();
			criteria.add( Restrictions.eq( ObjPropertyAuto.Controller.macAddress.propertyName, macAddress ) );
			criteria.add( Restrictions.eq( ObjPropertyAuto.Controller.enabled.propertyName, true ) );
		}

		List list = criteria.list();
		if ( logger.isDebugEnabled() )
			logger.debug( String.format( "findController(id=%s): Total controllers: %d", identification.getId(), list.size() ) );

		Controller controllerReloaded;
		for ( Object o : list ) {
			Controller controller = (Controller)o;

			// The query conditions are checked again in memory, and a mismatch is skipped rather
			// than returned.
			if ( requireControllerUnid != null && ! NullSafe.equals( controller.getUnid(), requireControllerUnid ) ) {
				logger.warn( Logging.logPrefix( controller ) + "Skipping Controller with non-matching unid=" + controller.getUnid() );
				continue;
			}

			if ( ! checkUnidOrMacAddressOnly && ! SpCoreDriverHelper.isSpCoreDevMod( controller.getDevMod() ) ) {
				if ( logger.isDebugEnabled() )
					logger.debug( Logging.logPrefix( controller ) + "Skipping DevMod " + controller.getDevMod() );
				continue;
			}

			if ( requireControllerUnid == null || ! NullSafe.isNullOrBlank( controller.getMacAddress() ) ) {
				//	When looking up by unid, a controller without a MAC address is accepted without this check.
				String identMac = identification.getId();
				if ( DbFacade.AUTO_LOWERCASE_MAC_ADDRESS && identMac != null )
					identMac = identMac.toLowerCase();
				if ( ! NullSafe.equals( controller.getMacAddress(), identMac ) ) {
					// Only a MAC lookup warns on a mismatch. A unid lookup logs it at debug level.
					if ( requireControllerUnid == null )
						logger.warn( Logging.logPrefix( controller ) + "MAC address does not match, skipping: " + controller.getMacAddress() );
					else
						if ( logger.isDebugEnabled() )
							logger.debug( Logging.logPrefix( controller ) + "MAC address does not match, skipping: " + controller.getMacAddress() );
					continue;
				}
			}

			if ( ! checkUnidOrMacAddressOnly ) {
				// A controller matches only when its device-initiates flag is the opposite of
				// outgoing.
				if ( DbFacade.getDevInitiatesConnection( controller ) != ! outgoing ) {
					if ( logger.isDebugEnabled() )
						logger.debug( Logging.logPrefix( controller ) + "Skipping Controller with non-matching connection direction: " + ( controller.getControllerConfig() == null ? null : controller.getControllerConfig().getDevInitiatesConnection() ) );
					continue;
				}
				
				// The device model reported in the identification must map to the stored devMod.
				if ( Domain2SpCore.fromDevMod( identification.getSpCoreDevMod() ) != controller.getDevMod() ) {
					logger.warn( Logging.logPrefix( controller ) + "Skipping non-matching devMod=" + controller.getDevMod() +
							" expected=" + Domain2SpCore.fromDevMod( identification.getSpCoreDevMod() ) );
					continue;
				}
			}
			
			controllerReloaded = controller;
			if ( logger.isDebugEnabled() )
				logger.debug( Logging.logPrefix( controller ) + String.format( "findController: found %s: %s", new ControllerRef( controllerReloaded ), controllerReloaded.getMacAddress() ) );

			// Only the controller being returned is loaded and validated.
			fullyLoad( controllerReloaded );
			
			validateAndLogWithPhysicalChildren( controllerReloaded, session );
			return controllerReloaded;
		}

		return null;
	}

	/**
	 * This is not filtered by enabled, and no ordering is set, so repeated serial numbers return
	 * whichever row comes first. Returns null when none match.
	 */
	@CheckForNull
	private Controller findControllerBySerialNum(@NonNull Session session, @NonNull String serialNum) {
		Criteria criteria = session.createCriteria( Controller.class );
		DbFacade.devPlatformCriteria( criteria, PLATFORMS );
		criteria.add( Restrictions.eq( ObjPropertyAuto.Controller.serialNum.propertyName, serialNum ) );

		List<Controller> list = criteria.list();
		if ( logger.isDebugEnabled() )
			logger.debug( String.format( "findController(serialNum=%s): Total controllers: %d", serialNum, list.size() ) );

		if (list.isEmpty())
			return null;

		return list.get(0);
	}

	/**
	 * Keeps the order and any duplicates of a, and returns an empty array when nothing is shared.
	 */
	private static SyncObjType[] intersection( SyncObjType a[], Set<SyncObjType> b ) {
		List<SyncObjType> result = new ArrayList<SyncObjType>();
		for ( int i = 0; i < a.length; i++ ) {
			SyncObjType t = a[i];
			if ( b.contains( t ) )
				result.add( t );
		}
		return result.toArray( new SyncObjType[result.size()] );
	}

	private class ControllerStateRunnable implements Runnable {
		private final ControllerState controllerState;
		private final Integer controllerUnidAtSubmitTime;

		public ControllerStateRunnable( ControllerState controllerState, Integer controllerUnidAtSubmitTime ) {
			this.controllerState = controllerState;
			this.controllerUnidAtSubmitTime = controllerUnidAtSubmitTime;
		}


	}
}
