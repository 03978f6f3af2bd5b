package ixleNia.genControl.server.slots;

import ixleNia.genControl.Logger;

/** A separate thread responsible for the completion of a slot's group.
*/
public class SlotThread extends Thread {

	// final, immutable, set at instance creation time
	
	private final Logger logger;
	
	/** The slot's group to complete.
	 */
	private final SlotGroup slotGroup;
	
	public SlotThread(ThreadGroup group, String threadName, Logger logger, SlotGroup slotGroup) {
		
		super(group, threadName);
		
		// Priority 7 is above Thread.NORM_PRIORITY (5).
		this.setPriority(7);
		
		this.logger = logger;
		this.slotGroup = slotGroup;
		
		if (this.logger.slots)
			this.logger.memorize(this);
		
	}
	
	/**
	 * Blocks until the slot group is empty. END is logged even if the wait throws.
	 */
	public void run() {	// override Thread.run
		
		if (this.logger.slots)
			this.logger.slots(this, "BEGIN");
		
		try {
			this.slotGroup.waitForEmptyGroup();
		}
		finally {
			if (this.logger.slots)
				this.logger.slots(this, "END");
		}
		
	}

}
