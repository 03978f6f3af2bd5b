package ixleNia.genControl.server.shell.protocol;

import ixleNia.genControl.Logger;

import java.io.IOException;

/**
 * The answer to a request of the peer: a record of the given kind with the request's number.
 */
class AnswerPacket extends Packet
{
	AnswerPacket (final Logger logger, final byte kind, final int count, final byte [] bytes)
	{
		this.kind = kind;
		this.count = count;
		this.bytes = bytes;
		
		if (logger.transport)
		{
			// Logged at creation, and only while transport logging is on.
			logger.memorize (this);
		}
	}
	
	private final byte kind;
	private final int count;
	private final byte [] bytes;
	
	void send (final Tube tube) throws IOException
	{
		// Sends zeros in the two middle fields; only kind, count and bytes are carried.
		tube.writeRecord (this.kind, this.count, 0, 0, this.bytes);
	}
	
	public String toString ()
	{
		// Shows the kind and request number only, never the bytes.
		return "AnswerPacket (" + this.kind + ") for #" + this.count;
	}
}
