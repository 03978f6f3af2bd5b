package ixleNia.genControl.unit.log;

import java.io.Serializable;

import org.roblet.Unit;

/**
 * Unit writing into the server's log; the message is kept as it is.
 */
public interface Logger2
	extends Unit
{
	/**
	 * Must be Serializable because the message is kept as is and can be read back in a LogEntry2.
	 */
	void log(Serializable rMessage);
}
