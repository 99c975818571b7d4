package unnamed;

/**
 * Turns a raw data segment into playback parameters and a duration estimate.
 */
public abstract class AudioParser {
	/**
	 * 分析数据段的数据，获得音频参数。可供播放使用。 
	 * @param audioData
	 * @return 音频参数
	 */
	public abstract AudioParams parseAudioData(byte[] audioData);
	
	/**
	 * 解析播放时长
	 * @param audioParams 音频参数
	 * @param totalPlayItemLength 总共的数据段长度
	 * @return 播放时长
	 */
	public abstract int parsePlayDuration(AudioParams audioParams, long totalPlayItemLength);
}
