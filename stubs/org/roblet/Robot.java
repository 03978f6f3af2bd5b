// Stand-in for the roblet API library (org.roblet), which cannot be had here:
// only the members this project calls.
package org.roblet;

/**
 * What a running roblet sees of the server.
 */
public interface Robot
{
	/**
	 * @param unitClass the interface of the unit wanted
	 * @return the unit, or null if the server has none of this class
	 */
	Unit getUnit(Class unitClass);
}
