package ixleNia.genControl.server.shell.protocol;

import ixleNia.genControl.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * The input streams of the slots of a transport, filled by the peer's writes.
 */
class InputStreamMap
{
	InputStreamMap (final Logger logger)
	{
		this.logger = logger;
	}
	
	private final Logger logger;
	private final HashMap map = new HashMap ();
	
	synchronized void createSlotInputStream (final int slotId)
	{
		if (this.logger.stream)
		{
			this.logger.stream (this, "create input stream for @" + slotId);
		}
		// Creating a stream again for the same slot replaces the old one, and bytes not yet read
		// from it can no longer be reached here.
		this.map.put (Integer.valueOf (slotId), new SlotInputStream ());
	}
	
	/**
	 * @return the slot's input stream, or null if it has none
	 */
	synchronized SlotInputStream getSlotInputStream (final int slotId)
	{
		return (SlotInputStream) this.map.get (Integer.valueOf (slotId));
	}
	
	/**
	 * Gives the bytes appended in their order; reading waits until there are some.
	 */
	static class SlotInputStream extends InputStream
	{
		private final LinkedList chunks = new LinkedList ();
		private int position;
		
		synchronized void append (final byte [] bytes)
		{
			// Empty arrays are dropped, so no queued chunk is empty and a waiting read never wakes
			// up to nothing.
			if (bytes.length > 0)
			{
				this.chunks.addLast (bytes);
				notifyAll ();
			}
		}
		
		public int read () throws IOException
		{
			final byte [] buffer = new byte [1];
			// Blocks until a byte arrives. The stream has no end, so -1 is never returned.
			read (buffer, 0, 1);
			return buffer[0] & 0xff;
		}
		
		public synchronized int read (final byte [] buffer, final int offset, final int length) throws IOException
		{
			// A zero-length read returns at once, as InputStream requires, instead of waiting for
			// data.
			if (length == 0)
			{
				return 0;
			}
			while (this.chunks.isEmpty ())
			{
				try
				{
					wait ();
				}
				catch (final InterruptedException e)
				{
					// The interrupt is reported as an InterruptedIOException, so callers that only
					// handle IOException still see it.
					throw new InterruptedIOException ("Read interrupted");
				}
			}
			final byte [] chunk = (byte []) this.chunks.getFirst ();
			// One call reads from the first chunk only. With chunks of 5 and 3 bytes, position 2
			// and length 10, it returns 3 and drops the first chunk.
			final int count = Math.min (length, chunk.length - this.position);
			System.arraycopy (chunk, this.position, buffer, offset, count);
			this.position += count;
			if (this.position == chunk.length)
			{
				this.chunks.removeFirst ();
				this.position = 0;
			}
			return count;
		}
		
		public synchronized int available ()
		{
			// Queued bytes less those already read: chunks of 5 and 3 at position 2 give 6.
			int count = -this.position;
			for (int i = 0; i < this.chunks.size (); i++)
			{
				count += ((byte []) this.chunks.get (i)).length;
			}
			return count;
		}
	}
}
