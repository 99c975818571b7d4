/*
 * A LinkedBlockingQueue of DataChunk audio pieces that can also report the total byte count of its
 * chunks and join them into one array, walking the queue in order without removing anything.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.concurrent.LinkedBlockingQueue;

public class AudioDataQueue extends LinkedBlockingQueue<DataChunk> {

	private static final long serialVersionUID = -4390493049901038248L;

	public AudioDataQueue() {
		super();
	}

	public AudioDataQueue(int capacity) {
		super(capacity);
	}

	public AudioDataQueue(Collection<? extends DataChunk> c) {
		super(c);
	}

	/**
	 * @return 数据长度
	 */
	public int getDataLength() {
		// Sums getLength() of each chunk in iteration order, so chunks of 100 and 28 bytes give
		// 128.
		int length = 0;
		for (DataChunk chunk : this) {
			if (chunk != null) {
				length = length + chunk.getLength();
			}
		}
		return length;
	}

	/**
	 * 转换成字节数组
	 * 
	 * @throws IOException
	 */
	public byte[] getAllData() throws IOException {
		// An empty queue returns null rather than an empty array, so callers must check for null.
		if (size() > 0) {
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			for (DataChunk chunk : this) {
				if (chunk != null) {
					output.write(chunk.getData());
				}
			}
			byte[] byteData = output.toByteArray();
			output.close();
			return byteData;
		}
		return null;
	}

	/**
	 * 判断data chunk queue是否已经满了
	 * 
	 * @return 满true, 否则false
	 */
	public boolean isFull() {
		// With the no-argument constructor the capacity is Integer.MAX_VALUE, so this only becomes
		// true for a queue built with a capacity.
		return remainingCapacity() == 0;
	}
}
