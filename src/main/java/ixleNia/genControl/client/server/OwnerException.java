package ixleNia.genControl.client.server;

/**
 * A roblet's slot is not owned by the caller.
 */
public class OwnerException
	extends Exception
{
	/**
	 * Stream version of this exception; keep it unless the class changes incompatibly.
	 */
	private static final long serialVersionUID = 1;

	public OwnerException(String message)
	{
		super(message);
	}
}
