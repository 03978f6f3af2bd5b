package ixleNia.genControl.client.util.jini;

/**
 * Ausgabe für die Meldungen der Jini-Hilfsklassen.
 */

public interface Log
{
	/**
	 * Siehe {@link java.io.PrintStream#println(Object)}
	 *
	 * @param rObject
	 */
	void out(Object rObject);

	/**
	 * Siehe {@link java.io.PrintStream#println(String)}
	 *
	 * @param sMessage
	 */
	void out(String sMessage);

}
