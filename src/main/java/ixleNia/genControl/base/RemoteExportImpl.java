package ixleNia.genControl.base;

import ixleNia.genControl.unit.RemoteExport;

import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

/**
 * Exportiert Objekte über RMI; der Stub ist die statische Klasse "..._Stub" des Objekts.
 */
public class RemoteExportImpl
	implements RemoteExport
{
	public void exportRemote(Remote rRemote) throws RemoteException // RemoteExport
	{
		// Exports on an anonymous port; exporting an object that is already exported throws.
		UnicastRemoteObject.exportObject(rRemote);
	}

	public void unexportRemote(Remote rRemote) throws NoSuchObjectException // RemoteExport
	{
		// true forces the unexport even while calls on the object are still running.
		UnicastRemoteObject.unexportObject(rRemote, true);
	}
}
