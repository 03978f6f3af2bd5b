package ixleNia.genControl.server.shell.protocol;

import ixleNia.genControl.Logger;

import java.io.IOException;

/**
 * Binds a transport to one tube: a receiver reads what the peer sends, a sender writes what the
 * queues hold. The first failure of either is handed to the error handler.
 */
public class Bond
{
	private static int counter = 0;
	
	Bond (
			final TransportContext transportContext,
			final Queues queues,
			final ErrorHandler errorHandler,
			final Tube tube,
			final ClassLoaderMap classLoaderMap,
			final InputStreamMap inputStreamMap,
			final OutputStreamMap outputStreamMap,
			final Transport transport)
	{
		// The class lock guards the shared counter, so bonds made at the same time get different
		// numbers, starting at 1.
		synchronized (Bond.class)
		{
			this.mf_iCount = ++counter;
		}
		
		this.logger = transportContext.mf_rLogger;
		this.errorHandler = errorHandler;
		this.tube = tube;
		
		this.receiver = new Receiver (transportContext, queues, tube, this.mf_iCount, this, classLoaderMap, inputStreamMap, outputStreamMap, transport);
		// The sender ends only on a write failure or an interrupt. A failure reaches the error
		// handler; an interrupt does not.
		this.sender = new Thread (transportContext.mf_rThreadGroup, transportContext.mf_strPrefix + "-sender#" + this.mf_iCount)
		{
			public void run ()
			{
				try
				{
					while (true)
					{
						queues.next ().send (tube);
					}
				}
				catch (final IOException e)
				{
					if (Bond.this.logger.transport)
					{
						Bond.this.logger.transport (this, e);
					}
					handleIOException ();
				}
				catch (final InterruptedException e)
				{
					if (Bond.this.logger.transport)
					{
						Bond.this.logger.transport (this, "interrupted");
					}
				}
			}
		};
		// A daemon, so a sender waiting for packets does not keep the VM running.
		this.sender.setDaemon (true);
		this.sender.setPriority (transportContext.mf_iPriority);
		
		this.receiver.start ();
		this.sender.start ();
	}
	
	final int mf_iCount;
	
	private final Logger logger;
	private final ErrorHandler errorHandler;
	private final Tube tube;
	private final Receiver receiver;
	private final Thread sender;
	
	void handleIOException ()
	{
		this.errorHandler.handleIOException (this);
	}
	
	/**
	 * Ends receiver and sender: they are interrupted, then the tube is closed.
	 */
	void _Bond () throws InterruptedException
	{
		// Both threads are interrupted before the tube closes, so Tube.readPacket reports a read
		// that fails because of the close as an InterruptedException.
		this.receiver.interrupt ();
		this.sender.interrupt ();
		try
		{
			this.tube.close ();
		}
		catch (final IOException e)
		{
			if (this.logger.transport)
			{
				this.logger.transport (this, e);
			}
		}
		// Returns once the sender has left its loop.
		this.sender.join ();
	}
	
	public String toString ()
	{
		return "Bond #" + this.mf_iCount + " (" + this.tube + ")";
	}
}
