package ixleNia.genControl.server.shell.protocol;

import ixleNia.genControl.Logger;
import ixleNia.genControl.security.Security;

import java.io.IOException;
import java.io.InputStream;
import java.security.CodeSource;
import java.security.Permissions;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;
import java.util.HashMap;

/**
 * The class loaders of a transport: one {@link TransportClassLoader} for each class loader
 * number the peer names. This side's own class loader, which the peer may ask for resources, is
 * number 0: the filter, so the peer gets only what is shared.
 */
class ClassLoaderMap
{
	ClassLoaderMap (
			final Logger logger,
			final Security security,
			final FilterClassLoader filterClassLoader,
			final Transport transport)
	{
		this.logger = logger;
		this.filterClassLoader = filterClassLoader;
		this.transport = transport;
		// With security, the classes of the peer get no permissions.
		this.protectionDomain = security.isActive ()
				? new ProtectionDomain (new CodeSource (null, (Certificate []) null), new Permissions ())
				: null;
		
		if (this.logger.load)
		{
			this.logger.memorize (this);
		}
	}
	
	private final Logger logger;
	private final FilterClassLoader filterClassLoader;
	private final Transport transport;
	private final ProtectionDomain protectionDomain;
	
	/**
	 * Maps Integer class loader numbers to their TransportClassLoader. Entries are never removed,
	 * so a number keeps its loader for as long as this map lives.
	 */
	private final HashMap map = new HashMap ();
	
	/**
	 * @return the class loader for the peer's class loader of that number
	 */
	synchronized ClassLoader getClassLoader (final int classLoaderId)
	{
		final Integer key = Integer.valueOf (classLoaderId);
		TransportClassLoader classLoader = (TransportClassLoader) this.map.get (key);
		if (classLoader == null)
		{
			classLoader = new TransportClassLoader (this.filterClassLoader, this.logger, this.protectionDomain, this.transport, classLoaderId);
			this.map.put (key, classLoader);
		}
		return classLoader;
	}
	
	/**
	 * @return the bytes of a resource of this side's class loader of that number
	 */
	byte [] getResourceBytes (final int classLoaderId, final String name) throws IOException
	{
		// Only number 0, the filter, is served; any other number fails.
		if (classLoaderId != 0)
		{
			throw new IOException ("Unknown class loader ?" + classLoaderId);
		}
		// Asks through the filter, so only platform and shared resources are found. Anything else
		// counts as not found.
		final InputStream in = this.filterClassLoader.getResourceAsStream (name);
		if (in == null)
		{
			throw new IOException ("Resource not found: " + name);
		}
		try
		{
			return in.readAllBytes ();
		}
		finally
		{
			// Closed even when reading fails.
			in.close ();
		}
	}
}
