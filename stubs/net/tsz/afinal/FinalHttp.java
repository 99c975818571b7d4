// Stand-in for the afinal library (not served by any registry), written from the app's calls:
// HTTP GET and form-encoded POST with java.net.HttpURLConnection (so the JVM's proxy settings
// apply) on a background thread; the body is read as a UTF-8 String and the callback is called
// on the main thread. A status of 300 or more calls onFailure with that code.
package net.tsz.afinal;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

public class FinalHttp {
	private int timeout = 10000;

	/** Connect and read timeout in milliseconds. */
	public void configTimeout(int timeout) {
		this.timeout = timeout;
	}

	public void get(String url, AjaxParams params, AjaxCallBack<? extends Object> callBack) {
		String query = params == null ? "" : params.getParamString();
		if (query.length() > 0) {
			url += (url.indexOf('?') < 0 ? "?" : "&") + query;
		}
		send("GET", url, null, callBack);
	}

	public void post(String url, AjaxParams params, AjaxCallBack<? extends Object> callBack) {
		send("POST", url, params == null ? "" : params.getParamString(), callBack);
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void send(final String method, final String url, final String form,
			final AjaxCallBack callBack) {
		final Handler main = new Handler(Looper.getMainLooper());
		main.post(new Runnable() {
			public void run() {
				if (callBack != null) {
					callBack.onStart();
				}
			}
		});
		// This stub gives each request its own thread; afinal runs requests on a shared thread
		// pool.
		Thread thread = new Thread(new Runnable() {
			public void run() {
				Runnable result;
				try {
					final String body = request(method, url, form);
					result = new Runnable() {
						public void run() {
							callBack.onSuccess(body);
						}
					};
				} catch (final HttpStatusException e) {
					result = new Runnable() {
						public void run() {
							callBack.onFailure(e, e.code, e.getMessage());
						}
					};
				} catch (final Exception e) {
					result = new Runnable() {
						public void run() {
							callBack.onFailure(e, 0, e.getMessage());
						}
					};
				}
				if (callBack != null) {
					main.post(result);
				}
			}
		}, "FinalHttp");
		thread.setDaemon(true);
		thread.start();
	}

	private String request(String method, String url, String form) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			conn.setRequestMethod(method);
			if (form != null) {
				byte[] data = form.getBytes("UTF-8");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				conn.setFixedLengthStreamingMode(data.length);
				OutputStream out = conn.getOutputStream();
				try {
					out.write(data);
				} finally {
					out.close();
				}
			}
			int code = conn.getResponseCode();
			if (code >= 300) {
				throw new HttpStatusException(code, code + " " + conn.getResponseMessage());
			}
			InputStream in = conn.getInputStream();
			try {
				ByteArrayOutputStream buf = new ByteArrayOutputStream();
				byte[] b = new byte[4096];
				int n;
				while ((n = in.read(b)) != -1) {
					buf.write(b, 0, n);
				}
				return buf.toString("UTF-8");
			} finally {
				in.close();
			}
		} finally {
			conn.disconnect();
		}
	}

	/** A response whose status is an error; code is the HTTP status. */
	private static class HttpStatusException extends IOException {
		final int code;

		HttpStatusException(int code, String message) {
			super(message);
			this.code = code;
		}
	}
}
