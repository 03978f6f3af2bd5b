package ixleNia.genControl.client.server;

import org.roblet.Unit;

/**
 * Unit standing for the owner of a roblet's slot.
 */
public interface Owner
	extends Unit
{
}
