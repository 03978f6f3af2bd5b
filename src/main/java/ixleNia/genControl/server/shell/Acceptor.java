/*
 * Serves one accepted client socket on its own daemon thread. It negotiates a protocol version
 * over a link layer, then stacks the crypto and tube layers on it, sends the server ID and reads a
 * transport number. Zero asks for a new transport, which is created, stored in the shared
 * transport map and connected. A known number reconnects the tube to the existing transport, and
 * an unknown one is answered with -1 and fails. An IOException or closed-transport exception
 * closes the socket, and the thread removes itself from its acceptor set when it ends.
 */
package ixleNia.genControl.server.shell;

import ixleNia.genControl.Logger;
import ixleNia.genControl.client.server.ID;
import ixleNia.genControl.security.Security;
import ixleNia.genControl.server.shell.protocol.Convert;
import ixleNia.genControl.server.shell.protocol.Crypt;
import ixleNia.genControl.server.shell.protocol.FilterClassLoader;
import ixleNia.genControl.server.shell.protocol.Link;
import ixleNia.genControl.server.shell.protocol.Transport;
import ixleNia.genControl.server.shell.protocol.TransportContext;
import ixleNia.genControl.server.shell.protocol.Tube;
import ixleNia.genControl.server.slots.SlotsEngine;

import java.io.IOException;
import java.net.Socket;

class Acceptor extends Thread
{
    private final Logger                                          logger;
    private final Security                                        security;
    private final FilterClassLoader                               filterClassLoader;
    private final Convert                                         convert;
    private final AcceptorSet                                     acceptorSet;
    private final Socket                                          socket;
    private final SlotsEngine                                     slotsEngine;
    private final ID                                              id;
    private final TransportMap transportMap;

    Acceptor(ThreadGroup threadGroup, Logger logger, 
                    Security security, FilterClassLoader filterClassLoader, 
                    Convert convert, AcceptorSet acceptorSet, 
                    Socket socket, SlotsEngine slotsEngine, 
                    ID id, TransportMap transportMap)
    {
        // The thread name carries the remote address, so log lines from this thread identify the
        // client.
        super( threadGroup, "server-acceptor("+socket.getRemoteSocketAddress()+")");

        // Thread.setPriority clamps the value to the thread group's maximum, which ProtocolGroup
        // sets to this same level.
        setPriority( Thread.NORM_PRIORITY + 1);

        // A daemon thread, so open client connections do not keep the JVM running.
        setDaemon(true);

        this.logger = logger;
        this.security = security;
        this.filterClassLoader = filterClassLoader;
        this.convert = convert;
        this.acceptorSet = acceptorSet;
        this.socket = socket;
        this.slotsEngine = slotsEngine;
        this.id = id;
	this.transportMap = transportMap;

        if ( logger.connect) logger.memorize( this);
    }

    /**
     * Called by AcceptorSet during shutdown from another thread. It only closes the socket; the
     * thread itself stays in the set until it removes itself.
     */
    void _Acceptor()
    {
        closeSocket();
    }

    /**
     * A failure to close is only logged, never rethrown, so the catch blocks in accept and the
     * shutdown loop cannot fail here.
     */
    private void closeSocket()
    {
        if ( logger.connect) logger.connect( this, "CLOSE socket ...");

        try
        {
            socket.close();

            if ( logger.connect) logger.connect( this, "... closed socket");
        }
        catch ( IOException e)
        {
            if ( logger.connect) logger.memorize( e);
            if ( logger.connect) logger.connect( this, "... exception closing socket");
            if ( logger.connect) logger.connect( this, e);
        }
    }

    public void run()
    {
        if ( logger.connect) logger.connect( this, "START");

        try
        {
            work();
        }
        finally
        {
            if ( logger.connect) logger.connect( this, "END");
        }
    }

    private void work()
    {
        try
        {
            accept();
        }
        finally
        {
            // Removal sits in a finally block, so even a runtime exception from the handshake
            // takes this thread out of the set.
            acceptorSet.removeAcceptor( this);
        }
    }

    /**
     * Only IOException and Transport.ClosedException are caught, and both close the socket. On
     * success the socket stays open, because the tube built on it now belongs to a transport.
     */
    private void accept()
    {
        if ( logger.connect) logger.connect( this, "Remote address is "+socket.getRemoteSocketAddress());

        try
        {
            handleConnect();
        }
        catch( IOException e)
        {
            if ( logger.connect) logger.connect( this, e);
            if ( logger.connect) logger.connect( this, "Close socket due to previous exception ...");

            closeSocket();
        }
        catch( Transport.ClosedException e)
        {
            if ( logger.connect) logger.connect( this, e);
            if ( logger.connect) logger.connect( this, "Close socket due to previous exception ...");

            closeSocket();
        }
    }

    /**
     * Order on the wire: the server ID goes out first, then the client's transport number is read,
     * then a reply number is written. For example, a client sends 0 while the map counter is at 2;
     * newID returns 3, and 3 is written back before connect.
     */
    private void handleConnect()
              throws IOException,
                     Transport.ClosedException
    {
        Tube tube = createTube();

        if ( logger.connect) logger.connect( this, "Write server ID");
        tube.writeID( id);

        if ( logger.connect) logger.connect( this, "Read transport");
        int trans = tube.readTransport();

        // A zero transport number is the client's request for a fresh transport.
        if ( trans == 0)
        {
            if ( logger.connect) logger.connect( this, "Transport demand");
            int newTrans = transportMap.newID();
            if ( logger.connect) logger.connect( this, "New transport "+newTrans);

            if ( logger.connect) logger.connect( this, "Create transport");
            createTransport( tube, newTrans);
        }
        else
        {
            // A fresh Integer works as the key because HashMap compares keys with equals, matching
            // the Integer that createTransport stored.
            Transport transport = (Transport)transportMap.get( new Integer( trans));
            if ( transport == null)
            {
                if ( logger.connect) logger.connect( this, "Unknown transport "+trans);

                if ( logger.connect) logger.connect( this, "Write error message");
                // -1 tells the client that the number is unknown, before the tube is closed.
                tube.writeTransport( -1);

                // A failure while closing is only logged, so the unknown-transport IOException
                // below is thrown either way.
                try { tube.close();}
                catch ( IOException e) { if ( logger.connect) logger.connect( this, e);}

                String msg = "Unknown transport "+trans;
                if ( logger.connect) logger.memorize( msg);
                IOException e = new IOException( msg);
                if ( logger.connect) logger.memorize( e);
                throw e;
            }

            if ( logger.connect) logger.connect( this, "Reconnect transport to "+trans);

            // The number is echoed to confirm the reconnect before the tube is handed over.
            tube.writeTransport( trans);

            try
            {
                transport.reconnect( tube);
            }
            catch ( InterruptedException e)
            {
                if ( logger.connect) logger.connect( this, e);

                String msg = "Thread has been interrupted";
                if ( logger.connect) logger.memorize( msg);
                IOException e2 = new IOException( msg);
                if ( logger.connect) logger.memorize( e2);
                throw e2;
            }
        }
    }

    /**
     * Builds the layer stack from the bottom up: Link on the socket, Crypt on the Link, and Tube
     * on the Crypt with the negotiated version.
     */
    private Tube createTube()
         throws IOException
    {
        if ( logger.connect) logger.connect( this, "Create link layer");
        Link link = new Link( logger, socket);

        if ( logger.connect) logger.connect( this, "Negotiate protocol");
        // offered protocol versions, newest first; version 4 only with active security
        byte[] ack;
        // Versions are offered newest first. Version 4 is offered only while security is active,
        // so an inactive setup offers 3, 2 and 1.
        if ( security.isActive()) ack = new byte[] { 4, 3, 2, 1};
        else                      ack = new byte[] {    3, 2, 1};

        if ( logger.connect) logger.memorize( ack);

        link.writeProtocols( ack);

        byte proto = link.readProtocol();
        // Any byte other than 1 to 4 ends the connection with an IOException, which accept answers
        // by closing the socket.
        if ( proto != 1
        &&   proto != 2
        &&   proto != 3
        &&   proto != 4)
        {
            String msg = "Unknown protocol version: "+proto;
            if ( logger.connect) logger.memorize( msg);
            IOException e = new IOException( msg);
            if ( logger.connect) logger.memorize( e);
            throw e;
        }

        if ( logger.connect) logger.connect( this, "Using protocol "+proto);

        if ( logger.connect) logger.connect( this, "Create cryptography layer");
        Crypt crypt = new Crypt( logger, link);

        if ( logger.connect) logger.connect( this, "Create tube layer");
        return new Tube( logger, proto, crypt);
    }

    /**
     * The transport is put into the map before its number is written and connect is called, so a
     * later connection can already find it by that number.
     */
    private Transport createTransport(Tube tube, int trans)
         throws IOException, Transport.ClosedException
    {
        // The context takes this acceptor's thread group and priority rather than fixed values,
        // together with the shared engine and converter.
        TransportContext context = new TransportContext( logger,
                                                         getThreadGroup(),
                                                         getPriority(), 
                                                         slotsEngine,
                                                         convert,
                                                         trans);

        Transport transport = new Transport( security, filterClassLoader, context);

        Integer key = new Integer( trans);
        if ( logger.connect) logger.memorize( key);
        transportMap.put( key, transport);

        tube.writeTransport( trans);
        transport.connect( tube);
        return transport;
    }
}
