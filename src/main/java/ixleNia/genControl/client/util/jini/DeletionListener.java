package ixleNia.genControl.client.util.jini;

/**
 * Listener that is informed when a deletion is noticed.
 */
public interface DeletionListener
{
	/**
	 * Called if a deletion is noticed.
	 */
	void notifyDeletion();
}
