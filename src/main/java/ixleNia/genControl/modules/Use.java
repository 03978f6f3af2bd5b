package ixleNia.genControl.modules;

/**
 * The {@link ixleNia.genControl.Use} guarding the calls of units.
 */
public class Use
	extends ixleNia.genControl.Use
{
	/**
	 * Like {@link ixleNia.genControl.Use#halt()}; an interrupt ends the waiting and stays set.
	 */
	public void halt()
	{
		try {
			super.halt();
		}
		catch (InterruptedException rE) {
			// Restores the interrupt flag for the caller; the use stays halted.
			Thread.currentThread().interrupt();
		}
	}
}
