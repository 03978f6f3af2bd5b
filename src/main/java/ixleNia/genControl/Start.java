/*
 * Wires the server together: one logger with shell logging on, shared by a module collection and a
 * shell group that listens on the port from the first argument or the default port.
 */
package ixleNia.genControl;

import ixleNia.genControl.client.server.ID;
import ixleNia.genControl.modules.Use;
import ixleNia.genControl.security.Security;
import ixleNia.genControl.server.shell.ShellGroup;

/**
 * Starts the server: <code>Start [port]</code>. It runs until stopped.
 */
public class Start
{
	public static void main(String [] asArgs)
	{
		Logger rLogger = new Logger();
		rLogger.shell = true;
		ModuleCollection rModuleCollection = new ModuleCollection(rLogger, new LogConverter(rLogger));
		ShellGroup rShellGroup = new ShellGroup(
			  rLogger
			, new Security()
			, new Use()
			, rModuleCollection
			, new ServerID(asArgs.length > 0 ? Integer.parseInt(asArgs[0]) : ServerID.mfs_iDefaultPort)
			, new ID()
		) ;
		// The shell group serves as the RobletFind, so it can be set only after the shell group is
		// built.
		rModuleCollection.setRobletFind(rShellGroup);
	}
}
