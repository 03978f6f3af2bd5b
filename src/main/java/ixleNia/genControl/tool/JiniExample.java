package ixleNia.genControl.tool;

import ixleNia.genControl.client.server.Slots;
import ixleNia.genControl.client.util.jini.DiscoveryHandler;
import ixleNia.genControl.client.util.jini.Log;
import ixleNia.genControl.client.util.jini.Occupant;
import ixleNia.genControl.client.util.jini.OccupantFactory;
import ixleNia.genControl.client.util.jini.OccupantMap;

import net.jini.core.lookup.ServiceItem;

/**
 * Example of the Jini helpers: finds the slots that servers publish in the Jini lookup services
 * and runs {@link VersionGetRoblet} in a slot of each, printing the server's version. It runs
 * until stopped.
 */
public class JiniExample implements OccupantFactory, Log {

	public static void main(String[] as_rArgs) throws Exception {
		JiniExample l_rExample = new JiniExample();
		new DiscoveryHandler(Thread.currentThread().getThreadGroup(), Thread.NORM_PRIORITY, l_rExample, null, Slots.class,
				l_rExample);
		// Joins its own thread, so main never returns and the example runs until the process is
		// killed.
		Thread.currentThread().join();
	}

	public Occupant createOccupant(final ServiceItem as_rServiceItem, OccupantMap as_rOccupantMap) {
		return new Occupant(Thread.currentThread().getThreadGroup(), Thread.NORM_PRIORITY, this, as_rServiceItem, as_rOccupantMap) {
			protected void occupy() {
				Slots l_rSlots = (Slots) as_rServiceItem.service;
				Object l_rResult;
				try {
					// Asks for a fresh slot for each service found and runs the roblet there.
					l_rResult = "version " + l_rSlots.run(l_rSlots.getSlot(), new VersionGetRoblet());
				}
				catch (Exception l_rFault) {
					// A failure is printed in place of the version, so one bad server does not
					// stop the others.
					l_rResult = l_rFault;
				}
				System.out.println(as_rServiceItem.serviceID + " " + l_rSlots + ": " + l_rResult);
			}

			// Interrupts the occupant's thread when the service goes away.
			public void destroy() {
				interrupt();
			}
		};
	}

	/**
	 * Log output goes to standard error, and results to standard output.
	 */
	public void out(Object as_rObject) {
		System.err.println(as_rObject);
	}

	public void out(String as_strMessage) {
		System.err.println(as_strMessage);
	}

}
