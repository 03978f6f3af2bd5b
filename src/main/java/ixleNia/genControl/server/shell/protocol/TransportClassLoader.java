/*
 * A ClassLoader that, once normal parent delegation fails, pulls class files and resource bytes
 * through Transport.getResourceBytes under its own classLoaderId. loadClass follows the standard
 * ClassLoader path: already-loaded classes first, then the parent, then findClass here. findClass
 * fetches the .class bytes remotely and defines them in the supplied ProtectionDomain.
 * getResourceAsStream likewise tries the standard lookup first, then fetches the bytes remotely
 * and caches them. The remaining overrides log and delegate to ClassLoader.
 */
package ixleNia.genControl.server.shell.protocol;

import ixleNia.genControl.Logger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.ProtectionDomain;
import java.util.Enumeration;
import java.util.HashMap;

class TransportClassLoader extends ClassLoader
{
	// ========================================
	// constructor
	// ========================================
	
	TransportClassLoader (
			final ClassLoader parent,
			final Logger logger,
			final ProtectionDomain protectionDomain,
			final Transport transport,
			final int classLoaderId)
	{
		super (parent);
		
		this.logger = logger;
		
		this.transport = transport;
		this.classLoaderId = classLoaderId;
		this.protectionDomain = protectionDomain;
		
		if (this.logger.load)
		{
			this.logger.memorize (this.cache);
		}
		
		if (this.logger.load)
		{
			this.logger.memorize (this);
		}
	}
	
	// ========================================
	// data
	// ========================================

	private final Logger logger;
	
	private final Transport transport;
	/**
	 * Sent with every remote fetch made by this loader.
	 */
	private final int classLoaderId;
	private final ProtectionDomain protectionDomain;
	
	// ========================================
	// load class
	// ========================================
	
	public Class loadClass (final String name)
		throws ClassNotFoundException
	{
		if (this.logger.load)
		{
			this.logger.load (this, "<loadClass (" + name + ")>");
		}
		
		// The standard single-argument loadClass calls the two-argument overload below with
		// resolve false, so both log lines appear.
		return super.loadClass (name);
	}
	
	protected Class loadClass (final String name, final boolean resolve)
		throws ClassNotFoundException
	{
		if (this.logger.load)
		{
			this.logger.load (this, "<loadClass (" + name + "," + resolve + ")>");
		}
		
		// The inherited logic throws ClassNotFoundException rather than returning null when
		// nothing is found, so the null check only guards the log line.
		final Class clazz = super.loadClass (name, resolve);
		
		if (clazz != null)
		{
			if (this.logger.load)
			{
				this.logger.load (this, "<loadClass (" + name + "," + resolve + ") - found in: " + clazz.getClassLoader () + ">");
			}
		}
		
		return clazz;
	}
	
	protected Class findClass (final String name)
		throws ClassNotFoundException
	{
		if (this.logger.load)
		{
			this.logger.load (this, "<findClass (" + name + ")>");
		}
		
		try
		{
			// Binary name to resource path: "a.b.C" becomes "a/b/C.class", and a nested "a.b.C$D"
			// becomes "a/b/C$D.class", since only dots are replaced.
			final String resourceName = name.replace ('.', '/') + ".class";
			if (this.logger.load)
			{
				this.logger.memorize (resourceName);
			}
			// Class bytes are fetched with cacheValue false, so they are not stored. A copy cached
			// earlier by getResourceAsStream under the same name is still reused.
			final byte [] classBytes = this.getResourceBytes (resourceName, false);
			
			if (this.logger.load)
			{
				this.logger.load (this, "<defineClass (" + name + ")> - begin");
			}
			// Errors such as ClassFormatError are not Exceptions, so they pass the catch below
			// unchanged. Exceptions such as SecurityException are converted there.
			final Class clazz = this.defineClass (name, classBytes, 0, classBytes.length, this.protectionDomain);
			if (this.logger.load)
			{
				this.logger.memorize (clazz);
			}
			if (this.logger.load)
			{
				this.logger.load (this, "<defineClass (" + name + ")> - end");
			}
			return clazz;
		}
		catch (final Exception exception)
		{
			if (this.logger.load)
			{
				this.logger.memorize (exception);
			}
			
			if (this.logger.load)
			{
				this.logger.load (this, exception);
			}
			
			// Any exception, including InterruptedException or a null byte array failing on
			// length, is reported as ClassNotFoundException with the original as its cause.
			final ClassNotFoundException cnfe = new ClassNotFoundException (name, exception);
			if (this.logger.load)
			{
				this.logger.memorize (cnfe);
			}
			throw cnfe;
		}
	}
	
	// ========================================
	// get Resource bytes
	// ========================================
	
	private synchronized byte [] getResourceBytes (final String name, final boolean cacheValue)
		throws
			InterruptedException, IOException,
			Exception
	{
		if (this.logger.load)
		{
			this.logger.load (this, "getResourceBytes (" + name + ")");
		}
		
		// The method is synchronized on this loader, so the plain HashMap is only touched under
		// that lock. A hit returns the same array each time, so callers must not modify it.
		final byte [] cachedValue = (byte []) this.cache.get (name);
		if (cachedValue != null)
		{
			if (this.logger.load)
			{
				this.logger.load (this, "getResourceBytes (" + name + ") - found in cash");
			}
			return cachedValue;
		}
		
		if (this.logger.load)
		{
			this.logger.load (this, "getResourceBytes (" + name + ") - needs to be retrieved ...");
		}
		// The remote fetch runs while holding this loader's monitor, so other lookups through this
		// loader wait until it finishes.
		final byte [] bytes = this.transport.getResourceBytes (this.classLoaderId, name);
		if (this.logger.load)
		{
			this.logger.load (this, "getResourceBytes (" + name + ") - ... retrieved");
		}
		
		// Only getResourceAsStream passes true. A stored null would read back as a miss, since get
		// returns null for both.
		if (cacheValue)
		{
			this.cache.put (name, bytes);
		}
		
		return bytes;
	}
	
	/**
	 * Maps resource name to byte array. The initializer runs before the constructor body, so the
	 * map already exists when the constructor logs it.
	 */
	private final HashMap cache = new HashMap ();
	
	// ========================================
	// resources
	// ========================================
	
	public URL getResource (final String name)
	{
		if (this.logger.load)
		{
			this.logger.load (this, "<getResource (" + name + ")>");
		}
		
		// super.getResource asks the parent and then findResource, whose ClassLoader default
		// returns null. Bytes reachable only over the transport therefore come back here as null,
		// not as a URL; getResourceAsStream is the way to read them.
		final URL url = super.getResource (name);
		if (this.logger.load)
		{
			this.logger.memorize (url);
		}
		return url;
	}
	
	protected URL findResource (final String name)
	{
		if (this.logger.load)
		{
			this.logger.load (this, "<findResource (" + name + ")>");
		}
		
		final URL url = super.findResource (name);
		if (this.logger.load)
		{
			this.logger.memorize (url);
		}
		return url;
	}
	
	protected Enumeration findResources (final String name) throws IOException
	{
		if (this.logger.load)
		{
			this.logger.load (this, "<findResources (" + name + ")>");
		}
		
		final Enumeration enumeration = super.findResources (name);
		if (this.logger.load)
		{
			this.logger.memorize (enumeration);
		}
		return enumeration;
	}
	
	public InputStream getResourceAsStream (final String name)
	{
		if (this.logger.load)
		{
			this.logger.load (this, "<getResourceAsStream (" + name + ")>");
		}
		
		// The inherited lookup opens getResource's URL, so a locally visible resource wins over
		// the remote copy.
		final InputStream inputStream = super.getResourceAsStream (name);
		if (inputStream != null)
		{
			if (this.logger.load)
			{
				this.logger.memorize (inputStream);
			}
			return inputStream;
		}
		
		try
		{
			// Fallback: remote bytes, cached by name and wrapped in a fresh ByteArrayInputStream
			// on each call, so each caller reads from position zero.
			final byte [] bytes = this.getResourceBytes (name, true);
			final ByteArrayInputStream bais = new ByteArrayInputStream (bytes);
			if (this.logger.load)
			{
				this.logger.memorize (bais);
			}
			return bais;
		}
		catch (final Exception exception)
		{
			if (this.logger.load)
			{
				this.logger.memorize (exception);
			}
			if (this.logger.load)
			{
				this.logger.load (this, exception);
			}
			// Every failure, including a resource the remote side cannot supply, yields null,
			// matching the ClassLoader contract for absent resources.
			return null;
		}
	}
	
	// ========================================
	// packages
	// ========================================
	
	protected Package definePackage (
			final String name,
			final String specTitle,
			final String specVersion,
			final String specVendor,
			final String implTitle,
			final String implVersion,
			final String implVendor,
			final URL sealBase)
		throws IllegalArgumentException
	{
		if (this.logger.load)
		{
			this.logger.load (this, "<definePackage ("
					+ name
					+ "," + specTitle
					+ "," + specVersion
					+ "," + specVendor
					+ "," + implTitle
					+ "," + implVersion
					+ "," + implVendor
					+ "," + sealBase
					+ ")>"); 
		}
		
		final Package pkg = super.definePackage (
				name,
				specTitle, specVersion, specVendor,
				implTitle, implVersion, implVendor,
				sealBase);
		
		if (this.logger.load)
		{
			this.logger.memorize (pkg);
		}
		
		return pkg;
	}
	
	protected Package getPackage (final String name)
	{
		if (this.logger.load)
		{
			this.logger.load (this, "<getPackage (" + name + ")>");
		}
		
		final Package pkg = super.getPackage (name);
		if (this.logger.load)
		{
			this.logger.memorize (pkg);
		}
		
		return pkg;
	}
	
	protected Package [] getPackages ()
	{
		if (this.logger.load)
		{
			this.logger.load (this, "<getPackages ()>");
		}
		
		final Package [] pkgs = super.getPackages ();
		if (this.logger.load)
		{
			this.logger.memorize (pkgs);
		}
		
		return pkgs;
	}
	
	// ========================================
	// native
	// ========================================
	
	protected String findLibrary (final String name)
	{
		if (this.logger.load)
		{
			this.logger.load (this, "<findLibrary (" + name + ")>"); 
		}
		
		// The ClassLoader default returns null, which lets the runtime fall back to its usual
		// library path search.
		final String result = super.findLibrary (name);
		if (this.logger.load)
		{
			this.logger.memorize (result);
		}
		
		return result;
	}
}
