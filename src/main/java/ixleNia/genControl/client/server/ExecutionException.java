package ixleNia.genControl.client.server;

/**
 * A roblet could not be run or ended with an exception.
 */
public class ExecutionException
	extends Exception
{
	/**
	 * Stream version of this exception; keep it unless the class changes incompatibly.
	 */
	private static final long serialVersionUID = 1;

	public ExecutionException(String message)
	{
		super(message);
	}

	public ExecutionException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
