/*
 * Shows the courier's coupons in a pull-to-refresh expandable list, fetched page by page from the
 * server, and offers a static helper to redeem a coupon. onCreate and pull-down reload page 1 and
 * replace the list, while pull-up asks for the page after pageIndex and appends it. Each coupon
 * becomes one group node of the shared TreeViewAdapter, drawn by nodeRenderer. Tapping an unused
 * coupon opens CouponRemindPopup, and a "1" result from it, like the matching activity result,
 * triggers a full reload. useCoupon reports to its callback "0" after posting, then "1" on success
 * or "-1" on failure.
 */
package com.syvobex.express.ui;

import android.app.Activity;
import android.content.Context;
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
import com.syvobex.express.entity.Coupon;
import com.syvobex.express.entity.Courier;
import com.syvobex.express.util.DateUtils;
import com.syvobex.express.util.HttpRequest;
import com.syvobex.express.util.PrefUtil;
import com.syvobex.express.util.ResultMap;
import com.syvobex.express.util.UiUtils;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.http.AjaxCallBack;

import unnamed.AnalyticsHelper;
import unnamed.CouponRemindPopup;
import unnamed.ResultCallback;

public class CouponActivity extends Activity {
	LinearLayout regionView;

	PullToRefreshExpandableListView listView;
	TreeViewAdapter adapter;
	HttpRequest httpRequest;

	/**
	 * Sent as pageSize on every request. pageIndex counts the pages appended since the last
	 * reload, so the page numbers sent are 1-based.
	 */
	int pageSize = 20;
	int pageIndex = 0;
	boolean loaded = false;
	LinearLayout tipWindow;
	ImageView tipClose;
	TextView tipContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_coupon);
		httpRequest = new HttpRequest(this);
		// 初始化控件
		initViews();
		loadCoupons(true);
	}

	// 初始化控件
	private void initViews() {
		// The tip shows while the preference under this class name plus "tip_show" is still "0",
		// which is also the default when it is absent. Closing the tip writes "1", so it stays
		// hidden on later visits.
		if ("0".equals(PrefUtil.read(this,
				CouponActivity.class.getName() + "tip_show", "0"))) {
			tipWindow = (LinearLayout) findViewById(R.id.llFloatTipWin);
			tipWindow.setVisibility(View.VISIBLE);
			tipClose = (ImageView) findViewById(R.id.ivFloatTipClose);
			tipClose.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					tipWindow.setVisibility(View.GONE);
					PrefUtil.write(CouponActivity.this,
							CouponActivity.class.getName() + "tip_show", "1");
				}
			});

			tipContent = (TextView) findViewById(R.id.tvFloatTipContent);
			tipContent.setText("不显示过期的优惠券信息.");
		}
		((TextView) findViewById(R.id.tvTip)).setText("亲,你还没有优惠券哦~");
		regionView = (LinearLayout) findViewById(R.id.llRegion);

		listView = (PullToRefreshExpandableListView) findViewById(R.id.lvList);
		// 设置允许上拉和下拉
		listView.setMode(PullToRefreshBase.Mode.BOTH);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ExpandableListView>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ExpandableListView> refreshView) {
				String label = "最近更新:" + new Date().toLocaleString();
				// 显示下拉刷新的时间
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				// 向下拉动去加载最新消息
				CouponActivity.this.loadCoupons(true);
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ExpandableListView> refreshView) {
				// 向上拉动去加载更多信息
				CouponActivity.this.loadCoupons(false);
			}
		});

		// While the adapter has no groups, the region view with the no-coupon text is shown in
		// place of the list.
		listView.setEmptyView(regionView);

		adapter = new TreeViewAdapter(this, nodeRenderer);
		listView.getRefreshableView().setAdapter(adapter);

		TextView tvAppTitle = (TextView) findViewById(R.id.tvAppTitle);
		tvAppTitle.setText("优惠券");

		ImageView ivLogo = (ImageView) findViewById(R.id.ivLogo);
		View parent = (View) ivLogo.getParent();
		parent.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CouponActivity.this.finish();
			}
		});
	}

	/**
	 * 加载优惠券列表
	 */
	private void loadCoupons(final boolean isReload) {
		Globel.startProgressDialog(this, "提示", "获取我的优惠券...");
		try {
			Map<String, String> map = new HashMap<String, String>();
			map.put("pageSize", pageSize + "");
			// A reload always asks for page 1. Otherwise it asks for the page after those already
			// loaded, so pageIndex 2 requests pageNumber 3.
			map.put("pageNumber", (isReload ? 1 : pageIndex + 1) + "");
			// userId is sent only when a courier is logged in.
			if (Globel.courier != null) {
				map.put("userId", Globel.courier.getSid());
			}
			httpRequest.post("http://courier-api.example/app/loadCoupon", map, new AjaxCallBack<Object>() {
				@Override
				public void onStart() {
				}

				@Override
				public void onLoading(long count, long current) {
				}

				@Override
				public void onSuccess(Object obj) {
					try {
						Globel.stopProgressDialog();

						ResultMap result = new ResultMap((String) obj);
						if (!result.isSuccess()) {
							listView.onRefreshComplete();
							return;
						}

						Type type = new TypeToken<ArrayList<Coupon>>() {
						}.getType();
						List<Coupon> privilegeList = result.getSubList("data",
								type);
						if (privilegeList != null) {
							// Old nodes are cleared only after a new list has arrived, so a failed
							// reload keeps the current list. Resetting to 0 here and incrementing
							// below leaves pageIndex at 1 after a reload.
							if (isReload) {
								adapter.getTreeNode().clear();
								pageIndex = 0;
							}
							CouponActivity.this.addNodes(privilegeList);

							// pageIndex advances only when the server returned a list, so after a
							// null list the next pull-up asks for the same page again.
							pageIndex++;
						}
						// Ends the refreshing state that the pull gesture started.
						listView.onRefreshComplete();
					} catch (Exception e) {

						UiUtils.showInfo(CouponActivity.this,
								"出现异常：" + e.getMessage());
					}
				}

				@Override
				public void onFailure(Throwable error, int errorNo,
						String strMsg) {
					Globel.stopProgressDialog();

					error.printStackTrace();
					// 提示获取信息失败
					UiUtils.showInfo(CouponActivity.this, "获取信息失败。请稍后重试");
					listView.onRefreshComplete();
				}
			});

		} catch (Exception e) {

			UiUtils.showInfo(CouponActivity.this, "出现异常1：" + e.getMessage());

		}

	}

	/**
	 * Wraps each coupon in its own TreeGroup, whose item list holds that same group, and appends
	 * it to the adapter's roots. It notifies the adapter once after the loop and returns how many
	 * coupons were added.
	 */
	private int addNodes(List<Coupon> items) {
		List<TreeGroup> roots = adapter.getTreeNode();
		for (Coupon b : items) {
			TreeGroup tree = new TreeGroup();
			tree.data = b;
			tree.items.add(tree);
			roots.add(tree);
		}
		adapter.notifyDataSetChanged();

		return items.size();
	}

	/**
	 * 节点渲染
	 */
	ViewCallbacks.ViewUpdater nodeRenderer = new ViewCallbacks.ViewUpdater() {
		// Child rows return null, so only group rows carry content. The position-only variant
		// below returns the view it is given unchanged.
		@Override
		public View update(int groupPosition, int childPosition,
				boolean isExpanded, View convertView, ViewGroup parent) {
			return null;
		}

		@Override
		public View update(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			// Row views are recycled, so every text, visibility and listener below is set on each
			// call to overwrite what a previous coupon left behind.
			if (convertView == null) {
				convertView = adapter.inflater.inflate(
						R.layout.activity_coupon_item, null);
			}
			final Coupon info = (Coupon) adapter.getGroup(groupPosition);

			TextView tvType = (TextView) convertView.findViewById(R.id.tvType);
			TextView tvStatus = (TextView) convertView
					.findViewById(R.id.tvStatus);
			TextView tvName = (TextView) convertView.findViewById(R.id.tvName);
			TextView tvContent = (TextView) convertView
					.findViewById(R.id.tvContent);
			TextView tvValidDate = (TextView) convertView
					.findViewById(R.id.tvValidDate);
			TextView tvDesc = (TextView) convertView.findViewById(R.id.tvDesc);
			// Type "0" shows 充{discount}抵{recharge}, and type "1" shows 充{recharge}送{donateCash};
			// for example, recharge 100 and donateCash 20 give "充100送20". intValue drops any
			// fraction.
			if ("0".equals(info.getType())) {
				tvType.setText("折");
				tvContent.setText("充" + info.getDiscount().intValue() + "抵"
						+ info.getRecharge().intValue());
			} else if ("1".equals(info.getType())) {
				tvType.setText("惠");
				tvContent.setText("充" + info.getRecharge().intValue() + "送"
						+ info.getDonateCash().intValue());
			} else if ("2".equals(info.getType())) {
				tvType.setText("送");
				// Type "2" lists only the gifts that are non-null. For example, cash 5 and sms 50
				// with no call gift give "现金 :5元 短信 :50条 ".
				String msg = "";
				if (info.getDonateCash() != null) {
					msg += "现金 :" + info.getDonateCash().intValue() + "元 ";
				}
				if (info.getDonateSms() != null) {
					msg += "短信 :" + info.getDonateSms().intValue() + "条 ";
				}
				if (info.getDonateCall() != null) {
					msg += "呼叫 :" + info.getDonateCall().intValue() + "通 ";
				}
				tvContent.setText(msg);
			}
			// A used coupon shows the status label and gets no click handler. The listener is
			// cleared explicitly because a recycled view may still carry one from an unused
			// coupon.
			if ("1".equals(info.getIsUsed())) {
				tvStatus.setVisibility(View.VISIBLE);
				tvStatus.setText("已使用");
				convertView.setOnClickListener(null);
			} else {
				tvStatus.setVisibility(View.GONE);
				tvStatus.setText("");

				convertView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The popup receives the coupon itself. A "1" result reloads from page 1
						// so the list shows the coupon's new state.
						CouponRemindPopup.show(CouponActivity.this,
								info.getSid(), "优惠券", "", null, null, true,
								info, new ResultCallback() {

									@Override
									public void execute(String result, Object args) {
										if ("1".equals(result)) {
											CouponActivity.this
													.loadCoupons(true);
										}
									}
								});
					}
				});
			}
			tvName.setText(info.getName());

			// The validity range is shown only when both dates exist, each formatted as
			// yyyy-MM-dd.
			if (info.getBeginDate() != null && info.getEndDate() != null) {
				tvValidDate.setText("有效期: "
						+ DateUtils.DateFormat(info.getBeginDate(), "yyyy-MM-dd")
						+ " 至 "
						+ DateUtils.DateFormat(info.getEndDate(), "yyyy-MM-dd"));
				tvValidDate.setVisibility(View.VISIBLE);
			} else {
				tvValidDate.setVisibility(View.GONE);
			}

			tvDesc.setText(info.getDescription());

			return convertView;
		}

		@Override
		public View update(int position, View view) {
			return view;
		}
	};

	/**
	 * Posts a redemption for the given coupon-in-courier sid through its own HttpRequest, so any
	 * Context can call it. The callback gets "0" once post returns, then "1" or "-1" from the
	 * response. If building or posting throws, the dialog is closed and only "-1" is sent.
	 */
	public static void useCoupon(final Context context,
			String couponInCourierSid, final ResultCallback callback) {
		try {

			Map<String, String> map = new HashMap<String, String>();
			map.put("couponInCourierSid", couponInCourierSid);
			if (Globel.courier != null) {
				map.put("userId", Globel.courier.getSid());
			}

			Globel.startProgressDialog(context, "提示", "正在使用优惠券...");

			HttpRequest httpRequest = new HttpRequest(context);
			httpRequest.post("http://courier-api.example/app/useCoupon", map, new AjaxCallBack<Object>() {
				@Override
				public void onStart() {
				}

				@Override
				public void onLoading(long count, long current) {
				}

				@Override
				public void onSuccess(Object obj) {
					try {
						Globel.stopProgressDialog();

						ResultMap result = new ResultMap((String) obj);
						if (!result.isSuccess()) {
							UiUtils.showInfo(context, "使用优惠券失败。请稍后重试");
							if (callback != null) {
								callback.execute("-1", null);
							}

							return;
						}

						// When the response carries a user with the same sid as the logged-in
						// courier, it replaces Globel.courier, which refreshes the cached account
						// data.
						Courier user = (Courier) result.get("user", Courier.class);
						if (user != null
								&& user.getSid().equals(Globel.courier.getSid())) {
							Globel.courier = user;
						}

						UiUtils.showInfo(context, "使用优惠券成功");
						if (callback != null) {
							callback.execute("1", null);
						}
					} catch (Exception e) {

						UiUtils.showInfo(context, "使用优惠券失败。请稍后重试");
						if (callback != null) {
							callback.execute("-1", null);
						}
					}
				}

				@Override
				public void onFailure(Throwable error, int errorNo,
						String strMsg) {
					Globel.stopProgressDialog();

					error.printStackTrace();
					// 提示使用优惠券失败
					UiUtils.showInfo(context, "使用优惠券失败。请稍后重试");
					if (callback != null) {
						callback.execute("-1", null);
					}
				}
			});

			if (callback != null) {
				callback.execute("0", null);
			}
			return;
		} catch (Exception e) {
			Globel.stopProgressDialog();
			e.printStackTrace();
		}

		if (callback != null) {
			callback.execute("-1", null);
		}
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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Reloads from page 1 only for this request and result code pair.
		if (requestCode == 1000
				&& resultCode == 1001) {
			CouponActivity.this
					.loadCoupons(true);
		}
	}

}
