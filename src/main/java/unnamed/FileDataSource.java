/*
 * Reads a local file on a background thread and pushes it to the stream listener in blocks of up
 * to bufferSize bytes. open checks that the file exists, sends the opened, length and fixed "mp3"
 * format events, then starts the thread. close only sets the stop flag, which the loop checks
 * between reads.
 */
package unnamed;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class FileDataSource extends DataSource implements Runnable {
	private int bufferSize;
	private File file;
	private Thread thread;
	/**
	 * Marked volatile so the reader thread sees a close() made from the caller's thread.
	 */
	private volatile boolean stopped = false;

	@Override
	public void open(String url, int bufferSize, boolean fragment) throws IOException {
		file = new File(url);
		if (file.exists()) {
			stopped = false;
			this.bufferSize = bufferSize;
			notifyDataSourceOpend();
			notifyDataSourceLength(file.length());
			notifyFormat("mp3");
			// start the thread
			thread = new Thread(this);
			thread.start();
		} else {
			// A missing file reports error -1, and no thread is started.
			notifyDataSourceError(-1);
		}
	}

	@Override
	public void close() throws IOException {
		stopped = true;
		notifyDataSourceClosed();
	}

	@Override
	public void run() {
		boolean err = false;
		byte[] dataBuffer = new byte[bufferSize];
		InputStream mFileStream = null;
		try {
			mFileStream = new BufferedInputStream(new FileInputStream(file));
		} catch (FileNotFoundException e) {
			err = true;
		}
		while (!stopped && !err) {
			try {
				int length = mFileStream.read(dataBuffer);
				if (-1 == length) {
					notifyDataSourceEnd();
					break;
				} else {
					// Checked again after the blocking read, so a block read after close is not
					// delivered.
					if (!stopped) {
						notifyStreamData(dataBuffer, length);
					}
				}
			} catch (IOException e) {
				err = true;
				break;
			}
		}
		if (mFileStream != null) {
			try {
				mFileStream.close();
			} catch (IOException e) {
			}
		}
		// The error is sent after the stream is closed; a stop through close sends nothing.
		if (err) {
			notifyDataSourceError(-1);
		}
	}

}
