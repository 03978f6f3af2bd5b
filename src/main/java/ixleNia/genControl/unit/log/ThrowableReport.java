package ixleNia.genControl.unit.log;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;

/**
 * A throwable as text, so that it can be read where its class is unknown.
 */
public class ThrowableReport
	implements Serializable
{
	private static final long serialVersionUID = 1;

	private final String mf_strThrowable;
	private final String mf_strStackTrace;

	public ThrowableReport(Throwable rThrowable)
	{
		// The text is taken here, so the report can be read where the throwable's class is
		// unknown.
		mf_strThrowable = rThrowable.toString();
		StringWriter rWriter = new StringWriter();
		// Autoflush passes each printed line through to the StringWriter, so the trace is complete
		// when read below.
		rThrowable.printStackTrace(new PrintWriter(rWriter, true));
		mf_strStackTrace = rWriter.toString();
	}

	public void printStackTrace(PrintStream rPrintStream)
	{
		// print, not println: the stored trace already ends with a line separator.
		rPrintStream.print(mf_strStackTrace);
	}

	public String toString()
	{
		return mf_strThrowable;
	}
}
