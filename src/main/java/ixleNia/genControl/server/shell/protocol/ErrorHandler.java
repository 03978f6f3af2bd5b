package ixleNia.genControl.server.shell.protocol;

/**
 * Is told when a bond's connection fails.
 */
interface ErrorHandler
{
	/**
	 * Gets the bond whose read or write failed, on the thread that found the failure.
	 */
	void handleIOException (Bond bond);
}
