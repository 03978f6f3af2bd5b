package ixleNia.genControl.unit;

import org.roblet.Unit;

/**
 * Unit giving a roblet proxies for objects of the peer of its slot.
 */
public interface Proxies
	extends Unit
{
	/**
	 * @param interfaceClass the interface the peer's object implements
	 * @param number the number under which the peer offers the object
	 * @return a proxy whose calls go to the peer's object
	 */
	Object getProxy(Class interfaceClass, int number);
}
