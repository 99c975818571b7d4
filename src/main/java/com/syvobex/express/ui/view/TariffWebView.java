/*
 * Hosts a WebView in a full-screen overlay controlled through the static show and hide methods.
 * show chooses between a first load, a load of a new URL with the back list cleared, and a reload
 * of the same URL. It decides using currentUrl and the loading flag that TariffWebViewClient
 * keeps. The page view and the loading panel swap visibility when a load starts, when progress
 * reaches 100 and when a load finishes.
 */
package com.syvobex.express.ui.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvobex.express.R;

import java.io.File;

/**
 * A single full-screen web overlay, attached to the Activity passed to show(). Later calls reuse
 * that instance, even from another context, until that Activity's window goes (it is destroyed or
 * recreated); the next show() then makes a new one.
 */
public class TariffWebView extends LinearLayout {
	private static TariffWebView instance;

	WebView webView;
	LinearLayout loadingView;
	TextView loadRateView;
	String currentUrl;
	boolean loading = false;

	private boolean clearHistoryPending = false;

	public TariffWebView(Context context) {
		super(context);
		initViews();
	}

	public static void show(Context context, String url) {
		if (instance == null) {
			// The context is cast to Activity, so the first show call must be given an Activity.
			instance = new TariffWebView(context);
			((Activity) context).addContentView(instance, new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT));
			instance.updateWeb(url, false);
		} else {
			// A new URL loads with its back list cleared. The same URL reloads with the loading
			// panel shown only when no load is running; otherwise the running load is left alone
			// and the overlay just reappears.
			if (!url.equals(instance.currentUrl)) {
				instance.updateWeb(url, true);
			} else if (!instance.loading) {
				instance.webView.setVisibility(View.GONE);
				instance.loadingView.setVisibility(VISIBLE);
				instance.updateWeb(url, false);
			}
			instance.setVisibility(View.VISIBLE);
		}
	}

	public static void hide() {
		if (instance != null) {
			instance.setVisibility(GONE);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (instance == this) {
			instance = null;
		}
	}

	private void initViews() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.tariff_web_main, this, true);
		findViewById(R.id.llMain).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 截取掉事件
			}
		});
		TextView tvAppTitle = (TextView) findViewById(R.id.tvAppTitle);
		tvAppTitle.setText(getContext().getString(R.string.app_name) + " - 消费记录");
		ImageView ivLogo = (ImageView) findViewById(R.id.ivLogo);
		((View) ivLogo.getParent()).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Hides the static instance rather than this view; both are the same while this
				// view is attached.
				instance.setVisibility(View.GONE);
			}
		});

		ImageView ivMores = (ImageView) findViewById(R.id.ivMores);
		((View) ivMores.getParent()).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				webView.reload();
			}
		});

		webView = (WebView) findViewById(R.id.wvContent);
		loadingView = (LinearLayout) findViewById(R.id.llLoading);
		loadRateView = (TextView) findViewById(R.id.tvLoadRate);
	
		// Creates the cache folder before it is handed to the WebView as its database and app
		// cache path.
		File path = new File(cacheDir);
		if (!path.exists()) {
			path.mkdirs();
		}
		
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(false);
		webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		webSettings.setDomStorageEnabled(true);
		webSettings.setDatabaseEnabled(true);
		webSettings.setAppCacheEnabled(true);
		webSettings.setDatabasePath(cacheDir);
		webSettings.setAppCachePath(cacheDir);
		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setVerticalScrollBarEnabled(true);
		webView.setScrollBarStyle(SCROLLBARS_OUTSIDE_OVERLAY);
	}

	public void updateWeb(String url, boolean pendingClear) {
		// Both clients are replaced on every call; the progress callback writes the percentage,
		// for example "40 %", and shows the page at 100.
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				loadRateView.setText(newProgress + " %");
				if (newProgress == 100) {
					loadingView.setVisibility(GONE);
					webView.setVisibility(VISIBLE);
				}
			}
		});

		webView.setWebViewClient(new TariffWebViewClient());
		webView.loadUrl(url);
		// History is cleared twice: 50 ms after the load starts and again in onPageFinished via
		// clearHistoryPending, so the previous URL drops out of the back list.
		if (pendingClear) {
			webView.postDelayed(new Runnable() {
				public void run() {
					webView.clearHistory();
				}
			}, 50);
		}

		clearHistoryPending = pendingClear;
		// show compares against this to tell a new URL from a repeat.
		currentUrl = url;
	}

	public class TariffWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Every link is loaded in this WebView; returning true stops the system from handling
			// the URL elsewhere.
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// show reads this flag to avoid restarting a load that is still running.
			loading = true;
			webView.setVisibility(View.GONE);
			loadingView.setVisibility(View.VISIBLE);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			loading = false;
			webView.setVisibility(View.VISIBLE);
			loadingView.setVisibility(View.GONE);
			if (clearHistoryPending) {
				webView.clearHistory();
				clearHistoryPending = false;
			}
		}
	}

	protected void stopLoading() {
		webView.stopLoading();
	}

	private static final String cacheDir = Environment.getExternalStorageDirectory().getPath()
			+ "/PandaAudio/webcache/";
}
