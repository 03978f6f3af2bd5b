package ixleNia.genControl.security;

/**
 * Tells whether the server runs with security.
 */
public class Security
{
	/**
	 * @return true if a security manager is installed
	 */
	public boolean isActive()
	{
		// Asked anew on each call, so a manager installed later is seen.
		return System.getSecurityManager() != null;
	}
}
