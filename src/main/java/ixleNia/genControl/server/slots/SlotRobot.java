/*
 * Acts as the Robot for one slot run: it builds the per-run units and answers unit lookups. The
 * constructor creates new Use objects and an Owner unit, builds the Remotes and Proxies units only
 * when useSerialNo is set, and then registers with the module collection. getUnit resolves a class
 * in a fixed order and records each unit the shell hands out, so _SlotRobot can reset those units
 * when it undoes the setup. halt stops module use before control use.
 */
package ixleNia.genControl.server.slots;

import ixleNia.genControl.Logger;
import ixleNia.genControl.ModuleCollection;
import ixleNia.genControl.Use;
import ixleNia.genControl.client.server.Owner;
import ixleNia.genControl.server.shell.protocol.Transport;
import ixleNia.genControl.unit.Proxies;
import ixleNia.genControl.unit.Remotes;
import ixleNia.genControl.unit.Streams;

import java.util.ArrayList;
import java.util.Iterator;

import org.roblet.Robot;
import org.roblet.Unit;

class SlotRobot implements Robot {

	// final, immutable, set at instance creation time
	
	private final Logger logger;
	
	private final ModuleCollection moduleCollection;
	
	private final SlotGroup slotGroup;
	
	private final ShellUnit shellUnit;
	
	private final Use controlUse;
	
	final ixleNia.genControl.modules.Use moduleUse;
	
	private final SlotOwner slotOwner;   // unit for Owner

	// on demand units
	
	private final Streams streams;
	
	private final RemotesImpl remotesImpl;
	
	private final ProxiesImpl proxiesImpl;
	
	/**
	 * Gets one entry for each shell-unit lookup, so a unit asked for twice is reset twice.
	 */
	private final ArrayList units; // list of ad hoc created units
	
	SlotRobot(Logger logger, ModuleCollection moduleCollection, 
			SlotGroup slotGroup, ShellUnit shellUnit, OwnerManager ownerManager, 
			Streams streams, 
			Transport transport, String hostname, int portnumber, 
			int serialno, boolean useSerialNo, RemotesSet remotesSet, 
			ixleNia.genControl.modules.Use use) {
		
		this.logger = logger;
		
		this.moduleCollection = moduleCollection;
		
		this.slotGroup = slotGroup;
		
		this.shellUnit = shellUnit;
		
		this.controlUse = new Use();
		
		this.moduleUse = new ixleNia.genControl.modules.Use();
		
		this.slotOwner = new SlotOwner(this.logger, this.slotGroup, this.controlUse, ownerManager);
		
		this.streams = streams;
		
		// With useSerialNo false, both fields stay null and getUnit returns null for Remotes and
		// Proxies.
		this.remotesImpl = (useSerialNo) ? new RemotesImpl(this.logger, this.moduleUse, remotesSet) : null;
		
		this.proxiesImpl = (useSerialNo) ? new ProxiesImpl(this.logger, this.moduleUse, transport, hostname, portnumber, serialno) : null;
		
		this.units = new ArrayList();

		// Comes after every field is assigned, because it hands this robot to the module
		// collection.
		this.moduleCollection.robletInit(this, this.slotGroup, this.moduleUse );
		
		if (this.logger.slots) {
			this.logger.memorize(this);
		}
		
	}
	
	void _SlotRobot() {
		
		this.moduleCollection.robletDone(this);
		
		this.slotOwner._SlotOwner();
		
		if (this.remotesImpl != null)
			this.remotesImpl._RemotesImpl();
		
		if (this.proxiesImpl != null)
			this.proxiesImpl._ProxiesImpl();
		
		// Resets each shell unit that getUnit handed out during the run.
		for (Iterator iter = this.units.iterator(); iter.hasNext(); ) {
			this.shellUnit.resetUnit((Unit)iter.next());
		}
		
	}

	// implements Robot
	
	public Unit getUnit(Class unitClass) {
		
		if (unitClass == Streams.class)
			return this.streams;
		
		if (unitClass == Remotes.class)
			return this.remotesImpl;
		
		if (unitClass == Proxies.class)
			return this.proxiesImpl;
		
		// Module units win over shell units, and Owner is checked only after both, so either
		// source can supply its own Owner unit.
		Unit moduleUnit = this.moduleCollection.getUnit_Module2(this, unitClass);
		if (moduleUnit!=null) return moduleUnit;
		
		Unit shellUnit = this.shellUnit.getUnit(unitClass, this.moduleUse, this.slotGroup);
		if (shellUnit != null) {
			// Recorded so _SlotRobot can reset it at teardown.
			this.units.add(shellUnit);
			return shellUnit;
		}
		
		if (unitClass == Owner.class)
			return this.slotOwner;

		return null;
		
	}

	void halt() {
		
		this.moduleUse.halt();
		
		// An interrupt while halting control use is only logged, not rethrown.
		try {
			this.controlUse.halt();
		}
		catch(InterruptedException _e) {
			if (this.logger.slots)
				this.logger.slots(this, _e);
		}
		
	}

}
