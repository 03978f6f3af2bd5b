package ixleNia.genControl.server.shell.protocol;

import ixleNia.genControl.Logger;
import ixleNia.genControl.client.server.ID;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

/**
 * Reads and writes the records of a connection, in both directions. A record is its kind, three
 * numbers and a byte array; each kind uses what it needs. Answers carry the number of the
 * request they answer, except the slot answer, which comes in the order of the slot requests.
 */
public class Tube
{
	/**
	 * These kind bytes are the wire format and must match the peer's. Each request kind is
	 * followed by its result and exception kinds.
	 */
	static final byte SLOT = 1;
	static final byte SLOT_RESULT = 2;
	static final byte RUN = 3;
	static final byte RUN_RESULT = 4;
	static final byte RUN_EXCEPTION = 5;
	static final byte RESOURCE = 6;
	static final byte RESOURCE_RESULT = 7;
	static final byte RESOURCE_EXCEPTION = 8;
	static final byte WRITE = 9;
	static final byte WRITE_RESULT = 10;
	static final byte WRITE_EXCEPTION = 11;
	static final byte INVOKE = 12;
	static final byte INVOKE_RESULT = 13;
	static final byte INVOKE_EXCEPTION = 14;
	static final byte CONFIRM = 15;
	
	/**
	 * The streams are the crypt's, which are the link's buffered socket streams.
	 */
	public Tube (final Logger logger, final byte protocol, final Crypt crypt)
	{
		this.logger = logger;
		this.mf_byteProtocol = protocol;
		this.crypt = crypt;
		this.in = crypt.in;
		this.out = crypt.out;
		
		if (this.logger.connect)
		{
			this.logger.memorize (this);
		}
	}
	
	private final Logger logger;
	private final Crypt crypt;
	private final DataInputStream in;
	private final DataOutputStream out;
	
	/**
	 * The protocol version chosen for this connection.
	 */
	public final byte mf_byteProtocol;
	
	// ========================================
	// before the transport
	// ========================================
	
	public void writeID (final ID id) throws IOException
	{
		// Serialized before the lock is taken, so the lock is held only while writing. On the wire
		// this is an int length followed by the bytes.
		final byte [] bytes = Convert.object2bytes_marshalled (id, false);
		// The same lock as writeRecord and writeInt, so handshake data and records never
		// interleave.
		synchronized (this)
		{
			this.out.writeInt (bytes.length);
			this.out.write (bytes);
			this.out.flush ();
		}
	}
	
	public ID readID () throws IOException
	{
		try
		{
			// Resolved with the loader of the ID class. A class the reader lacks ends the
			// handshake with an IOException.
			return (ID) Convert.bytes2object (readBytes (), ID.class.getClassLoader ());
		}
		catch (final ClassNotFoundException e)
		{
			throw new IOException ("No server ID", e);
		}
	}
	
	/**
	 * Demands a transport (0) or names the one to reconnect to; the acceptor answers with the
	 * transport's number, or -1 if it does not know the one named.
	 */
	public void writeTransport (final int transport) throws IOException
	{
		// Goes through writeInt, which flushes, because the peer waits for this number before it
		// answers.
		writeInt (transport);
	}
	
	public int readTransport () throws IOException
	{
		return this.in.readInt ();
	}
	
	/**
	 * On reconnect, tells how many records were received from the peer in all.
	 */
	public void writeReceived (final int received) throws IOException
	{
		writeInt (received);
	}
	
	public int readReceived () throws IOException
	{
		return this.in.readInt ();
	}
	
	/**
	 * Synchronized with writeRecord, and flushed at once because each handshake step waits for the
	 * peer.
	 */
	private synchronized void writeInt (final int value) throws IOException
	{
		this.out.writeInt (value);
		this.out.flush ();
	}
	
	// ========================================
	// packets
	// ========================================
	
	public void writePacketSlot () throws IOException { writeRecord (SLOT, 0, 0, 0, null); }
	/**
	 * The numbers fill the record's fields a, b and c in the order given; unused fields are 0 and
	 * a missing array is null.
	 */
	public void writePacketSlotResult (final int slot) throws IOException { writeRecord (SLOT_RESULT, slot, 0, 0, null); }
	public void writePacketRun (final int count, final int slot, final int classLoader, final byte [] roblet) throws IOException { writeRecord (RUN, count, slot, classLoader, roblet); }
	public void writePacketResource (final int count, final int classLoader, final byte [] name) throws IOException { writeRecord (RESOURCE, count, classLoader, 0, name); }
	public void writePacketResourceResult (final int count, final byte [] resource) throws IOException { writeRecord (RESOURCE_RESULT, count, 0, 0, resource); }
	public void writePacketResourceException (final int count, final byte [] exception) throws IOException { writeRecord (RESOURCE_EXCEPTION, count, 0, 0, exception); }
	public void writePacketWrite (final int count, final int slot, final byte [] buffer) throws IOException { writeRecord (WRITE, count, slot, 0, buffer); }
	public void writePacketWriteResult (final int count) throws IOException { writeRecord (WRITE_RESULT, count, 0, 0, null); }
	public void writePacketWriteException (final int count, final byte [] exception) throws IOException { writeRecord (WRITE_EXCEPTION, count, 0, 0, exception); }
	public void writePacketInvoke (final int count, final int slot, final int engine, final byte [] invoke) throws IOException { writeRecord (INVOKE, count, slot, engine, invoke); }
	public void writePacketInvokeException (final int count, final byte [] exception) throws IOException { writeRecord (INVOKE_EXCEPTION, count, 0, 0, exception); }
	public void writeConfirm (final int received) throws IOException { writeRecord (CONFIRM, received, 0, 0, null); }
	
	/**
	 * Layout: the kind byte, three big-endian ints, an int length (-1 for null), then the bytes. A
	 * SLOT record is 17 bytes and a WRITE of 10 bytes is 27. Synchronized so that concurrent
	 * writers never mix records, and flushed so each record goes out at once.
	 */
	synchronized void writeRecord (final byte kind, final int a, final int b, final int c, final byte [] bytes) throws IOException
	{
		this.out.writeByte (kind);
		this.out.writeInt (a);
		this.out.writeInt (b);
		this.out.writeInt (c);
		// -1 marks null, so a null array and an empty one stay distinct.
		this.out.writeInt (bytes == null ? -1 : bytes.length);
		if (bytes != null)
		{
			this.out.write (bytes);
		}
		this.out.flush ();
	}
	
	private byte [] readBytes () throws IOException
	{
		// Any negative length reads as null; a non-negative one allocates that many bytes before
		// reading.
		final int length = this.in.readInt ();
		if (length < 0)
		{
			return null;
		}
		final byte [] bytes = new byte [length];
		this.in.readFully (bytes);
		return bytes;
	}
	
	/**
	 * Reads the next record.
	 * @throws InterruptedException the reading thread was interrupted and its reading failed, as
	 *         when a bond is ended on purpose
	 */
	public Data readPacket () throws IOException, InterruptedException
	{
		final byte kind;
		final int a, b, c;
		final byte [] bytes;
		try
		{
			kind = this.in.readByte ();
			a = this.in.readInt ();
			b = this.in.readInt ();
			c = this.in.readInt ();
			bytes = readBytes ();
		}
		catch (final IOException e)
		{
			// Thread.interrupted clears the flag. A read that fails on an interrupted thread
			// becomes an InterruptedException; any other failure stays an IOException.
			if (Thread.interrupted ())
			{
				throw new InterruptedException ("Reading ended: " + e);
			}
			throw e;
		}
		// Every kind has the same layout, so the whole record is read before its kind is checked,
		// and an unknown kind leaves the stream in step.
		switch (kind)
		{
			case SLOT: return new SlotData ();
			case SLOT_RESULT: return new SlotResultData (a);
			case RUN:
				// The host and port of a RUN come from the socket, not from the record.
				// getHostString does no reverse name lookup, and the cast expects an IP socket
				// address.
				final InetSocketAddress address = (InetSocketAddress) getSocketAddress ();
				return new RunData (a, b, c, bytes, address.getHostString (), address.getPort ());
			case RUN_RESULT: return new RunResultData (a, bytes);
			case RUN_EXCEPTION: return new RunExceptionData (a, bytes);
			case RESOURCE: return new ResourceData (a, b, bytes);
			case RESOURCE_RESULT: return new ResourceResultData (a, bytes);
			case RESOURCE_EXCEPTION: return new ResourceExceptionData (a, bytes);
			case WRITE: return new WriteData (a, b, bytes);
			case WRITE_RESULT: return new WriteResultData (a);
			case WRITE_EXCEPTION: return new WriteExceptionData (a, bytes);
			case INVOKE: return new InvokeData (a, b, c, bytes);
			case INVOKE_RESULT: return new InvokeResultData (a, bytes);
			case INVOKE_EXCEPTION: return new InvokeExceptionData (a, bytes);
			case CONFIRM: return new ConfirmData (a);
			default: throw new IOException ("Unknown record " + kind);
		}
	}
	
	public SocketAddress getSocketAddress ()
	{
		return this.crypt.link.getSocketAddress ();
	}
	
	public void close () throws IOException
	{
		// Closing the socket closes both streams and makes a blocked read fail.
		this.crypt.link.close ();
	}
	
	public String toString ()
	{
		return "Tube (" + getSocketAddress () + ", protocol " + this.mf_byteProtocol + ")";
	}
	
	// ========================================
	// records read
	// ========================================
	
	public static class Data
	{
		Data (final int count) { this.mf_iCount = count; }
		/** The number of the request, or of the request answered. */
		public final int mf_iCount;
		public String toString () { return getClass ().getSimpleName () + " #" + this.mf_iCount; }
	}
	
	public static class ExceptionData extends Data
	{
		ExceptionData (final int count, final byte [] exception) { super (count); this.mf_abyteException = exception; }
		public final byte [] mf_abyteException;
	}
	
	public static class ResultData extends Data
	{
		ResultData (final int count, final byte [] result) { super (count); this.mf_abyteResult = result; }
		public final byte [] mf_abyteResult;
	}
	
	public static class ConfirmData extends Data
	{
		/**
		 * A confirmation answers no request, so its number is 0.
		 */
		ConfirmData (final int confirm) { super (0); this.mf_iConfirm = confirm; }
		/** How many records the peer has received in all. */
		public final int mf_iConfirm;
	}
	
	public static class SlotData extends Data
	{
		/**
		 * Slot requests and their answers carry no number (0); answers are matched by the order of
		 * the requests.
		 */
		SlotData () { super (0); }
	}
	
	public static class SlotResultData extends Data
	{
		SlotResultData (final int slot) { super (0); this.mf_iSlot = slot; }
		public final int mf_iSlot;
	}
	
	public static class RunData extends Data
	{
		RunData (final int count, final int slot, final int classLoader, final byte [] roblet, final String hostname, final int port)
		{
			super (count);
			this.mf_iSlot = slot;
			this.mf_iClassLoader = classLoader;
			this.mf_abyteRoblet = roblet;
			this.mf_strHostname = hostname;
			this.mf_iPort = port;
		}
		public final int mf_iSlot;
		public final int mf_iClassLoader;
		public final byte [] mf_abyteRoblet;
		/** The peer's address, taken from the connection. */
		public final String mf_strHostname;
		public final int mf_iPort;
	}
	
	public static class RunResultData extends ResultData
	{
		RunResultData (final int count, final byte [] result) { super (count, result); }
	}
	
	public static class RunExceptionData extends ExceptionData
	{
		RunExceptionData (final int count, final byte [] exception) { super (count, exception); }
	}
	
	public static class ResourceData extends Data
	{
		ResourceData (final int count, final int classLoader, final byte [] name) { super (count); this.mf_iClassLoader = classLoader; this.mf_abyteName = name; }
		public final int mf_iClassLoader;
		public final byte [] mf_abyteName;
	}
	
	public static class ResourceResultData extends Data
	{
		/**
		 * Holds the resource's raw bytes, since ResourceThread sends them unserialized.
		 */
		ResourceResultData (final int count, final byte [] resource) { super (count); this.mf_abyteResource = resource; }
		public final byte [] mf_abyteResource;
	}
	
	public static class ResourceExceptionData extends ExceptionData
	{
		ResourceExceptionData (final int count, final byte [] exception) { super (count, exception); }
	}
	
	public static class WriteData extends Data
	{
		WriteData (final int count, final int slot, final byte [] buffer) { super (count); this.mf_iSlot = slot; this.mf_abyteBuffer = buffer; }
		public final int mf_iSlot;
		public final byte [] mf_abyteBuffer;
	}
	
	public static class WriteResultData extends Data
	{
		WriteResultData (final int count) { super (count); }
	}
	
	public static class WriteExceptionData extends ExceptionData
	{
		WriteExceptionData (final int count, final byte [] exception) { super (count, exception); }
	}
	
	public static class InvokeData extends Data
	{
		/**
		 * The bytes are the serialized Invoke that InvokeThread decodes with class loader 0.
		 */
		InvokeData (final int count, final int slot, final int engine, final byte [] invoke) { super (count); this.mf_iSlot = slot; this.mf_iEngine = engine; this.mf_abyteInvoke = invoke; }
		public final int mf_iSlot;
		/** The number of the object called in that slot. */
		public final int mf_iEngine;
		public final byte [] mf_abyteInvoke;
	}
	
	public static class InvokeResultData extends ResultData
	{
		InvokeResultData (final int count, final byte [] result) { super (count, result); }
	}
	
	public static class InvokeExceptionData extends ExceptionData
	{
		InvokeExceptionData (final int count, final byte [] exception) { super (count, exception); }
	}
}
