package ixleNia.genControl.unit;

import org.roblet.Unit;

/**
 * Unit letting a roblet make an object callable by the peer of its slot.
 */
public interface Remotes
	extends Unit
{
	/**
	 * @param object is called by the peer until the roblet's slot is done
	 * @return the number under which the peer reaches the object in this slot
	 */
	int addRemote(Object object);
}
