/*
 * Tests that stopping a RegistratorMap, as a whole or for one registrar, does not deadlock while a
 * Registrator thread is ending on its own. A proxy registrar blocks in getLocator until
 * interrupted and then fails. A Log hook holds the stopping thread at "finish" until the
 * registrator thread is blocked or ended, which forces the interleaving in which both threads are
 * stopping at once.
 */
package ixleNia.genControl.client.util.jini;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.lang.reflect.Proxy;
import java.rmi.RemoteException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;

import net.jini.core.lookup.ServiceID;
import net.jini.core.lookup.ServiceRegistrar;
import net.jini.discovery.LookupDiscovery;

import org.junit.jupiter.api.Test;

class RegistratorMapTest {

	/** A registrar whose getLocator() fails as soon as its caller is interrupted. */
	static ServiceRegistrar registrar() {
		// The proxy returns a fixed ID from getServiceID and compares by identity for equals and
		// hashCode. It returns the string "registrar" for every other method.
		return (ServiceRegistrar) Proxy.newProxyInstance(RegistratorMapTest.class.getClassLoader(), new Class[] { ServiceRegistrar.class },
				(proxy, method, args) -> {
					switch (method.getName()) {
					case "getServiceID": return new ServiceID(1, 2);
					case "getLocator":
						try {
							// Sleeps until the calling thread is interrupted, then fails with
							// RemoteException, so the registrator takes its failure path.
							Thread.sleep(Long.MAX_VALUE);
						} catch (InterruptedException e) {
						}
						throw new RemoteException("interrupted");
					case "equals": return proxy == args[0];
					case "hashCode": return System.identityHashCode(proxy);
					default: return "registrar";
					}
				});
	}

	/**
	 * Stops a registrator while its thread ends on its own: the stopping thread, when it logs
	 * "finish", waits until the registrator has passed its own finish check and is at remove().
	 */
	static void assertStopEnds(BiConsumer<RegistratorMap, ServiceRegistrar> stop) throws Exception {
		AtomicReference<Thread> registrator = new AtomicReference<>();
		Log log = new Log() {
			public void out(Object rObject) {
				out(String.valueOf(rObject));
			}

			public void out(String sMessage) {
				Thread thread = registrator.get();
				// Only "finish" messages wait; the registrator counts as arrived once it is
				// BLOCKED on a monitor or has TERMINATED.
				while (sMessage.equals("finish") && thread.getState() != Thread.State.BLOCKED && thread.getState() != Thread.State.TERMINATED)
					Thread.onSpinWait();
			}
		};
		LookupDiscovery lookupDiscovery = new LookupDiscovery(LookupDiscovery.NO_GROUPS);
		try {
			RegistratorMap map = new RegistratorMap(log);
			ServiceRegistrar serviceRegistrar = registrar();
			registrator.set(new Registrator(Thread.currentThread().getThreadGroup(), Thread.NORM_PRIORITY, log, map, null, null, serviceRegistrar, null, null,
					lookupDiscovery, null));
			// Stopping runs on a daemon thread, so a deadlock fails the test after the 5-second
			// join instead of keeping the JVM from exiting.
			Thread stopper = new Thread(() -> stop.accept(map, serviceRegistrar));
			stopper.setDaemon(true);
			stopper.start();
			stopper.join(5000);
			assertFalse(stopper.isAlive(), "stopping the registrator deadlocked");
		} finally {
			// Discovery is terminated even when the assertion fails.
			lookupDiscovery.terminate();
		}
	}

	@Test
	void stoppingWhileARegistratorEndsOnItsOwnDoesNotDeadlock() throws Exception {
		assertStopEnds((map, serviceRegistrar) -> map._RegistratorMap());
		assertStopEnds((map, serviceRegistrar) -> map.discard(serviceRegistrar));
	}
}
