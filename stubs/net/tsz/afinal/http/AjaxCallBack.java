// Stand-in for the afinal library (not served by any registry), written from the app's calls:
// FinalHttp calls these on the main thread; T is the body read as a String.
package net.tsz.afinal.http;

public abstract class AjaxCallBack<T> {

	/** Before the request is sent. */
	public void onStart() {
	}

	/** Progress in bytes; FinalHttp does not report progress to the app's callers. */
	public void onLoading(long count, long current) {
	}

	public void onSuccess(T t) {
	}

	/** errorNo is the HTTP status code, or 0 when no response came. */
	public void onFailure(Throwable t, int errorNo, String strMsg) {
	}
}
