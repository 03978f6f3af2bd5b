/*
 * Checked exception that both Slots methods declare for a failure of the server.
 */
package ixleNia.genControl.client.server;

/**
 * The server failed.
 */
public class ServerException
	extends Exception
{
	private static final long serialVersionUID = 1;

	public ServerException(String message)
	{
		super(message);
	}
}
