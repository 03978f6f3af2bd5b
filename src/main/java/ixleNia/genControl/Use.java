package ixleNia.genControl;

/**
 * Guards calls: each call is put between {@link #raise()} and {@link #lower()}; after
 * {@link #halt()} no call gets through any more.
 */
public class Use
{
	/**
	 * Calls begun and not yet ended; halt waits for this to reach 0.
	 */
	private int m_iRaised;
	private boolean m_bHalted;

	/**
	 * Begins a call.
	 * @throws IllegalStateException if halted
	 */
	public synchronized void raise()
	{
		// Once halted, no call can begin, so the count cannot grow while halt waits.
		if (m_bHalted) throw new IllegalStateException("Use has been halted");
		m_iRaised++;
	}

	/**
	 * Ends a call.
	 */
	public synchronized void lower()
	{
		m_iRaised--;
		// Only the end of the last running call wakes halt.
		if (m_iRaised == 0) notifyAll();
	}

	/**
	 * Lets no further call begin and waits for the running ones to end.
	 */
	public synchronized void halt() throws InterruptedException
	{
		m_bHalted = true;
		while (m_iRaised > 0) wait();
	}
}
