/*
 * Drives a running server over its wire protocol with the Link, Crypt and Tube classes acting as
 * the peer. open performs the handshake in a fixed order: read the offered protocols, choose 3,
 * read the ID, then send a transport number, with 0 for a new transport. next reads packets,
 * answers class requests from the test's own classpath and skips confirmations, so tests see only
 * answers. The tests check that counts are echoed on invoke and write answers and that unknown
 * remotes and slots get error packets. They also check that a resumed transport resends what the
 * earlier connection did not confirm.
 */
package ixleNia.genControl.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ixleNia.genControl.Logger;
import ixleNia.genControl.client.server.Invoke;
import ixleNia.genControl.server.shell.protocol.Convert;
import ixleNia.genControl.server.shell.protocol.Crypt;
import ixleNia.genControl.server.shell.protocol.Link;
import ixleNia.genControl.server.shell.protocol.Tube;
import ixleNia.genControl.server.shell.protocol.Tube.ConfirmData;
import ixleNia.genControl.server.shell.protocol.Tube.Data;
import ixleNia.genControl.server.shell.protocol.Tube.InvokeExceptionData;
import ixleNia.genControl.server.shell.protocol.Tube.InvokeResultData;
import ixleNia.genControl.server.shell.protocol.Tube.ResourceData;
import ixleNia.genControl.server.shell.protocol.Tube.RunResultData;
import ixleNia.genControl.server.shell.protocol.Tube.SlotResultData;
import ixleNia.genControl.server.shell.protocol.Tube.WriteExceptionData;
import ixleNia.genControl.server.shell.protocol.Tube.WriteResultData;
import ixleNia.genControl.unit.Remotes;
import ixleNia.genControl.unit.Streams;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.roblet.Roblet;
import org.roblet.Robot;

/** The server against a peer written with the tube itself. */
class ProtocolTest {

	static final Logger logger = new Logger();
	static int port;

	@BeforeAll
	static void start() throws Exception {
		// One server serves all tests of this class; each test opens its own connection.
		port = StartTest.startServer();
	}

	static Tube open(int transport) throws Exception {
		Link link = new Link(logger, StartTest.connect(port));
		link.readProtocols();
		// Protocol 3 is both chosen on the Link and given to the Tube, so both sides speak the
		// same version.
		link.writeProtocol((byte) 3);
		Tube tube = new Tube(logger, (byte) 3, new Crypt(logger, link));
		tube.readID();
		// 0 asks for a new transport; passing a number from readTransport resumes that transport,
		// as the reconnect test does.
		tube.writeTransport(transport);
		return tube;
	}

	/** The next record but confirmations; requests for classes are served from this side. */
	static Data next(Tube tube) throws Exception {
		while (true) {
			Data data = tube.readPacket();
			if (data instanceof ResourceData) {
				ResourceData request = (ResourceData) data;
				// The server asks for class bytes by resource name; the answer carries the
				// request's count, so the server can match it to the request.
				try (InputStream in = ProtocolTest.class.getClassLoader().getResourceAsStream(Convert.bytes2str(request.mf_abyteName))) {
					tube.writePacketResourceResult(request.mf_iCount, in.readAllBytes());
				}
			} else if (!(data instanceof ConfirmData)) {
				return data;
			}
		}
	}

	static Object object(byte[] bytes) throws Exception {
		return Convert.bytes2object(bytes, ProtocolTest.class.getClassLoader());
	}

	/** Offers a StringBuilder to the peer; the slot lives until the peer writes a byte. */
	public static class RemoteRoblet implements Roblet, Serializable {
		public Object execute(Robot robot) {
			// The read runs on its own thread, so execute returns while the stream stays open; it
			// ends once the peer writes a byte, as the write test does with packet 1.
			InputStream in = ((Streams) robot.getUnit(Streams.class)).getInputStream();
			new Thread(() -> {
				try {
					in.read();
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			}).start();
			return ((Remotes) robot.getUnit(Remotes.class)).addRemote(new StringBuilder("abc"));
		}
	}

	@Test
	void writesAndInvokesFromThePeerAreAnswered() throws Exception {
		Tube tube = open(0);
		tube.readTransport();
		tube.writePacketSlot();
		int slot = ((SlotResultData) next(tube)).mf_iSlot;
		// Count 1, the new slot, and the marshalled roblet; the result deserializes to the number
		// of the offered remote.
		tube.writePacketRun(1, slot, 0, Convert.object2bytes_marshalled(new RemoteRoblet(), false));
		int remote = (Integer) object(((RunResultData) next(tube)).mf_abyteResult);

		tube.writePacketInvoke(1, slot, remote, Convert.object2bytes_marshalled(new Invoke("length", new Class[0], new Object[0]), false));
		InvokeResultData result = (InvokeResultData) next(tube);
		assertEquals(1, result.mf_iCount);
		assertEquals(3, object(result.mf_abyteResult));
		// remote + 1 is not registered, so the server answers with an exception packet that
		// carries the same count, 2.
		tube.writePacketInvoke(2, slot, remote + 1, Convert.object2bytes_marshalled(new Invoke("length", new Class[0], new Object[0]), false));
		InvokeExceptionData failed = (InvokeExceptionData) next(tube);
		assertEquals(2, failed.mf_iCount);
		assertTrue(object(failed.mf_abyteException).toString().contains("No remote #" + (remote + 1)));

		tube.writePacketWrite(1, slot, new byte[] { 1 });
		assertEquals(1, ((WriteResultData) next(tube)).mf_iCount);
		// slot + 1000 has no input stream to write to, so the server answers with an exception
		// containing "No input stream".
		tube.writePacketWrite(2, slot + 1000, new byte[] { 1 });
		WriteExceptionData writeFailed = (WriteExceptionData) next(tube);
		assertEquals(2, writeFailed.mf_iCount);
		assertTrue(Convert.bytes2exception(writeFailed.mf_abyteException).getMessage().contains("No input stream"));
		tube.close();
	}

	@Test
	void reconnectResendsWhatWasNotConfirmed() throws Exception {
		Tube tube = open(0);
		int transport = tube.readTransport();
		tube.writePacketSlot();
		int slot = ((SlotResultData) next(tube)).mf_iSlot;
		tube.close();

		Tube again = open(transport);
		assertEquals(transport, again.readTransport());
		// Reports that nothing from the server arrived on the old connection; the server is
		// expected to answer 1 and then resend the slot result.
		again.writeReceived(0);
		assertEquals(1, again.readReceived());
		assertEquals(slot, ((SlotResultData) next(again)).mf_iSlot);
		again.close();
	}
}
