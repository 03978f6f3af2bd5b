/*
 * A Roblet that, when run on a server, hands its stored message to that server's Logger unit and
 * returns null.
 */
package ixleNia.genControl.tool;

import ixleNia.genControl.unit.log.Logger;

import java.io.Serializable;

import org.roblet.Roblet;
import org.roblet.Robot;

class LoggerLogRoblet implements Roblet, Serializable {
	// *******************************************
	// private member variables
	// *******************************************

	private final String mf_strMessage;

	LoggerLogRoblet(String as_strMessage) {
		mf_strMessage = as_strMessage;
	}

	public Object execute(Robot as_rRobot) throws Exception {
		Logger l_rLogger = (Logger) as_rRobot.getUnit(Logger.class);
		l_rLogger.log(mf_strMessage);
		return null;
	}
}
