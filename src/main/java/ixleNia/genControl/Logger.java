package ixleNia.genControl;

import ixleNia.genControl.unit.log.ChainReport;
import ixleNia.genControl.unit.log.LogEntry2;
import ixleNia.genControl.unit.log.RobletWrapper;
import ixleNia.genControl.unit.log.ThrowableReport;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import org.roblet.Roblet;

/**
 * The server's log. Every call becomes an entry numbered from 0 on, with its date and the name
 * of the calling thread; the entry is also printed. The flags tell the callers which parts log.
 */
public class Logger
{
	/**
	 * The flags only tell callers whether to log; the methods below log whatever the flags say.
	 */
	public boolean shell;
	public boolean connect;
	public boolean transport;
	public boolean call;
	public boolean confirm;
	public boolean load;
	public boolean stream;
	public boolean slots;

	/**
	 * Holds LogEntry2 objects. Entries are only appended, never removed, so an entry's number is
	 * always its index.
	 */
	private final ArrayList mf_rEntries = new ArrayList();

	public void shell(Object rSource, String sText) { log(rSource, sText); }
	public void shell(Object rSource, Throwable rThrowable) { log(rSource, rThrowable); }
	public void connect(Object rSource, String sText) { log(rSource, sText); }
	public void connect(Object rSource, Throwable rThrowable) { log(rSource, rThrowable); }
	public void transport(Object rSource, String sText) { log(rSource, sText); }
	public void transport(Object rSource, Throwable rThrowable) { log(rSource, rThrowable); }
	public void call(Object rSource, String sText) { log(rSource, sText); }
	public void call(Object rSource, Throwable rThrowable) { log(rSource, rThrowable); }
	public void load(Object rSource, String sText) { log(rSource, sText); }
	public void load(Object rSource, Throwable rThrowable) { log(rSource, rThrowable); }
	public void stream(Object rSource, String sText) { log(rSource, sText); }
	public void stream(Object rSource, Throwable rThrowable) { log(rSource, rThrowable); }
	public void slots(Object rSource, String sText) { log(rSource, sText); }
	public void slots(Object rSource, Throwable rThrowable) { log(rSource, rThrowable); }

	/**
	 * Logs an object the caller is about to use.
	 */
	public void memorize(Object rObject)
	{
		add("memorize " + rObject);
	}

	/**
	 * Logs the message of a roblet.
	 */
	public void logRoblet(Roblet rRoblet, Serializable rMessage)
	{
		add(new RobletWrapper(rRoblet.getClass().getName(), rMessage));
	}

	private void log(Object rSource, String sText)
	{
		add(rSource + ": " + sText);
	}

	private void log(Object rSource, Throwable rThrowable)
	{
		add(new ChainReport(String.valueOf(rSource), new ThrowableReport(rThrowable)));
	}

	private synchronized void add(Serializable rWrapper)
	{
		// Taking the number from the size inside the synchronized add keeps numbers unique and
		// gapless: 0, 1, 2 and so on.
		LogEntry2 rEntry = new LogEntry2(mf_rEntries.size(), new Date(), Thread.currentThread().getName(), rWrapper);
		mf_rEntries.add(rEntry);
		// Printing under the same lock makes printed lines come out in number order.
		System.out.println(rEntry);
	}

	/**
	 * @return the number of entries
	 */
	synchronized long getSize()
	{
		return mf_rEntries.size();
	}

	/**
	 * @return the entries from number lFirst on, at most iCountLimit of them
	 */
	synchronized LogEntry2 [] getEntries(long lFirst, int iCountLimit)
	{
		// Clamps the start to 0..size, so a negative or too large lFirst never throws; with 5
		// entries, an lFirst of 7 becomes 5 and the result is empty.
		int iFrom = (int) Math.max(0, Math.min(lFirst, mf_rEntries.size()));
		// The long sum keeps iFrom + iCountLimit from overflowing int, and a negative limit counts
		// as 0; with 5 entries, lFirst 2 and limit 10 give 2..5.
		int iTo = (int) Math.min(mf_rEntries.size(), iFrom + (long) Math.max(0, iCountLimit));
		// The result is a new array, so callers never hold the live list.
		return (LogEntry2 []) mf_rEntries.subList(iFrom, iTo).toArray(new LogEntry2 [iTo - iFrom]);
	}
}
