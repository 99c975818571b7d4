/*
 * "About" screen that shows the app version and offers three actions. One asks Umeng for a newer
 * version on any network and reports the result. One opens FeedbackActivity. One lets the user
 * pick the keyboard-entry feedback mode. The chosen mode lives in the shared static
 * Globel.responseType (-1 none, 0 vibrate, 1 voice, 2 both), is saved with PrefUtil under
 * "keybroadResponseType", and is shown in a status label that refreshSettingStatus rewrites from
 * that value both at creation and after each choice. Clicking the logo's parent view closes the
 * screen. AnalyticsHelper is called on every resume and pause.
 */
package com.syvobex.express.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvobex.express.R;
import com.syvobex.express.common.Globel;
import com.syvobex.express.util.PrefUtil;
import com.syvobex.express.util.ScreenUtil;
import com.syvobex.express.util.UiUtils;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import unnamed.AnalyticsHelper;

public class AboutActivity extends Activity {
	/**
	 * Option order lines up with responseType + 1, so index 0 means -1 and index 3 means 2.
	 */
	String[] feedbackOptions = new String[] { "无反馈", "震动", "语音", "震动+语音" };
	LinearLayout checkVersionLayout;// 检测新版本
	LinearLayout helpLayout;// 帮助与反馈
	LinearLayout settingLayout;
	TextView settingStatusText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);

		TextView versionText = (TextView) findViewById(R.id.tvVersion);
		versionText.setText("v" + ScreenUtil.getVersionName(this));
		checkVersionLayout = (LinearLayout) findViewById(R.id.llCheckVersion);
		helpLayout = (LinearLayout) findViewById(R.id.llHelpAndFeeback);
		settingLayout = (LinearLayout) findViewById(R.id.llSetting);
		settingStatusText = (TextView) findViewById(R.id.tvSettingStatus);

		
		checkVersionLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The listener is registered before update(), so this check's result reaches it.
				// Status codes other than the three handled show nothing.
				UmengUpdateAgent.setUpdateOnlyWifi(false);
				UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
					@Override
					public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {
						switch (updateStatus) {
						case 0: // has update
							UmengUpdateAgent.showUpdateDialog(AboutActivity.this, updateInfo);
							break;
						case 1: // has no update
							UiUtils.showInfo(AboutActivity.this, "当前已是最新版.");
							break;
						case 3: // time out
							UiUtils.showInfo(AboutActivity.this, "连接超时，请稍候重试");
							break;
						}
					}
				});
				UmengUpdateAgent.update(AboutActivity.this);

			}
		});


		helpLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AboutActivity.this, FeedbackActivity.class);
				startActivity(intent);
			}
		});

		settingLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder;
				builder = new AlertDialog.Builder(AboutActivity.this).setTitle("设置键盘录入反馈")
						.setIcon(android.R.drawable.ic_dialog_info)
						.setSingleChoiceItems(feedbackOptions, Globel.responseType + 1, new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
								// Maps the picked index back to the stored value by subtracting
								// one; for example, index 0 gives -1.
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
								}
								// The value is saved before the dialog closes and the label
								// refreshes, so the label always shows the stored choice.
								PrefUtil.write(AboutActivity.this, "keybroadResponseType", Globel.responseType);
								dialog.dismiss();
								refreshSettingStatus();
							}
						}).setNegativeButton("取消", null);
				builder.show();

			}
		});
		
		// Fills the label from the current global value as soon as the views exist.
		refreshSettingStatus();

		TextView titleText = (TextView) findViewById(R.id.tvAppTitle);
		titleText.setText("关于");
		ImageView logo = (ImageView) findViewById(R.id.ivLogo);
		((View) logo.getParent()).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}

	/**
	 * Any value outside -1 to 2 displays as "震动+语音", the same fallback the dialog uses.
	 */
	private void refreshSettingStatus() {
		switch (Globel.responseType) {
		case -1:
			settingStatusText.setText("无反馈");
			break;
		case 0:
			settingStatusText.setText("震动");
			break;
		case 1:
			settingStatusText.setText("语音");
			break;
		case 2:
			settingStatusText.setText("震动+语音");
			break;
		default:
			settingStatusText.setText("震动+语音");
		}
		
	}
	
	@Override
	protected void onResume() {
		// The AnalyticsHelper resume and pause calls run in pairs across this activity's
		// lifecycle.
		AnalyticsHelper.onResume(this);
		super.onResume();
	}


	@Override
	protected void onPause() {
		AnalyticsHelper.onPause(this);
		super.onPause();
	}
}
