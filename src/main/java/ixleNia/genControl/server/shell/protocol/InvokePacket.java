package ixleNia.genControl.server.shell.protocol;

import ixleNia.genControl.Logger;

import java.io.IOException;

/**
 * A roblet's call of an object of the peer.
 */
class InvokePacket extends RequestPacket
{
	InvokePacket (final Logger logger, final int count, final int slotId, final int engineId, final byte [] invokeBytes)
	{
		super (logger, count);
		
		this.slotId = slotId;
		this.engineId = engineId;
		this.invokeBytes = invokeBytes;
		
		if (this.logger.transport)
		{
			this.logger.memorize (this);
		}
	}
	
	private final int slotId;
	private final int engineId;
	private final byte [] invokeBytes;
	
	/**
	 * Waits for the peer's answer.
	 * @return what the peer's method returned
	 */
	Object getResult () throws Exception
	{
		// Blocks until a ResultThread answers; an exception given as the answer is thrown here.
		return waitForResult ();
	}
	
	void send (final Tube tube) throws IOException
	{
		// The count goes out with the record, and the peer's answer carries it back.
		// Queues.getWaitingPacket then finds this packet by class and count.
		tube.writePacketInvoke (this.mf_iCount, this.slotId, this.engineId, this.invokeBytes);
	}
}
