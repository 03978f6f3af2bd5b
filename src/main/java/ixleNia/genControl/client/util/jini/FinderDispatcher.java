package ixleNia.genControl.client.util.jini;

interface FinderDispatcher
{

	/**
	 * Finder calls this at most once per pass, however many suspicious items it saw.
	 */
	void spanFinder(); // Called when a suspicious ServiceID was seen
}
