package ixleNia.genControl.base;

import ixleNia.genControl.modules.Use;
import ixleNia.genControl.unit.Version;

/**
 * Gibt die Version des Servers; der Zugriff wird mit Hilfe von Aufrufelementen vom Typ "Use"
 * synchronisiert.
 */
public class VersionImpl
	implements Version
{
	private static final int ms_iMajor = 1;
	private static final int ms_iMinor = 0;
	private static final int ms_iPatch = 0;

	private final Use mf_rUse;

	public VersionImpl(Use rUse)
	{
		mf_rUse = rUse;
	}

	public int getMajor() // Version
	{
		return get(ms_iMajor);
	}

	public int getMinor() // Version
	{
		return get(ms_iMinor);
	}

	public int getPatch() // Version
	{
		return get(ms_iPatch);
	}

	private int get(int iNumber)
	{
		// Raise and lower only check the use: after halt, raise throws IllegalStateException and
		// no number is given.
		mf_rUse.raise();
		mf_rUse.lower();
		return iNumber;
	}
}
