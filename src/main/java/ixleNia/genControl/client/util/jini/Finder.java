/*
 * Runs as a daemon thread that queries one registrar with the service template and hands each
 * match to the occupant manager. If fetching the locator or the lookup throws a RemoteException,
 * the error is logged and the thread ends without adding anything. When any match is rejected as
 * suspicious, the dispatcher is asked to start a further finder.
 */
package ixleNia.genControl.client.util.jini;

import java.rmi.RemoteException;

import net.jini.core.discovery.LookupLocator;
import net.jini.core.lookup.ServiceItem;
import net.jini.core.lookup.ServiceMatches;
import net.jini.core.lookup.ServiceRegistrar;
import net.jini.core.lookup.ServiceTemplate;

class Finder
	extends Thread
{
	private final Log mf_rLog;
	private final FinderDispatcher mf_rFinderDispatcher;
	private final ServiceRegistrar mf_rServiceRegistrar;
	private final ServiceTemplate  mf_rServiceTemplate;
	private final OccupantManager  mf_rOccupantManager;


	Finder( // Finder
		   ThreadGroup rThreadGroup
		 , int         iPriority
		 , Log         rLog
	     , ServiceRegistrar         rServiceRegistrar
		 , ServiceTemplate          rServiceTemplate
		 , OccupantManager          rOccupantManager
		 , FinderDispatcher         rFinderDispatcher
	) // finder
	{
		// The counter is pre-incremented, so the first finder is named "Jini finder (1) " followed
		// by the registrar's ServiceID.
		super( // Finder
			  rThreadGroup // group
			, "Jini finder (" + ++ms_iCounter + ") " + rServiceRegistrar.getServiceID() // name
		) ; 

		setPriority(iPriority);
		setDaemon(true);

		mf_rLog = rLog;
		mf_rFinderDispatcher = rFinderDispatcher;
		mf_rServiceRegistrar = rServiceRegistrar;
		mf_rServiceTemplate  = rServiceTemplate;
		mf_rOccupantManager  = rOccupantManager;
	}

	private static int ms_iCounter = 0;

	/**
	 * Looks up matching services at the registrar and hands them to the
	 * occupant manager. If a suspicious service was seen, a new finder
	 * is spanned.
	 */
	public void run() // Finder
	{
		mf_rLog.out("begin");
		LookupLocator rLookupLocator;
		try {
			rLookupLocator = mf_rServiceRegistrar.getLocator();
		} catch (RemoteException rError) {
			mf_rLog.out("Error getting Lookup locator: " + rError);
			return;
		}
		mf_rLog.out(rLookupLocator);

		ServiceMatches rServiceMatches;
		try {
			// At most 99 matching items come back; any further matches are not seen by this run.
			rServiceMatches = mf_rServiceRegistrar.lookup(
				mf_rServiceTemplate,
				99 /* limitCount */
			) ;
		} catch (RemoteException rError) {
			mf_rLog.out(rError);
			return;
		}
		ServiceItem[] aServiceItem = rServiceMatches.items;
		int iCount = aServiceItem.length;
		mf_rLog.out("" + iCount + " matches");
		boolean bSuspiciousSeen = false; // initialisation
		// Every item is offered, even after a suspicious one, so the other new services still get
		// their occupants.
		for (int i = 0; i < iCount; i++) { // each item
			ServiceItem rServiceItem = aServiceItem[i];
			if (!mf_rOccupantManager.add(rServiceItem)) {
				bSuspiciousSeen = true;
			} 
		} // each item
		// Only one further finder is spanned per run, however many items were rejected.
		if (bSuspiciousSeen) {
			mf_rLog.out("One ServiceID was suspicious");
			mf_rFinderDispatcher.spanFinder();
		}
		mf_rLog.out("ended");
	} // Finder
}
