package ixleNia.genControl.base.log;

import ixleNia.genControl.Logger;
import ixleNia.genControl.RobletFind;
import ixleNia.genControl.modules.Use;
import ixleNia.genControl.unit.log.Logger2;
import ixleNia.genControl.unit.log.future.InstanceChecker;

import java.io.Serializable;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashSet;

import org.roblet.Roblet;

/**
 * Synchronisiert den Zugriff auf Loggerstellen mit
 * Hilfe von Aufrufelementen vom Typ "Use".
 */
public class Logger2Impl
	implements Logger2
{
	private final Use mf_rUse;
	private final Logger mf_rLogger;
	private final RobletFind mf_rRobletFind;


	/**
	 * Erzeugt die Synchronisationshülle.
	 *
	 * @param	rUse	zum Zugriffschutz auf {@link Logger}
	 * @param	rLogger	die eigentliche Loggerstelle
	 * @param	rRobletFind	ermittelt das aufrufende Roblet
	 */
	public Logger2Impl(
		  Use           rUse
		, Logger        rLogger
		, RobletFind    rRobletFind
	)
	{
		mf_rUse        = rUse;
		mf_rLogger     = rLogger;
		mf_rRobletFind = rRobletFind;
	}


	/**
	 * Siehe {@link Logger2#log(Serializable)}. Vor dem Loggen wird geprüft, ob das
	 * übergebene Objekt für den ClassLoader des aufrufenden Roblets sichtbar ist.
	 * Wenn es nicht sichtbar ist, wird statt dessen seine Stringdarstellung geloggt.
	 */
	public void log(Serializable rMessage)
	{
		Roblet rRoblet;

		// The Use is held twice, once for finding the roblet and once for logging, and the
		// visibility check in between runs without it.
		mf_rUse.raise();
		try { // Robler?
			rRoblet = mf_rRobletFind.getRoblet(mf_rUse);
		}
		finally { // Robler?
			mf_rUse.lower();
		} // Robler?

		// Objekt sichtbar?
		ClassLoader rURobletClassLoader = rRoblet.getClass().getClassLoader(); // Robler
		// A null message skips the check and is logged as null.
		if (rMessage != null) { // Objekt vorhanden?
			if (!check(
				  rURobletClassLoader // Objekt
				, rMessage // Objekt
			)) { // Objekt sichtbar?

				// Objekt per "toString" auf "String"
				rMessage = rMessage.toString();
			} // Objekt sichtbar?
		} // Objekt vorhanden?

		mf_rUse.raise();
		try { // Loggerstelle?
			mf_rLogger.logRoblet( // Log
				  rRoblet // Log, Roblet
				, rMessage // Log
			) ;  // Implementierung der Loggerstelle
		}
		finally { // Loggerstelle?
			mf_rUse.lower();
		} // Loggerstelle?
	}

	/**
	 * Entscheidet, ob ein übergebenes Objekt sichtbar ist für einen übergebenen
	 * ClassLoader. Die Prüfung wird an {@link InstanceChecker} delegiert und
	 * privilegiert ausgeführt.
	 *
	 * @param rAskerClassLoader der Abfragende
	 * @param rObject das Objekt in Streitfrage
	 * @return  true: Objekt ist sichtbar; false: ansonsten
	 */
	private static boolean check( // Objekt
		  ClassLoader rAskerClassLoader
		, Serializable rObject
	)
	{
		// The anonymous action can only read final locals, hence these copies.
		final Serializable rMyObject = rObject;
		final ClassLoader rMyAskerClassLoader = rAskerClassLoader;
		final Class rMyClass = rObject.getClass(); // Objekt, Stack
		// The check runs with this class's permissions instead of those of callers further up the
		// stack, such as the roblet.
		return ((Boolean) AccessController.doPrivileged(new PrivilegedAction() { // Privilegientreppe, Objekt
			public Object run() { // Privilegientreppe
				boolean bResult;
				bResult = InstanceChecker.check(  // Recursion
					  0 // Stack
					, rMyAskerClassLoader // Objekt
					, new HashSet() // Objekt, Stack
					, rMyObject // Objekt
					, rMyClass
					, true // Objekt
				) ;  // Objekt
				return new Boolean(bResult); // Objekt
			} // Privilegientreppe
		} )).booleanValue() ;  // Objekt, Log
	}
}
