/*
 * The public entry point. This top-level thread group is capped at normal priority plus two; its
 * constructor starts the Shell thread, and it forwards roblet lookups to the shell. Shutdown halts
 * the Use, then stops every thread in the group and its subgroups. The ThreadDeath this causes is
 * logged by uncaughtException instead of being reported as an error.
 */
package ixleNia.genControl.server.shell;

import ixleNia.genControl.Logger;
import ixleNia.genControl.ModuleCollection;
import ixleNia.genControl.RobletFind;
import ixleNia.genControl.ServerID;
import ixleNia.genControl.client.server.ID;
import ixleNia.genControl.modules.Use;
import ixleNia.genControl.security.Security;

import org.roblet.Roblet;

public class ShellGroup extends ThreadGroup implements RobletFind
{
    private final Logger logger;
    private final Use    use;
    private final Shell  shell;

    public ShellGroup( Logger logger,
                       Security security,
                       Use use,
                       ModuleCollection moduleCollection,
                       ServerID serverID,
                       ID id)
    {
        super( "ShellGroup");

        this.logger = logger;
        this.use = use;

        // The cap is set before the Shell is created, so the shell's normal-plus-one priority fits
        // under it.
        setMaxPriority( Thread.NORM_PRIORITY + 2);

        if ( this.logger.shell) this.logger.shell( this, "Instanciate shell");
        shell = new Shell( this,
                           logger,
                           security,
                           use, 
                           moduleCollection,
                           serverID,
                           id);

        if ( this.logger.shell) this.logger.shell( this, "Start shell");
        shell.start();
    }

    public void _ShellGroup()
    {
        if ( logger.shell) logger.shell( this, "Halt use");
        use.halt();

        if ( logger.shell) logger.shell( this, "Stop all running shell threads");
        // ThreadGroup.stop throws ThreadDeath in every thread here and in the subgroups, which
        // includes the ProtocolGroup's listener and acceptors.
        stop();
    }

    public String toString()
    {
        return getName()+"[maxpri="+getMaxPriority()+"]";
    }

    /**
     * ThreadDeath from stop is logged as DIED; any other throwable goes to the default handling,
     * which prints the stack trace.
     */
    public void uncaughtException( Thread t, Throwable e)
    {
        if ( e instanceof ThreadDeath)
        {
            if ( logger.shell) logger.shell( this, "DIED");
        }
        else
        {
            super.uncaughtException( t, e);
        }
    }

    /**
     * Get roblet  
     */
    public Roblet getRoblet( Use use)
    {
        // Delegates to the shell, so it works only after the shell thread has created its engine.
        return shell.getRoblet( use);
    }
}
