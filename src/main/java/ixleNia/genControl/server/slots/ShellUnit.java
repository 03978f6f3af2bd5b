package ixleNia.genControl.server.slots;

import ixleNia.genControl.Logger;
import ixleNia.genControl.base.VersionImpl;
import ixleNia.genControl.modules.Use;
import ixleNia.genControl.unit.Version;

import java.util.HashMap;

import org.roblet.Unit;

/**
 * The units the shell itself gives to roblets: the Version. A roblet gets one unit of a class,
 * guarded by its use, until the unit is reset.
 */
class ShellUnit {

	private final Logger logger;
	
	private final HashMap units = new HashMap(); // Use -> Version unit
	
	ShellUnit(Logger logger) {
		
		this.logger = logger;
		
	}
	
	/**
	 * Returns null for every class but Version, so the caller can look for the unit elsewhere.
	 */
	synchronized Unit getUnit(Class unitClass, Use use, SlotGroup slotGroup) {
		
		if (unitClass != Version.class)
			return null;
		
		// Keyed by use, so repeated calls under the same use get the same Version unit.
		Unit unit = (Unit) this.units.get(use);
		if (unit == null) {
			unit = new VersionImpl(use);
			this.units.put(use, unit);
			
			if (this.logger.slots)
				this.logger.slots(this, "Version unit for " + slotGroup.getName());
		}
		return unit;
		
	}
	
	synchronized void resetUnit(Unit unit) {
		
		// Removes just the first entry whose unit equals this one. Each unit here is made once per
		// use.
		this.units.values().remove(unit);
		
	}
	
}
