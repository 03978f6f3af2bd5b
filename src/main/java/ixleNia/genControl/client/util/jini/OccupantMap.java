package ixleNia.genControl.client.util.jini;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.jini.core.lookup.ServiceID;
import net.jini.core.lookup.ServiceItem;

/**
 * Map aller gefundenen Dienste und ihrer Occupants.<br/>
 */
public class OccupantMap
	implements OccupantManager
{

	private final ServiceItem mf_rServiceItem;
	private final Log         mf_rLog;
	private final OccupantFactory mf_rOccupantFactory;
	/**
	 * ServiceID maps to occupant, and service object maps to ServiceID; put and remove keep both
	 * in step.
	 */
	private final Map         mf_rMap_ServiceID;
	private final Map         mf_rMap_Service;


	OccupantMap( // OccupantMap
		  ServiceItem rServiceItem
		, Log         rLog
		, OccupantFactory   rOccupantFactory
	) // OccupantMap
	{
		mf_rServiceItem = rServiceItem;
		mf_rLog = rLog;
		mf_rOccupantFactory = rOccupantFactory;

		mf_rMap_ServiceID = new HashMap();
		mf_rMap_Service = new HashMap();
	}

	/**
	 * Must forcefully halt all occupant threads.
	 */
	synchronized void _OccupantMap() // OccupantMap
	{
		Occupant rOccupant;
		// The threads are destroyed, but both maps keep their entries.
		for (Iterator itr = mf_rMap_ServiceID.values().iterator(); itr.hasNext();) { // each occupant
			rOccupant = (Occupant) itr.next();
			rOccupant.destroy();
		} // each occupant
	}

	/**
	 * Adds a found service. Services that are our own or already known are ignored.
	 * If the service object is already known under another ServiceID, its occupant
	 * is removed. Otherwise an occupant is created and started.
	 *
	 * @param rServiceItem
	 * @return false: a suspicious service was removed; true: otherwise
	 */
	public synchronized boolean add(ServiceItem rServiceItem)
	{
		final ServiceID oID;
		Occupant rOccupant;
		ServiceID oSuspiciousServiceID;

		oID = rServiceItem.serviceID; // initialization
		// a.) Befragt, obs die ServiceID die unserige ist
		if (thisOne(oID)) { // thisOne
			return true;
		} // thisOne
		// b.) vorhanden
		if (existing(oID)) { // existing
			return true;
		} // existing
		// c.) Dienst unter anderer ServiceID bekannt
		oSuspiciousServiceID = existing(rServiceItem.service); // existing, Verdacht
		// The suspicious occupant is killed and the new item is not occupied; false tells the
		// caller to look again.
		if (oSuspiciousServiceID != null) { // Service is doubt
			rOccupant = (Occupant) mf_rMap_ServiceID.get(oSuspiciousServiceID);
			rOccupant.kill();
			mf_rLog.out("Removed suspicious " + oSuspiciousServiceID);
			return false;
		} // Service is doubt
		// d.) unbekannter Dienst
		mf_rLog.out("Found " + oID);
		// The Occupant constructor calls put while add still holds this monitor, which works
		// because Java locks are reentrant. A null result leaves no entry, so the same ID reaches
		// the factory again on the next add.
		rOccupant = mf_rOccupantFactory.createOccupant(rServiceItem, this) ;
		if (rOccupant == null) { // Occupant ready?
			// may be not our business
			return true;
		} // Occupant ready?
		rOccupant.start();
		return true;
	}

	/**
	 * Called from the {@link Occupant} constructor, so that the occupant
	 * can later be removed.
	 *
	 * @param rServiceItem
	 * @param rOccupant
	 */
	synchronized void put(ServiceItem rServiceItem, Occupant rOccupant)
	{
		final ServiceID oID = rServiceItem.serviceID;
		mf_rMap_ServiceID.put(oID, rOccupant);
		mf_rMap_Service.put(rServiceItem.service, oID);
	}

	/**
	 * @param rServiceItem
	 * @see #put(ServiceItem, Occupant)
	 */
	synchronized void remove(ServiceItem rServiceItem)
	{
		final ServiceID oID = rServiceItem.serviceID;
		mf_rMap_Service.remove(rServiceItem.service);
		mf_rMap_ServiceID.remove(oID);
	}


	private boolean thisOne(ServiceID oID)
	{
		boolean bResult;

		// Without our own service, no ID counts as ours.
		if (mf_rServiceItem == null) { // kein eigener Dienst
			return false;
		} // kein eigener Dienst

		bResult = mf_rServiceItem.serviceID.equals(oID);
		if (bResult) { // unsere ServiceID gefunden
			mf_rLog.out(oID + " is our ID");
		} // unsere ServiceID gefunden
		return bResult;
	}

	private boolean existing(ServiceID oID)
	{
		boolean bResult;
		bResult = mf_rMap_ServiceID.get(oID) != null;
		if (bResult) { // bekannte ServiceID gefunden
			mf_rLog.out(oID + " is known yet");
		} // bekannte ServiceID gefunden
		return bResult;
	}

	/**
	 * Returns the ServiceID under which the service object is already known,
	 * or null if it is unknown.
	 */
	private ServiceID existing(Object rService)
	{
		ServiceID oResult;
		// The match uses the service object's equals and hashCode, so a proxy equal to a known one
		// counts as the same service.
		oResult = (ServiceID) mf_rMap_Service.get(rService);

		if (oResult != null) { // service object gefunden
			mf_rLog.out(rService + " is known as " + oResult);
		} // service object gefunden

		return oResult;
	}
}
