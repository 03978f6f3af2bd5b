/*
 * Merges several serialized log files into one time-ordered listing on standard output. Each file
 * is opened as a LogFile, which reads an ID header object and then yields LogEntry2 objects one at
 * a time until end of file. main keeps one look-ahead entry per file, prints the one with the
 * smallest adjusted timestamp, and then refills that slot from the same file. An optional per-file
 * millisecond offset, written as name@offset, shifts that file's times for both ordering and
 * printing. The first open or read error prints a message to standard error and ends the run.
 */
package ixleNia.genControl.tool;

import ixleNia.genControl.client.server.ID;
import ixleNia.genControl.unit.log.LogEntry2;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamException;
import java.io.StreamCorruptedException;
import java.util.Date;

class LogDump {

	/**
	 * Argument 0 is skipped because Main passes its whole argument array, starting with "log", so
	 * at least one file name must follow; e.g. "log a.log b.log@-500" gives two files with offsets
	 * 0 and -500.
	 */
	static void main(String[] as_rArgs) {
		if (as_rArgs.length < 2) {
			System.err.println("File name(s) expected");
			return;
		}
		int l_iNumberOfFiles = as_rArgs.length - 1;
		LogFile[] l_rLogFiles = new LogFile[l_iNumberOfFiles];
		int[] l_rOffsets = new int[l_iNumberOfFiles];
		for (int l_iNameNr = 0; l_iNameNr < l_iNumberOfFiles; l_iNameNr++) {
			String l_strName = as_rArgs[l_iNameNr + 1];
			int l_iOffset = 0;
			// Only the text after the first '@' is parsed as the offset, e.g. "x.log@250" gives
			// name "x.log" and offset 250; a name with '@' but no valid int aborts the whole run.
			int l_iAtPos = l_strName.indexOf('@'); // to optionally specify a time offset in ms for that file
			if (l_iAtPos != -1) {
				String l_str = l_strName.substring(l_iAtPos + 1);
				try {
					l_iOffset = Integer.parseInt(l_str);
				}
				catch (NumberFormatException l_rErr) {
					System.err.println("Invalid integer value in '" + l_strName + "'");
					return;
				}
				l_strName = l_strName.substring(0, l_iAtPos);
			}
			File l_rFile = new File(l_strName);
			try {
				// The LogFile constructor already reads the ID header, so a missing or wrongly
				// formatted file is reported before any entry is printed.
				l_rLogFiles[l_iNameNr] = new LogFile(l_rFile);
			}
			catch (InspectorException l_rErr) {
				System.err.println(l_rErr.getMessage());
				return;
			}
			l_rOffsets[l_iNameNr] = l_iOffset;
		}

		// fetch first entry of each file
		LogEntry2[] l_rNext = new LogEntry2[l_iNumberOfFiles];
		// Each slot holds the next unprinted entry of its file, or null once that file is
		// exhausted; a file without entries starts as null.
		try {
			for (int l_iFileNr = 0; l_iFileNr < l_iNumberOfFiles; l_iFileNr++) {
				l_rNext[l_iFileNr] = l_rLogFiles[l_iFileNr].getNext();
			}
		}
		catch (InspectorException l_rErr) {
			System.err.println(l_rErr.getMessage());
			return;
		}
		while (true) {
			// search next smallest LogEntry2 from all files
			int l_iSmallestFileNr = 0;
			// The search starts with file 0 even when its slot is null; the loop replaces a null
			// candidate with any later slot, so the result stays null only when every slot is
			// null.
			LogEntry2 l_rSmallestLogEntry = l_rNext[l_iSmallestFileNr];
			int l_iSmallestOffset = l_rOffsets[l_iSmallestFileNr];
			for (int l_iFileNr = 1; l_iFileNr < l_iNumberOfFiles; l_iFileNr++) {
				LogEntry2 l_rCompLogEntry = l_rNext[l_iFileNr];
				if (l_rSmallestLogEntry == null) {
					l_iSmallestFileNr = l_iFileNr;
					l_rSmallestLogEntry = l_rCompLogEntry;
					l_iSmallestOffset = l_rOffsets[l_iSmallestFileNr];
					continue;
				}
				int l_iCompOffset = l_rOffsets[l_iFileNr];
				// Adjusted times are compared, and the strict '>' keeps the lower file index on
				// ties; e.g. file 0 at 1000 with offset 0 against file 1 at 1200 with offset -300
				// compares 1000 with 900, so file 1 wins.
				if (l_rCompLogEntry != null && l_rSmallestLogEntry.date.getTime() + l_iSmallestOffset > l_rCompLogEntry.date.getTime() + l_iCompOffset) {
					l_iSmallestFileNr = l_iFileNr;
					l_rSmallestLogEntry = l_rCompLogEntry;
					l_iSmallestOffset = l_rOffsets[l_iSmallestFileNr];
				}
			}
			if (l_rSmallestLogEntry == null) {
				break;
			}
			LogFile l_rSmallestFile = l_rLogFiles[l_iSmallestFileNr];
			try {
				// The slot is refilled before printing, since the chosen entry is already held in
				// the local variable.
				l_rNext[l_iSmallestFileNr] = l_rSmallestFile.getNext();
			}
			catch (InspectorException l_rErr) {
				System.err.println(l_rErr.getMessage());
				return;
			}
			if (l_iSmallestOffset != 0) {
				// The entry is rebuilt with the shifted date so that the printed time matches the
				// time used for ordering; entries from files with offset 0 are printed unchanged.
				l_rSmallestLogEntry = new LogEntry2(l_rSmallestLogEntry.number, new Date(l_rSmallestLogEntry.date.getTime()
						+ l_iSmallestOffset), l_rSmallestLogEntry.threadinfo2, l_rSmallestLogEntry.wrapper);
			}
			// Each line is prefixed with the ID read from the header of the entry's own file.
			System.out.println(l_rSmallestFile.mf_rID + " - " + l_rSmallestLogEntry);
		}
	}

	// ******************************************************************************************
	// private classes
	// ******************************************************************************************

	private static class InspectorException extends Exception {

		/**
		 * The message is the user-facing text; main prints only getMessage, not the cause.
		 */
		InspectorException(String as_strMsg) {
			super(as_strMsg);
		}

		InspectorException(String as_strMsg, Throwable as_rSrcErr) {
			super(as_strMsg, as_rSrcErr);
		}

	}

	/**
	 * Wraps one log file and its ObjectInputStream, which stays open and is read strictly in
	 * sequence: first the ID header, then entries.
	 */
	private static class LogFile {

		final ID mf_rID;

		// *******************************************
		// private member variables
		// *******************************************

		private final File mf_rFile;

		private final ObjectInputStream mf_rObjectInputStream;

		String apostrophyName() {
			return "'" + mf_rFile.getAbsolutePath() + "'";
		}

		LogFile(File as_rFile) throws InspectorException {
			mf_rFile = as_rFile;

			try {
				FileInputStream l_rFileInputStream = new FileInputStream(as_rFile);
				BufferedInputStream l_rBufferedInputStream = new BufferedInputStream(l_rFileInputStream);
				// The ObjectInputStream constructor reads the stream header, so
				// StreamCorruptedException or EOFException here means a bad or truncated header.
				mf_rObjectInputStream = new ObjectInputStream(l_rBufferedInputStream);
			}
			catch (FileNotFoundException l_rErr) {
				throw new InspectorException("File " + apostrophyName() + " not found", l_rErr);
			}
			catch (StreamCorruptedException l_rErr) {
				throw new InspectorException("Error in header structure of file " + apostrophyName(), l_rErr);
			}
			catch (EOFException l_rErr) {
				throw new InspectorException("Unexpected end of file " + apostrophyName(), l_rErr);
			}
			catch (IOException l_rErr) {
				throw new InspectorException("Error reading file " + apostrophyName() + ": " + l_rErr, l_rErr);
			}

			Object l_rObject;
			try {
				l_rObject = mf_rObjectInputStream.readObject();
			}
			catch (StreamCorruptedException l_rErr) {
				throw new InspectorException("Error in structure of file " + apostrophyName(), l_rErr);
			}
			catch (EOFException l_rErr) {
				throw new InspectorException("Unexpected end of file " + apostrophyName());
			}
			catch (IOException l_rErr) {
				throw new InspectorException("Error reading file " + apostrophyName() + ": " + l_rErr, l_rErr);
			}
			catch (ClassNotFoundException l_rErr) {
				throw new InspectorException("Unknown type found in file " + apostrophyName() + ": " + l_rErr, l_rErr);
			}
			catch (ClassCastException l_rErr) {
				throw new InspectorException("Unexpected object in file " + apostrophyName() + ": " + l_rErr, l_rErr);
			}
			// The first object in the file must be an ID; anything else rejects the file.
			if (!(l_rObject instanceof ID)) {
				throw new InspectorException("Unexpected object in file " + apostrophyName() + " - expected ID - found type: "
						+ l_rObject.getClass().getName());
			}
			mf_rID = ((ID) l_rObject);
		}

		/**
		 * Returns the next LogEntry2, or null at end of file, which main treats as this file being
		 * exhausted; every other stream or type problem becomes an InspectorException.
		 */
		LogEntry2 getNext() throws InspectorException {
			Object l_rObject;
			try {
				l_rObject = mf_rObjectInputStream.readObject();
			}
			catch (ObjectStreamException l_rErr) {
				throw new InspectorException("Error in structure of file " + apostrophyName(), l_rErr);
			}
			catch (EOFException l_rErr) {
				// Reaching end of file is the normal way a log ends, so it is not treated as an
				// error.
				return null;
			}
			catch (IOException l_rErr) {
				throw new InspectorException("Error reading file " + apostrophyName() + ": " + l_rErr, l_rErr);
			}
			catch (ClassNotFoundException l_rErr) {
				throw new InspectorException("Unknown type found in file " + apostrophyName() + ": " + l_rErr, l_rErr);
			}
			if (!(l_rObject instanceof LogEntry2)) {
				throw new InspectorException("Unexpected object in file " + apostrophyName() + " - expected LogEntry2 - found type : "
						+ l_rObject.getClass().getName());
			}
			return (LogEntry2) l_rObject;
		}

	}

}
