/*
 * A Roblet that, when run on a server, passes its stored message to that server's Logger2 unit and
 * returns null.
 */
package ixleNia.genControl.tool;

import ixleNia.genControl.unit.log.Logger2;

import java.io.Serializable;

import org.roblet.Roblet;
import org.roblet.Robot;

class Logger2LogRoblet implements Roblet, Serializable {
	// *******************************************
	// private member variables
	// *******************************************

	private final String mf_strMessage;

	Logger2LogRoblet(String as_strMessage) {
		mf_strMessage = as_strMessage;
	}

	public Object execute(Robot as_rRobot) throws Exception {
		Logger2 l_rLogger2 = (Logger2) as_rRobot.getUnit(Logger2.class);
		l_rLogger2.log(mf_strMessage);
		return null;
	}
}
