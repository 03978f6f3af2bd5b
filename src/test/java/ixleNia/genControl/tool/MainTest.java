/*
 * Runs the command-line Main and the Client against one real server started for the class. main
 * runs Main on a thread with standard output captured and stops it once the wanted text shows or
 * after about ten seconds, since some commands keep polling. The roblet tests go through a Client.
 * They show that a roblet's class is loaded from the client through a TransportClassLoader, that
 * roblet output reaches the client's standard output while its exception reaches the caller inside
 * a ClientException, and that a proxy call from a roblet is answered by the client.
 */
package ixleNia.genControl.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ixleNia.genControl.client.Client;
import ixleNia.genControl.client.ClientException;
import ixleNia.genControl.server.StartTest;
import ixleNia.genControl.unit.Proxies;
import ixleNia.genControl.unit.Streams;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.roblet.Roblet;
import org.roblet.Robot;

class MainTest {

	static String server;

	@BeforeAll
	static void start() throws Exception {
		server = "localhost:" + StartTest.startServer();
		// One connection is opened and closed so that tests start only once the server accepts;
		// substring(10) skips "localhost:".
		StartTest.connect(Integer.parseInt(server.substring(10))).close();
	}

	/** Runs Main to its end, or, with a text wanted, until its output holds it (Log getEntries polls forever). */
	static String main(String wanted, String... args) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		Thread thread = new Thread(() -> {
			try {
				Main.main(args);
			} catch (Exception e) {
				// Exceptions go to the saved real standard output, so they show in the test log
				// but not in the returned text.
				e.printStackTrace(out);
			}
		});
		System.setOut(new PrintStream(bytes, true));
		try {
			thread.start();
			// Polls 200 times at 50 ms and stops early once Main has ended or the wanted text
			// shows; the thread is then interrupted and joined.
			for (int i = 0; i < 200 && thread.isAlive() && (wanted == null || !bytes.toString().contains(wanted)); i++) Thread.sleep(50);
			thread.interrupt();
			thread.join();
		} finally {
			System.setOut(out);
		}
		return bytes.toString();
	}

	@Test
	void versionGet() throws Exception {
		assertTrue(main(null, server, "Version", "get").contains("\n1.0\n"));
		assertTrue(main(null, server, "Version", "set").contains("Invalid parameter"));
		assertTrue(main(null, server, "Version").contains("Parameter:  Server  Unit  Command"));
	}

	@Test
	void loggerLogThenLogGetEntries() throws Exception {
		assertTrue(main(null, server, "Logger", "log").contains("Invalid parameter"));
		// The message is logged first so that getEntries finds it; the output also holds the
		// server's start entry with its ID.
		main(null, server, "Logger", "log", "first message");
		String out = main("first message", server, "Log", "getEntries");
		assertTrue(out.contains(" - new server " + server + " ID("), out);
		assertTrue(out.contains("LoggerLogRoblet: first message"), out);
	}

	@Test
	void logger2LogThenLog2GetEntriesShowsRobletWrapper() throws Exception {
		main(null, server, "Logger2", "log", "second message");
		String out = main("second message", server, "Log2", "getEntries");
		assertTrue(out.contains("[roblet@") && out.contains("] ixleNia.genControl.tool.Logger2LogRoblet: second message"), out);
	}

	/** Takes this class from its own bytes, so that it exists only on the client side. */
	static class OwnLoader extends ClassLoader {
		final AtomicInteger served = new AtomicInteger();

		OwnLoader() {
			super(MainTest.class.getClassLoader());
		}

		protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
			// Only LoaderRoblet is defined here, from the parent's bytes, giving a class of the
			// same name but its own identity; every other name goes to the parent.
			if (!name.equals(LoaderRoblet.class.getName())) return super.loadClass(name, resolve);
			synchronized (getClassLoadingLock(name)) {
				Class<?> c = findLoadedClass(name);
				if (c != null) return c;
				try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
					byte[] b = in.readAllBytes();
					return defineClass(name, b, 0, b.length);
				} catch (java.io.IOException e) {
					throw new ClassNotFoundException(name, e);
				}
			}
		}

		/**
		 * Counts each resource read; a count above zero shows that class bytes were fetched
		 * through this loader when the roblet ran.
		 */
		public InputStream getResourceAsStream(String name) {
			served.incrementAndGet();
			return super.getResourceAsStream(name);
		}
	}

	public static class LoaderRoblet implements Roblet, Serializable {
		public Object execute(Robot robot) {
			// Returns the simple class name of the loader that defined the roblet's class where it
			// runs.
			return getClass().getClassLoader().getClass().getSimpleName();
		}
	}

	public static class WriteRoblet implements Roblet, Serializable {
		public Object execute(Robot robot) throws Exception {
			((Streams) robot.getUnit(Streams.class)).getOutputStream().write("written by the roblet\n".getBytes());
			// The write comes before the throw, so the test can check both the output and the
			// exception.
			throw new IllegalStateException("roblet failed");
		}
	}

	public static class ProxyRoblet implements Roblet, Serializable {
		public Object execute(Robot robot) {
			// Asks for a Runnable proxy to peer object 1; this client offers none, so the call is
			// expected to fail and its message becomes the result.
			Runnable peerObject = (Runnable) ((Proxies) robot.getUnit(Proxies.class)).getProxy(Runnable.class, 1);
			try {
				peerObject.run();
				return "called";
			} catch (UnsupportedOperationException e) {
				return e.getMessage();
			}
		}
	}

	@Test
	void robletCallThroughProxyIsAnsweredByTheClient() throws Exception {
		Client client = new Client();
		try {
			assertEquals("The client offers no objects to call", client.getServer(server).run(new ProxyRoblet()));
		} finally {
			client.close();
		}
	}

	@Test
	void robletClassesComeFromTheClient() throws Exception {
		OwnLoader loader = new OwnLoader();
		Roblet roblet = (Roblet) loader.loadClass(LoaderRoblet.class.getName()).getDeclaredConstructor().newInstance();
		Client client = new Client();
		try {
			assertEquals("TransportClassLoader", client.getServer(server).run(roblet));
			assertTrue(loader.served.get() > 0);
			// Asking twice for the same address is expected to give equal server objects.
			assertEquals(client.getServer(server), client.getServer(server));
		} finally {
			client.close();
		}
	}

	@Test
	void robletWritesReachTheClientAndItsExceptionTheCaller() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		Client client = new Client();
		try {
			ClientException e = assertThrows(ClientException.class, () -> client.getServer(server).run(new WriteRoblet()));
			// The roblet's IllegalStateException is expected two causes deep inside the
			// ClientException.
			assertTrue(e.getCause().getCause() instanceof IllegalStateException, String.valueOf(e.getCause()));
		} finally {
			client.close();
			// Output is restored only after close, so anything written while the client closes is
			// still captured.
			System.setOut(out);
		}
		assertTrue(bytes.toString().contains("\nwritten by the roblet\n"), bytes.toString());
	}
}
