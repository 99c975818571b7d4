package unnamed;

/**
 * DataChunk是基本音频数据单元。<code>fillData</code>
 * 用来复用该对象，<code>getData</code>提供了对底层数据缓冲区直接存取的权限。
 * 
 */
public class DataChunk {
	private byte[] data = null;
	private long progress;

	/**
	 * Creates a new audio data chunk and fills it with the passed in data.
	 * 
	 * @param buffer byte数组
	 */
	public DataChunk(byte[] buffer) {
		// Copies the whole array; a null buffer throws NullPointerException here before the check
		// in fillData.
		fillData(buffer, 0, buffer.length);
	}

	/**
	 * Creates a new audio data chunk and fills it with the passed in data.
	 * 
	 * @param buffer byte 数组
	 * @param length 长度
	 */
	public DataChunk(byte[] buffer, int length) {
		fillData(buffer, 0, length);
	}

	/**
	 * Creates a new audio data chunk and fills it with the passed in data.
	 * 
	 * @param buffer byte 数组
	 * @param offset 偏移
	 * @param length 长度
	 */
	public DataChunk(byte[] buffer, int offset, int length) {
		fillData(buffer, offset, length);
	}

	/**
	 * @return DataChunk封装的缓冲区
	 */
	public byte[] getData() {
		return data;
	}

	/**
	 * @return 缓冲区的实际长度
	 */
	public int getLength() {
		// Always the copied length, never the source array length.
		return data.length;
	}

	/**
	 * 用指定的缓冲数据填充DataChunk对象。内置的缓冲区长度将会被重新设置以匹配指定的数据。
	 * 
	 * @param buffer 缓冲数据.
	 * @param offset 数据在源缓冲区中的偏移.
	 * @param length 取多少个buffer中的数据
	 */
	public void fillData(byte[] buffer, int offset, int length) {
		if (null == buffer) {
			throw new PlayerException("buffer cannot be null");
		}
		// Allocates a new array each time, so arrays returned earlier by getData are not changed
		// by a refill.
		data = new byte[length];
		// Throws if offset plus length exceeds the source size.
		System.arraycopy(buffer, offset, data, 0, length);
	}

	public void setProgress(long progress) {
		this.progress = progress;
	}
	
	public long getProgress() {
		return progress;
	}
}
