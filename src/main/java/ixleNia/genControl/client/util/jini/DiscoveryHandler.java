package ixleNia.genControl.client.util.jini;

import java.io.IOException;
import java.rmi.RemoteException;

import net.jini.core.entry.Entry;
import net.jini.core.lookup.ServiceID;
import net.jini.core.lookup.ServiceItem;
import net.jini.core.lookup.ServiceRegistrar;
import net.jini.core.lookup.ServiceTemplate;
import net.jini.discovery.DiscoveryEvent;
import net.jini.discovery.DiscoveryListener;
import net.jini.discovery.LookupDiscovery;
import net.jini.lookup.entry.Name;

/**
 * Sucht alle erreichbaren Lookup-Dienste und erzeugt für jede entdeckte Registratur
 * einen Registrator, der ggf. den eigenen Dienst registriert und nach Diensten der
 * angegebenen Klasse sucht.<br/>
 */

public class DiscoveryHandler
	implements DiscoveryListener
			 , RegistratorDispatcher
{
	private final ThreadGroup factory_rThreadGroup;
	private final int    factory_iPriority;
	private final Log    mf_rLog;
	private final DeletionListener mf_rDeletionListener;

	private final ServiceItem mf_rServiceItem;
	private final OccupantMap mf_rOccupantMap;
	private final LookupDiscovery mf_rLookupDiscovery;

	private       RegistratorMap m_rRegistratorMap;
	private       ServiceTemplate m_rServiceTemplate;


	/**
	 * Erzeugt den Discovery-Handler; beendet wird er mit {@link #_DiscoveryHandler()}.
	 *
	 * @param rThreadGroup is the group of our threads
	 * @param iPriority
	 * @param rLog
	 * @param rServiceObject is the object to be registered in every lookup service
	 * @param rOccupantFactory
	 * @throws IOException
	 */
	public DiscoveryHandler(
		  final ThreadGroup rThreadGroup
		, final int         iPriority
		, final Log         rLog
		,       Object      rServiceObject
		, final OccupantFactory   rOccupantFactory
    ) throws IOException
	{
		// getClass is called on the service object before the main constructor checks anything, so
		// these shorthands need a non-null service object.
		this(
			  rThreadGroup
			, iPriority
			, rLog
			, rServiceObject // service object
			, rServiceObject.getClass() // service class
			, rOccupantFactory
			, null // serviceName
			, null  // Listener
		) ;
	}

	/**
	 * Erzeugt den Discovery-Handler; beendet wird er mit {@link #_DiscoveryHandler()}.
	 *
	 * @param rThreadGroup is the group of our threads
	 * @param iPriority
	 * @param rLog
	 * @param rServiceObject is the object to be registered in every lookup service
	 * @param rOccupantFactory
	 * @throws IOException
	 */
	public DiscoveryHandler(
		  final ThreadGroup rThreadGroup
		, final int         iPriority
		, final Log         rLog
		,       Object      rServiceObject
		, final OccupantFactory   rOccupantFactory
		, final String      sServiceName
    ) throws IOException
	{
		this(
			  rThreadGroup
			, iPriority
			, rLog
			, rServiceObject // service object
			, rServiceObject.getClass() // service class
			, rOccupantFactory
			, sServiceName
			, null // listener
		) ;
	}

	/**
	 * Erzeugt den Discovery-Handler; beendet wird er mit {@link #_DiscoveryHandler()}.
	 *
	 * @param rThreadGroup is the group of our threads
	 * @param iPriority
	 * @param rLog
	 * @param rServiceObject is the object to be registered in every lookup service
	 * @param rofServiceClass is the class (maybe an interface) of objects to be discovered
	 * @param rOccupantFactory
	 * @throws IOException
	 */
	public DiscoveryHandler(
		  final ThreadGroup rThreadGroup
		, final int         iPriority
		, final Log         rLog
		,       Object      rServiceObject
		, final Class       rofServiceClass
		, final OccupantFactory   rOccupantFactory
    ) throws IOException
	{
		// Here the service object may be null for a pure client, as long as a service class is
		// given.
		this(
			  rThreadGroup
			, iPriority
			, rLog
			, rServiceObject // service object
			, rofServiceClass // service class
			, rOccupantFactory
			, null // serviceName
			, null // listener
		) ;
	}

	/**
	 * Erzeugt den Discovery-Handler; beendet wird er mit {@link #_DiscoveryHandler()}.<br/>
	 *
	 * @param rThreadGroup is the group of our threads
	 * @param iPriority
	 * @param rLog
	 * @param rServiceObject
	 * @param rofServiceClass
	 * @param rOccupantFactory
	 * @param sServiceName
	 * @param rDeletionListener
	 * @throws IOException
	 */
	public DiscoveryHandler(
		  final ThreadGroup rThreadGroup
		, final int         iPriority
		, final Log         rLog
		,       Object      rServiceObject
		, final Class       rofServiceClass
		, final OccupantFactory   rOccupantFactory
		, final String      sServiceName
		, final DeletionListener  rDeletionListener
    ) throws IOException
	{
		// At least one role is required, either a service to register or a class to look for.
		if (rServiceObject == null && rofServiceClass == null) { // meaningless?
			throw new IllegalArgumentException("Must be server and/or client");
		} // meaningless?

		factory_rThreadGroup           = rThreadGroup;
		factory_iPriority              = iPriority;
		mf_rLog                        = rLog;
		mf_rDeletionListener           = rDeletionListener;

		if (rServiceObject != null) { // Ein Service?

			// Name des Services
			mf_rLog.out("Our service is " + rServiceObject);
			// The item starts with a null ServiceID; setServiceID may fill it in once.
			Entry [] rEntry = null; // Initialisierung AttributeSet
			// Without a name the service is registered with a null attribute set.
			if (sServiceName != null) { // Namensattribut als Entry
				rEntry = new Entry[1];
				rEntry[0] = new Name(sServiceName);
			} // Namensattribut als Entry

			// ServiceItem mit dem ServiceObject
			mf_rServiceItem = new ServiceItem(
				  null // ServiceID
				, rServiceObject // Service
				, rEntry // AttributeSet
			) ;  // Ein Service
		} // Ein Service?
		else { // kein Service?
			mf_rServiceItem = null; // Ein Service
		} // kein Service?

		// The map gets our own item so that it can ignore our own ServiceID in lookup results.
		mf_rOccupantMap = new OccupantMap(
			  mf_rServiceItem // Occupanten
			, mf_rLog // Occupanten
			, rOccupantFactory
		) ;  // Manager von Occupanten (benutzerspezifisch)

		// Discovery erzeugen
		mf_rLookupDiscovery = new LookupDiscovery(
			LookupDiscovery.ALL_GROUPS // groups
		) ;

		// Map von Registraturen einrichten
		m_rRegistratorMap = new RegistratorMap(mf_rLog);

		// The template has to be set before the listener is added, because events may arrive at
		// once and spanRegistrator reads it.
		if (rofServiceClass != null) { // Zu suchende
			mf_rLog.out("Service class is " + rofServiceClass.getName());
			// ServiceTemplate mit der Dienstklasse
			m_rServiceTemplate = new ServiceTemplate(
				  null // ServiceID
				, new Class[] {rofServiceClass} // serviceClass
				, null // aAttributeTemplate
			) ;  // Zu suchende
		} // Zu suchende
		else { // nichts zu suchen?
			m_rServiceTemplate = null; // Zu suchende
		} // nichts zu suchen?

		// jetzt erst, weil er gleich loslegt
		mf_rLookupDiscovery.addDiscoveryListener(this);
	}



	/**
	 * Bitte aufrufen, sobald der Discovery-Handler nicht mehr gebraucht wird.
	 */
	public void _DiscoveryHandler()
	{
		// Events are stopped first so that no new registrator is spanned while the map is torn
		// down; the occupant threads are destroyed last.
		mf_rLookupDiscovery.removeDiscoveryListener(this);
		m_rRegistratorMap._RegistratorMap();
		mf_rLookupDiscovery.terminate();
		mf_rOccupantMap._OccupantMap();
	}






	/**
	 * Für jede neu entdeckte Registratur wird ein Registrator erzeugt.
	 */
	public void discovered(DiscoveryEvent rEvent)
	{
		// Each registrar gets a new Registrator; a RemoteException for one is logged and the loop
		// goes on with the next.
		ServiceRegistrar [] aServiceRegistrar = rEvent.getRegistrars() ;
		ServiceRegistrar rServiceRegistrar;
		ServiceID oID;

		for (int i = 0; i < aServiceRegistrar.length; i++) { // for each
			rServiceRegistrar = aServiceRegistrar[i];
			oID = rServiceRegistrar.getServiceID();
			mf_rLog.out("Discovered registrar " + oID);
			spanRegistrator(rServiceRegistrar);
		} // for each
	}

	/**
	 * Every discarded registrar is discarded at the registrator map.
	 */
	public void discarded(DiscoveryEvent rEvent)
	{
		ServiceRegistrar[] aServiceRegistrar = rEvent.getRegistrars() ;
		ServiceRegistrar rServiceRegistrar;
		ServiceID oID;

		for (int i = 0; i < aServiceRegistrar.length; i++) { // for each
			rServiceRegistrar = aServiceRegistrar[i];
			oID = rServiceRegistrar.getServiceID();
			mf_rLog.out("Discard registrar " + oID);
			// Removal is left to the registrator map, one registrar at a time.
			m_rRegistratorMap.discard(rServiceRegistrar);
		} // for each
	}

	/**
	 * Erzeugt einen neuen Registrator für die übergebene Registratur.
	 */
	public void spanRegistrator(ServiceRegistrar rServiceRegistrar)
	{
		try {
			// The new Registrator is not kept here; it gets the map and this dispatcher instead.
			new Registrator(
				  factory_rThreadGroup
				, factory_iPriority
				, mf_rLog
				, m_rRegistratorMap
				, mf_rServiceItem
				, m_rServiceTemplate
				, rServiceRegistrar
				, mf_rOccupantMap
				, this
				, mf_rLookupDiscovery
                , mf_rDeletionListener
			) ;
		} catch (RemoteException rError) {
			/* unable to contact registrar or register service */
			this.mf_rLog.out("Error handling " + rServiceRegistrar + ": " + rError);
		}
	}


	/**
	 * Sets the ServiceID of our service object if none is set yet.<br/>
	 * Use this method if you must know the ID before registration.
	 */
	public boolean setServiceID( // true: Gesetzt oder schon so gewesen
		/*in*/ ServiceID oID
	)
	{
		// This locks on the item itself, so a service object is required; without one the item is
		// null and synchronized throws NullPointerException.
		synchronized (mf_rServiceItem) {
			// The first ID wins, and later calls only report a match: after setting A, A returns
			// true and B returns false. A null ID on an empty item returns true and leaves it
			// empty.
			if (mf_rServiceItem.serviceID == null) { // noch keine ID?
				mf_rServiceItem.serviceID = oID;
				return true; // Gesetzt oder schon so gewesen
			} // noch keine ID?
			else { // anders gewuenscht?
				return mf_rServiceItem.serviceID.equals(oID); // Gesetzt oder schon so gewesen
			} // anders gewuenscht?
		}
	}
}
