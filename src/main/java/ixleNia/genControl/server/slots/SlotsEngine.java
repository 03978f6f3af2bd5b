/*
 * Serves the Slots remote interface by exporting itself through the module collection's
 * RemoteExport unit. It passes slot allocation, roblet runs and invocations on to a SlotList. Run
 * and invoke calls are logged on entry and again in a finally block, so the closing entry appears
 * even when the call throws. _SlotsEngine unexports the object.
 */
package ixleNia.genControl.server.slots;

import ixleNia.genControl.Logger;
import ixleNia.genControl.ModuleCollection;
import ixleNia.genControl.client.server.ExecutionException;
import ixleNia.genControl.client.server.Invoke;
import ixleNia.genControl.client.server.OwnerException;
import ixleNia.genControl.client.server.Slots;
import ixleNia.genControl.modules.Use;
import ixleNia.genControl.server.shell.protocol.Transport;
import ixleNia.genControl.unit.RemoteExport;

import java.io.InputStream;
import java.io.OutputStream;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.rmi.server.RemoteServer;

import org.roblet.Roblet;

/** Serves remote Slots objects.
*/
public class SlotsEngine extends RemoteServer implements Slots {

	// final, immutable, set at instance creation time

	private final Logger logger;

	private final RemoteExport remoteExport;

	private final SlotList  slotList;

	public SlotsEngine(Logger logger, Use serveUse, ThreadGroup serveThreadGroup, 
			ModuleCollection moduleCollection) throws RemoteException, SlotsException {

		this.logger = logger;

		// Export depends on this unit; without it, construction fails with SlotsException before
		// any SlotList is built.
		this.remoteExport = (RemoteExport) moduleCollection.getUnit(RemoteExport.class);

		if (this.remoteExport == null)
			throw new SlotsException("Unit RemoteExport not found");
		
		this.slotList = new SlotList(this.logger, serveThreadGroup, serveUse, moduleCollection);

		// Exported last, so remote calls can arrive only after slotList is assigned.
		this.remoteExport.exportRemote(this);

	}

	void _SlotsEngine() {

		try {
			// Unexporting an object that is not exported throws NoSuchObjectException, which is
			// printed and otherwise ignored.
			this.remoteExport.unexportRemote(this);
		}
		catch(NoSuchObjectException ex) {
			ex.printStackTrace();
		}

	}

	// implements Slots

	public int getSlot() {

		return this.slotList.getSlot();

	}

	public Object run(int slot, Roblet roblet)
	throws ExecutionException, OwnerException {

		// The short form runs with no streams, a null transport and hostname, port 0 and useSerial
		// false.
		return this.run(new RobletDescription(slot, roblet), null, null, null, null, 0, false);

	}

	public Object run(RobletDescription roblet, InputStream sin, OutputStream sout, Transport transport, 
            			String hostname, int port, boolean useSerial)
    throws ExecutionException, OwnerException {
	
		if (this.logger.slots)
			this.logger.slots(this, "run (" + roblet + ")  BEGIN");

		try {

			return this.slotList.run(roblet, sin, sout, transport, hostname, port, useSerial);

		}
		finally {
		
		if (this.logger.slots)
			this.logger.slots(this, "run (" + roblet + ")  FINALLY");

		}

	}

	public Object invoke(int slot, int ms, Invoke invoke)
	throws Exception {

		if (this.logger.slots)
			this.logger.slots(this, "ENTER invoke #" + slot + "@" + ms + " " + invoke);
		
		try {
			
			// The ms value goes to SlotList unchanged, and any exception from the invocation
			// passes to the caller.
			return slotList.invoke(slot, ms, invoke);
			
		}
		finally {
			if (this.logger.slots)
				this.logger.slots(this, "LEAVE invoke #" + slot + "@" + ms + " " + invoke);
		}
		
	}

	// auxilliary methods

	public Roblet getRoblet(Use use) {

		return this.slotList.getRoblet(use);

	}

}
