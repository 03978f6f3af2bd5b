package ixleNia.genControl.client;

/**
 * A server could not be reached, or did not run a roblet.
 */
public class ClientException
	extends Exception
{
	/**
	 * Stream version of this class; change it only with incompatible changes.
	 */
	private static final long serialVersionUID = 1;

	public ClientException(String sMessage)
	{
		super(sMessage);
	}

	public ClientException(String sMessage, Throwable rCause)
	{
		super(sMessage, rCause);
	}
}
