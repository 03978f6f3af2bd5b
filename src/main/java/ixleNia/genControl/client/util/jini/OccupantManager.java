package ixleNia.genControl.client.util.jini;

import net.jini.core.lookup.ServiceItem;

interface OccupantManager
{

	/**
	 * True is also returned for ignored items, whether own, known or declined.
	 */
	boolean add(ServiceItem rServiceItem); // false: suspicious service was removed
}
