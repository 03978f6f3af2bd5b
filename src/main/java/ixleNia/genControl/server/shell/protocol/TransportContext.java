/*
 * Immutable bundle of per-transport settings: logger, thread group and priority, slots engine,
 * converter and transport id. Transport, Bond and DisconnectThread each receive it as one object
 * instead of separate arguments.
 */
package ixleNia.genControl.server.shell.protocol;

import ixleNia.genControl.Logger;
import ixleNia.genControl.server.slots.SlotsEngine;

public class TransportContext
{
	// ========================================
	// constructor
	// ========================================
	
	public TransportContext (
			final Logger logger,
			final ThreadGroup threadGroup,
			final int priority,
			final SlotsEngine slotsEngine,
			final Convert convert,
			final int transportId)
	{
		this.mf_rLogger = logger;
		
		this.mf_rThreadGroup = threadGroup;
		this.mf_iPriority = priority;
		
		this.mf_rSlotsEngine = slotsEngine;
		this.mf_rConvert = convert;
		
		this.mf_iTransport = transportId;
		
		// Log prefix built from the id: transport id 3 gives "server-transport#3".
		this.mf_strPrefix = "server-transport#" + this.mf_iTransport;
		if (this.mf_rLogger.connect)
		{
			this.mf_rLogger.memorize (this.mf_strPrefix);
		}
		
		if (this.mf_rLogger.connect)
		{
			this.mf_rLogger.memorize (this);
		}
	}
	
	// ========================================
	// data
	// ========================================
	
	public final Logger mf_rLogger;
	
	public final ThreadGroup mf_rThreadGroup;
	public final int mf_iPriority;

	public final SlotsEngine mf_rSlotsEngine;
	public final Convert mf_rConvert;
	
	public final int mf_iTransport;
	
	public final String mf_strPrefix;
}
