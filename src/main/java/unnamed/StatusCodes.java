/*
 * Integer player status constants numbered 0 through 4, from idle to stopped.
 */
package unnamed;

public interface StatusCodes {
	public int STATUS_IDLE = 0;

	public int STATUS_READY = 1;

	public int STATUS_PLAYING = 2;

	public int STATUS_PAUSED = 3;

	public int STATUS_STOPPED = 4;
}
