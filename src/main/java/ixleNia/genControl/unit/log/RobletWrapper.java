package ixleNia.genControl.unit.log;

import java.io.Serializable;

/**
 * A message logged by a roblet, with the name of the roblet's class.
 */
public class RobletWrapper
	implements Serializable
{
	private static final long serialVersionUID = 1;

	public final String roblet;
	public final Serializable message;

	public RobletWrapper(String roblet, Serializable message)
	{
		this.roblet = roblet;
		this.message = message;
	}

	public String toString()
	{
		// A roblet "Foo" logging "hi" prints as "Foo: hi".
		return roblet + ": " + message;
	}
}
