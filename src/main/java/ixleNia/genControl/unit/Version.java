package ixleNia.genControl.unit;

import org.roblet.Unit;

/**
 * Unit giving the version of the server.
 */
public interface Version
	extends Unit
{
	/**
	 * The version 2.1.0 would read as major 2, minor 1, patch 0.
	 */
	int getMajor();

	int getMinor();

	int getPatch();
}
