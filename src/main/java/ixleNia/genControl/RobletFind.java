package ixleNia.genControl;

import ixleNia.genControl.modules.Use;

import org.roblet.Roblet;

/**
 * Finds the roblet whose units are guarded by a {@link Use}.
 */
public interface RobletFind
{
	/**
	 * @return the roblet, or null if no running roblet has this use
	 */
	Roblet getRoblet(Use use);
}
