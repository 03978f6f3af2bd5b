package ixleNia.genControl.server.slots;

import ixleNia.genControl.Logger;
import ixleNia.genControl.ModuleCollection;
import ixleNia.genControl.client.server.ExecutionException;
import ixleNia.genControl.client.server.Invoke;
import ixleNia.genControl.modules.Use;
import ixleNia.genControl.server.shell.protocol.Transport;
import ixleNia.genControl.unit.Streams;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.roblet.Roblet;

/**
 * The slots of the server. A roblet runs in its slot on a thread of its own slot group, with its
 * own robot; when every thread of the group has ended, a slot thread halts and clears the robot.
 */
class SlotList {

	private final Logger logger;
	
	private final ThreadGroup threadGroup;
	
	private final Use use;	// no slot and no run after this is halted
	
	private final ModuleCollection moduleCollection;
	
	private final ShellUnit shellUnit;
	
	private final OwnerManager ownerManager;
	
	private final HashMap remotesSets = new HashMap();	// slot -> RemotesSet
	
	private final HashMap robots = new HashMap();	// SlotRobot -> Roblet, while not done
	
	/**
	 * Slots are numbered from 1 in rising order. A number is never handed out twice while the
	 * counter grows.
	 */
	private int lastSlot = 0;
	
	SlotList(Logger logger, ThreadGroup threadGroup, Use use, ModuleCollection moduleCollection) {
		
		this.logger = logger;
		this.threadGroup = threadGroup;
		this.use = use;
		this.moduleCollection = moduleCollection;
		this.shellUnit = new ShellUnit(this.logger);
		this.ownerManager = new OwnerManager(this.logger);
		
	}
	
	int getSlot() {
		
		this.use.raise();
		try {
			synchronized (this) {
				int slot = ++this.lastSlot;
				// The set is made here, so run and invoke find the slot as soon as its number is
				// handed out.
				this.remotesSets.put(Integer.valueOf(slot), new RemotesSet());
				
				if (this.logger.slots)
					this.logger.slots(this, "new slot @" + slot);
				
				return slot;
			}
		}
		finally {
			this.use.lower();
		}
		
	}
	
	/**
	 * Runs the roblet in its slot and waits for its result.
	 * @param sin the slot's input stream, or null
	 * @param sout the slot's output stream, or null
	 * @param transport to the peer, or null
	 * @param useSerial whether the roblet gets the units Remotes and Proxies
	 * @throws ExecutionException the slot is unknown, or the roblet threw
	 */
	Object run(RobletDescription robletDescription, final InputStream sin, final OutputStream sout, 
			Transport transport, String hostname, int port, boolean useSerial)
	throws ExecutionException {
		
		final int slot = robletDescription.slot;
		final Roblet roblet = robletDescription.roblet;
		final SlotGroup slotGroup;
		final SlotRobot slotRobot;
		
		this.use.raise();
		try {
			RemotesSet remotesSet;
			synchronized (this) {
				remotesSet = (RemotesSet) this.remotesSets.get(Integer.valueOf(slot));
			}
			// run accepts only slots that came from getSlot.
			if (remotesSet == null)
				throw new ExecutionException("Unknown slot @" + slot);
			
			// Without either stream the roblet gets no Streams unit. With only one, the other
			// getter returns null.
			Streams streams = (sin == null && sout == null) ? null : new Streams() {
				public InputStream getInputStream() { return sin; }
				public OutputStream getOutputStream() { return sout; }
			};
			
			slotGroup = new SlotGroup(this.threadGroup, "slot@" + slot, this.logger);
			slotRobot = new SlotRobot(this.logger, this.moduleCollection, slotGroup, this.shellUnit, this.ownerManager, 
					streams, transport, hostname, port, slot, useSerial, remotesSet, this.use);
			synchronized (this) {
				// Entered before the roblet thread starts, so getRoblet finds the roblet during
				// execute.
				this.robots.put(slotRobot, roblet);
			}
		}
		finally {
			this.use.lower();
		}
		
		// Written only by the roblet thread. Reading after join sees these writes.
		final Object[] outcome = new Object[2];	// result, throwable
		Thread robletThread = new Thread(slotGroup, "roblet@" + slot) {
			public void run() {
				try {
					outcome[0] = roblet.execute(slotRobot);
				}
				catch (Throwable _t) {
					// Throwable is caught so that errors also reach the caller instead of ending
					// only the roblet thread.
					outcome[1] = _t;
				}
			}
		};
		robletThread.start();
		
		// Runs in the server's group, not the slot group, so it does not count among the threads
		// it waits for.
		new SlotThread(this.threadGroup, "slot@" + slot + "-completion", this.logger, slotGroup) {
			public void run() {
				super.run();
				// Halt and cleanup come only after super.run returns, and the robot leaves the map
				// last.
				slotRobot.halt();
				slotRobot._SlotRobot();
				synchronized (SlotList.this) {
					SlotList.this.robots.remove(slotRobot);
				}
			}
		}.start();
		
		try {
			robletThread.join();
		}
		catch (InterruptedException _e) {
			// Only this wait ends. The roblet thread keeps running, and cleanup still happens in
			// the completion thread.
			throw new ExecutionException("Interrupted while waiting for " + robletDescription, _e);
		}
		
		if (outcome[1] != null)
			throw new ExecutionException(robletDescription + " threw " + outcome[1], (Throwable) outcome[1]);
		
		return outcome[0];
		
	}
	
	/**
	 * Calls an object a roblet of the slot offers to the peer.
	 */
	Object invoke(int slot, int ms, Invoke invoke) throws Exception {
		
		RemotesSet remotesSet;
		synchronized (this) {
			remotesSet = (RemotesSet) this.remotesSets.get(Integer.valueOf(slot));
		}
		Object remote = (remotesSet == null) ? null : remotesSet.get(ms);
		if (remote == null)
			throw new ExecutionException("No remote #" + ms + " in slot @" + slot);
		
		// Looked up on the object's runtime class, so only public methods are found, by exact
		// parameter types.
		Method method = remote.getClass().getMethod(invoke.method, invoke.types);
		// Lets a public method of a non-public class be called. If access cannot be granted,
		// invoke may still fail.
		method.trySetAccessible();
		try {
			return method.invoke(remote, invoke.arguments);
		}
		catch (InvocationTargetException _e) {
			Throwable cause = _e.getCause();
			// A checked or runtime exception of the target is passed on unwrapped. An Error is
			// wrapped in an ExecutionException.
			if (cause instanceof Exception)
				throw (Exception) cause;
			throw new ExecutionException("Invoke " + invoke + " threw " + cause, cause);
		}
		
	}
	
	/**
	 * @return the roblet whose robot has this use, or null
	 */
	synchronized Roblet getRoblet(Use use) {
		
		for (Iterator i = this.robots.entrySet().iterator(); i.hasNext();) {
			Map.Entry entry = (Map.Entry) i.next();
			// Compared by identity, so only the use of that very robot matches.
			if (((SlotRobot) entry.getKey()).moduleUse == use)
				return (Roblet) entry.getValue();
		}
		return null;
		
	}
	
}
