/*
 * A thread that builds the server core in a fixed order. It looks up the JiniPublisher unit,
 * creates the SlotsEngine, opens the network side through a ProtocolGroup, publishes the engine
 * and then blocks. Any exception along the way is logged and the thread ends. getRoblet reads the
 * engine field that work sets.
 */
package ixleNia.genControl.server.shell;

import ixleNia.genControl.Logger;
import ixleNia.genControl.ModuleCollection;
import ixleNia.genControl.ServerID;
import ixleNia.genControl.client.server.ID;
import ixleNia.genControl.modules.Use;
import ixleNia.genControl.security.Security;
import ixleNia.genControl.server.slots.SlotsEngine;
import ixleNia.genControl.server.slots.SlotsException;
import ixleNia.genControl.unit.JiniPublisher;

import org.roblet.Roblet;

class Shell extends Thread
{
    private final Logger logger;
    private final Security security;
    private final Use use;
    private final ModuleCollection moduleCollection;
    private final ServerID         serverID;
    private final ID               id;

    /**
     * Null until work has created the engine; getRoblet called before that throws a
     * NullPointerException.
     */
    SlotsEngine slotsEngine;

    Shell( ThreadGroup threadGroup, 
           Logger logger, 
           Security security,
           Use use, 
           ModuleCollection moduleCollection, 
           ServerID serverID,
           ID id)
    {
        super( threadGroup, "Shell");
        setPriority( Thread.NORM_PRIORITY + 1);

        this.logger = logger;
        this.security = security;
        this.use = use;
        this.moduleCollection = moduleCollection;
        this.serverID = serverID;
        this.id = id;
    }

    public void run()
    {
        if ( logger.shell) logger.shell( this, "START");

        try
        {
            work();
        }
        catch ( final SlotsException e)
        {
            // Logged even when shell logging is off, unlike the START and END messages.
            logger.shell( this, e);
        }
        catch ( final Exception e)
        {
            logger.shell( this, e);
        }
        finally
        {
            if ( logger.shell) logger.shell( this, "END");
        }
    }

    private void work()
      throws SlotsException,
             Exception
    {
        // The lookup comes before any engine or socket is created, so a missing unit leaves
        // nothing open.
        JiniPublisher jiniPublisher = ( JiniPublisher)moduleCollection.getUnit( JiniPublisher.class);

        if ( jiniPublisher == null) throw new SlotsException( "Unit JiniPublisher not found");

        if ( logger.shell) logger.shell( this, "Create slots engine");
        slotsEngine = new SlotsEngine( logger, use, getThreadGroup(), moduleCollection);

        if ( logger.shell) logger.shell( this, "Create protocol group");
        // The engine exists before the server socket opens, so every connection gets a built
        // engine; the group's parent is the ShellGroup.
        new ProtocolGroup( getThreadGroup(), logger, security, serverID.m_iServerPort,
                           slotsEngine, id);

        if ( logger.shell) logger.shell( this, "Publish engine to Jini");
        jiniPublisher.publish( slotsEngine);

        waitForever();
    }

    /**
     * Whether wait ends by interrupt or by a spurious wakeup, the SlotsException follows, so work
     * never returns normally.
     */
    private void waitForever() throws SlotsException
    {
        if ( logger.shell) logger.shell( this, "WAIT forever ...");

        synchronized ( this)
        {
            try
            {
                wait();
            }
            catch ( InterruptedException e)
            {
                e.printStackTrace();
            }

            throw new SlotsException( "Infinite wait has been broken");
        }
    }

    Roblet getRoblet( Use use)
    {
        return slotsEngine.getRoblet( use);
    }
}
