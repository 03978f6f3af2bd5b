/*
 * Holds one log entry whose message is already text, so serializing it needs no class of the
 * message. toString gives a line such as #5 <date> [main] hello.
 */
package ixleNia.genControl.unit.log;

import java.io.Serializable;
import java.util.Date;

/**
 * An entry of the server's log with its message as text.
 */
public class LogEntry
	implements Serializable
{
	private static final long serialVersionUID = 1;

	public final long number;
	public final Date date;
	public final String threadinfo;
	public final String message;

	public LogEntry(long number, Date date, String threadinfo, String message)
	{
		this.number = number;
		this.date = date;
		this.threadinfo = threadinfo;
		this.message = message;
	}

	public String toString()
	{
		return "#" + number + " " + date + " [" + threadinfo + "] " + message;
	}
}
