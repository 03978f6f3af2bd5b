/*
 * Builds a SlotsEngine directly, without the network server, and runs VersionGetRoblet through its
 * RMI stub. The test checks that a generated stub class is used and that a run in a fresh slot
 * returns "1.0".
 */
package ixleNia.genControl.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ixleNia.genControl.LogConverter;
import ixleNia.genControl.Logger;
import ixleNia.genControl.ModuleCollection;
import ixleNia.genControl.client.server.Slots;
import ixleNia.genControl.modules.Use;
import ixleNia.genControl.server.slots.SlotsEngine;

import java.rmi.server.RemoteObject;

import org.junit.jupiter.api.Test;

class SlotsEngineTest {

	@Test
	void runsRobletThroughRmiStub() throws Exception {
		Logger logger = new Logger();
		SlotsEngine engine = new SlotsEngine(logger, new Use(), Thread.currentThread().getThreadGroup(),
				new ModuleCollection(logger, new LogConverter(logger)));
		// toStub works only for an exported object; the name check below shows that a generated
		// _Stub class is used, not a dynamic proxy.
		Slots slots = (Slots) RemoteObject.toStub(engine);
		assertEquals("ixleNia.genControl.server.slots.SlotsEngine_Stub", slots.getClass().getName());
		int slot = slots.getSlot();
		assertEquals("1.0", slots.run(slot, new VersionGetRoblet()));
	}
}
