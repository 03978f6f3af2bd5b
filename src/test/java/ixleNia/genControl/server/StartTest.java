/*
 * Starts a server on a free loopback port and checks the opening handshake. The server offers
 * protocols 3, 2, 1, sends an ID, gives a positive transport number when asked with 0, and answers
 * -1 to an unknown transport. startServer and connect are also used by other tests to reach a real
 * server.
 */
package ixleNia.genControl.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ixleNia.genControl.Logger;
import ixleNia.genControl.Start;
import ixleNia.genControl.server.shell.protocol.Crypt;
import ixleNia.genControl.server.shell.protocol.Link;
import ixleNia.genControl.server.shell.protocol.Tube;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;

public class StartTest {

	public static int startServer() throws Exception {
		int port;
		// Port 0 lets the system pick a free port, which is released at once so that Start.main
		// can bind it.
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = free.getLocalPort();
		}
		Start.main(new String[] { String.valueOf(port) });
		return port;
	}

	public static Socket connect(int port) throws Exception {
		// The server may not listen yet, so connecting is retried every 50 ms; after 101 attempts,
		// about 5 seconds, the last ConnectException is thrown.
		for (int i = 0;; i++) {
			try {
				return new Socket(InetAddress.getLoopbackAddress(), port);
			} catch (java.net.ConnectException e) {
				if (i == 100) throw e;
				Thread.sleep(50);
			}
		}
	}

	@Test
	void answersWithProtocolsAndIDAndRefusesUnknownTransport() throws Exception {
		int port = startServer();
		Logger logger = new Logger();
		try (Socket socket = connect(port)) {
			Link link = new Link(logger, socket);
			assertArrayEquals(new byte[] { 3, 2, 1 }, link.readProtocols());
			link.writeProtocol((byte) 3);
			Tube tube = new Tube(logger, (byte) 3, new Crypt(logger, link));
			assertNotNull(tube.readID());
			tube.writeTransport(0);
			assertTrue(tube.readTransport() > 0);
		}
		try (Socket socket = connect(port)) {
			Link link = new Link(logger, socket);
			link.readProtocols();
			link.writeProtocol((byte) 3);
			Tube tube = new Tube(logger, (byte) 3, new Crypt(logger, link));
			tube.readID();
			// An unknown transport number is expected to be refused with -1.
			tube.writeTransport(4711);
			assertEquals(-1, tube.readTransport());
		}
	}
}
