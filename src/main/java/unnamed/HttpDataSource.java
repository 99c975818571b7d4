/*
 * Downloads a URL on a background thread and streams the body to the listener in blocks of
 * bufferSize bytes. open encodes the URL and starts download, which connects through
 * HttpConnection, reports headers, format and length, then reads until the content length or the
 * end of the stream. Failures go through handleError, which restarts the thread with a new
 * connection until maxRetryCount retries are used, then reports the error. The cancelled flag, set
 * by cancel, close or cancelOpen, suppresses the later metadata and error events.
 */
package unnamed;

import android.util.Log;

import com.syvobex.express.util.StringUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HttpDataSource extends DataSource implements Runnable {
	private HttpConnection connection;
	private URL url;
	/**
	 * Bytes delivered so far; it is passed to HttpConnection on each connect. open resets it to 0,
	 * while retry keeps it.
	 */
	private long bytesRead;
	private boolean stopped;
	private boolean cancelled;// cancelled download
	private Thread thread;
	private int retryAttempt;// retry count
	private byte[] buffer;
	private int bufferSize;
	private boolean useFragmentDownload;
	private int maxRetryCount = 3;
	private String defaultContentType = "mp3";
	
	private static final boolean DEBUG = false; 
	private static final String TAG = "HttpDataSource";

	public HttpDataSource() {
		
	}

	public HttpDataSource(String defaultContentType) {
		this.defaultContentType = defaultContentType;
	}

	private void prepare(String url0, int bufferSize0) {
		try {
			// A malformed URL is only logged here, and the url field keeps its earlier value.
			this.url = new URL(encodeUrl(url0));
		} catch (MalformedURLException e) {
			Log.e(TAG, "http download error.", e);
		}
		bytesRead = 0;
		stopped = false;
		cancelled = false;
		bufferSize = bufferSize0;
		buffer = new byte[bufferSize];// 保存的字节
		retryAttempt = 0;
		// The thread is only created here; open starts it.
		this.thread = new Thread(this);// 开线程下载
	}

	
	/**
	 * 获得播放的真实URL。
	 */
	public String getRealUrl() {
		return connection != null ?  connection.getRealUrl(): null;
	}
	
	public void setMaxRetryCount(int maxRetryCount) {
		this.maxRetryCount = maxRetryCount;
	}
	
	public int getMaxRetryCount() {
		return maxRetryCount;
	}
	
	
	/**
	 * Stop fetching data from HTTP.
	 */
	public void setStopped(boolean isStopped) {
		this.stopped = isStopped;
	}
	public boolean isStopped() {
		return  this.stopped;
	}

	/**
	 * Marks the download as cancelled, so no further metadata or error
	 * notifications are sent.
	 */
	public void cancelOpen() {
		this.cancelled = true;
	}

	/**
	 * cancel download
	 */
	public void cancel() {
		stopDownload(true);
	}

	/**
	 * With notify true (the cancel path) this marks the download cancelled and fires
	 * onDataSourceClosed; with false (retry and final error) it only stops reading and closes the
	 * connection.
	 */
	private void stopDownload(boolean notify) {
		if (notify) {
			this.cancelled = true;
		}
		setStopped(true);
		closeConnection(notify);
	}

	private void closeConnection(boolean notify) {
		try {
			if (null != connection) {
				connection.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "http download error.", e);
		}
		if (notify) {
			notifyDataSourceClosed();
		}
	}

	@Override
	public void open(String url, int bufferSize, boolean fragment) throws IOException {
		useFragmentDownload = fragment;
		prepare(url, bufferSize);
		if (thread != null) {
			thread.start();
		}
	}

	@Override
	public void close() {
		cancel();
	}

	@Override
	public void run() {
		download();
	}

	// download song
	private void download() {
		try {
			if (connect(true)) {
				// A non-positive length, such as an unknown length, is treated as a failure and
				// goes into the retry path.
				long length = connection.getContentLength();// get length of
															// inputstream
				if (length > 0) {
					// 解析出Content type
					String contentType = connection.getContentType();
					if (StringUtil.isNullorEmpty(contentType)) {
						contentType = defaultContentType;
					}
					notifyMetadata(contentType, length, connection.getRealUrl());// 通知流类型和内容长度
					readStream(length);
				} else {
					notifyFailure(0);
				}
			}
		} catch (IOException e) {
			notifyFailure(0);
			Log.e(TAG, "http download error.", e);
		} catch (Exception e) {
			notifyFailure(0);
			Log.e(TAG, "http download error.", e);
		}
	}

	private void notifyMetadata(String contentType, long length,  String realUrl) {
		if (!cancelled) {
			notifyFormat(contentType);
			notifyDataSourceLength(length);
		}
	}

	private void notifyFailure(int error) {
		if (!cancelled) {
			handleError(error);
		}
	}

	private boolean connect(boolean connectPosition) throws IOException {
		boolean result = false;
		// Each attempt builds a new connection with bytesRead passed in, so a retry reconnects
		// with the count already delivered.
		connection = new HttpConnection(url, bytesRead, null);
		connection.setUseFragmentDownload(useFragmentDownload);
		connection.setRetryCount(5);
		connection.setConnTimeout(10000);
		connection.setReadTimeout(10000);
		connection.open();
		notifyDataSourceHeaders(connection.getHeads());
		int status = connection.getResponseCode();
		// 200 and 206 continue; 404 reports error code 1 and every other status reports 0, both
		// through the retry path.
		switch (status) {
		case HttpURLConnection.HTTP_OK:
		case HttpURLConnection.HTTP_PARTIAL:
			result = true;
			break;
		case HttpURLConnection.HTTP_NOT_FOUND:
			notifyFailure(1);
			break;
		default:
			notifyFailure(0);
		}
		return result;
	}

	// 读取网络数据流
	private void readStream(long length) throws IOException {
		while (!isStopped()) {
			// Example: with a length of 5000 and 2048-byte reads, the loop reads 2048, 2048 and
			// 904, then bytesRead reaches 5000 and the loop ends with onDataSourceEnd.
			if (bytesRead >= length) {// if size>length done
				notifyDataSourceEnd();
				break;
			}
			int count = connection.read(buffer);
			if (count == -1) { // 数据流已结束
				notifyDataSourceEnd();
				break;
			}
			bytesRead += count;
			// The same buffer is refilled on every read, so a listener must copy the bytes before
			// returning if it keeps them.
			notifyStreamData(buffer, count);
		}
	}

	private String encodeUrl(String url) {
		// 中文编码
		String regEx = "[\\u4e00-\\u9fa5]";
		Pattern pat = Pattern.compile(regEx);
		Matcher matcher = pat.matcher(url);
		String tempStr = url;

		while (matcher.find()) {
			String tempCh = matcher.group();
			try {
				tempStr = tempStr.replaceAll(tempCh,
						URLEncoder.encode(tempCh, "utf-8"));
			} catch (UnsupportedEncodingException e) {
				Log.e(TAG, "http download error.", e);
			}
		}
		// 全角编码
		return tempStr.replaceAll("（", "%EF%BC%88").replaceAll("）",
				"%EF%BC%89");
	}

	/**
	 * Retries the download until the retry limit is reached, then reports the error.
	 * 
	 * @param error error code
	 */
	private void handleError(int error) {
		if (!cancelled) {
			// Example with maxRetryCount 3: the first three failures each retry, and the fourth
			// reports the error, so at most four downloads run.
			if (retryAttempt < this.maxRetryCount) {
				stopDownload(false);
				retry();
			} else {
				stopDownload(false);
				notifyDataSourceError(error);
			}
		}
	}

	// retry until exceed the retry limit
	private void retry() {
		// A Thread cannot be started twice, so each retry needs a new one; clearing stopped lets
		// readStream loop again.
		thread = new Thread(this);
		retryAttempt++;
		stopped = false;
		thread.start();
	}
	
	
	public void setDefaultContentType(String contentType) {
		this.defaultContentType = contentType;
	}
}
