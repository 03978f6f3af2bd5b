/*
 * Builds dynamic proxies for one roblet. Each call on a proxy becomes an Invoke, sent through the
 * transport with the object's number and the roblet's serial number. Object methods answer
 * locally. Once done is set, later remote calls fail.
 */
package ixleNia.genControl.server.slots;

import ixleNia.genControl.Logger;
import ixleNia.genControl.client.server.Invoke;
import ixleNia.genControl.modules.Use;
import ixleNia.genControl.server.shell.protocol.Transport;
import ixleNia.genControl.unit.Proxies;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Unit Proxies of one roblet: the proxies' calls go to the peer through the transport, marked with
 * the roblet's slot, until the roblet is done.
 */
class ProxiesImpl implements Proxies {

	private final Logger logger;
	
	private final Use use;
	
	private final Transport transport;
	
	private final String hostname;
	
	private final int portnumber;
	
	private final int serialno;
	
	/**
	 * Volatile so that a proxy call on another thread sees the end set by _ProxiesImpl at once.
	 */
	private volatile boolean done = false;
	
	ProxiesImpl(Logger logger, Use use, Transport transport, String hostname, int portnumber, int serialno) {
		
		this.logger = logger;
		this.use = use;
		this.transport = transport;
		this.hostname = hostname;
		this.portnumber = portnumber;
		this.serialno = serialno;
		
	}
	
	/** Ends the calls of the roblet's proxies. */
	void _ProxiesImpl() {
		
		this.done = true;
		
	}
	
	// implements Proxies
	
	public Object getProxy(final Class interfaceClass, final int number) {
		
		// Only the making of the proxy counts as use; later calls on the proxy run outside raise
		// and lower.
		this.use.raise();
		try {
			if (this.logger.slots)
				this.logger.slots(this, "proxy for #" + number + " at " + this.hostname + ":" + this.portnumber);
			
			return Proxy.newProxyInstance(interfaceClass.getClassLoader(), new Class[] {interfaceClass}, new InvocationHandler() {
				
				public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
					
					if (method.getDeclaringClass() == Object.class) {
						// equals, hashCode and toString stay local
						if (method.getName().equals("equals"))
							return Boolean.valueOf(proxy == args[0]);
						// The identity hash matches the identity equals above, so two proxies for
						// the same number are still unequal.
						if (method.getName().equals("hashCode"))
							return Integer.valueOf(System.identityHashCode(proxy));
						return "proxy for #" + number + " at " + hostname + ":" + portnumber;
					}
					
					// Checked only before a remote call, so equals, hashCode and toString still
					// work after the roblet is done.
					if (done)
						throw new IllegalStateException("Roblet is done");
					
					return transport.invoke(number, serialno, new Invoke(method.getName(), method.getParameterTypes(), args));
					
				}
				
			});
		}
		finally {
			this.use.lower();
		}
		
	}
	
}
