package ixleNia.genControl.server.shell.protocol;

import ixleNia.genControl.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketAddress;

/**
 * Lowest layer of a connection: the socket's streams and the choice of the protocol version.
 */
public class Link
{
	public Link (final Logger logger, final Socket socket) throws IOException
	{
		this.logger = logger;
		this.socket = socket;
		// Both streams are buffered, so every write method flushes; nothing reaches the peer
		// before that.
		this.in = new DataInputStream (new BufferedInputStream (socket.getInputStream ()));
		this.out = new DataOutputStream (new BufferedOutputStream (socket.getOutputStream ()));
		
		if (this.logger.connect)
		{
			this.logger.memorize (this);
		}
	}
	
	private final Logger logger;
	private final Socket socket;
	final DataInputStream in;
	final DataOutputStream out;
	
	/**
	 * Offers the protocol versions, newest first.
	 */
	public void writeProtocols (final byte [] protocols) throws IOException
	{
		// Only the low 8 bits of the count are written, and they are read back unsigned. At most
		// 255 versions fit; 256 would be read as 0.
		this.out.writeByte (protocols.length);
		this.out.write (protocols);
		this.out.flush ();
	}
	
	public byte [] readProtocols () throws IOException
	{
		// A count of 0 gives an empty array.
		final byte [] protocols = new byte [this.in.readUnsignedByte ()];
		this.in.readFully (protocols);
		return protocols;
	}
	
	/**
	 * Answers the offer with the version chosen.
	 */
	public void writeProtocol (final byte protocol) throws IOException
	{
		this.out.writeByte (protocol);
		this.out.flush ();
	}
	
	public byte readProtocol () throws IOException
	{
		// Read as a signed byte, matching the byte written by writeProtocol.
		return this.in.readByte ();
	}
	
	SocketAddress getSocketAddress ()
	{
		return this.socket.getRemoteSocketAddress ();
	}
	
	void close () throws IOException
	{
		this.socket.close ();
	}
	
	public String toString ()
	{
		// getRemoteSocketAddress gives null for an unconnected socket, which shows as "Link
		// (null)".
		return "Link (" + getSocketAddress () + ")";
	}
}
