package ixleNia.genControl.server.shell.protocol;

import ixleNia.genControl.Logger;

import java.net.URL;

/**
 * Parent of every {@link TransportClassLoader}. It lets through only what a roblet may share with
 * the server: the Java platform, the roblet API, the units and the client's server types.
 * Everything else a roblet needs comes from its peer.
 */
public class FilterClassLoader extends ClassLoader
{
	/**
	 * Matched against dotted names with startsWith. The trailing dot keeps out names such as
	 * "org.robletx.A".
	 */
	private static final String [] sharedPrefixes = {
		"org.roblet.",
		"ixleNia.genControl.unit.",
		"ixleNia.genControl.client.server.",
	};
	
	public FilterClassLoader (final Logger logger)
	{
		// With the platform loader as parent, platform classes are found before findClass is
		// asked, so findClass sees only the rest.
		super (ClassLoader.getPlatformClassLoader ());
		
		this.logger = logger;
		
		if (this.logger.load)
		{
			this.logger.memorize (this);
		}
	}
	
	private final Logger logger;
	private final ClassLoader serverClassLoader = FilterClassLoader.class.getClassLoader ();
	
	protected Class findClass (final String name) throws ClassNotFoundException
	{
		if (!isShared (name))
		{
			if (this.logger.load)
			{
				this.logger.load (this, "<findClass (" + name + ")> - not shared");
			}
			throw new ClassNotFoundException (name);
		}
		// Shared classes come from the server's own loader, so roblet and server see the same
		// Class objects for them.
		return this.serverClassLoader.loadClass (name);
	}
	
	protected URL findResource (final String name)
	{
		// Resource paths are turned into dotted names for the prefix test: "org/roblet/a.txt"
		// becomes "org.roblet.a.txt" and counts as shared.
		return isShared (name.replace ('/', '.')) ? this.serverClassLoader.getResource (name) : null;
	}
	
	private static boolean isShared (final String name)
	{
		for (int i = 0; i < sharedPrefixes.length; i++)
		{
			if (name.startsWith (sharedPrefixes[i]))
			{
				return true;
			}
		}
		return false;
	}
}
