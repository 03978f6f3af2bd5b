package ixleNia.genControl.server.slots;

import ixleNia.genControl.Logger;
import ixleNia.genControl.Use;
import ixleNia.genControl.client.server.Owner;

/**
 * Unit Owner of one roblet, known to the owner manager until the roblet is done.
 */
class SlotOwner implements Owner {

	private final SlotGroup slotGroup;
	
	private final OwnerManager ownerManager;
	
	SlotOwner(Logger logger, SlotGroup slotGroup, Use controlUse, OwnerManager ownerManager) {
		
		this.slotGroup = slotGroup;
		this.ownerManager = ownerManager;
		
		// Registers itself on creation. Until _SlotOwner is called, the manager keeps it.
		this.ownerManager.add(this);
		
		if (logger.slots)
			logger.memorize(this);
		
	}
	
	void _SlotOwner() {
		
		this.ownerManager.remove(this);
		
	}
	
	public String toString() {
		
		return "owner of " + this.slotGroup.getName();
		
	}
	
}
