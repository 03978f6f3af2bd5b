package ixleNia.genControl.base.log;

import ixleNia.genControl.LogConverter;
import ixleNia.genControl.modules.Use;
import ixleNia.genControl.unit.log.Log2;
import ixleNia.genControl.unit.log.LogEntry2;

/**
 * Synchronisiert den Zugriff auf den Logkonverter mit
 * Hilfe von Aufrufelementen vom Typ "Use".
 */
public class Log2Impl
	implements Log2
{
	private final Use mf_rUse;
	private final LogConverter mf_rLogConverter;


	/**
	 * Erzeugt die Synchronisationshülle.
	 * @param	rUse	zum Zugriffschutz auf Konverter
	 * @param	rLogConverter		der geschützte Konverter
	 */
	public Log2Impl(Use rUse, LogConverter rLogConverter)
	{
		mf_rUse = rUse;
		mf_rLogConverter = rLogConverter;
	}


	/**
	 * Siehe {@link Log2#getSize()}
	 */
	public long getSize() // Log2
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
	 * Siehe {@link Log2#getEntries(long, int)}
	 */
	public LogEntry2 [] getEntries( // Log2
		  long iBaseId
		, int iCountLimit
	)
	{
		mf_rUse.raise();
		try {
			// The arguments reach getEntries2 unchanged; no range check is made here.
			return mf_rLogConverter.getEntries2(iBaseId, iCountLimit);
		}
		finally {
			mf_rUse.lower();
		}
	}
}
