package unnamed;

/**
 * play complete listener
 *
 */
public interface PlayCompleteListener {
	/**
	 * the function is called when play is complete.
	 */
	public void onPlayComplete();
}
