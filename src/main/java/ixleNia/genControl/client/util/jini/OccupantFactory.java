package ixleNia.genControl.client.util.jini;

import net.jini.core.lookup.ServiceItem;

/**
 * Erzeugt benutzerspezifische Occupants für gefundene Dienste.<br/>
 */
public interface OccupantFactory {

	/**
	 * Creates an occupant for the found service.
	 *
	 * @param rServiceItem
	 * @param rOccupantMap
	 * @return the occupant, or null if the service shall not be occupied
	 */
	Occupant createOccupant(ServiceItem rServiceItem, OccupantMap rOccupantMap);
}
