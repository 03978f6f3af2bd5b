package ixleNia.genControl.unit;

import java.io.IOException;
import java.rmi.Remote;

/**
 * Server unit publishing an exported object in the Jini lookup services.
 */
public interface JiniPublisher
{
	/**
	 * The object is expected to be exported already.
	 */
	void publish(Remote remote) throws IOException;
}
