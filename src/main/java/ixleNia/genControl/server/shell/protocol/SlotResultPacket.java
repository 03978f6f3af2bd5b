/*
 * A queueable packet announcing a result for one slot. It records only the slot id, and when sent
 * it asks the Tube to write the slot-result frame, logging before and after when transport logging
 * is on.
 */
package ixleNia.genControl.server.shell.protocol;

import ixleNia.genControl.Logger;

import java.io.IOException;

class SlotResultPacket extends Packet
{
	// ========================================
	// constructor
	// ========================================
	
	SlotResultPacket (final Logger logger, final int slotId)
	{
		this.logger = logger;
		
		this.slotId = slotId;
		
		if (this.logger.transport)
		{
			this.logger.memorize (this);
		}
	}
	
	// ========================================
	// data
	// ========================================
	
	private final Logger logger;
	
	private final int slotId;
	
	// ========================================
	// send packet
	// ========================================
	
	void send (final Tube tube) throws IOException
	{
		if (this.logger.transport)
		{
			this.logger.transport (this, "WRITE SlotResultPacket for @" + this.slotId + " ...");
		}
		
		// Only the slot id travels; the Tube decides the wire layout, and an IOException from it
		// propagates to whoever sends the packet.
		tube.writePacketSlotResult (this.slotId);

		if (this.logger.transport)
		{
			this.logger.transport (this, "... wrote SlotResultPacket for @" + this.slotId);
		}
	}
	
	// ========================================
	// toString()
	// ========================================
	
	public String toString ()
	{
		return "SlotResultPacket for @" + this.slotId;
	}
}
