package ixleNia.genControl.client.server;

import java.io.Serializable;
import java.security.SecureRandom;
import java.util.Date;

/**
 * Identifies one run of a server: it is made once at the server's start and written first on
 * every connection and in every log file.
 */
public final class ID
	implements Serializable
{
	private static final long serialVersionUID = 1;

	private final long mf_lStart;
	private final long mf_lRandom;

	public ID()
	{
		mf_lStart = System.currentTimeMillis();
		// The random part tells apart two runs started in the same millisecond.
		mf_lRandom = new SecureRandom().nextLong();
	}

	public boolean equals(Object rObject)
	{
		// A null argument fails instanceof and gives false.
		if (!(rObject instanceof ID)) return false;
		ID rID = (ID) rObject;
		return mf_lStart == rID.mf_lStart && mf_lRandom == rID.mf_lRandom;
	}

	public int hashCode()
	{
		// Hashes only the random part; equal IDs have equal random parts, so this agrees with
		// equals.
		return (int) (mf_lRandom ^ (mf_lRandom >>> 32));
	}

	public String toString()
	{
		return "ID(" + new Date(mf_lStart) + " #" + Long.toHexString(mf_lRandom) + ")";
	}
}
