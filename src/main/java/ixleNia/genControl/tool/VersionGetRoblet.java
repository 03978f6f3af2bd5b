/*
 * A Roblet that reads the server's Version unit and returns "major.minor", adding ".patch" only
 * when the patch number is nonzero.
 */
package ixleNia.genControl.tool;

import ixleNia.genControl.unit.Version;

import java.io.Serializable;

import org.roblet.Roblet;
import org.roblet.Robot;

class VersionGetRoblet implements Roblet, Serializable {
	// *******************************************
	// public methods
	// *******************************************

	public Object execute(Robot as_rRobot) throws Exception {
		Version l_rVersion = (Version) as_rRobot.getUnit(Version.class);
		int l_iMajor = l_rVersion.getMajor();
		int l_iMinor = l_rVersion.getMinor();
		int l_iPatch = l_rVersion.getPatch();
		// E.g. 2, 1, 0 gives "2.1", while 2, 1, 3 gives "2.1.3".
		return l_iMajor + "." + l_iMinor + (l_iPatch == 0 ? "" : "." + l_iPatch);
	}
}
