/*
 * Settings screen for keyboard-entry feedback and send mode, plus a link to the about screen.
 * Feedback is held in Globel.responseType (-1 to 2) and saved under "keybroadResponseType". The
 * send mode is read and written only through the "keybroadSendType" preference. Each choice dialog
 * reports the picked index through a callback keyed "1", which stores the value and refreshes the
 * matching label.
 */
package com.syvobex.express.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvobex.express.R;
import com.syvobex.express.common.Globel;
import com.syvobex.express.util.PrefUtil;

import unnamed.ChoiceListPopup;
import unnamed.ResultCallback;
import unnamed.AnalyticsHelper;

/**
 * 设置中心
 * 
 */
public class SettingActivity extends Activity {

	LinearLayout keyStatusLayout;
	LinearLayout sendTypeLayout;
	LinearLayout aboutLayout;
	TextView keyStatusText;
	TextView sendTypeText;
	/**
	 * The order matters: index i stands for responseType i - 1, so "无反馈" at index 0 is
	 * responseType -1.
	 */
	String[] feedbackOptions = { "无反馈", "震动", "语音", "震动+语音" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		bindViews();
		updateKeyStatusText();
		updateSendTypeText();
	}

	private void bindViews() {
		keyStatusLayout = (LinearLayout) findViewById(R.id.llKeyStatus);
		keyStatusLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The preselected row is responseType + 1, so a stored 1 preselects index 2.
				ChoiceListPopup.show(SettingActivity.this, "设置键盘录入反馈", feedbackOptions, Globel.responseType + 1, new ResultCallback() {

					@Override
					public void execute(String key, Object value) {
						// Only key "1" carries a selection; any other key leaves the setting
						// alone.
						if ("1".equals(key)) {
							int which = (Integer) value;
							// Maps the row back with responseType = which - 1; an out-of-range
							// index falls back to 2.
							switch (which) {
							case 0:
								Globel.responseType = -1;
								break;
							case 1:
								Globel.responseType = 0;
								break;
							case 2:
								Globel.responseType = 1;
								break;
							case 3:
								Globel.responseType = 2;
								break;
							default:
								Globel.responseType = 2;
								break;
							}

							// The global value is updated first and then saved, so later reads of
							// Globel see the new choice without reloading preferences.
							PrefUtil.write(SettingActivity.this, "keybroadResponseType", Globel.responseType);
							updateKeyStatusText();
						}
					}
				});
			}
		});

		sendTypeLayout = (LinearLayout) findViewById(R.id.llSendType);
		sendTypeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Read fresh from preferences on each tap, defaulting to 0 when never set.
				int sendType = PrefUtil.read(SettingActivity.this, "keybroadSendType", 0);

				ChoiceListPopup.show(SettingActivity.this, "设置发送方式", new String[] { "号码输入,立刻发送", "批量输入,统一发送" }, sendType, new ResultCallback() {
					@Override
					public void execute(String key, Object value) {
						if ("1".equals(key)) {
							int which = (Integer) value;
							// An index other than 0 or 1 writes nothing, so the saved mode stays
							// as it was.
							switch (which) {
							case 0:
								PrefUtil.write(SettingActivity.this, "keybroadSendType", 0);
								break;
							case 1:
								PrefUtil.write(SettingActivity.this, "keybroadSendType", 1);
								break;
							}

							updateSendTypeText();
						}
					}
				});
			}
		});

		aboutLayout = (LinearLayout) findViewById(R.id.llAbout);
		aboutLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SettingActivity.this, AboutActivity.class);
				startActivity(intent);
			}
		});

		keyStatusText = (TextView) this.findViewById(R.id.tvKeyStatus);
		sendTypeText = (TextView) this.findViewById(R.id.tvSendType);

		TextView tvAppTitle = (TextView) findViewById(R.id.tvAppTitle);
		tvAppTitle.setText("设置");

		ImageView ivLogo = (ImageView) findViewById(R.id.ivLogo);
		((View) ivLogo.getParent()).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SettingActivity.this.finish();
			}
		});
	}

	// 更新状态
	private void updateKeyStatusText() {
		// Any value outside -1..2 is labeled the same as 2.
		switch (Globel.responseType) {
		case -1:
			keyStatusText.setText("无反馈");
			break;
		case 0:
			keyStatusText.setText("震动");
			break;
		case 1:
			keyStatusText.setText("语音");
			break;
		case 2:
			keyStatusText.setText("震动+语音");
			break;
		default:
			keyStatusText.setText("震动+语音");
			break;
		}
	}

	private void updateSendTypeText() {
		int sendType = PrefUtil.read(SettingActivity.this, "keybroadSendType", 0);
		// A stored value other than 0 or 1 leaves the label blank.
		if (sendType == 0)
			sendTypeText.setText("号码输入,立刻发送");
		else if (sendType == 1)
			sendTypeText.setText("批量输入,统一发送");
		else
			sendTypeText.setText("");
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
