package ixleNia.genControl.unit;

import java.io.InputStream;
import java.io.OutputStream;

import org.roblet.Unit;

/**
 * Unit giving a roblet the streams of its slot: the input is filled by the peer's writes, the
 * output is written to the peer.
 */
public interface Streams
	extends Unit
{
	/**
	 * Null when the slot has only an output stream, and the same goes for the output.
	 */
	InputStream getInputStream();

	OutputStream getOutputStream();
}
