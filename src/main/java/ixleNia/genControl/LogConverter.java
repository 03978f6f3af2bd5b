package ixleNia.genControl;

import ixleNia.genControl.unit.log.LogEntry;
import ixleNia.genControl.unit.log.LogEntry2;

/**
 * Gives the entries of the {@link Logger} in the forms of the log units.
 */
public class LogConverter
{
	private final Logger mf_rLogger;

	public LogConverter(Logger rLogger)
	{
		mf_rLogger = rLogger;
	}

	public long getSize()
	{
		return mf_rLogger.getSize();
	}

	/**
	 * @return the entries from number lBaseId on, at most iCountLimit, with their messages as text
	 */
	public LogEntry [] getEntries(long lBaseId, int iCountLimit)
	{
		LogEntry2 [] arEntry2 = mf_rLogger.getEntries(lBaseId, iCountLimit);
		// One text entry per logger entry, in the same order; an lBaseId at or past the size gives
		// an empty array.
		LogEntry [] arEntry = new LogEntry [arEntry2.length];
		for (int i = 0; i < arEntry2.length; i++) {
			LogEntry2 rEntry2 = arEntry2[i];
			// String.valueOf turns the wrapper into text through its toString, and gives "null"
			// rather than throwing for a null wrapper.
			arEntry[i] = new LogEntry(rEntry2.number, rEntry2.date, rEntry2.threadinfo2, String.valueOf(rEntry2.wrapper));
		}
		return arEntry;
	}

	/**
	 * @return the entries from number lBaseId on, at most iCountLimit
	 */
	public LogEntry2 [] getEntries2(long lBaseId, int iCountLimit)
	{
		return mf_rLogger.getEntries(lBaseId, iCountLimit);
	}
}
