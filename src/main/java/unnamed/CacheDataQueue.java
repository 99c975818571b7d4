/*
 * Replaces the in-memory queue with a file. Each offered chunk is appended to the cache file, and
 * each take, poll or peek reads the next block of at most mReadDataSize bytes from a read cursor,
 * so chunk boundaries are not kept. Length and size come from the file length rather than from
 * chunk counts, and the collection-view methods throw UnsupportedOperationException. The file is
 * opened and truncated in the constructor, and clear resets the cursor and closes the file.
 */
package unnamed;

import android.util.Log;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

/**
 * 内存无限大, 读写磁盘
 *
 */
public class CacheDataQueue extends AudioDataQueue {

	private static final long serialVersionUID = 3428572444136046670L;
	private static final int READ_DATA_SIZE = 4096;
	
	private RandomAccessFile mCacheFile = null;// 缓存文件句柄
	private String mCacheFilePath;
	/**
	 * Byte offset of the next read; readBytes advances it and clear sets it back to 0.
	 */
	private long mReadPosition = 0;
	/**
	 * Upper bound on the bytes returned per read: 4096 unless setReadDataSize changes it.
	 */
	private int mReadDataSize;

	public CacheDataQueue(String cacheFilePath) {
		mCacheFilePath = cacheFilePath;
		openCacheFile();
		mReadDataSize = READ_DATA_SIZE;
	}

	/**
	 * Failure only logs; mCacheFile stays null and later synchronized calls throw
	 * NullPointerException.
	 */
	private void openCacheFile() {
		try {
			// Mode "rws" writes content and metadata to the device on each update, and
			// setLength(0) discards whatever the file held before.
			mCacheFile = new RandomAccessFile(mCacheFilePath, "rws");
			mCacheFile.setLength(0);
		} catch (Exception e) {
			Log.w("DataBufferSaverQueue", e);
		}
	}

	private boolean writeBytes(byte[] data) {
		boolean writeResult = false;
		try {
			// Locks on the file object so that the seek and the write of one append cannot
			// interleave with a reader's seek and read.
			synchronized (mCacheFile) {
				// Seeking to the current file length makes every write an append; an IOException
				// leaves the result false.
				long fileSize = getDataLength();
				mCacheFile.seek(fileSize);
				mCacheFile.write(data);
				writeResult = true;
			}
		} catch (IOException e) {
		}

		return writeResult;
	}

	private byte[] readBytes() {
		byte[] byteData = null;
		try {
			synchronized (mCacheFile) {
				// Example: a file length of 10000, a cursor of 8192 and a limit of 4096 give 1808
				// bytes; when the cursor equals the length nothing is read and null is returned.
				long dataSize = mCacheFile.length() - mReadPosition;
				if (dataSize > mReadDataSize) {
					dataSize = mReadDataSize;
				}
				if (dataSize != 0) {
					byteData = new byte[(int) dataSize];
					mCacheFile.seek(mReadPosition);
					int readSize = mCacheFile.read(byteData);
					this.mReadPosition += readSize;
				}
			}
		} catch (IOException e) {
			byteData = null;
		}
		return byteData;
	}

	private boolean writeItem(DataChunk dataItem) {
		return writeBytes(dataItem.getData());
	}

	private void resetPosition() {
		mReadPosition = 0;
		closeCacheFile();
	}

	public void setReadDataSize(int dataSize) {
		mReadDataSize = dataSize;
	}

	/**
	 * @return 数据长度
	 */
	@Override
	public int getDataLength() {
		int length = 0;
		try {
			length = (int) mCacheFile.length();
		} catch (IOException e) {
		}
		return length;
	}

	private DataChunk readItem() {
		byte[] data = readBytes();
		DataChunk dataChunk = null;
		if (data != null) {
			dataChunk = new DataChunk(data);
		}
		return dataChunk;
	}

	/**
	 * 不要用Size接口来作为数据读取的判断条件
	 */
	@Override
	public int size() {
		// Counts unread bytes, not chunks: after 10000 bytes are written and 4096 are read, this
		// gives 5904.
		return (int) (getDataLength()-mReadPosition);
	}

	/**
	 * 转换成字节数组
	 */
	@Override
	public byte[] getAllData() {
		synchronized (mCacheFile) {
		// Reads the whole file from offset 0 whatever the read cursor is; an empty file reads 0
		// bytes and returns null.
		int dataSize = getDataLength();
		byte[] allData = new byte[dataSize];
		try {
			mCacheFile.seek(0);
			int readSize = mCacheFile.read(allData);
			if (readSize > 0) {
				return allData;
			}
		} catch (IOException e) {
		}
		return null;
		}
	}

	private void closeCacheFile() {
		try {
			mCacheFile.close();
		} catch (IOException e) {
		}
	}

	@Override
	public void put(DataChunk e) throws InterruptedException {
		// Never blocks, because the file has no capacity limit.
		writeItem(e);
	}

	@Override
	public boolean offer(DataChunk e, long timeout, TimeUnit unit) throws InterruptedException {
		return writeItem(e);
	}

	@Override
	public boolean offer(DataChunk e) {
		return writeItem(e);
	}

	@Override
	public DataChunk take() throws InterruptedException {
		// Does not wait: it returns null when no unread bytes remain.
		return readItem();
	}

	@Override
	public DataChunk poll(long timeout, TimeUnit unit) throws InterruptedException {
		return readItem();
	}

	@Override
	public DataChunk poll() {
		return readItem();
	}

	@Override
	public DataChunk peek() {
		return readItem();
	}

	@Override
	public int remainingCapacity() {
		// Reported as unbounded, so the inherited isFull() is false here.
		return Integer.MAX_VALUE;
	}
	
	@Override
	public boolean remove(Object o) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public Object[] toArray() {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public <T> T[] toArray(T[] contents) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void clear() {
		resetPosition(); 
	}

	@Override
	public int drainTo(Collection<? super DataChunk> c) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int drainTo(Collection<? super DataChunk> c, int maxElements) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Iterator<DataChunk> iterator() {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean contains(Object object) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean containsAll(Collection<?> collection) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public boolean removeAll(Collection<?> collection) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public boolean retainAll(Collection<?> collection) {
		throw new UnsupportedOperationException();
	}
}
