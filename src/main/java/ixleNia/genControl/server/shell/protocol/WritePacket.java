package ixleNia.genControl.server.shell.protocol;

import ixleNia.genControl.Logger;

import java.io.IOException;

/**
 * Bytes a roblet writes to its output stream, sent to the peer.
 */
class WritePacket extends RequestPacket
{
	/**
	 * A write to the peer, numbered by count and aimed at one slot. It records itself with the
	 * logger once its fields are set.
	 */
	WritePacket (final Logger logger, final int count, final int slotId, final byte [] buffer, final int offset, final int length)
	{
		super (logger, count);
		
		this.slotId = slotId;
		this.bytes = new byte [length];
		// Copies the range so the caller may reuse its buffer as soon as the constructor returns.
		System.arraycopy (buffer, offset, this.bytes, 0, length);
		
		if (this.logger.transport)
		{
			this.logger.memorize (this);
		}
	}
	
	private final int slotId;
	private final byte [] bytes;
	
	/**
	 * Called when the peer has taken the bytes. No value comes back, so the result is null.
	 */
	void setResult ()
	{
		setResult (null);
	}
	
	/**
	 * Waits until the peer has taken the bytes.
	 */
	void getResult () throws Exception
	{
		waitForResult ();
	}
	
	void send (final Tube tube) throws IOException
	{
		// Sends only the copied bytes, so offset and length no longer matter.
		tube.writePacketWrite (this.mf_iCount, this.slotId, this.bytes);
	}
}
