/*
 * Shows the tariff page in a WebView with JavaScript off and page storage kept in a folder on
 * external storage. A loading overlay with a percentage stays up until the page finishes.
 * updateWeb installs the progress and page clients and loads a URL, and it can optionally clear
 * back history both 50 ms later and when the page finishes. PageClient keeps every link inside
 * this WebView and switches between the overlay and the page.
 */
package com.syvobex.express.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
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
 * 资费标准
 * 
 */
public class TariffWebActivity extends Activity {
	/**
	 * Used for both the database path and the app-cache path; bindViews creates the folder if it
	 * is missing.
	 */
	private static final String cacheDir = Environment.getExternalStorageDirectory().getPath() + "/PandaAudio/webcache/";
	WebView webView;
	LinearLayout loadingLayout;
	TextView loadRateText;
	String url = "http://app.service.example/zf.html";
	boolean loading = false;
	private boolean clearHistoryOnFinish = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tariff_web_main);
		bindViews();
		updateWeb(url, false);
	}

	private void bindViews() {
		View llMain = findViewById(R.id.llMain);
		// Makes the main layout clickable with no action.
		llMain.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});

		TextView tvAppTitle = (TextView) findViewById(R.id.tvAppTitle);
		tvAppTitle.setText("资费标准");
		ImageView ivLogo = (ImageView) findViewById(R.id.ivLogo);
		((View) ivLogo.getParent()).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		ImageView ivMores = (ImageView) findViewById(R.id.ivMores);
		((View) ivMores.getParent()).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button beside the title reloads the current page.
				webView.reload();
			}
		});

		webView = (WebView) this.findViewById(R.id.wvContent);
		loadingLayout = (LinearLayout) this.findViewById(R.id.llLoading);
		loadRateText = (TextView) this.findViewById(R.id.tvLoadRate);

		File folder = new File(cacheDir);
		if (!folder.exists()) {
			folder.mkdirs();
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
		// false clears only the in-memory cache; cached files on disk are kept.
		webView.clearCache(false);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setVerticalScrollBarEnabled(true);
		webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
	}

	public void updateWeb(String url, boolean clear) {
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// At 100 the overlay is hidden and the page shown, alongside onPageFinished doing
				// the same.
				loadRateText.setText(newProgress + " %");
				if (newProgress == 100) {
					loadingLayout.setVisibility(View.GONE);
					webView.setVisibility(View.VISIBLE);
				}
			}
		});

		webView.setWebViewClient(new PageClient());
		webView.loadUrl(url);

		if (clear) {
			// History is cleared once shortly after loading starts and again, through the flag
			// below, when the page finishes, so a back press does not return to the earlier page.
			webView.postDelayed(new Runnable() {
				@Override
				public void run() {
					webView.clearHistory();
				}
			}, 50);
		}

		this.clearHistoryOnFinish = clear;
		this.url = url;
	}

	@Override
	protected void onDestroy() {
		webView.stopLoading();
		super.onDestroy();
	}

	public class PageClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Loading here and returning true keeps navigation inside this WebView instead of
			// handing the link to another app.
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			loading = true;
			// Each navigation hides the page and shows the progress overlay until onPageFinished.
			webView.setVisibility(View.GONE);
			loadingLayout.setVisibility(View.VISIBLE);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			loading = false;
			webView.setVisibility(View.VISIBLE);
			loadingLayout.setVisibility(View.GONE);
			// The flag is one-shot: it is reset after the first finished page, so later
			// navigations keep their history.
			if (clearHistoryOnFinish) {
				webView.clearHistory();
				clearHistoryOnFinish = false;
			}
		}
	}
}
