package ixleNia.genControl.server.slots;

import org.roblet.Roblet;

/**
 * A roblet and the slot it is to run in.
 */
public class RobletDescription {

	final int slot;
	
	final Roblet roblet;
	
	public RobletDescription(int slot, Roblet roblet) {
		
		this.slot = slot;
		this.roblet = roblet;
		
	}
	
	public String toString() {
		
		// A roblet of class Foo in slot 3 prints as "Foo@3".
		return this.roblet.getClass().getName() + "@" + this.slot;
		
	}
	
}
