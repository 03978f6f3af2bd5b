package ixleNia.genControl.server.shell.protocol;

import ixleNia.genControl.Logger;

import java.util.HashMap;

/**
 * The output streams of the slots of a transport, written to the peer.
 */
class OutputStreamMap
{
	OutputStreamMap (final Logger logger, final Transport transport)
	{
		this.logger = logger;
		this.transport = transport;
	}
	
	private final Logger logger;
	private final Transport transport;
	private final HashMap map = new HashMap ();
	
	synchronized void createSlotOutputStream (final int slotId)
	{
		// Creating a stream again for the same slot replaces the one held for it.
		this.map.put (Integer.valueOf (slotId), new SlotOutputStream (this.logger, this.transport, slotId));
	}
	
	/**
	 * @return the slot's output stream, or null if it has none
	 */
	synchronized SlotOutputStream getSlotOutputStream (final int slotId)
	{
		return (SlotOutputStream) this.map.get (Integer.valueOf (slotId));
	}
}
