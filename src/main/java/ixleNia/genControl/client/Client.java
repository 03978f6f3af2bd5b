package ixleNia.genControl.client;

import ixleNia.genControl.Logger;
import ixleNia.genControl.ServerID;
import ixleNia.genControl.client.server.ID;
import ixleNia.genControl.server.shell.protocol.Crypt;
import ixleNia.genControl.server.shell.protocol.Link;
import ixleNia.genControl.server.shell.protocol.Tube;

import java.io.IOException;
import java.net.Socket;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Connects to servers by name and keeps the connections.
 */
public class Client
{
	private final Logger mf_rLogger = new Logger(); // for the protocol layers; no flag is set
	private final HashMap mf_rServers = new HashMap(); // name -> Server

	/**
	 * Gives the server of a name. While the connection holds, or after a reconnect to the same
	 * run of the server (same {@link ID}), this is the same Server; after the server was
	 * restarted it is a new one.
	 *
	 * @param sName name/address[:port]; the port defaults to the server's default port
	 */
	public synchronized Server getServer(String sName) throws ClientException
	{
		Server rServer = (Server) mf_rServers.get(sName);
		// A disconnected server stays in the map, so a reconnect to the same run can keep it.
		if (rServer != null && rServer.isConnected()) return rServer;

		String sHost = sName;
		int iPort = ServerID.mfs_iDefaultPort;
		// The last colon splits off the port, so "host:2002" gives port 2002; a name without a
		// colon uses the default port.
		int iColon = sName.lastIndexOf(':');
		if (iColon != -1) {
			try {
				iPort = Integer.parseInt(sName.substring(iColon + 1));
			}
			catch (NumberFormatException rE) {
				throw new ClientException("Invalid port in '" + sName + "'", rE);
			}
			sHost = sName.substring(0, iColon);
		}

		Socket rSocket = null;
		try {
			rSocket = new Socket(sHost, iPort);
			Link rLink = new Link(mf_rLogger, rSocket);
			// The first protocol offered is taken and written back; the Tube then works with it.
			byte byteProtocol = rLink.readProtocols()[0]; // the newest offered
			rLink.writeProtocol(byteProtocol);
			Tube rTube = new Tube(mf_rLogger, byteProtocol, new Crypt(mf_rLogger, rLink));
			ID rID = rTube.readID();
			// Otherwise the server was restarted or was never known, and a new Server replaces any
			// old one in the map.
			if (rServer != null && rServer.mf_rID.equals(rID)) { // same run of the server
				rServer.reconnect(rTube);
			}
			else {
				rServer = new Server(mf_rLogger, sName, rID, rTube);
				mf_rServers.put(sName, rServer);
			}
			return rServer;
		}
		catch (IOException rE) {
			// A failure while closing is kept as suppressed on the first exception rather than
			// replacing it.
			if (rSocket != null) {
				try {
					rSocket.close();
				}
				catch (IOException rE2) {
					rE.addSuppressed(rE2);
				}
			}
			throw new ClientException("Cannot connect to '" + sName + "'", rE);
		}
	}

	/**
	 * Closes every connection.
	 */
	public synchronized void close()
	{
		// Each server fails its waiting requests. The map is then emptied, so the next getServer
		// connects anew.
		for (Iterator i = mf_rServers.values().iterator(); i.hasNext();) {
			((Server) i.next()).close();
		}
		mf_rServers.clear();
	}
}
