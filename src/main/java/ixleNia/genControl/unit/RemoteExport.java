/*
 * Declares a server unit that makes Remote objects reachable over RMI and withdraws them again.
 */
package ixleNia.genControl.unit;

import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Server unit exporting objects over RMI.
 */
public interface RemoteExport
{
	void exportRemote(Remote remote) throws RemoteException;

	void unexportRemote(Remote remote) throws NoSuchObjectException;
}
