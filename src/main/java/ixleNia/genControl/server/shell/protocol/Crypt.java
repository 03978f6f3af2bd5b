package ixleNia.genControl.server.shell.protocol;

import ixleNia.genControl.Logger;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Cryptography layer between link and tube. No key or cipher is agreed on, so it passes the
 * bytes unchanged.
 */
public class Crypt
{
	public Crypt (final Logger logger, final Link link)
	{
		this.link = link;
		// Uses the link's own streams, so the tube reads and writes the buffered socket streams
		// unchanged.
		this.in = link.in;
		this.out = link.out;
		
		if (logger.connect)
		{
			logger.memorize (this);
		}
	}
	
	final Link link;
	final DataInputStream in;
	final DataOutputStream out;
	
	public String toString ()
	{
		return "Crypt (" + this.link + ")";
	}
}
