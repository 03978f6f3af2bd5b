/*
 * Carries calls from the server side over whichever Tube is attached: resource lookups, slot
 * writes and invocations each become a numbered packet, and the caller then reads that packet's
 * result. Each packet is appended to the shared Queues. The attached tube is held as at most one
 * Bond, created by connect and torn down by disconnect. reconnect swaps in a new tube after
 * exchanging received counts so the queues can resume, and close marks the transport so no further
 * tube is accepted. The class loader map and stream maps are built once here and handed to each
 * new Bond. Connection-state methods synchronize on this object, while the packet counters
 * synchronize on the queues.
 */
package ixleNia.genControl.server.shell.protocol;

import ixleNia.genControl.Logger;
import ixleNia.genControl.client.server.Invoke;
import ixleNia.genControl.security.Security;
import ixleNia.genControl.server.shell.connect.DisconnectThread;

import java.io.IOException;

public class Transport implements ErrorHandler
{
	// ========================================
	// constructor
	// ========================================
	
	public Transport (
			final Security security,
			final FilterClassLoader filterClassLoader,
			final TransportContext transportContext)
	{
		this.transportContext = transportContext;
		this.logger = this.transportContext.mf_rLogger;
		
		this.queues = new Queues (this.logger);
		this.classLoaderMap = new ClassLoaderMap (this.logger, security, filterClassLoader, this);
		this.inputStreamMap = new InputStreamMap (this.logger);
		this.outputStreamMap = new OutputStreamMap (this.logger, this);
		
		if (this.logger.transport)
		{
			this.logger.memorize (this);
		}
	}
	
	// ========================================
	// data
	// ========================================
	
	private final TransportContext transportContext;
	private final Logger logger;
	
	private final Queues queues;
	private final ClassLoaderMap classLoaderMap;
	private final InputStreamMap inputStreamMap;
	private final OutputStreamMap outputStreamMap;
	
	/**
	 * Once close sets it, it stays true: connect then rejects tubes with a RuntimeException and
	 * reconnect with ClosedException.
	 */
	private boolean closed = false;
	/**
	 * Protocol byte of the most recently connected tube. It is 0 before the first connect and is
	 * kept after disconnect; invoke compares it with 4.
	 */
	private byte protocol; 
	
	/**
	 * Null while no tube is attached; connect requires it to be null and disconnect resets it.
	 */
	private Bond currentBond;
	
	/**
	 * Per-kind sequence numbers stamped on outgoing packets. Each is read and incremented under
	 * the queues monitor, so concurrent callers get distinct numbers; like any int they wrap to
	 * negative after Integer.MAX_VALUE.
	 */
	private int countGetResource;
	private int countWrite;
	private int countInvoke;
	
	// ========================================
	// connect
	// ========================================
	
	synchronized public void connect (final Tube tube)
	{
		if (this.logger.transport)
		{
			this.logger.transport (this, "connect (" + tube + ") begin");
		}
		
		try
		{
			if (this.closed)
			{
				final String message = "Already closed";
				if (this.logger.transport)
				{
					this.logger.memorize (message);
				}
				final RuntimeException exception = new RuntimeException (message);
				if (this.logger.transport)
				{
					this.logger.memorize (exception);
				}
				throw exception;
			}
			
			// Only one bond may exist at a time; switching tubes has to go through reconnect,
			// which disconnects first.
			if (this.currentBond != null)
			{
				final String message = "Already bonded";
				if (this.logger.transport)
				{
					this.logger.memorize (message);
				}
				final RuntimeException exception = new RuntimeException (message);
				if (this.logger.transport)
				{
					this.logger.memorize (exception);
				}
				throw exception;
			}
			
			// The bond receives the queues and maps held in final fields of this transport, so a
			// later bond created by reconnect works on the same instances.
			this.currentBond = new Bond (
					this.transportContext,
					this.queues,
					this,
					tube,
					this.classLoaderMap,
					this.inputStreamMap,
					this.outputStreamMap,
					this);
			
			this.protocol = tube.mf_byteProtocol;
		}
		finally
		{
			if (this.logger.transport)
			{
				this.logger.transport (this, "connect (" + tube + ") end");
			}
		}
	}
	
	// ========================================
	// disconnect
	// ========================================
	
	synchronized public void disconnect (final Bond bond) throws InterruptedException
	{
		if (this.logger.transport)
		{
			this.logger.transport (this, "disconnect () begin");
		}
		
		try
		{
			if (this.currentBond == null)
			{
				if (this.logger.transport)
				{
					this.logger.transport (this, "no bond");
				}
				return;
			}
			
			// A request naming a bond other than the current one, for example one already replaced
			// by reconnect, is ignored so it cannot tear down the newer bond.
			if (bond != this.currentBond)
			{
				if (this.logger.transport)
				{
					this.logger.transport (this, "different bond");
				}
				return;
			}

			// The bond is shut down before the reference is cleared; if _Bond throws, currentBond
			// stays set.
			this.currentBond._Bond ();
			this.currentBond = null;
		}
		finally
		{
			if (this.logger.transport)
			{
				this.logger.transport (this, "disconnect () end");
			}
		}
	}
	
	// ========================================
	// reconnect
	// ========================================
	
	synchronized public void reconnect (final Tube tube)
		throws
			IOException, InterruptedException,
			ClosedException
	{
		if (this.logger.transport)
		{
			this.logger.transport (this, "reconnect (" + tube + ") begin");
		}
		
		try
		{
			if (this.closed)
			{
				final ClosedException exception = new ClosedException ();
				if (this.logger.transport)
				{
					this.logger.memorize (exception);
				}
				throw exception;
			}
			
			if (this.logger.transport)
			{
				this.logger.transport (this, "Disconnect present tube");
			}
			
			// Passing currentBond, possibly null, makes disconnect a no-op when nothing is
			// attached. This method already holds the monitor, so the nested synchronized calls
			// re-enter it.
			this.disconnect (this.currentBond);
			
			if (this.logger.transport)
			{
				this.logger.transport (this, "Negotiate confirmations");
			}
			// Confirmation exchange on the new tube: the local received count is written first,
			// then the peer's count is read. queues.reconnect gets the peer's count before any
			// bond exists for this tube.
			tube.writeReceived (this.queues.getReceived ());
			final int received = tube.readReceived ();
			
			if (this.logger.transport)
			{
				this.logger.transport (this, "Reconnect queues");
			}
			this.queues.reconnect (received);
			
			if (this.logger.transport)
			{
				this.logger.transport (this, "Connect tube");
			}
			// connect sees no existing bond here because the disconnect above cleared it or threw.
			this.connect (tube);
		}
		finally
		{
			if (this.logger.transport)
			{
				this.logger.transport (this, "reconnect (" + tube + ") end");
			}
		}
	}
	
	// ========================================
	// close
	// ========================================
	
	synchronized public void close (final Exception cause) throws InterruptedException
	{
		if (this.logger.transport)
		{
			this.logger.transport (this, "close () begin");
		}
		
		try
		{
			// The flag is set before disconnecting, and both happen under this monitor, so no
			// connect can slip in between.
			this.closed = true;
			this.disconnect (this.currentBond);
		}
		finally
		{
			if (this.logger.transport)
			{
				this.logger.transport (this, "close () end");
			}
		}
	}
	
	// ========================================
	// handle IOExceptions
	// ========================================
	
	public void handleIOException (final Bond bond)
	{
		if (this.logger.transport)
		{
			this.logger.transport (this, "handleIOException (" + bond + ") begin");
		}
		
		if (this.logger.transport)
		{
			this.logger.transport (this, "start disconnect thread for " + bond);
		}
		
		// Not synchronized: the disconnect is handed to a new DisconnectThread, given the bond and
		// its count. This method returns without waiting for that thread.
		final DisconnectThread disconnectThread = new DisconnectThread (
				this.transportContext,
				bond.mf_iCount,
				this,
				bond);
		
		disconnectThread.start ();
		
		if (this.logger.transport)
		{
			this.logger.transport (this, "handleIOException (" + bond + ") end");
		}
	}
	
	// ========================================
	// getResourceBytes
	// ========================================
	
	public byte [] getResourceBytes (final int classLoaderId, final String name)
		throws
			InterruptedException, IOException,
			Exception
	{
		final int count;
		synchronized (this.queues)
		{
			count = this.countGetResource++;
		}
		
		if (this.logger.call)
		{
			this.logger.call (this, "getResourceBytes (?" + classLoaderId + "," + name + ") - #" + count + " begin");
		}
		
		final byte [] bytes;
		try
		{
			// The name is encoded before any packet is built, so an encoding failure is logged and
			// rethrown with nothing queued.
			bytes = Convert.str2bytes (name);
			if (this.logger.call)
			{
				this.logger.memorize (bytes);
			}
		}
		catch (final IOException ioException)
		{
			if (this.logger.call)
			{
				this.logger.memorize (ioException);
			}
			throw ioException;
		}
		final ResourcePacket resourcePacket = new ResourcePacket (
				this.logger,
				count,
				classLoaderId,
				name,
				bytes);
		
		// The packet object links request and reply: it is appended to the queues, and the result
		// is then read from the same instance.
		this.queues.append (resourcePacket);
		
		final byte [] result = resourcePacket.getResult ();
		
		if (this.logger.call)
		{
			this.logger.call (this, "getResourceBytes (?" + classLoaderId + "," + name + ") - #" + count + " end");
		}
		
		return result;
	}
	
	// ========================================
	// write
	// ========================================
	
	public void write (final int slotId, final byte [] buffer, final int offset, final int length)
		throws
			InterruptedException, IOException,
			Exception
	{
		final int count;
		synchronized (this.queues)
		{
			count = this.countWrite++;
		}

		if (this.logger.call)
		{
			this.logger.call (this, "write" +
					" (@" + slotId +
					"," + offset +
					"," + length +
					") - #" + count);
		}
		
		final WritePacket writePacket = new WritePacket (
				this.logger,
				count,
				slotId,
				buffer,
				offset,
				length);
		
		this.queues.append (writePacket);
		
		// The returned value is not used; any exception from getResult propagates to the caller,
		// which SlotOutputStream turns into an IOException.
		writePacket.getResult ();
		
		if (this.logger.call)
		{
			this.logger.call (this,
					"run (@" + slotId +
					"," + offset +
					"," + length +
					") - #" + count + ": OK");
		}
	}
	
	// ========================================
	// invoke
	// ========================================
	
	public Object invoke (final int engineId, final int slotId, final Invoke invoke)
		throws
			InterruptedException, IOException,
			Exception
	{
		final int count;
		synchronized (this.queues)
		{
			count = this.countInvoke++;
		}
		
		if (this.logger.call)
		{
			this.logger.call (this, "ENTER invoke (@" + slotId + "," + invoke + ") - #" + count);
		}
		
		try
		{
			final byte [] argumentsBytes;
			try
			{
				// The marshalling flag is protocol >= 4, using the last connected tube's byte. A
				// tube with protocol 3 gives false, and before any connect the byte is 0, which
				// also gives false.
				argumentsBytes = Convert.object2bytes_marshalled (invoke, this.protocol >= 4);
				if (this.logger.call)
				{
					this.logger.memorize (argumentsBytes);
				}
			}
			catch (final IOException ioException)
			{
				if (this.logger.call)
				{
					this.logger.memorize (ioException);
				}
				throw ioException;
			}
			
			final InvokePacket invokePacket = new InvokePacket (
					this.logger,
					count,
					slotId,
					engineId,
					argumentsBytes);
			
			this.queues.append (invokePacket);
			
			// The finally block logs LEAVE both when a result arrives and when an exception is
			// thrown.
			return invokePacket.getResult ();
		}
		finally
		{
			if (this.logger.call)
			{
				this.logger.call (this, "LEAVE invoke (@" + slotId + "," + invoke + ") - #" + count);
			}
		}
	}
	
	// ========================================
	// ClosedException
	// ========================================
	
	public static class ClosedException extends Exception
	{
		
	}
}
