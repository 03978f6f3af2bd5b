// Launcher for the Jini lookup service (Apache River's reggie 2.2.3, from Maven Central) on
// Java 17, for running and testing the publishing of the server. Not part of the program.
package lookup;

import com.sun.jini.reggie.TransientRegistrarImpl;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.StringReader;
import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.ExportException;
import java.rmi.server.RemoteObject;
import java.rmi.server.RemoteRef;
import java.rmi.server.UnicastRemoteObject;
import java.security.MessageDigest;

import net.jini.config.ConfigurationFile;
import net.jini.export.Exporter;

/**
 * A transient reggie in this JVM: member of the public group, unicast discovery on port 4160
 * (another free one if taken), nothing written to disk. Reggie's default exporter needs
 * java.rmi.activation, which Java 17 lacks; it is configured with a plain RMI exporter instead.
 */
public class LookupService extends TransientRegistrarImpl
{
	private static final String CONFIG =
		"com.sun.jini.reggie { serverExporter = new lookup.LookupService.RmiExporter(); }";

	private LookupService() throws Exception
	{
		super(new ConfigurationFile(new StringReader(CONFIG), new String[] {"inline"}), null);
	}

	/**
	 * Starts the lookup service; destroy() stops it.
	 */
	public static LookupService start() throws Exception
	{
		return new LookupService();
	}

	public static void main(String[] asArgs) throws Exception
	{
		start();
		System.out.println("Jini lookup service started");
		Thread.currentThread().join(); // reggie's own threads are daemons
	}

	/**
	 * Exports with UnicastRemoteObject.exportObject(impl, 0).
	 */
	public static class RmiExporter implements Exporter
	{
		private Remote mf_rImpl;

		public Remote export(Remote rImpl) throws ExportException
		{
			try {
				Remote rStub = UnicastRemoteObject.exportObject(rImpl, 0);
				mf_rImpl = rImpl;
				RemoteRef rRef = ((RemoteObject) Proxy.getInvocationHandler(rStub)).getRef();
				return (Remote) Proxy.newProxyInstance(rImpl.getClass().getClassLoader(),
						rStub.getClass().getInterfaces(), new Handler(rRef));
			}
			catch (RemoteException rE) {
				throw new ExportException("export failed", rE);
			}
		}

		public boolean unexport(boolean bForce)
		{
			try {
				return UnicastRemoteObject.unexportObject(mf_rImpl, bForce);
			}
			catch (NoSuchObjectException rE) {
				return true;
			}
		}
	}

	/**
	 * Calls the registrar over RMI like the JDK's stub handler, but also for the methods it
	 * inherits from interfaces that are not Remote (DiscoveryAdmin and the like), which the JDK's
	 * handler refuses. Lookup clients need this class too, since the registrar's proxy holds it.
	 */
	static class Handler extends RemoteObject implements InvocationHandler
	{
		private static final long serialVersionUID = 1L;

		Handler(RemoteRef rRef)
		{
			super(rRef);
		}

		public Object invoke(Object rProxy, Method rMethod, Object[] arArgs) throws Throwable
		{
			if (rMethod.getDeclaringClass() == Object.class) {
				Object rOther = arArgs == null ? null : arArgs[0];
				if (rOther != null && Proxy.isProxyClass(rOther.getClass())) rOther = Proxy.getInvocationHandler(rOther);
				return rMethod.getName().equals("equals") ? equals(rOther) : rMethod.invoke(this, arArgs);
			}
			// the RMI method hash: the first 8 bytes (little end first) of the SHA-1 of the signature
			String sSignature = rMethod.getName()
					+ MethodType.methodType(rMethod.getReturnType(), rMethod.getParameterTypes()).toMethodDescriptorString();
			ByteArrayOutputStream rBytes = new ByteArrayOutputStream();
			new DataOutputStream(rBytes).writeUTF(sSignature);
			byte[] abyteDigest = MessageDigest.getInstance("SHA").digest(rBytes.toByteArray());
			long lHash = 0;
			for (int i = 0; i < 8; i++) lHash += ((long) (abyteDigest[i] & 0xFF)) << (i * 8);
			return ref.invoke((Remote) rProxy, rMethod, arArgs, lHash);
		}
	}
}
