package ixleNia.genControl.client.server;

import java.rmi.Remote;
import java.rmi.RemoteException;

import org.roblet.Roblet;

/**
 * The slots of a server, reached over RMI.
 */
public interface Slots
	extends Remote
{
	/**
	 * @return the number of a new slot
	 */
	int getSlot() throws ServerException, RemoteException;

	/**
	 * Runs a roblet in a slot.
	 * @return the roblet's result
	 */
	Object run(int slot, Roblet roblet)
		throws ExecutionException, OwnerException, ServerException, RemoteException;
}
