/*
 * A queueable packet carrying already-encoded exception bytes under a count. Sending hands both to
 * the Tube's writePacketWriteException, with transport logging around the call. The array is
 * stored as passed, not copied, so its builder should leave it unchanged until the packet is sent.
 */
package ixleNia.genControl.server.shell.protocol;

import ixleNia.genControl.Logger;

import java.io.IOException;

class WriteExceptionPacket extends Packet
{
	// ========================================
	// constructor
	// ========================================
	
	WriteExceptionPacket (final Logger logger, final int count, final byte [] exceptionBytes)
	{
		this.logger = logger;
		
		this.mf_iCount = count;
		this.mf_abyteException = exceptionBytes;
		
		if (this.logger.transport)
		{
			this.logger.memorize (this);
		}
	}
	
	// ========================================
	// data
	// ========================================
	
	private final Logger logger;
	
	public final int mf_iCount;
	public final byte [] mf_abyteException;
	
	// ========================================
	// send packet
	// ========================================
	
	void send (final Tube tube) throws IOException
	{
		if (this.logger.transport)
		{
			this.logger.transport (this, "WRITE WriteExceptionPacket for #" + this.mf_iCount + " ...");
		}
		
		// Count and bytes go out unchanged; an IOException from the tube propagates to the sender
		// of the packet.
		tube.writePacketWriteException (this.mf_iCount, this.mf_abyteException);

		if (this.logger.transport)
		{
			this.logger.transport (this, "... wrote WriteExceptionPacket for #" + this.mf_iCount);
		}
	}

	// ========================================
	// toString()
	// ========================================
	
	public String toString ()
	{
		return "WriteExceptionPacket for #" + this.mf_iCount;
	}
}
