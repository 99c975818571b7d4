package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One HTTP download for HttpDataSource, starting at a byte offset (a Range request) so a retry resumes
 * where the last attempt stopped.
 */
public class HttpConnection {
	/**
	 * Captures the total after the slash: "bytes 1000-1499/1500" gives 1500. A "*" total does not
	 * match.
	 */
	private static final Pattern CONTENT_RANGE = Pattern.compile("bytes\\s+\\d+-\\d+/(\\d+)");

	private URL url;
	private long startPos;// 开始下载的位置
	private Map<String, String> extraHeaders;// 额外的请求头，可为null
	private boolean useFragmentDownload;// 分段下载（只记录）
	private int retryCount = 1;// 打开连接的尝试次数
	private int connTimeout;
	private int readTimeout;
	private HttpURLConnection connection;
	private InputStream input;

	public HttpConnection(URL url, long startPos, Map<String, String> extraHeaders) {
		this.url = url;
		this.startPos = startPos;
		this.extraHeaders = extraHeaders;
	}

	public void setUseFragmentDownload(boolean useFragmentDownload) {
		this.useFragmentDownload = useFragmentDownload;
	}

	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}

	public void setConnTimeout(int connTimeout) {
		this.connTimeout = connTimeout;
	}

	public void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
	}

	/**
	 * Connects and reads the response head, trying up to the retry count; the last failure is thrown.
	 */
	public void open() throws IOException {
		IOException failure = null;
		// A retry count of 0 or less still makes one attempt.
		int attempts = Math.max(1, retryCount);
		for (int i = 0; i < attempts; i++) {
			try {
				connect();
				return;
			} catch (IOException e) {
				failure = e;
				// Each failed attempt drops its connection before the next attempt opens a new
				// one.
				disconnect();
			}
		}
		throw failure;
	}

	private void connect() throws IOException {
		connection = (HttpURLConnection) url.openConnection();
		connection.setConnectTimeout(connTimeout);
		connection.setReadTimeout(readTimeout);
		connection.setInstanceFollowRedirects(true);
		if (extraHeaders != null) {
			for (Map.Entry<String, String> header : extraHeaders.entrySet()) {
				connection.setRequestProperty(header.getKey(), header.getValue());
			}
		}
		if (startPos > 0) {
			// An open-ended range: with startPos 1000 this asks for every byte from offset 1000 to
			// the end.
			connection.setRequestProperty("Range", "bytes=" + startPos + "-");
		}
		// Reading the status sends the request, so a network failure here counts as a failed
		// attempt in open.
		int code = connection.getResponseCode();
		if (code == HttpURLConnection.HTTP_OK && startPos > 0) {
			// The server ignored the range and sends the whole body: skip what was already delivered.
			input = connection.getInputStream();
			long skipped = 0;
			while (skipped < startPos) {
				long n = input.skip(startPos - skipped);
				// skip may return 0 before the end. Reading one byte tells a stall from the end of
				// the stream.
				if (n <= 0) {
					if (input.read() < 0) {
						throw new IOException("stream ended before offset " + startPos);
					}
					n = 1;
				}
				skipped += n;
			}
		}
	}

	public Map<String, List<String>> getHeads() {
		return connection != null ? connection.getHeaderFields() : null;
	}

	public int getResponseCode() throws IOException {
		return connection.getResponseCode();
	}

	/**
	 * Length of the whole resource, not of this response: the Content-Range total of a 206 answer,
	 * else the Content-Length; -1 when unknown.
	 */
	public long getContentLength() {
		if (connection == null) {
			return -1;
		}
		try {
			if (connection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL) {
				String range = connection.getHeaderField("Content-Range");
				if (range != null) {
					Matcher m = CONTENT_RANGE.matcher(range.trim());
					if (m.matches()) {
						return Long.parseLong(m.group(1));
					}
				}
				long length = connection.getContentLengthLong();
				// A 206 without a usable Content-Range gives the offset plus this part: 1000 + 500
				// = 1500.
				return length < 0 ? -1 : startPos + length;
			}
		} catch (IOException e) {
			return -1;
		}
		// Any other status, including 200, reports its own Content-Length, or -1 if it is absent.
		return connection.getContentLengthLong();
	}

	public String getContentType() {
		return connection != null ? connection.getContentType() : null;
	}

	/**
	 * 重定向之后的真实URL
	 */
	public String getRealUrl() {
		return connection != null ? connection.getURL().toString() : url.toString();
	}

	public int read(byte[] buffer) throws IOException {
		if (input == null) {
			// The stream is opened on first read, unless connect already took it to skip a 200
			// body.
			input = connection.getInputStream();
		}
		return input.read(buffer);
	}

	public void close() throws IOException {
		try {
			if (input != null) {
				input.close();
			}
		} finally {
			// The stream is cleared and the connection dropped even when closing the stream
			// throws.
			input = null;
			disconnect();
		}
	}

	private void disconnect() {
		if (connection != null) {
			connection.disconnect();
		}
	}
}
