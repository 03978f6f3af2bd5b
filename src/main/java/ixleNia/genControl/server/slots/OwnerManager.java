/*
 * Holds the owners of unfinished roblets in a set guarded by the manager's lock, and logs the
 * count after each change.
 */
package ixleNia.genControl.server.slots;

import ixleNia.genControl.Logger;

import java.util.HashSet;

/**
 * Keeps the owner units of the roblets not yet done.
 */
class OwnerManager {

	private final Logger logger;
	
	private final HashSet owners = new HashSet();
	
	OwnerManager(Logger logger) {
		
		this.logger = logger;
		
	}
	
	synchronized void add(SlotOwner slotOwner) {
		
		// As a set, adding the same owner twice keeps one entry, and removing an absent owner
		// changes nothing.
		this.owners.add(slotOwner);
		
		if (this.logger.slots)
			this.logger.slots(this, "owners: " + this.owners.size());
		
	}
	
	synchronized void remove(SlotOwner slotOwner) {
		
		this.owners.remove(slotOwner);
		
		if (this.logger.slots)
			this.logger.slots(this, "owners: " + this.owners.size());
		
	}
	
}
