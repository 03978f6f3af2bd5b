// Stand-in for the roblet API library (org.roblet), which cannot be had here:
// only the members this project calls.
package org.roblet;

/**
 * A program that a client sends to a server, which runs it with a robot.
 */
public interface Roblet
{
	/**
	 * Runs the roblet.
	 * @param robot gives the roblet its units
	 * @return the result handed back to the client
	 */
	Object execute(Robot robot) throws Exception;
}
