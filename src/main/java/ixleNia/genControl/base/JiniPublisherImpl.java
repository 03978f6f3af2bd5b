package ixleNia.genControl.base;

import ixleNia.genControl.Logger;
import ixleNia.genControl.client.util.jini.DiscoveryHandler;
import ixleNia.genControl.client.util.jini.Log;
import ixleNia.genControl.unit.JiniPublisher;

import java.io.IOException;
import java.rmi.Remote;
import java.rmi.server.RemoteObject;

/**
 * Registriert den Stub eines exportierten Objekts in allen erreichbaren Lookup-Diensten und hält
 * ihn dort registriert.
 */
public class JiniPublisherImpl
	implements JiniPublisher
		     , Log
{
	private final Logger mf_rLogger;

	public JiniPublisherImpl(Logger rLogger)
	{
		mf_rLogger = rLogger;
	}

	public void publish(Remote rRemote) throws IOException // JiniPublisher
	{
		// The handler is not kept. Only the stub is handed over, and this object is its log, so
		// its messages go to the shell log.
		new DiscoveryHandler(
			  Thread.currentThread().getThreadGroup()
			, Thread.NORM_PRIORITY
			, this // Log
			, RemoteObject.toStub(rRemote) // service object
			, null // nothing to look for
			, null // no occupants
			, null // no service name
			, null // no deletion listener
		) ;
	}

	public void out(Object rObject) // Log
	{
		// Messages reach the logger only while the shell flag is set.
		if (mf_rLogger.shell) mf_rLogger.shell(this, String.valueOf(rObject));
	}

	public void out(String sMessage) // Log
	{
		if (mf_rLogger.shell) mf_rLogger.shell(this, sMessage);
	}
}
