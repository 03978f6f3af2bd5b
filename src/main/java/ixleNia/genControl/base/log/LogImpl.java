package ixleNia.genControl.base.log;

import ixleNia.genControl.LogConverter;
import ixleNia.genControl.modules.Use;
import ixleNia.genControl.unit.log.Log;
import ixleNia.genControl.unit.log.LogEntry;

/**
 * Synchronisiert den Zugriff auf den Logkonverter mit
 * Hilfe von Aufrufelementen vom Typ "Use".
 */
public class LogImpl
	implements Log
{
	private final Use mf_rUse;
	private final LogConverter mf_rLogConverter;


	/**
	 * Erzeugt die Synchronisationshülle.
	 * @param	rUse	zum Zugriffschutz auf Konverter
	 * @param	rLogConverter		der geschützte Konverter
	 */
	public LogImpl(Use rUse, LogConverter rLogConverter)
	{
		mf_rUse = rUse;
		mf_rLogConverter = rLogConverter;
	}


	/**
	 * Siehe {@link Log#getSize()}
	 */
	public long getSize() // Log
	{
		// Each converter call sits between raise and lower; the finally block lowers even when the
		// converter throws, so the two calls always stay paired.
		mf_rUse.raise();
		try {
			return mf_rLogConverter.getSize();
		}
		finally {
			mf_rUse.lower();
		}
	}

	/**
	 * Siehe {@link Log#getEntries(long, int)}
	 */
	public LogEntry [] getEntries( // Log
		  long iBaseId
		, int iCountLimit
	)
	{
		mf_rUse.raise();
		try {
			// This delegates to getEntries, not getEntries2; the arguments pass unchanged.
			return mf_rLogConverter.getEntries(iBaseId, iCountLimit);
		}
		finally {
			mf_rUse.lower();
		}
	}
}
