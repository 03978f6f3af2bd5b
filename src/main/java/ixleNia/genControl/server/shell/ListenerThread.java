/*
 * Runs the accept loop on a server socket and hands each new socket to its own AcceptorSet, which
 * starts an Acceptor in this thread's group. The loop ends on any IOException from accept,
 * including the SocketException raised when the server socket is closed. _ListenerThread does not
 * stop the loop itself; it only shuts down the acceptors.
 */
package ixleNia.genControl.server.shell;

import ixleNia.genControl.Logger;
import ixleNia.genControl.client.server.ID;
import ixleNia.genControl.security.Security;
import ixleNia.genControl.server.slots.SlotsEngine;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

class ListenerThread extends Thread
{
    private final Logger                                                           logger;
    private final ServerSocket                                                     serverSocket;
    private final SlotsEngine                                                      slotsEngine;
    private final ID                                                               id;
    private final AcceptorSet                                                      acceptorSet;

    public ListenerThread( ThreadGroup threadGroup, Logger logger, 
                           Security security, ServerSocket serverSocket, 
				                   SlotsEngine slotsEngine, ID id)
    throws IOException,
	 ClassNotFoundException,
	 NoSuchMethodException
    {
        super( threadGroup, "listener");

        setPriority( Thread.NORM_PRIORITY + 1);

        setDaemon(true);

        this.logger = logger;
        this.serverSocket = serverSocket;
        this.slotsEngine = slotsEngine;
        this.id = id;
        
	// The set is created here, so each listener has its own transport map, class loader and
	// converter.
	this.acceptorSet = new AcceptorSet(this.logger, security);
    }

    /**
     * The owner closes the server socket first, which ends the loop, and then calls this to close
     * the client sockets.
     */
    public void _ListenerThread()
    {
        if ( logger.shell) logger.shell( this, "End all client serving threads");
        acceptorSet._AcceptorSet();
    }

    public void run()
    {
        if ( logger.shell) logger.shell( this, "START");

        try
        {
            work();
        }
        finally
        {
            if ( logger.shell) logger.shell( this, "END");
        }
    }

    private void work()
    {
        while ( true)
        {
            Socket socket = null;

            try
            {
                // wait for new connection from client
                if ( logger.shell) logger.shell( this, "ACCEPT incoming connection ...");
                socket = serverSocket.accept();
                if ( logger.shell) logger.shell( this, "... accepted incoming connection");
            }
            catch( SocketException e)
            {
                if ( logger.shell) logger.shell( this, "Server socket has been closed");
                break;
            }
            catch( IOException e)
            {
                if ( logger.shell) logger.shell( this, "Error listening server socket: "+e);
                break;
            }

            // start handler
            if ( logger.shell) logger.shell( this, "Handling new client");
            // getThreadGroup passes this listener's group, so the acceptors run under the same
            // priority cap.
            acceptorSet.addAcceptor( socket, getThreadGroup(),
                                     slotsEngine,
                                     id);
        }
    }
}
