/*
 * Shows the terms-of-service screen: the protocol text comes from a string resource with a fixed
 * phrase swapped for the app's own name. Both the title-bar logo and the return button close the
 * screen.
 */
package com.syvobex.express.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvobex.express.R;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

import unnamed.AnalyticsHelper;

/**
 * 服务条款
 * 
 */
public class SerivceItemsActivity extends FinalActivity {

	/**
	 * FinalActivity fills these annotated fields when setContentView runs, which is why onCreate
	 * uses them only after that call.
	 */
	@ViewInject(id = R.id.tvTitle)
	TextView titleView;
	@ViewInject(id = R.id.tvContent)
	TextView contentView;
	@ViewInject(id = R.id.btnReturn)
	TextView returnButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_service_item);
		titleView.setVisibility(View.GONE);
		// String.replace swaps every occurrence of the phrase, not just the first.
		contentView.setText(getString(R.string.RegisterProtocol).replace("快递信通", getString(R.string.app_name)));

		TextView tvAppTitle = (TextView) this.findViewById(R.id.tvAppTitle);
		tvAppTitle.setText("服务条款");
		ImageView ivLogo = (ImageView) findViewById(R.id.ivLogo);
		// Here the click handler is set on the logo itself, not on its parent.
		ivLogo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		returnButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		AnalyticsHelper.onResume(this);
		super.onResume();
	}

	@Override
	protected void onPause() {
		AnalyticsHelper.onPause(this);
		super.onPause();
	}
}
