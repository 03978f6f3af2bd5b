/*
 * Writes log files as object streams, an ID followed by LogEntry2 records, and runs LogDump on
 * them with standard output and error captured. The tests check merging by time with a per-file
 * offset, and the messages for a missing file, a bad offset and a file that does not start with an
 * ID.
 */
package ixleNia.genControl.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ixleNia.genControl.client.server.ID;
import ixleNia.genControl.unit.log.LogEntry2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LogDumpTest {

	@TempDir
	File dir;

	private File write(String name, Object first, long... times) throws Exception {
		File file = new File(dir, name);
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
			out.writeObject(first);
			for (long time : times) {
				// Each entry's number and date come from the given time, and its text is the file
				// name, "@" and the time, so each output line shows where it came from.
				out.writeObject(new LogEntry2(time, new Date(time), "main", name + "@" + time));
			}
		}
		return file;
	}

	private static String[] run(String... args) {
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream outBytes = new ByteArrayOutputStream(), errBytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(outBytes, true));
		System.setErr(new PrintStream(errBytes, true));
		try {
			LogDump.main(args);
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		return new String[] { outBytes.toString(), errBytes.toString() };
	}

	@Test
	void mergesFilesByTimeWithOffset() throws Exception {
		String a = write("a", new ID(), 1000, 3000).getPath();
		String b = write("b", new ID(), 2500).getPath();
		// "@-1000" shifts file b by -1000 ms: its entry at 2500 sorts as 1500, between a's 1000
		// and 3000, and is shown with the date for 1500.
		String[] lines = run("log", a, b + "@-1000")[0].trim().split("\n");
		assertEquals(3, lines.length);
		assertTrue(lines[0].endsWith("a@1000"));
		assertTrue(lines[1].contains(new Date(1500).toString()) && lines[1].endsWith("b@2500"));
		assertTrue(lines[2].endsWith("a@3000"));
	}

	@Test
	void reportsBadInput() throws Exception {
		String a = write("a", new ID(), 1000).getPath();
		assertTrue(run("log", new File(dir, "missing").getPath())[1].contains("not found"));
		assertTrue(run("log", a + "@x")[1].contains("Invalid integer value"));
		// File c starts with a String instead of an ID and holds no entries.
		assertTrue(run("log", write("c", "no ID").getPath())[1].contains("expected ID"));
	}
}
