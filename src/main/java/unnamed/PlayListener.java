/*
 * Callbacks around the playback of each DataChunk segment, with a final call after all segments
 * finish.
 */
package unnamed;

public interface PlayListener {

	/**
	 * 播放一个DataChunk片段
	 * @param audioPlayItem
	 */
	public void onBeginPlayAudioItem(DataChunk audioPlayItem);
	
	/**
	 * 一个DataChunk片段播放完毕，准备下一个片段
	 */
	public void onEndPlayAudioItem(DataChunk audioPlayItem);
	
	/**
	 * 所有片段播放完毕
	 */
	public void onPlayAudioItemOver();
}
