package ixleNia.genControl.unit.log;

import org.roblet.Unit;

/**
 * Unit reading the server's log with the messages as they were logged.
 */
public interface Log2
	extends Unit
{
	/**
	 * @return the number of entries in the log
	 */
	long getSize();

	/**
	 * @param iBaseId number of the first entry wanted
	 * @param iCountLimit most entries wanted
	 * @return the entries from number iBaseId on
	 */
	LogEntry2 [] getEntries(long iBaseId, int iCountLimit);
}
