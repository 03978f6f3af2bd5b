package ixleNia.genControl;

import ixleNia.genControl.base.JiniPublisherImpl;
import ixleNia.genControl.base.RemoteExportImpl;
import ixleNia.genControl.base.log.Log2Impl;
import ixleNia.genControl.base.log.LogImpl;
import ixleNia.genControl.base.log.Logger2Impl;
import ixleNia.genControl.base.log.LoggerImpl;
import ixleNia.genControl.modules.Use;
import ixleNia.genControl.server.slots.SlotGroup;
import ixleNia.genControl.unit.JiniPublisher;
import ixleNia.genControl.unit.RemoteExport;
import ixleNia.genControl.unit.log.Log;
import ixleNia.genControl.unit.log.Log2;
import ixleNia.genControl.unit.log.Logger2;

import java.util.HashMap;

import org.roblet.Robot;
import org.roblet.Unit;

/**
 * The modules of the server: the units the server itself uses (RemoteExport, JiniPublisher) and
 * the log units it gives to roblets, each guarded by the use of the roblet's robot.
 */
public class ModuleCollection
{
	private final LogConverter mf_rLogConverter;
	private final Logger mf_rLogger;
	private final RemoteExport mf_rRemoteExport;
	private final JiniPublisher mf_rJiniPublisher;
	private final HashMap mf_rUses = new HashMap(); // Robot -> Use, between robletInit and robletDone
	private RobletFind m_rRobletFind;

	public ModuleCollection(Logger rLogger, LogConverter rLogConverter)
	{
		mf_rLogger = rLogger;
		mf_rLogConverter = rLogConverter;
		mf_rRemoteExport = new RemoteExportImpl();
		mf_rJiniPublisher = new JiniPublisherImpl(rLogger);
	}

	/**
	 * Sets what the logger units ask for the roblet calling them.
	 */
	public synchronized void setRobletFind(RobletFind rRobletFind)
	{
		m_rRobletFind = rRobletFind;
	}

	/**
	 * @return the server unit of that class, or null
	 */
	public Object getUnit(Class rUnitClass)
	{
		// Compared by identity, so only these exact classes match, never a subtype.
		if (rUnitClass == RemoteExport.class) return mf_rRemoteExport;
		if (rUnitClass == JiniPublisher.class) return mf_rJiniPublisher;
		return null;
	}

	/**
	 * @return the unit of that class for the robot's roblet, or null
	 */
	public synchronized Unit getUnit_Module2(Robot rRobot, Class rUnitClass)
	{
		// Without a use, that is before robletInit or after robletDone, no log unit is given.
		Use rUse = (Use) mf_rUses.get(rRobot);
		if (rUse == null) return null;
		// A new unit on every call, each sharing the robot's use and the one converter or logger.
		if (rUnitClass == Log.class) return new LogImpl(rUse, mf_rLogConverter);
		if (rUnitClass == Log2.class) return new Log2Impl(rUse, mf_rLogConverter);
		// The finder is read under the same lock as setRobletFind; a unit made before that call
		// gets null.
		if (rUnitClass == ixleNia.genControl.unit.log.Logger.class) return new LoggerImpl(rUse, mf_rLogger, m_rRobletFind);
		if (rUnitClass == Logger2.class) return new Logger2Impl(rUse, mf_rLogger, m_rRobletFind);
		return null;
	}

	/**
	 * The slot group is not kept. A second init for the same robot replaces the earlier use.
	 */
	public synchronized void robletInit(Robot rRobot, SlotGroup rSlotGroup, Use rUse)
	{
		mf_rUses.put(rRobot, rUse);
	}

	public synchronized void robletDone(Robot rRobot)
	{
		// Units already handed out keep the use they were given.
		mf_rUses.remove(rRobot);
	}
}
