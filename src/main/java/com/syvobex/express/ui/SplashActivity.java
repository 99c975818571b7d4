/*
 * Launch screen that starts analytics and the Baidu push service, then trims old phone-number log
 * rows from the local database. On first use, judged by the "first_use" preference defaulting to
 * true, it shows a guide view and waits for that view to report "go". On any later launch it goes
 * straight to MainActivity.
 */
package com.syvobex.express.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.syvobex.express.R;
import com.syvobex.express.entity.LogPhoneNum;
import com.syvobex.express.entity.LogPhoneNumFlag;
import com.syvobex.express.push.MetaDataUtil;
import com.syvobex.express.ui.view.GuideView;
import com.syvobex.express.util.DateUtils;
import com.syvobex.express.util.DbHelper;
import com.syvobex.express.util.PrefUtil;
import com.baidu.android.pushservice.PushManager;

import java.util.Date;

import net.tsz.afinal.FinalDb;

import unnamed.ResultCallback;
import unnamed.AnalyticsHelper;

/**
 * 
 * 闪屏界面
 * 
 */
public class SplashActivity extends Activity {
	GuideView guideView;
	LinearLayout guideLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.m_splash);

		guideLayout = (LinearLayout) findViewById(R.id.llGuide);

		// 初始化统计分析
		AnalyticsHelper.instance(this);

		// 初始化百度推送
		startPush();

		// 清理6天前的号码记录
		FinalDb db = DbHelper.instance(this);
		// Only hours and minutes are zeroed, so seconds and milliseconds remain; launched at
		// 14:37:20 on day D, the cutoff is D-6 at 00:00:20.
		Date dt = new Date();
		dt.setHours(0);
		dt.setMinutes(0);
		// insertDate is compared with the formatted cutoff as text, so rows count as older when
		// their stored text sorts before it.
		db.deleteByWhere(LogPhoneNum.class, "insertDate<'" + DateUtils.DateFormatLong(DateUtils.dateAddDays(dt, -6)) + "' ");
		db.findAll(LogPhoneNumFlag.class, " sid limit 0,1");

		// 读取是否第一次使用
		// 是：显示引导界面
		// 否：显示首页
		boolean isFirstUse = PrefUtil.read(this, "first_use", true);

		if (isFirstUse) {
			guideView = new GuideView(this, new ResultCallback() {
				@Override
				public void execute(String key, Object value) {
					// Only the "go" event leaves the guide; other keys keep it on screen.
					if ("go".equals(key)) {
						goToMain();
					}
				}
			});

			guideLayout.addView(guideView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		} else {
			goToMain();
		}
	}

	// 跳转
	private void goToMain() {
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		// The splash is finished so Back from the main screen does not return here.
		finish();
	}

	private void startPush() {
		// The push API key is read from the manifest metadata entry "api_key".
		PushManager.startWork(getApplicationContext(), 0, MetaDataUtil.getMetaValue(this, "api_key"));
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
