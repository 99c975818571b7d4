/*
 * Lists the courier's bill history in a pull-to-refresh expandable list, one group row per bill,
 * loaded page by page from the server. Pulling down reloads from page 1 and replaces the rows once
 * data arrives. Pulling up requests the page after pageIndex and appends it. pageIndex counts the
 * pages loaded so far and advances only when a response carries a list. When the list is empty, an
 * empty view links to the recharge screen.
 */
package com.syvobex.express.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvobex.express.R;
import com.syvobex.express.common.Globel;
import com.syvobex.express.common.ViewCallbacks;
import com.syvobex.express.control.expandablelistview.TreeGroup;
import com.syvobex.express.control.expandablelistview.TreeViewAdapter;
import com.syvobex.express.entity.Bill;
import com.syvobex.express.util.DateUtils;
import com.syvobex.express.util.HttpRequest;
import com.syvobex.express.util.ResultMap;
import com.syvobex.express.util.UiUtils;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.http.AjaxCallBack;

import unnamed.AnalyticsHelper;

public class BillHistoryActivity extends Activity {
	PullToRefreshExpandableListView listView;
	LinearLayout emptyLayout;
	TreeViewAdapter adapter;
	HttpRequest httpClient;
	/**
	 * Number of bills requested per page.
	 */
	int pageSize = 20;
	/**
	 * Pages loaded so far; stays 0 until the first response that carries a list.
	 */
	int pageIndex = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bill_histroy);
		httpClient = new HttpRequest(this);
		initViews();
		loadBills(true);
	}

	private void initViews() {
		((TextView) findViewById(R.id.tvTip))
				.setText("亲,你现在还没有消费记录哦~\n(提示:当天的账单不汇总)");
		emptyLayout = (LinearLayout) findViewById(R.id.llRegion);
		// Tapping the empty view opens the recharge screen.
		emptyLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(BillHistoryActivity.this,
						AccountBalanceActivity.class);
				startActivity(intent);
			}
		});
		listView = (PullToRefreshExpandableListView) findViewById(R.id.lvList);
		// 设置拉动监听器
		listView.setMode(PullToRefreshBase.Mode.BOTH);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase ptr) {
				ptr.getLoadingLayoutProxy().setLastUpdatedLabel(
						("最近更新:" + new Date().toLocaleString()));
				loadBills(true);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase ptr) {
				loadBills(false);
			}
		});
		listView.setEmptyView(emptyLayout);
		adapter = new TreeViewAdapter(this, groupViewUpdater);
		listView.getRefreshableView().setAdapter(adapter);
		((TextView) findViewById(R.id.tvAppTitle)).setText("消费记录");
		ImageView ivLogo = (ImageView) findViewById(R.id.ivLogo);
		((View) ivLogo.getParent()).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

	}

	/**
	 * Only group rows are drawn here; the child-row update returns null.
	 */
	ViewCallbacks.ViewUpdater groupViewUpdater = new ViewCallbacks.ViewUpdater() {

		@Override
		public View update(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			return null;
		}

		@Override
		public View update(int groupPosition, boolean isExpanded, View view,
				ViewGroup parent) {
			// Inflates a new row only when no recycled view is passed in.
			if (view == null)
				view = adapter.inflater.inflate(R.layout.activity_bill_histroy_item,
						null);
			Bill info = (Bill) adapter.getGroup(groupPosition);
			TextView tvMonth = (TextView) view.findViewById(R.id.tvMonth), tvDay = (TextView) view
					.findViewById(R.id.tvDay), tvWeek = (TextView) view
					.findViewById(R.id.tvWeek), tvSmsCount = (TextView) view
					.findViewById(R.id.tvSmsCount), tvCallCount = (TextView) view
					.findViewById(R.id.tvCallCount), tvBill = (TextView) view
					.findViewById(R.id.tvBill);
			// The three date labels are set only when the bill has a date.
			if (info.getBillDate() != null) {
				tvMonth.setText(DateUtils.DateFormat(info.getBillDate(),
						"M月/yyyy"));
				tvDay.setText(DateUtils.DateFormat(info.getBillDate(), "dd"));
				tvWeek.setText(new SimpleDateFormat("EEEE").format(info
						.getBillDate()));
			}
			tvSmsCount.setText(info.getSmsCount() + "条");
			tvCallCount.setText(info.getIvrCount() + "通");
			if (info.getCost() != null) {
				// Rounds the cost to two places, e.g. 3.456 gives "-3.46元". A cost of 3.4 shows as
				// "-3.4元" because the double is printed without padding.
				tvBill.setText("-" + round(info.getCost().doubleValue(), 2) + "元");
			}else {
				tvBill.setText("0.00元");
			}
			return view;
		}

		@Override
		public View update(int position, View view) {
			return view;
		}
		
		// Returns 0 for a negative scale. Otherwise it divides by 1 at the given scale with
		// half-up rounding. Going through Double.toString keeps 2.345 as exactly 2.345, so it
		// rounds to 2.35.
		public double round(double v ,int scale) {

			if (scale < 0) {
				return 0;
			}
			BigDecimal b1 = new BigDecimal(Double.toString(v));
			BigDecimal b2 = new BigDecimal("1");
			return b1.divide(b2, scale, BigDecimal.ROUND_HALF_UP).doubleValue();
		}
	};

	private void loadBills(final boolean isReload) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("pageSize", pageSize + "");
		// A reload asks for page 1; otherwise it asks for the next page, e.g. page 3 after two
		// pages are loaded.
		map.put("pageNumber", (isReload ? 1 : (pageIndex + 1)) + "");
		// userId is sent only when a courier is set.
		if (Globel.courier != null)
			map.put("userId", Globel.courier.getSid());
		httpClient.post("http://courier-server.example/app/billList", map,
				new AjaxCallBack<Object>() {

					@Override
					public void onLoading(long count, long current) {
					}

					@Override
					public void onSuccess(Object obj) {
						Globel.stopProgressDialog();
						ResultMap resultMap = new ResultMap((String) obj);
						// On an unsuccessful result, only the refresh indicator is stopped and the
						// rows stay unchanged.
						if (!resultMap.isSuccess()) {
							listView.onRefreshComplete();
							return;
						}

						Type type = new TypeToken<ArrayList<Bill>>() {
						}.getType();
						List<Bill> ls = resultMap
								.getSubList("data", type);
						if (ls != null) {
							// Clears the old rows only once a new list has arrived, so a reload
							// that fails keeps them. pageIndex then becomes 1 after the increment
							// below.
							if (isReload) {
								adapter.getTreeNode().clear();
								pageIndex = 0;
							}
							addBills(ls);
							pageIndex++;
						}
						// Every path of this callback ends the refresh, so the pull indicator does
						// not keep spinning.
						listView.onRefreshComplete();
					}

					@Override
					public void onStart() {
					}

					@Override
					public void onFailure(Throwable e, int errorNo,
							String strMsg) {
						e.printStackTrace();
						// Shows a retry message; the loaded rows and pageIndex are left unchanged.
						UiUtils.showInfo(BillHistoryActivity.this,
								"获取信息失败。请稍后重试");
						listView.onRefreshComplete();
					}
				});
	}

	/**
	 * Wraps each bill in its own TreeGroup whose data is the bill, appends it, and tells the
	 * adapter to redraw. Returns the number of bills added.
	 */
	private int addBills(List<Bill> data) {
		List<TreeGroup> treeNode = adapter.getTreeNode();
		for (Bill s : data) {
			TreeGroup node = new TreeGroup();
			node.data = s;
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
