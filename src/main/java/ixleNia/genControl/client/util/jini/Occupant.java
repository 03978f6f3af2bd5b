package ixleNia.genControl.client.util.jini;

import net.jini.core.lookup.ServiceItem;

public abstract class Occupant // Beuter
extends Thread
{

	private static int ms_iCounter = 0;
	private final Log mf_rLog;
	private final ServiceItem mf_rServiceItem;
	private final OccupantMap mf_rOccupantMap;

	public Occupant( // Beuter
		        ThreadGroup rThreadGroup
		, final int         iPriority
		, final Log         rLog
		, final ServiceItem rServiceItem
		, final OccupantMap rOccupantMap
	) // Beuter
	{
		super( // Beuter
			  rThreadGroup // group
			, "Jini occupant (" + ++ms_iCounter + ") " + rServiceItem.serviceID // name
		);

		setPriority(iPriority);
		setDaemon(true);
		mf_rLog = rLog;
		mf_rServiceItem = rServiceItem;
		mf_rOccupantMap = rOccupantMap;

		// The occupant enters the map during construction, before start, so that kill and
		// _OccupantMap can reach it.
		mf_rOccupantMap.put(mf_rServiceItem, this);
    }

	/**
	 * Halts the occupant and removes it from the occupant map.
	 */
	void kill() // Beuter
	{
		destroy();
		// Removal frees both the ServiceID and the service object, so the same service can be
		// occupied again by a later add.
		mf_rOccupantMap.remove(mf_rServiceItem);
	}

	/**
	 * Must forcefully halt the occupant thread.
	 */
	public abstract void destroy(); // Beuter

	/**
	 * Runs {@link #occupy()} and logs begin and end.
	 */
	public void run()
	{
		mf_rLog.out("begin");
		occupy();
		mf_rLog.out("end");
	}

	/**
	 * Occupies the found service.
	 */
	protected abstract void occupy();
}
