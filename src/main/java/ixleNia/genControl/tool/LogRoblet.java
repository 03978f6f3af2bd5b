/*
 * A Roblet run on a server that returns all log entries from a given sequence number onward. It
 * prefers the server's Log2 unit and falls back to Log; it returns null when neither exists, which
 * Main counts as zero entries.
 */
package ixleNia.genControl.tool;

import ixleNia.genControl.unit.log.Log;
import ixleNia.genControl.unit.log.Log2;

import java.io.Serializable;

import org.roblet.Roblet;
import org.roblet.Robot;

class LogRoblet implements Roblet, Serializable {
	// *******************************************
	// private member variables
	// *******************************************

	private final long mf_lSequence;

	LogRoblet(long as_lSeq) {
		mf_lSequence = as_lSeq;
	}

	public Object execute(Robot as_rRobot) {
		Log2 l_rLog2 = (Log2) as_rRobot.getUnit(Log2.class);
		if (l_rLog2 != null) {
			// Integer.MAX_VALUE is passed as the count so that no limit is placed on how many
			// entries come back.
			return l_rLog2.getEntries(mf_lSequence, Integer.MAX_VALUE);
		}
		else {
			Log l_rLog = (Log) as_rRobot.getUnit(Log.class);
			if (l_rLog == null) {
				return null;
			}
			return l_rLog.getEntries(mf_lSequence, Integer.MAX_VALUE);
		}
	}
}
