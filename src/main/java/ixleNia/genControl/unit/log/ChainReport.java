/*
 * Pairs two serializable messages into one log message; toString joins them with a slash and shows
 * null for a missing one.
 */
package ixleNia.genControl.unit.log;

import java.io.Serializable;

/**
 * Two messages logged as one.
 */
public class ChainReport
	implements Serializable
{
	private static final long serialVersionUID = 1;

	public final Serializable a;
	public final Serializable b;

	public ChainReport(Serializable a, Serializable b)
	{
		this.a = a;
		this.b = b;
	}

	public String toString()
	{
		return a + " / " + b;
	}
}
