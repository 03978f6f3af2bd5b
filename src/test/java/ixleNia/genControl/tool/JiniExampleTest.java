/*
 * Starts a lookup service and a server, lets a DiscoveryHandler find the published Slots and hand
 * it to JiniExample. Captured standard output then has to show the stub's version line.
 */
package ixleNia.genControl.tool;

import static org.junit.jupiter.api.Assertions.assertTrue;

import ixleNia.genControl.client.server.Slots;
import ixleNia.genControl.client.util.jini.DiscoveryHandler;
import ixleNia.genControl.server.StartTest;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import lookup.LookupService;

import org.junit.jupiter.api.Test;

class JiniExampleTest {

	@Test
	void occupantFindsPublishedServerAndRunsRoblet() throws Exception {
		LookupService lookup = LookupService.start();
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try {
			StartTest.startServer();
			JiniExample example = new JiniExample();
			new DiscoveryHandler(Thread.currentThread().getThreadGroup(), Thread.NORM_PRIORITY, example, null, Slots.class, example);
			// Polls up to 400 times at 50 ms, about 20 seconds, until the version line appears;
			// the assertion below shows the captured output either way.
			for (int i = 0; i < 400 && !bytes.toString().contains(": version "); i++) Thread.sleep(50);
		} finally {
			System.setOut(out);
			lookup.destroy();
		}
		assertTrue(bytes.toString().matches("(?s).*SlotsEngine_Stub\\[[^\\n]*\\]: version 1\\.0\\n.*"), bytes.toString());
	}
}
