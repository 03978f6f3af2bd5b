package ixleNia.genControl.server.slots;

import ixleNia.genControl.Logger;

/** The thread group of a roblet run in a slot: the roblet's thread and every thread it starts.
*/
public class SlotGroup extends ThreadGroup {

	private final Logger logger;
	
	SlotGroup(ThreadGroup parent, String name, Logger logger) {
		
		super(parent, name);
		
		// The group goes away by itself once its last thread has ended.
		this.setDaemon(true);
		
		this.logger = logger;
		
		if (this.logger.slots)
			this.logger.memorize(this);
		
	}
	
	/**
	 * Blocks until no thread of this group is alive. An interrupt ends the waiting and stays set.
	 */
	void waitForEmptyGroup() {
		
		while (true) {
			// One larger than the estimate. A thread that starts during enumeration is caught by
			// the next pass of the loop.
			Thread[] threads = new Thread[this.activeCount() + 1];
			int count = this.enumerate(threads);
			if (count == 0)
				return;
			// After joining everything seen, the loop counts again, because a joined thread may
			// have started new ones.
			for (int i = 0; i < count; i++) {
				try {
					threads[i].join();
				}
				catch (InterruptedException _e) {
					if (this.logger.slots)
						this.logger.slots(this, _e);
					// Restores the interrupt that join cleared, so the caller still sees it.
					Thread.currentThread().interrupt();
					return;
				}
			}
		}
		
	}

}
