package ixleNia.genControl.server.slots;

import java.util.HashMap;

/**
 * The objects the roblets of one slot offer to the peer, by number.
 */
class RemotesSet {

	private final HashMap remotes = new HashMap();
	
	private int lastNumber;
	
	/**
	 * Pre-increment, so the first object gets 1 and the next 2. A removed number is not handed out
	 * again while the counter grows.
	 */
	synchronized int add(Object remote) {
		
		this.remotes.put(Integer.valueOf(++this.lastNumber), remote);
		return this.lastNumber;
		
	}
	
	/**
	 * Returns null for a number never added or already removed.
	 */
	synchronized Object get(int number) {
		
		return this.remotes.get(Integer.valueOf(number));
		
	}
	
	synchronized void remove(int number) {
		
		this.remotes.remove(Integer.valueOf(number));
		
	}
	
}
