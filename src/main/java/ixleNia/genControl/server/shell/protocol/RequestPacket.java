package ixleNia.genControl.server.shell.protocol;

import ixleNia.genControl.Logger;

/**
 * A request to the peer whose caller waits for the answer.
 */
abstract class RequestPacket extends Packet
{
	RequestPacket (final Logger logger, final int count)
	{
		this.logger = logger;
		this.mf_iCount = count;
	}
	
	final Logger logger;
	final int mf_iCount;
	
	private boolean answered;
	private Object result;
	private Exception exception;
	
	synchronized void setResult (final Object result)
	{
		if (this.logger.transport)
		{
			this.logger.transport (this, "Set result for " + this);
		}
		this.result = result;
		// The answered flag, not a null result, marks the answer, so null is a valid result.
		this.answered = true;
		notifyAll ();
	}
	
	synchronized void setException (final Exception exception)
	{
		if (this.logger.transport)
		{
			this.logger.transport (this, "Set exception for " + this + " to " + exception);
		}
		this.exception = exception;
		this.answered = true;
		notifyAll ();
	}
	
	/**
	 * Waits for the answer.
	 * @return the result
	 * @throws Exception the exception answered
	 */
	synchronized Object waitForResult () throws Exception
	{
		// The loop guards against wakeups that come before the answer is set.
		while (!this.answered)
		{
			wait ();
		}
		// An exception wins over a result if both were set.
		if (this.exception != null)
		{
			throw this.exception;
		}
		return this.result;
	}
	
	boolean isLike (final Class clazz, final int count)
	{
		// The class must match exactly; a subclass with the same number does not.
		return getClass () == clazz && this.mf_iCount == count;
	}
	
	public String toString ()
	{
		return getClass ().getSimpleName () + " #" + this.mf_iCount + (this.answered ? ": answered" : ": unanswered");
	}
}
