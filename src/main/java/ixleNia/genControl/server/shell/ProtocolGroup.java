/*
 * A thread group that binds the server socket on the given port and starts the listener thread
 * inside itself, so the listener and its acceptors run under this group's daemon setting and
 * priority cap. _ProtocolGroup shuts down in order: it closes the server socket, which ends the
 * accept loop, and then closes the acceptors' sockets.
 */
package ixleNia.genControl.server.shell;

import ixleNia.genControl.Logger;
import ixleNia.genControl.client.server.ID;
import ixleNia.genControl.security.Security;
import ixleNia.genControl.server.slots.SlotsEngine;

import java.io.IOException;
import java.net.ServerSocket;

class ProtocolGroup extends ThreadGroup
{
    private final Logger         logger;
    private final ServerSocket   serverSocket;
    private final ListenerThread listenerThread;

    ProtocolGroup( ThreadGroup     threadGroup,
                   Logger logger,
                   Security security,
                   int            port,
                   SlotsEngine    slotsEngine, 
                   ID             id)
    throws IOException,
	 ClassNotFoundException,
	 NoSuchMethodException
    {
        super( threadGroup, "protocols");
        setDaemon(true);
        // The cap equals the priority that the listener and the acceptors request, so they get
        // exactly that priority.
        setMaxPriority( Thread.NORM_PRIORITY + 1);

        // ServerSocket with port 0 would bind an arbitrary free port, which clients could not know
        // in advance.
        if ( port == 0) throw new IllegalArgumentException( "Port must not be zero");

        this.logger = logger;

        if ( this.logger.shell) this.logger.shell( this, "Create server socket at "+port);
        // The bind happens here. If it fails, an IOException leaves the constructor and no
        // listener is started.
        serverSocket = new ServerSocket( port);

        if ( this.logger.shell) this.logger.shell( this, "Create and start listener thread");
        listenerThread = new ListenerThread( this, this.logger,
                                             security,
                                             serverSocket,
                                             slotsEngine,
                                             id);
        listenerThread.start();
    }

    public void _ProtocolGroup()
    {
        if ( logger.shell) logger.shell( this, "Closing server socket");
        try
        {
            serverSocket.close();
        }
        catch ( IOException e)
        {
            if ( logger.shell) logger.shell( this, "Error closing server socket: "+e);
        }

        if ( logger.shell) logger.shell( this, "End listener thread");
        listenerThread._ListenerThread();
    }

    public String toString()
    {
        return getName()+" [maxpri="+getMaxPriority()+"]";
    }
}
