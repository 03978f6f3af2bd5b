/*
 * Adapts OutputStream writes for one slot onto the shared Transport: every byte or byte range
 * becomes a transport.write tagged with the slot id fixed at construction. Whatever the transport
 * throws reaches the caller as an IOException, the only checked exception OutputStream callers
 * expect. When stream logging is on, each call is bracketed by begin and end log lines.
 */
package ixleNia.genControl.server.shell.protocol;

import ixleNia.genControl.Logger;

import java.io.IOException;
import java.io.OutputStream;

class SlotOutputStream extends OutputStream
{
	// ========================================
	// constructor
	// ========================================
	
	SlotOutputStream (final Logger logger, final Transport transport, final int slotId)
	{
		this.logger = logger;
		this.transport = transport;
		this.slotId = slotId;
		
		if (this.logger.stream)
		{
			this.logger.memorize (this);
		}
	}
	
	// ========================================
	// data
	// ========================================
	
	private final Logger logger;
	private final Transport transport;
	private final int slotId;
	
	// ========================================
	// write
	// ========================================
	
	public void write (final int i) throws IOException
	{
		if (this.logger.stream)
		{
			this.logger.stream (this, "write (" + i + ")");
		}
		
		// Only the low eight bits of i are kept, as OutputStream requires: write(300) sends the
		// single byte 44. The one-byte array then goes through the range overload, so both paths
		// share the same error handling.
		byte [] buffer = new byte [] { (byte) i };
		this.write (buffer, 0, 1);
	}
	
	public void write (final byte [] buffer, final int offset, final int length) throws IOException
	{
		if (this.logger.stream)
		{
			this.logger.stream (this, "write (...," + offset + "," + length + ") begin");
		}
		
		if (this.logger.stream)
		{
			this.logger.memorize (buffer);
		}
		
		try
		{
			// InterruptedException becomes an IOException with a fixed message, and an IOException
			// passes through unchanged. Anything else is wrapped with its toString in the message.
			// The compiler forces the catch order from specific to general.
			this.transport.write (this.slotId, buffer, offset, length);
		}
		catch (final InterruptedException ie)
		{
			if (this.logger.stream)
			{
				this.logger.memorize (ie);
			}
			
			if (this.logger.stream)
			{
				this.logger.stream (this, ie);
			}
			
			final String message = "IO operation interrupted";
			if (this.logger.stream)
			{
				this.logger.memorize (message);
			}
			final IOException ioException = new IOException (message);
			if (this.logger.stream)
			{
				this.logger.memorize (ioException);
			}
			throw ioException;
		}
		catch (final IOException ioException)
		{
			if (this.logger.stream)
			{
				this.logger.memorize (ioException);
			}
			
			if (this.logger.stream)
			{
				this.logger.stream (this, ioException);
			}
			
			throw ioException;
		}
		catch (final Exception exception)
		{
			if (this.logger.stream)
			{
				this.logger.memorize (exception);
			}
			
			if (this.logger.stream)
			{
				this.logger.stream (this, exception);
			}
			
			final String message = "Caught exception:  " + exception;
			if (this.logger.stream)
			{
				this.logger.memorize (message);
			}
			final IOException ioException = new IOException (message);
			if (this.logger.stream)
			{
				this.logger.memorize (ioException);
			}
			throw ioException;
		}
		finally
		{
			// Runs on success and on every rethrow, so the end log line always pairs with the
			// begin line.
			if (this.logger.stream)
			{
				this.logger.stream (this, "write (...," + offset + "," + length + ") end");
			}
		}
	}
}
