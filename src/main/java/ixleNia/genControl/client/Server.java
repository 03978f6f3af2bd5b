package ixleNia.genControl.client;

import ixleNia.genControl.Logger;
import ixleNia.genControl.client.server.ID;
import ixleNia.genControl.server.shell.protocol.Convert;
import ixleNia.genControl.server.shell.protocol.FilterClassLoader;
import ixleNia.genControl.server.shell.protocol.Tube;
import ixleNia.genControl.server.shell.protocol.Tube.ConfirmData;
import ixleNia.genControl.server.shell.protocol.Tube.Data;
import ixleNia.genControl.server.shell.protocol.Tube.InvokeData;
import ixleNia.genControl.server.shell.protocol.Tube.ResourceData;
import ixleNia.genControl.server.shell.protocol.Tube.RunExceptionData;
import ixleNia.genControl.server.shell.protocol.Tube.RunResultData;
import ixleNia.genControl.server.shell.protocol.Tube.SlotResultData;
import ixleNia.genControl.server.shell.protocol.Tube.WriteData;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import org.roblet.Roblet;

/**
 * A server reached by the client: one transport on it, carried by one connection at a time.
 * While a roblet runs, the client answers what the server asks: the bytes of classes and
 * resources from the roblet's class loader, and the roblet's writes, which go to the standard
 * output. It offers no objects for the server to call.
 */
public class Server
{
	private final Convert mf_rConvert;
	private final String mf_strName;
	final ID mf_rID;
	private final ArrayList mf_rClassLoaders = new ArrayList(); // number -> class loader the server may ask
	private final LinkedList mf_rSlotWaiters = new LinkedList(); // answers to slot requests, in their order
	private final HashMap mf_rRunWaiters = new HashMap(); // number -> answer to run request

	/**
	 * Number the server gave this transport; reconnect sends it again to find the same transport.
	 */
	private int m_iTransport;
	private Tube m_rTube; // null while disconnected
	private int m_iReceived; // records received from the server in all
	private int m_iCount; // number of the last run request

	Server(Logger rLogger, String sName, ID rID, Tube rTube) throws IOException
	{
		mf_rConvert = new Convert(new FilterClassLoader(rLogger));
		mf_strName = sName;
		mf_rID = rID;
		mf_rClassLoaders.add(Server.class.getClassLoader()); // number 0: the client's own
		// Writes 0 and keeps the number the server answers, which reconnect sends back later.
		rTube.writeTransport(0);
		m_iTransport = rTube.readTransport();
		bond(rTube);
	}

	/**
	 * Carries the transport on a new connection to the same run of the server.
	 */
	synchronized void reconnect(Tube rTube) throws IOException
	{
		// The server must echo the same number; otherwise it does not know the transport, and the
		// new tube is closed.
		rTube.writeTransport(m_iTransport);
		if (rTube.readTransport() != m_iTransport) {
			rTube.close();
			throw new IOException("Server does not know transport " + m_iTransport);
		}
		// Our count of received records goes out, then the server's count is read and dropped;
		// nothing is resent, see read.
		rTube.writeReceived(m_iReceived);
		rTube.readReceived(); // requests unanswered have failed with the old connection
		// Bonding comes last, so a failed exchange above leaves m_rTube as it was.
		bond(rTube);
	}

	private synchronized void bond(final Tube rTube)
	{
		m_rTube = rTube;
		// One reader thread per connection. It ends when the tube fails, and disconnected ignores
		// it once a newer tube has taken over.
		Thread rReader = new Thread("client-reader(" + mf_strName + ")") {
			public void run() {
				read(rTube);
			}
		};
		// Daemon, so a reader blocked on the socket never keeps the JVM alive.
		rReader.setDaemon(true);
		rReader.start();
	}

	synchronized boolean isConnected()
	{
		return m_rTube != null;
	}

	/**
	 * Asks the server for a slot.
	 */
	public Slot getSlot() throws ClientException
	{
		CompletableFuture rAnswer = new CompletableFuture();
		synchronized (this) {
			// Queued under the lock before the request is written. The reader takes answers from
			// the head, so each answer meets its waiter in request order.
			mf_rSlotWaiters.addLast(rAnswer);
			try {
				tube().writePacketSlot();
			}
			catch (IOException rE) {
				// Removed if the write fails, so the next slot answer does not go to this waiter.
				mf_rSlotWaiters.remove(rAnswer);
				throw new ClientException("Cannot ask " + this + " for a slot", rE);
			}
		}
		// Waits outside the lock, so the reader can complete the answer.
		return new Slot(((SlotResultData) await(rAnswer)).mf_iSlot);
	}

	/**
	 * Runs a roblet in a new slot.
	 * @return the roblet's result
	 */
	public Object run(Roblet rRoblet) throws ClientException
	{
		return getSlot().run(rRoblet);
	}

	/**
	 * A slot of the server.
	 */
	public class Slot
	{
		private final int mf_iSlot;

		Slot(int iSlot)
		{
			mf_iSlot = iSlot;
		}

		/**
		 * Runs a roblet in this slot; its classes are fetched from its class loader.
		 * @return the roblet's result
		 * @throws ClientException with the roblet's exception as cause, if it threw
		 */
		public Object run(Roblet rRoblet) throws ClientException
		{
			ClassLoader rClassLoader = rRoblet.getClass().getClassLoader();
			CompletableFuture rAnswer = new CompletableFuture();
			byte byteProtocol;
			synchronized (Server.this) {
				// A class loader's number is its index and stays fixed for the life of this
				// Server, since the list only grows; the server asks for classes by this number.
				int iClassLoader = mf_rClassLoaders.indexOf(rClassLoader);
				if (iClassLoader == -1) {
					iClassLoader = mf_rClassLoaders.size();
					mf_rClassLoaders.add(rClassLoader);
				}
				// Run requests are numbered from 1, and the answer carries the number back.
				int iCount = ++m_iCount;
				mf_rRunWaiters.put(Integer.valueOf(iCount), rAnswer);
				try {
					Tube rTube = tube();
					// The protocol comes from the tube that carries the request, read under the
					// lock, since the tube may change before the answer arrives.
					byteProtocol = rTube.mf_byteProtocol;
					rTube.writePacketRun(iCount, mf_iSlot, iClassLoader, Convert.object2bytes_marshalled(rRoblet, false));
				}
				catch (IOException rE) {
					mf_rRunWaiters.remove(Integer.valueOf(iCount));
					throw new ClientException("Cannot send roblet to " + Server.this, rE);
				}
			}
			Data rData = await(rAnswer);
			boolean bException = rData instanceof RunExceptionData;
			Object rObject;
			try {
				rObject = mf_rConvert.bytes2object_marshalled(bException ? ((RunExceptionData) rData).mf_abyteException
						: ((RunResultData) rData).mf_abyteResult, rClassLoader, byteProtocol >= 4);
			}
			catch (Exception rE) {
				throw new ClientException("Cannot read answer of " + Server.this, rE);
			}
			if (bException) {
				throw new ClientException("Roblet failed on " + Server.this, (Throwable) rObject);
			}
			return rObject;
		}
	}

	private Tube tube() throws IOException
	{
		// Callers hold the lock. m_rTube is null between a lost connection and a reconnect.
		if (m_rTube == null) throw new IOException("Not connected");
		return m_rTube;
	}

	private static Data await(CompletableFuture rAnswer) throws ClientException
	{
		try {
			// Fails with the cause given to completeExceptionally, which is the lost connection.
			return (Data) rAnswer.get();
		}
		catch (ExecutionException rE) {
			throw new ClientException("No answer", rE.getCause());
		}
		catch (InterruptedException rE) {
			throw new ClientException("Interrupted while waiting for the answer", rE);
		}
	}

	/**
	 * Reads what the server sends on one connection, until it fails.
	 */
	private void read(Tube rTube)
	{
		try {
			while (true) {
				Data rData = rTube.readPacket();
				if (rData instanceof ConfirmData) continue; // nothing is sent again, see reconnect
				int iReceived;
				boolean bRunAnswer = rData instanceof RunResultData || rData instanceof RunExceptionData;
				CompletableFuture rAnswer = null;
				synchronized (this) {
					// Every record but a confirm is counted and confirmed with its running number,
					// so the third record gets confirm 3.
					iReceived = ++m_iReceived;
					// Slot answers arrive in request order, so the oldest waiter gets this one;
					// null means its request has already failed.
					if (rData instanceof SlotResultData) rAnswer = (CompletableFuture) mf_rSlotWaiters.poll();
					if (bRunAnswer) rAnswer = (CompletableFuture) mf_rRunWaiters.remove(Integer.valueOf(rData.mf_iCount));
				}
				// Written outside the lock, so a slow write does not hold up getSlot and run.
				rTube.writeConfirm(iReceived);
				if (rAnswer != null) rAnswer.complete(rData);
				else if (rData instanceof SlotResultData || bRunAnswer) continue; // its request has failed
				else if (rData instanceof ResourceData) serveResource(rTube, (ResourceData) rData);
				else if (rData instanceof WriteData) {
					// Flushed before the result is sent, so the output is out when the server
					// learns the write is done.
					System.out.write(((WriteData) rData).mf_abyteBuffer);
					System.out.flush();
					rTube.writePacketWriteResult(rData.mf_iCount);
				}
				else if (rData instanceof InvokeData) {
					// Every call from the server is answered with an exception.
					Exception rE = new UnsupportedOperationException("The client offers no objects to call");
					rTube.writePacketInvokeException(rData.mf_iCount, Convert.exception2bytes_marshalled(rE, rTube.mf_byteProtocol >= 4));
				}
				else throw new IOException("Unexpected packet " + rData);
			}
		}
		catch (Exception rE) {
			// Any failure, including an unexpected packet, ends this connection and fails its
			// waiting requests.
			disconnected(rTube, rE);
		}
	}

	private void serveResource(Tube rTube, ResourceData rData) throws IOException
	{
		try {
			String sName = Convert.bytes2str(rData.mf_abyteName);
			ClassLoader rClassLoader;
			synchronized (this) {
				// A number out of range gives null and so an exception answer, never an index
				// failure.
				rClassLoader = rData.mf_iClassLoader >= 0 && rData.mf_iClassLoader < mf_rClassLoaders.size()
						? (ClassLoader) mf_rClassLoaders.get(rData.mf_iClassLoader) : null;
			}
			if (rClassLoader == null) throw new IOException("Unknown class loader ?" + rData.mf_iClassLoader);
			InputStream rIn = rClassLoader.getResourceAsStream(sName);
			// A missing resource becomes an exception answer; the connection stays up.
			if (rIn == null) throw new IOException("Resource not found: " + sName);
			byte[] abyteResource;
			try {
				abyteResource = rIn.readAllBytes();
			}
			finally {
				rIn.close();
			}
			rTube.writePacketResourceResult(rData.mf_iCount, abyteResource);
		}
		catch (IOException rE) {
			// Only an IOException from serving becomes an answer. A failure to write the answer
			// itself escapes to read and ends the connection.
			rTube.writePacketResourceException(rData.mf_iCount, Convert.exception2bytes_marshalled(rE, false));
		}
	}

	/**
	 * Ends the connection: the requests waiting for answers fail.
	 */
	private void disconnected(Tube rTube, Exception rCause)
	{
		ArrayList rAnswers = new ArrayList();
		synchronized (this) {
			if (m_rTube != rTube) return; // a newer connection took over
			m_rTube = null;
			// Once m_rTube is null, new requests fail in tube(), so no waiter is added after this
			// copy.
			rAnswers.addAll(mf_rSlotWaiters);
			rAnswers.addAll(mf_rRunWaiters.values());
			mf_rSlotWaiters.clear();
			mf_rRunWaiters.clear();
		}
		try {
			rTube.close();
		}
		catch (IOException rE) {
			// A close failure is attached to the cause and does not replace it.
			rCause.addSuppressed(rE);
		}
		for (Iterator i = rAnswers.iterator(); i.hasNext();) {
			((CompletableFuture) i.next()).completeExceptionally(new IOException("Connection to " + this + " lost", rCause));
		}
	}

	void close()
	{
		Tube rTube;
		synchronized (this) {
			rTube = m_rTube;
		}
		// Goes through disconnected, so the reader, failing later on the closed tube, finds a
		// different tube and returns.
		if (rTube != null) disconnected(rTube, new IOException("Closed"));
	}

	public String toString()
	{
		return mf_strName + " " + mf_rID;
	}
}
