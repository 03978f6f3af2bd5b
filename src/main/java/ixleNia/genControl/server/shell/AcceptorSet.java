/*
 * Tracks the live Acceptor threads and holds the objects they share: one FilterClassLoader, one
 * Convert built on it, and one TransportMap, so a transport created through one connection can be
 * reconnected through a later one. Every method synchronizes on the set. After shutdown sets
 * finished, new sockets are closed at once instead of getting a thread.
 */
package ixleNia.genControl.server.shell;

import ixleNia.genControl.Logger;
import ixleNia.genControl.client.server.ID;
import ixleNia.genControl.security.Security;
import ixleNia.genControl.server.shell.protocol.Convert;
import ixleNia.genControl.server.shell.protocol.FilterClassLoader;
import ixleNia.genControl.server.slots.SlotsEngine;

import java.io.IOException;
import java.net.Socket;
import java.util.HashSet;
import java.util.Iterator;

class AcceptorSet extends HashSet
{
    private final Logger             logger;
    private final Security           security;
    private final FilterClassLoader  filterClassLoader;
    /**
     * Set only by _AcceptorSet and never reset.
     */
    private       boolean            finished = false;
    private final Convert            convert;
    private final TransportMap transportMap = new TransportMap();

    AcceptorSet(Logger logger, Security security)
         throws ClassNotFoundException, NoSuchMethodException
    {
        this.logger = logger;
        this.security = security;
        // The declared ClassNotFoundException and NoSuchMethodException can only come from these
        // two constructor calls.
        this.filterClassLoader = new FilterClassLoader( this.logger);
        this.convert = new Convert( this.filterClassLoader);
    }

    /**
     * Iterates while holding the lock. Because removeAcceptor is synchronized too, acceptor
     * threads that end meanwhile wait until the loop is over, so the set does not change under the
     * iterator.
     */
    synchronized void _AcceptorSet()
    {
        if ( logger.shell) logger.shell( this, "Disallow new acceptor threads");
        finished = true;

        for ( Iterator i=iterator(); i.hasNext();)
        {
            Acceptor acceptor = (Acceptor)i.next();
            acceptor._Acceptor();
        }
    }

    synchronized void addAcceptor( Socket socket, ThreadGroup threadGroup,
                                   SlotsEngine slotsEngine,
                                   ID id)
    {
        // Checked under the same lock as shutdown, so no acceptor can be added once the shutdown
        // loop has begun.
        if ( finished)
        {
            if ( logger.shell) logger.shell( this, "No new acceptor threads allowed");
            try
            {
                socket.close();
            }
            catch ( IOException e)
            {
                if ( logger.shell) logger.shell( this, "Error closing socket: "+e);
            }
            return;
        }

        Acceptor acceptThread = new Acceptor( threadGroup, logger,
                                              security,
                                              filterClassLoader,
                                              convert,
                                              this,
                                              socket,
                                              slotsEngine,
                                              id,
                                              transportMap);

        if ( logger.shell) logger.shell( this, "Add new acceptor thread");
        // Added before start; the thread's removeAcceptor also needs this lock, so it cannot run
        // before this method returns.
        add( acceptThread);

        if ( logger.shell) logger.shell( this, "Start acceptor thread");
        acceptThread.start();
    }

    public synchronized void removeAcceptor( Acceptor acceptThread)
    {
        super.remove( acceptThread);
    }
}
