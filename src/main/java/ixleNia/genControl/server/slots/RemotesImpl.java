package ixleNia.genControl.server.slots;

import ixleNia.genControl.Logger;
import ixleNia.genControl.modules.Use;
import ixleNia.genControl.unit.Remotes;

import java.util.ArrayList;

/**
 * Unit Remotes of one roblet: its objects stay callable by the peer until the roblet is done.
 */
class RemotesImpl implements Remotes {

	private final Logger logger;
	
	private final Use use;
	
	private final RemotesSet remotesSet;
	
	private final ArrayList numbers = new ArrayList(); // numbers of the objects added by this roblet
	
	RemotesImpl(Logger logger, Use use, RemotesSet remotesSet) {
		
		this.logger = logger;
		this.use = use;
		this.remotesSet = remotesSet;
		
	}
	
	/** Removes the roblet's objects. */
	synchronized void _RemotesImpl() {
		
		for (int i = 0; i < this.numbers.size(); i++)
			this.remotesSet.remove(((Integer) this.numbers.get(i)).intValue());
		
		this.numbers.clear();
		
	}
	
	// implements Remotes
	
	public synchronized int addRemote(Object object) {
		
		this.use.raise();
		try {
			// The number comes from the slot-wide set, so two roblets of a slot never get the same
			// number.
			int number = this.remotesSet.add(object);
			this.numbers.add(Integer.valueOf(number));
			
			if (this.logger.slots)
				this.logger.slots(this, "added remote #" + number + ": " + object);
			
			return number;
		}
		finally {
			this.use.lower();
		}
		
	}
	
}
