package ixleNia.genControl.base.log;

import ixleNia.genControl.RobletFind;
import ixleNia.genControl.modules.Use;
import ixleNia.genControl.unit.log.Logger;

import org.roblet.Roblet;

/**
 * Synchronisiert den Zugriff auf Loggerstellen mit
 * Hilfe von Aufrufelementen vom Typ "Use".
 */
public class LoggerImpl
	implements Logger
{
	private final Use mf_rUse;
	private final ixleNia.genControl.Logger mf_rLogger;
	private final RobletFind mf_rRobletFind;


	/**
	 * Erzeugt die Synchronisationshülle.
	 *
	 * @param	rUse	zum Zugriffschutz auf {@link ixleNia.genControl.Logger}
	 * @param	rLogger	die eigentliche Loggerstelle
	 * @param	rRobletFind	ermittelt das aufrufende Roblet
	 */
	public LoggerImpl(
		  Use               rUse
		, ixleNia.genControl.Logger      rLogger
		, RobletFind        rRobletFind
	)
	{
		mf_rUse        = rUse;
		mf_rLogger     = rLogger;
		mf_rRobletFind = rRobletFind;
	}


	/**
	 * Siehe {@link Logger#log(Object)}<br/>
	 */
	public void log(Object rMessageO)
	{
		String sMessage;
		Roblet rRoblet;

		// Objekt per "toString" auf "String"
		sMessage = rMessageO == null ? null : rMessageO.toString(); // Objekt

		// Unlike Logger2Impl, finding the roblet and logging share one raise and lower pair, and
		// no visibility check is made.
		mf_rUse.raise();
		try { // Loggerstelle?
			rRoblet = mf_rRobletFind.getRoblet(mf_rUse);
			mf_rLogger.logRoblet( // Log
				  rRoblet // Log, Roblet
				, sMessage // Log
			) ;  // Implementierung der Loggerstelle
		}
		finally { // Loggerstelle?
			mf_rUse.lower();
		} // Loggerstelle?
	}
}
