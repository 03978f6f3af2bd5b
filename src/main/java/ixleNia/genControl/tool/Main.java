/*
 * Command-line entry point for a server tool. With "log" as the first argument it delegates to
 * LogDump for offline files. Otherwise it takes a server name, a unit and a command, stores them
 * in static fields, opens a Client, and lets handle pick a routine that sends one Roblet to the
 * server. The client is closed afterwards. Log polling runs forever, printing new entries and
 * following the server name when it resolves to a different server.
 */
package ixleNia.genControl.tool;

import ixleNia.genControl.client.Client;
import ixleNia.genControl.client.ClientException;
import ixleNia.genControl.client.Server;
import ixleNia.genControl.unit.log.ChainReport;
import ixleNia.genControl.unit.log.LogEntry;
import ixleNia.genControl.unit.log.LogEntry2;
import ixleNia.genControl.unit.log.RobletWrapper;
import ixleNia.genControl.unit.log.ThrowableReport;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.roblet.Version;

public class Main {

	private static final void outOrigin() {
		System.out.println("\n" + Version.mfs_strProduct + "\n" + "Copyright (C) 2001-2010  toolmaker.example, Jane Doe" + "\n" + "http://toolmaker.example"
				+ "\n" + "Server-Werkzeug\n");
		System.out.flush();
	}

	public static void main(String[] as_rArgs) throws Exception {
		outOrigin();
		// "log" is checked first and the full array is passed on, which is why LogDump skips index
		// 0.
		if (as_rArgs.length > 0 && as_rArgs[0].equals("log")) {
			LogDump.main(as_rArgs);
		}
		else if (as_rArgs.length < 3) {
			System.out.println("Parameter:  Server  Unit  Command");
			System.out.println("       or:  log File1 File2@-123 ...");
			System.out.println("Server:  name/address[:port]");
			System.out.println("Units:  Version Log|Log2 Logger Logger2");
			System.out.println("Version commands:  get");
			System.out.println("Log|Log2 commands:  getEntries");
			System.out.println("Logger commands:  log");
			System.out.println("Logger2 commands:  log");
		}
		else {
			// The handlers read these static fields rather than parameters, so they must be set
			// before handle is called.
			ms_strServer = as_rArgs[0];
			ms_strUnit = as_rArgs[1];
			ms_strCommand = as_rArgs[2];

			ms_rClient = new Client();
			// handle returns false for unknown unit and command pairs, and for Logger or Logger2
			// "log" without a message argument.
			if (!handle(as_rArgs)) {
				System.out.println("Invalid parameter");
			}
			ms_rClient.close();
		}
	}

	// *******************************************
	// private methods
	// *******************************************

	private static boolean handle(String[] as_rArgs) throws Exception {
		if (ms_strUnit.equals("Version") && ms_strCommand.equals("get")) {
			handleVersionGet();
		}
		else if (ms_strUnit.equals("Log") || ms_strUnit.equals("Log2")) {
			// Log and Log2 share one LogRoblet; the unit is chosen on the server side.
			if (ms_strCommand.equals("getEntries")) {
				handleLog();
			}
			else {
				return false;
			}
		}
		else if (ms_strUnit.equals("Logger") && ms_strCommand.equals("log") && as_rArgs.length > 3) {
			// The message is the fourth argument; any further arguments are ignored.
			handleLoggerLog(as_rArgs[3]);
		}
		else if (ms_strUnit.equals("Logger2") && ms_strCommand.equals("log") && as_rArgs.length > 3) {
			handleLogger2Log(as_rArgs[3]);
		}
		else {
			return false;
		}
		return true;
	}

	private static void handleVersionGet() throws Exception {
		VersionGetRoblet l_rVersionGetRoblet = new VersionGetRoblet();
		// The Roblet runs in the server's slot, and the returned version string is printed.
		Object l_rResult = ms_rClient.getServer(ms_strServer).getSlot().run(l_rVersionGetRoblet);
		System.out.println(l_rResult);
	}

	/**
	 * Polls the log of the named server forever; the entry sequence restarts whenever the name resolves to another server.
	 */
	private static void handleLog() throws Exception {
		// The sequence counts entries already fetched and is passed as the start of the next
		// request; e.g. starting at 0 and receiving 5 entries makes the next poll ask from 5.
		long l_lEntrySequence = 0;
		Server l_rServer = null;
		while (true) {
			try {
				Server l_rOldServer = l_rServer;
				l_rServer = ms_rClient.getServer(ms_strServer);
				// This is an identity comparison: a different Server object for the name resets
				// the sequence to 0, so that server's log is listed from its start.
				if (l_rServer != l_rOldServer) {
					l_lEntrySequence = 0;
					System.out.println(mf_rSimpleDateFormat.format(new Date()) + " - new server " + l_rServer + " for name '" + ms_strServer
							+ "'");
				}
				l_lEntrySequence += handleEntries(l_rServer, l_lEntrySequence);
				Thread.sleep(1000);
			}
			catch (ClientException l_rFault) {
				System.out.print(mf_rSimpleDateFormat.format(new Date()) + " - exception while handling " + l_rServer);
				l_rFault.printStackTrace(System.out);
				// After a ClientException the loop waits 5 s and retries, resolving the name again
				// on the next pass.
				Thread.sleep(5000);
			}
		}
	}

	/**
	 * Used for the local status lines, with milliseconds and zone offset.
	 */
	private static final SimpleDateFormat mf_rSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z");

	/**
	 * Returns how many entries were printed, or 0 when the server has neither log unit.
	 */
	private static int handleEntries(Server as_rServer, long as_lSeq) throws Exception {
		Object l_rResult = as_rServer.run(new LogRoblet(as_lSeq));
		if (l_rResult == null) {
			return 0;
		}
		int l_iLength;
		// An array of LogEntry2 comes from Log2; any other non-null result is cast to an array of
		// LogEntry from Log.
		if (l_rResult instanceof LogEntry2[]) {
			LogEntry2[] l_rEntries2 = (LogEntry2[]) l_rResult;
			l_iLength = l_rEntries2.length;
			for (int l_iNr = 0; l_iNr < l_iLength; l_iNr++) {
				LogEntry2 l_rEntry2 = l_rEntries2[l_iNr];
				// Holding the lock on System.out keeps an entry line and its stack traces
				// together.
				synchronized (System.out) {
					System.out.println(as_rServer + " - " + l_rEntry2);
					if (l_rEntry2.wrapper instanceof RobletWrapper) {
						handleMessage(((RobletWrapper) l_rEntry2.wrapper).message);
					}
				}
			}
		}
		else {
			LogEntry[] l_rEntries = (LogEntry[]) l_rResult;
			l_iLength = l_rEntries.length;
			for (int l_iNr = 0; l_iNr < l_iLength; l_iNr++) {
				LogEntry l_rEntry = l_rEntries[l_iNr];
				synchronized (System.out) {
					System.out.println(as_rServer + " - " + l_rEntry);
				}
			}
		}
		return l_iLength;
	}

	/**
	 * Prints the stack trace of a ThrowableReport and recurses into both parts of a ChainReport,
	 * so nested chains are printed depth-first with a before b.
	 */
	private static void handleMessage(Serializable as_rMessage) {
		if (as_rMessage instanceof ThrowableReport) {
			((ThrowableReport) as_rMessage).printStackTrace(System.out);
		}
		if (as_rMessage instanceof ChainReport) {
			ChainReport l_rChainReport = (ChainReport) as_rMessage;
			handleMessage(l_rChainReport.a);
			handleMessage(l_rChainReport.b);
		}
	}

	private static void handleLoggerLog(String as_strMessage) throws Exception {
		LoggerLogRoblet l_rLoggerLogRoblet = new LoggerLogRoblet(as_strMessage);
		ms_rClient.getServer(ms_strServer).getSlot().run(l_rLoggerLogRoblet);
	}

	private static void handleLogger2Log(String as_strMessage) throws Exception {
		Logger2LogRoblet l_rLogger2LogRoblet = new Logger2LogRoblet(as_strMessage);
		ms_rClient.getServer(ms_strServer).getSlot().run(l_rLogger2LogRoblet);
	}

	// *******************************************
	// private static member variables
	// *******************************************

	private static String ms_strServer;

	private static String ms_strUnit;

	private static String ms_strCommand;

	/**
	 * Created only in server mode and closed after handle returns.
	 */
	private static Client ms_rClient;

}
