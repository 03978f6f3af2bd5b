package ixleNia.genControl;

/**
 * Where the server is reached.
 */
public class ServerID
{
	/**
	 * The port the server listens on unless another is given; the client uses it too.
	 */
	public static final int mfs_iDefaultPort = 2001;

	public int m_iServerPort;

	/**
	 * The port is taken as given; no range is checked here.
	 */
	public ServerID(int iServerPort)
	{
		m_iServerPort = iServerPort;
	}
}
