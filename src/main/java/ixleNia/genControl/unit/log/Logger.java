package ixleNia.genControl.unit.log;

import org.roblet.Unit;

/**
 * Unit writing into the server's log; the message is logged as text.
 */
public interface Logger
	extends Unit
{
	/**
	 * Only the text is kept, so the message's type is lost. Logger2 keeps the object itself.
	 */
	void log(Object rMessage);
}
