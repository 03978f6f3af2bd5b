/*
 * Checks that two log views, built over one Logger through a LogConverter, read the same three
 * entries, select them by sequence number and count, and refuse reads once their Use is halted.
 */
package ixleNia.genControl.base.log;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ixleNia.genControl.LogConverter;
import ixleNia.genControl.Logger;
import ixleNia.genControl.modules.Use;
import ixleNia.genControl.unit.log.LogEntry;
import ixleNia.genControl.unit.log.LogEntry2;
import ixleNia.genControl.unit.log.RobletWrapper;

import org.junit.jupiter.api.Test;
import org.roblet.Roblet;

class LogImplTest {

	@Test
	void entriesFromSequenceNumberUntilHalted() {
		Logger logger = new Logger();
		// A lambda roblet; its class name is what LogImpl puts before the message, as the
		// assertion on entry "c" shows.
		Roblet roblet = robot -> null;
		for (String message : new String[] { "a", "b", "c" }) {
			logger.logRoblet(roblet, message);
		}
		Use use = new Use();
		LogConverter converter = new LogConverter(logger);
		Log2Impl log2 = new Log2Impl(use, converter);
		LogImpl log = new LogImpl(use, converter);

		assertEquals(3, log2.getSize());
		// Asks for up to 10 entries from number 1; numbering starts at 0, so only "b" and "c" come
		// back.
		LogEntry2[] entries2 = log2.getEntries(1, 10);
		assertArrayEquals(new long[] { 1, 2 }, new long[] { entries2[0].number, entries2[1].number });
		assertEquals("b", ((RobletWrapper) entries2[0].wrapper).message);
		assertEquals(1, log2.getEntries(0, 1).length);
		LogEntry[] entries = log.getEntries(2, Integer.MAX_VALUE);
		assertEquals(1, entries.length);
		assertEquals(roblet.getClass().getName() + ": c", entries[0].message);

		// After halt, both views are expected to throw IllegalStateException on any read.
		use.halt();
		assertThrows(IllegalStateException.class, log::getSize);
		assertThrows(IllegalStateException.class, () -> log2.getEntries(0, 1));
	}
}
