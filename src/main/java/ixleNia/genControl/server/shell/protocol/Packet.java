package ixleNia.genControl.server.shell.protocol;

import java.io.IOException;

/**
 * Something queued to be sent to the peer.
 */
abstract class Packet
{
	abstract void send (Tube tube) throws IOException;
	
	/**
	 * @return true if this is the request of that class and number, waiting for its answer
	 */
	boolean isLike (final Class clazz, final int count)
	{
		// Only requests that wait for an answer override this; other packets never match.
		return false;
	}
}
