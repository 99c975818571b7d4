/*
 * Lets a logged-in courier submit feedback text, keeps each accepted submission in a local
 * database, and lists the stored entries newest first. bindList rebuilds the list from the
 * database through buildListItems. buildListItems also collects the sids of entries without a
 * reply and, at most once per activity instance, passes them to syncReplies. syncReplies copies
 * the server's replies into the matching local rows and calls bindList again; hasSynced stops that
 * second pass from posting again.
 */
package com.syvobex.express.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.syvobex.express.R;
import com.syvobex.express.common.Globel;
import com.syvobex.express.entity.TFeedback;
import com.syvobex.express.util.DateUtils;
import com.syvobex.express.util.DbHelper;
import com.syvobex.express.util.HttpRequest;
import com.syvobex.express.util.NetworkUtil;
import com.syvobex.express.util.ResultMap;
import com.syvobex.express.util.ScreenUtil;
import com.syvobex.express.util.StringUtil;
import com.syvobex.express.util.UiUtils;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.view.ViewInject;
import net.tsz.afinal.http.AjaxCallBack;

import unnamed.AlertPopup;
import unnamed.AnalyticsHelper;
import unnamed.LoginPopup;
import unnamed.ResultCallback;

/**
 * 意见反馈页
 */
public class FeedbackActivity extends FinalActivity {
	// 意见反馈文本内容
	@ViewInject(id = R.id.etContent)
	TextView contentEdit;
	/**
	 * With click="onclick", the afinal injector routes taps on this button to the onclick method
	 * of that name.
	 */
	@ViewInject(id = R.id.btnSubmit, click = "onclick")
	Button submitButton;
	@ViewInject(id = R.id.MyListView)
	ListView listView;

	TFeedback feedback;

	FinalDb db;

	ArrayList<HashMap<String, String>> listData;
	SimpleAdapter listAdapter;

	/**
	 * Set once syncReplies has been started, so later list rebuilds, including the one after the
	 * sync response, do not post again.
	 */
	boolean hasSynced = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);
		initTitleBar();
		db = DbHelper.instance(this);
		bindList();
	}

	public void onclick(View v) {
		switch (v.getId()) {
		case R.id.btnSubmit:
			// Closes the soft keyboard before the submit checks and any popup that may follow.
			UiUtils.closeImm(this, getWindow().getDecorView().getWindowToken());
			submit();
			break;
		default:
			break;
		}

	}

	/**
	 * Builds a new data list from the database and sets a new adapter each time, so calls made
	 * after a save or a sync show the current rows.
	 */
	private void bindList() {
		this.listData = buildListItems();
		// 生成适配器的Item和动态数组对应的元素
		listAdapter = new SimpleAdapter(this, listData,// 数据源
				R.layout.feedback_list_item,// ListItem的XML实现
				// 动态数组与ImageItem对应的子项
				new String[] { "title", "content", "img" },
				// ImageItem的XML文件里面的一个ImageView,两个TextView ID
				new int[] { R.id.ItemTitle, R.id.ItemText, R.id.img });
		// 添加并且显示
		listView.setAdapter(listAdapter);
	}


	/**
	 * 提交信息
	 */
	private void submit() {
		// Checks run in this order: login, then network, then non-empty text, and feedback is sent
		// only when all three pass. After a login the list is rebuilt, and that rebuild can now
		// start a reply sync because a courier is set.
		if (Globel.courier == null) {
			LoginPopup.show(FeedbackActivity.this, new ResultCallback() {

				@Override
				public void execute(String result, Object args) {
					FeedbackActivity.this.bindList();
				}
			});
		} else if (!NetworkUtil
				.isNetworkConnected(FeedbackActivity.this)) {

			AlertPopup.show(FeedbackActivity.this, "网络提醒",
					"没有连接到网络,不能提交信息.\n\n请设置网路连接", "设置", "取消",
					new ResultCallback() {

						@Override
						public void execute(String result, Object args) {
							// "1" is the popup's confirm choice and opens the Wi-Fi settings; any
							// other result does nothing.
							if ("1".equals(result)) {
								Intent myIntent = new Intent(
										android.provider.Settings.ACTION_WIFI_SETTINGS);
								startActivity(myIntent);
							} else if ("1".equals(result)) {

							}
						}
					});

		} else if (StringUtil.isNullorEmpty(contentEdit.getText().toString())) {
			UiUtils.showInfo(FeedbackActivity.this, "请输入建议或反馈内容");
			contentEdit.setFocusable(true);
		} else {
			sendFeedback();
		}

	}

	/**
	 * 发送反馈
	 */
	private void sendFeedback() {
		String content = contentEdit.getText().toString();
		// The record is built before sending but saved only after the server accepts it. Its sid
		// is also posted, so replies fetched later can be matched to the local row by sid.
		feedback = new TFeedback();
		feedback.setSid(ScreenUtil.getUUid());
		feedback.setUsername(Globel.courier.getSid());
		feedback.setPhone("");
		feedback.setDepartment(null);
		feedback.setContent(content);
		feedback.setInsertDate(new Date());

		HttpRequest http = new HttpRequest(FeedbackActivity.this);
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("ver", ScreenUtil.getVersionCode(this) + "");
		map.put("imei", ScreenUtil.getDeviceId(this));
		map.put("sid", feedback.getSid());
		map.put("content", content);
		map.put("userName", Globel.courier.getSid());
		map.put("phone", "");
		map.put("department", null);
		http.post("http://courier-api.example/app/addFeedBack", map, new AjaxCallBack<Object>() {

			@Override
			public void onSuccess(Object obj) {
				Globel.stopProgressDialog();

				try {
					ResultMap result = new ResultMap((String) obj);
					if (!result.isSuccess()) {
						UiUtils.showInfo(FeedbackActivity.this,
								"提交反馈信息失败!请稍后重试~");
						return;
					}
					UiUtils.showInfo(FeedbackActivity.this, "提交反馈信息成功!");
					FeedbackActivity.this.contentEdit.setText("");
					if (feedback != null) {
						// Saving before bindList puts the new entry at the top, since it has the
						// newest insertDate.
						db.save(feedback);
					}
					bindList();
				} catch (Exception e) {
					UiUtils.showInfo(
							FeedbackActivity.this, "提交信息失败!请稍后重试~");
				}
			}

			@Override
			public void onFailure(Throwable error, int errorNo, String strMsg) {
				error.printStackTrace();
				// 提示提交反馈信息失败
				UiUtils.showInfo(
						FeedbackActivity.this, "提交反馈信息失败!请稍后重试");
				db.delete(feedback);

				Globel.stopProgressDialog();
			}
		});
	}

	/**
	 * 同步反馈回复
	 */
	private void syncReplies(final String sids) {
		// sids is the comma-joined list from buildListItems, trailing comma included, for example
		// "a,b,".
		HttpRequest http = new HttpRequest(FeedbackActivity.this);
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("sids", sids);
		http.post("http://courier-api.example/app/getFeedBackList", map, new AjaxCallBack<Object>() {

			@Override
			public void onSuccess(Object obj) {
				Globel.stopProgressDialog();

				try {
					ResultMap result = new ResultMap((String) obj);
					if (!result.isSuccess()) {
						return;
					}

					Type type = new TypeToken<List<TFeedback>>() {
					}.getType();
					List<TFeedback> feedbackList = result.getSubList("data",
							type);
					if (feedbackList != null) {
						// For each returned item, the local row with the same sid receives the
						// server's reply and isDeal values; items with no local row are skipped.
						// The list is rebuilt afterwards, and because hasSynced is already true no
						// further sync is posted.
						for (TFeedback f : feedbackList) {
							// 转义单引号,防止拼接的查询条件被篡改
							List<TFeedback> lst = db.findAllByWhere(
									TFeedback.class,
									"sid ='" + String.valueOf(f.getSid()).replace("'", "''") + "'");

							if (lst != null && !lst.isEmpty()) {
								lst.get(0).setReplay(f.getReplay());
								lst.get(0).setIsDeal(f.getIsDeal());
								db.update(lst.get(0));
							}
						}
						bindList();
					}
				} catch (Exception e) {
					UiUtils.showInfo(
							FeedbackActivity.this, "提交信息失败!请稍后重试~");
				}
			}

			@Override
			public void onFailure(Throwable error, int errorNo, String strMsg) {
				error.printStackTrace();

				Globel.stopProgressDialog();
			}
		});
	}

	/**
	 * 得到list里面的数据
	 */
	private ArrayList<HashMap<String, String>> buildListItems() {
		// Rows are read newest first by insertDate.
		List<TFeedback> list = db.findAll(TFeedback.class,
				" insertDate desc ");
		ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();

		StringBuilder sb = new StringBuilder();
		for (TFeedback f : list) {
			if (StringUtil.isNullorEmpty(f.getReplay())) {
				sb.append(f.getSid() + ",");
			}
		}

		// A sync starts only when at least one row has no reply, no sync has run yet, and a
		// courier is logged in.
		if (sb != null && sb.toString().length() > 0 && !hasSynced && Globel.courier != null) {
			syncReplies(sb.toString());
			hasSynced = true;
		}

		SimpleDateFormat myFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		// An unreplied row shows a fixed thanks line with the full date. A replied row shows the
		// reply with month, day and time, or the reply alone when there is no insert date. "img"
		// is always empty.
		for (TFeedback f : list) {
			HashMap<String, String> map = new HashMap<String, String>();
			if (StringUtil.isNullorEmpty(f.getReplay())) {
				map.put("title", f.getContent());
				map.put("content",
						"您好,感谢您的支持! "
								+ myFmt.format(f.getInsertDate()));
				map.put("img", "");
			} else {
				map.put("title", f.getContent());
				if (f.getInsertDate() != null) {
					map.put("content", f.getReplay() + "  "
							+ DateUtils.DateFormat(f.getInsertDate(), "MM-dd HH:mm"));
				} else {
					map.put("content", f.getReplay());
				}
				map.put("img", "");
			}
			mylist.add(map);
		}
		return mylist;
	}

	private void initTitleBar() {
		// 设置Tab的标题栏
		TextView tvAppTitle = (TextView) findViewById(R.id.tvAppTitle);

		tvAppTitle.setText("意见反馈");
		// Tapping the logo area closes the page.
		LinearLayout btnHome = (LinearLayout) findViewById(R.id.llLogo);
		btnHome.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				FeedbackActivity.this.finish();
			}
		});
	}

	@Override
	protected void onResume() {
		// Analytics session hooks, paired with the ones in onPause.
		AnalyticsHelper.onResume(this);
		super.onResume();
	}

	@Override
	protected void onPause() {
		AnalyticsHelper.onPause(this);
		super.onPause();
	}
}
