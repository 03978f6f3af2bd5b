package ixleNia.genControl.server.shell.protocol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.nio.charset.StandardCharsets;
import java.rmi.MarshalledObject;

/**
 * Turns strings and objects into the bytes of the records and back. Marshalled (from protocol
 * 4 on) an object travels inside a {@link MarshalledObject}, so that the record itself holds only
 * platform classes.
 */
public class Convert
{
	public Convert (final FilterClassLoader filterClassLoader)
	{
		this.filterClassLoader = filterClassLoader;
	}
	
	private final FilterClassLoader filterClassLoader;
	
	/**
	 * UTF-8 in both directions, so a name survives the round trip whatever the platform's default
	 * charset.
	 */
	public static byte [] str2bytes (final String string) throws IOException
	{
		return string.getBytes (StandardCharsets.UTF_8);
	}
	
	public static String bytes2str (final byte [] bytes) throws IOException
	{
		return new String (bytes, StandardCharsets.UTF_8);
	}
	
	public static byte [] object2bytes_marshalled (final Object object, final boolean marshalled) throws IOException
	{
		final ByteArrayOutputStream baos = new ByteArrayOutputStream ();
		final ObjectOutputStream oos = new ObjectOutputStream (baos);
		// MarshalledObject serializes the object at once, so an object that cannot be serialized
		// fails here in both modes.
		oos.writeObject (marshalled ? new MarshalledObject (object) : object);
		// Closing flushes the stream's buffered block data; taking the bytes before that would
		// leave them incomplete.
		oos.close ();
		return baos.toByteArray ();
	}
	
	/**
	 * Like object2bytes_marshalled; an exception that cannot be serialized travels as an
	 * IOException holding its text.
	 */
	public static byte [] exception2bytes_marshalled (final Exception exception, final boolean marshalled)
	{
		try
		{
			return object2bytes_marshalled (exception, marshalled);
		}
		catch (final IOException e)
		{
			try
			{
				// The fallback keeps only exception.toString(), such as
				// "java.lang.IllegalStateException: busy"; the type, cause and stack trace are
				// lost.
				return object2bytes_marshalled (new IOException (exception.toString ()), marshalled);
			}
			catch (final IOException e2)
			{
				// Serializing a plain IOException holding a string is not expected to fail, so a
				// failure here becomes an Error rather than a checked exception.
				throw new InternalError (e2);
			}
		}
	}
	
	/**
	 * @param classLoader resolves the classes of the object
	 */
	public static Object bytes2object (final byte [] bytes, final ClassLoader classLoader)
		throws IOException, ClassNotFoundException
	{
		final InputStream in = new ByteArrayInputStream (bytes);
		final ObjectInputStream ois = new ObjectInputStream (in)
		{
			protected Class resolveClass (final ObjectStreamClass desc) throws ClassNotFoundException
			{
				// Resolves every class through the given loader and, with false, does not run its
				// static initializers.
				return Class.forName (desc.getName (), false, classLoader);
			}
		};
		return ois.readObject ();
	}
	
	/**
	 * An exception sent by the peer; its class must be one this side has.
	 */
	public static Exception bytes2exception (final byte [] bytes) throws IOException, ClassNotFoundException
	{
		// Uses this side's loader, so an exception class that only the peer has fails with
		// ClassNotFoundException.
		return (Exception) bytes2object (bytes, Convert.class.getClassLoader ());
	}
	
	/**
	 * Reads what object2bytes_marshalled wrote, resolving the object's classes with the given
	 * class loader.
	 */
	public Object bytes2object_marshalled (final byte [] bytes, final ClassLoader classLoader, final boolean marshalled)
		throws IOException, ClassNotFoundException
	{
		if (!marshalled)
		{
			return bytes2object (bytes, classLoader);
		}
		// The wrapper is a platform class, so the filter can resolve it; the object inside is read
		// in get().
		final MarshalledObject marshalledObject = (MarshalledObject) bytes2object (bytes, this.filterClassLoader);
		final Thread thread = Thread.currentThread ();
		final ClassLoader contextClassLoader = thread.getContextClassLoader ();
		// MarshalledObject.get resolves the inner classes with the help of the thread's context
		// class loader. It is set for the call and put back in finally, also when reading fails.
		thread.setContextClassLoader (classLoader);
		try
		{
			return marshalledObject.get ();
		}
		finally
		{
			thread.setContextClassLoader (contextClassLoader);
		}
	}
}
