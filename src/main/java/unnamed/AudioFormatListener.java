/*
 * Callback interface through which a caller receives an audio format string.
 */
package unnamed;

public interface AudioFormatListener {
	public void onAudioFormat(String format);
}
