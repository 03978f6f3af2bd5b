package ixleNia.genControl.unit.log;

import java.io.Serializable;
import java.util.Date;

/**
 * An entry of the server's log; a roblet's message comes in a {@link RobletWrapper}.
 */
public class LogEntry2
	implements Serializable
{
	private static final long serialVersionUID = 1;

	public final long number;
	public final Date date;
	/**
	 * The message is kept as logged, so a reader needs its class to deserialize it.
	 */
	public final String threadinfo2;
	public final Serializable wrapper;

	public LogEntry2(long number, Date date, String threadinfo2, Serializable wrapper)
	{
		this.number = number;
		this.date = date;
		this.threadinfo2 = threadinfo2;
		this.wrapper = wrapper;
	}

	public String toString()
	{
		// A RobletWrapper prints as "class: message" within the brackets' line.
		return "#" + number + " " + date + " [" + threadinfo2 + "] " + wrapper;
	}
}
