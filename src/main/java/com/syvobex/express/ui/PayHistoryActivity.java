/*
 * Shows the signed-in courier's recharge records as a paged, pull-to-refresh expandable list. Each
 * record becomes one group row with no child rows drawn. onCreate builds the views and then
 * requests page 1. Pulling down reloads from page 1, and pulling up asks for the page after
 * pageIndex. When a request succeeds, the callback parses the records, clears the adapter only on
 * a reload, appends the records through addRecords and advances pageIndex. itemUpdater then draws
 * each group from its PayRecord, and an empty result shows a tappable view that opens the balance
 * screen.
 */
package com.syvobex.express.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvobex.express.R;
import com.syvobex.express.common.Globel;
import com.syvobex.express.common.ViewCallbacks;
import com.syvobex.express.control.expandablelistview.TreeGroup;
import com.syvobex.express.control.expandablelistview.TreeViewAdapter;
import com.syvobex.express.entity.PayRecord;
import com.syvobex.express.util.DateUtils;
import com.syvobex.express.util.HttpRequest;
import com.syvobex.express.util.ResultMap;
import com.syvobex.express.util.UiUtils;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;

import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.http.AjaxCallBack;

import unnamed.AnalyticsHelper;

/**
 * 
 * 充值记录
 * 
 */
public class PayHistoryActivity extends Activity {

	/**
	 * The pull-to-refresh wrapper; the adapter is set on the ExpandableListView it wraps, not on
	 * the wrapper itself.
	 */
	PullToRefreshExpandableListView listView;
	TreeViewAdapter adapter;
	LinearLayout emptyView;
	HttpRequest httpHelper;

	/**
	 * Sent as pageSize on every request, so each pull-up asks the server for up to 20 more
	 * records.
	 */
	int pageSize = 20;
	/**
	 * Number of pages appended since the last reload; 0 until the first success, so the first
	 * pull-up after a reload that set it to 1 requests pageNumber 2.
	 */
	int pageIndex = 0;
	boolean loading = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bill_histroy);
		httpHelper = new HttpRequest(this);
		initViews();
		// A reload is requested at start so the first request asks for page 1 and resets pageIndex
		// when it succeeds.
		loadData(true);
	}

	private void initViews() {
		TextView tvTip = (TextView) this.findViewById(R.id.tvTip);
		tvTip.setText("亲,你真的没有充值记录哦~\n(前往充值)");

		// Registered as the list's empty view below, so it shows while the adapter has no groups;
		// tapping it opens the balance screen.
		emptyView = (LinearLayout) findViewById(R.id.llRegion);
		emptyView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PayHistoryActivity.this, AccountBalanceActivity.class);
				startActivity(intent);
			}
		});

		listView = (PullToRefreshExpandableListView) findViewById(R.id.lvList);
		// BOTH enables the pull-down reload and the pull-up next-page load handled below.
		listView.setMode(PullToRefreshBase.Mode.BOTH);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase refreshView) {
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel("最近更新:" + new Date().toLocaleString());
				loadData(true);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase refreshView) {
				loadData(false);
			}
		});

		listView.setEmptyView(emptyView);
		// The adapter calls back into itemUpdater to build every row.
		adapter = new TreeViewAdapter(this, itemUpdater);
		ExpandableListView elv = listView.getRefreshableView();
		elv.setAdapter(adapter);

		// 标题
		TextView tvAppTitle = (TextView) findViewById(R.id.tvAppTitle);
		tvAppTitle.setText("充值记录");
		ImageView ivLogo = (ImageView) findViewById(R.id.ivLogo);
		((View) ivLogo.getParent()).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Only the group overload draws content; the single-position overload hands the view back
	 * unchanged and the child overload returns null.
	 */
	ViewCallbacks.ViewUpdater itemUpdater = new ViewCallbacks.ViewUpdater() {

		@Override
		public View update(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
			if (view == null) {
				// A recycled view is reused as is and only rebound, so every field below must be
				// set on each call.
				view = adapter.inflater.inflate(R.layout.activity_pay_histroy_item, null);
			}

			PayRecord info = (PayRecord) adapter.getGroup(groupPosition);

			TextView tvIndex = (TextView) view.findViewById(R.id.tvIndex);
			TextView tvLog = (TextView) view.findViewById(R.id.tvLog);
			TextView tvTime = (TextView) view.findViewById(R.id.tvTime);
			// Numbering is 1-based, so group 0 shows "1.".
			tvIndex.setText((groupPosition + 1) + ".");

			// For example, 5 is shown as "5.00" and 0.5 as "0.50".
			DecimalFormat decimalFormat = new DecimalFormat("0.00");// 构造方法的字符格式这里如果小数不足2位,会以0补足.

			// A record with no amount shows a zero amount rather than failing in format.
			if (info.getPay() != null)
				tvLog.setText(" 充值 " + decimalFormat.format(info.getPay()) + " 元");
			else
				tvLog.setText(" 充值 0  元");

			if (info.getInsertDate() != null) {
				// The timestamp is shown as month-day hour:minute, with no year.
				tvTime.setText(DateUtils.DateFormat(new Date(info.getInsertDate()), "MM-dd HH:mm"));
			} else {
				tvTime.setText("");
			}

			// Leaves the row with no click handler of its own, including on recycled views.
			view.setOnClickListener(null);
			return view;
		}

		@Override
		public View update(int position, View view) {
			return view;
		}

		@Override
		public View update(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			return null;
		}
	};

	private void loadData(final boolean isReload) {
		try {
			Map<String, String> map = new HashMap<String, String>();
			map.put("pageSize", "" + pageSize);
			// A reload always asks for page 1; otherwise, with pageIndex 2, pageNumber is 3.
			map.put("pageNumber", "" + (isReload ? 1 : pageIndex + 1));
			// userId is sent only when a courier is set in Globel.
			if (Globel.courier != null)
				map.put("userId", Globel.courier.getSid());

			httpHelper.post("http://app.service.example/app/payRecordList", map, new AjaxCallBack<Object>() {
				@Override
				public void onLoading(long count, long current) {
				}

				@Override
				public void onSuccess(Object obj) {
					try {
						Globel.stopProgressDialog();
						ResultMap resultMap = new ResultMap((String) obj);
						// An unsuccessful result only ends the refresh animation; the records
						// already shown and pageIndex stay as they were.
						if (!resultMap.isSuccess()) {
							listView.onRefreshComplete();
						} else {
							Type type = new TypeToken<ArrayList<PayRecord>>() {
							}.getType();
							// A null list leaves both the records and pageIndex untouched.
							List<PayRecord> ls = resultMap.getSubList("data", type);
							if (ls != null) {
								if (isReload) {
									// Old records are cleared only once a reload has returned
									// data, so they stay on screen while the request runs.
									adapter.getTreeNode().clear();
									pageIndex = 0;
								}
								addRecords(ls);
								// Any non-null list, even an empty one, advances pageIndex by one.
								pageIndex++;
							}
							listView.onRefreshComplete();
						}
					} catch (Exception e) {
						UiUtils.showInfo(PayHistoryActivity.this, "出现异常：" + e.getMessage());
					}
				}

				@Override
				public void onStart() {
				}

				@Override
				public void onFailure(Throwable e, int errorNo, String strMsg) {
					e.printStackTrace();
					// A network failure shows a retry message and ends the refresh so the pull
					// indicator does not stay open.
					UiUtils.showInfo(PayHistoryActivity.this, "获取信息失败。请稍后重试");
					listView.onRefreshComplete();
				}
			});
		} catch (Exception e) {
			UiUtils.showInfo(this, "出现异常1：" + e.getMessage());
		}
	}

	/**
	 * Wraps each record in a TreeGroup that holds the record as its data and is also put into its
	 * own items list, then notifies the adapter once for the whole batch. It returns how many
	 * records were added.
	 */
	private int addRecords(List<PayRecord> data) {
		List<TreeGroup> treeNode = adapter.getTreeNode();
		for (PayRecord info : data) {
			TreeGroup node = new TreeGroup();
			node.data = info;
			node.items.add(node);
			treeNode.add(node);
		}
		adapter.notifyDataSetChanged();
		return data.size();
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
