package ixleNia.genControl.client.server;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A call of a method on an object of the peer.
 */
public class Invoke
	implements Serializable
{
	private static final long serialVersionUID = 1;

	public final String method;
	public final Class [] types;
	public final Object [] arguments;

	public Invoke(String method, Class [] types, Object [] arguments)
	{
		this.method = method;
		this.types = types;
		this.arguments = arguments;
	}

	public String toString()
	{
		// Shows the method and types, never the arguments.
		return method + Arrays.asList(types);
	}
}
