/*
 * Shows a searchable, paged history of call and SMS send records read from the local database.
 * initViews wires pull-down (reload from the first page), pull-up (next page), the search box and
 * the search button to loadData. loadData builds one SQL query per page, maps each row into a
 * LogPhoneNum and hands the batch to addNodes, which wraps each record in a TreeGroup for the
 * adapter. The adapter then calls itemCallback to bind each group row, turning the record's
 * status, template and mark fields into labels, colours and icons.
 */
package com.syvobex.express.ui;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvobex.express.R;
import com.syvobex.express.common.Globel;
import com.syvobex.express.common.ViewCallbacks;
import com.syvobex.express.control.expandablelistview.TreeGroup;
import com.syvobex.express.control.expandablelistview.TreeViewAdapter;
import com.syvobex.express.entity.IVRTemplate;
import com.syvobex.express.entity.LogPhoneNum;
import com.syvobex.express.entity.MarkTemplate;
import com.syvobex.express.util.DateUtils;
import com.syvobex.express.util.DbHelper;
import com.syvobex.express.util.ReflectUtil;
import com.syvobex.express.util.StringUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.db.sqlite.DbModel;

import unnamed.AnalyticsHelper;

/**
 * 历史记录查询
 * 
 */
public class HistorySearchActivity extends Activity {

	LinearLayout emptyLayout;
	PullToRefreshExpandableListView listView;
	TreeViewAdapter adapter;// 列表的适配器

	EditText searchInput;
	ImageView searchButton;
	FinalDb db;
	/**
	 * Rows fetched per page; with pageIndex it forms the LIMIT offset in loadData.
	 */
	int pageSize = 20;
	/**
	 * Index of the next page to fetch. It is reset to 0 on reload and advanced only after a
	 * non-empty page.
	 */
	int pageIndex = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_serachl_histroy);
		db = DbHelper.instance(this);
		initViews();
		loadData(true, true);
	}

	private void initViews() {

		emptyLayout = (LinearLayout) findViewById(R.id.llRegion);
		searchInput = (EditText) findViewById(R.id.etKey);
		searchButton = (ImageView) findViewById(R.id.ivSearch);

		listView = (PullToRefreshExpandableListView) findViewById(R.id.lvList);
		// BOTH enables pull-down and pull-up, so both OnRefreshListener2 callbacks fire.
		listView.setMode(PullToRefreshBase.Mode.BOTH);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase refreshView) {
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(
						"最近更新:" + new Date().toLocaleString());
				// Pull-down clears the list and starts again at page 0; pull-up appends the page
				// at the current pageIndex.
				loadData(true, false);
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase refreshView) {
				loadData(false, false);
			}

		});

		searchInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Searching starts once three characters are typed, and clearing the box restores
				// the full list. With one or two characters the current list is kept.
				if (searchInput.getText().toString().length() >= 3) {
					loadData(true, false);
				}
				if (searchInput.getText().toString().length() == 0) {
					loadData(true, false);
				}
			}
		});
		searchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				loadData(true, false);
			}
		});

		listView.setEmptyView(emptyLayout);
		adapter = new TreeViewAdapter(this, itemCallback);
		listView.getRefreshableView().setAdapter(adapter);
		listView.getRefreshableView().setOnGroupClickListener(null);

		((TextView) findViewById(R.id.tvAppTitle)).setText("呼叫查询");

		// The logo's parent view acts as the back control and closes this screen.
		ImageView ivLogo = ((ImageView) findViewById(R.id.ivLogo));

		((View) ivLogo.getParent()).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	List<LogPhoneNum> logList = new ArrayList<LogPhoneNum>();
	boolean isLoaded = false;

	void loadData(boolean isReload, boolean showLoading) {

		// A reload must clear the adapter and reset pageIndex before querying, otherwise the new
		// first page would be appended after old rows.
		if (isReload) {
			adapter.removeAll();
			pageIndex = 0;
		}
		// Without a courier nothing is queried and the list keeps whatever was cleared or shown
		// before; the refresh is still completed.
		if (Globel.courier != null) {
			// The key is placed inside a quoted LIKE pattern, so single quotes are removed to keep
			// the string literal closed.
			String key = searchInput.getText().toString().trim().replace("'", "");

			// The left join keeps log rows that have no LogPhoneNumFlag row, with null flag
			// columns. The aliases set the keys under which flag and lastMessage appear in each
			// row's data map, and those values are later read through getLastLogSid and
			// getIsRecalled.
			String sql = " select l.sid,l.userId,l.uphone,l.uname,l.phoneNum,"
					+ "l.latitude,l.longitude,l.senttype,l.contentTemplateId,l.diyContent,l.insertDate,l.groupId, "
					+ "l.groupName,l.markId,l.diyMarkText,l.batchTime,l.status,l.callId,l.startTime,l.endTime,l.callDuration, "
					+ "l.beforeBalance,l.nowDeduct,l.nowBalance,l.isIvrSms,l.ivrSmsType,l.ivrSmsContent,l.ivrSmsTemplateId,"
					+ "l.ivrSmsStatus,l.redialNum, f.flag as lastLogSid, f.lastMessage  as isRecalled  from LogPhoneNum l  left join LogPhoneNumFlag f on l.sid=f.sid ";

			// With an empty key there is no WHERE clause, so every log row is eligible; otherwise
			// phoneNum must contain the key anywhere.
			if (!StringUtil.isNullorEmpty(key)) {
				sql += " where l.phoneNum like '%" + key + "%'";
			}

			// SQLite "limit offset,count": with pageIndex 2 and pageSize 20 this appends "limit
			// 40,20", rows 41 to 60 of the newest-first order.
			sql += " order by  insertDate desc limit " + (pageIndex * pageSize)
					+ "," + pageSize;

			List<DbModel> dbModels = db.findDbModelListBySQL(sql);

			List<LogPhoneNum> list = new ArrayList<LogPhoneNum>();

			for (DbModel dbModel : dbModels) {
				LogPhoneNum info = new LogPhoneNum();
				// Each row's column-to-value map is written onto the record's fields.
				ReflectUtil.setFieldValues(info, dbModel.getDataMap());
				list.add(info);
			}

			// pageIndex advances only when rows arrived, so a pull-up that finds nothing retries
			// the same offset next time. An empty result still notifies the adapter so that a
			// just-cleared list redraws and shows the empty view.
			if (list != null && list.size() > 0) {

				logList.addAll(list);
				addNodes(list);
				pageIndex++;

			} else {
				adapter.notifyDataSetChanged();
			}
		}
		// Runs even when no courier is set, so the pull-to-refresh spinner is always released.
		listView.onRefreshComplete();
	}

	/**
	 * Appends one TreeGroup per record to the adapter's node list and returns how many were added.
	 */
	private int addNodes(List<LogPhoneNum> data) {

		List<TreeGroup> treeNode = adapter.getTreeNode();

		for (LogPhoneNum info : data) {
			TreeGroup node = new TreeGroup();
			node.data = info;

			// 每个分组以自身作为唯一的子项
			node.items.add(node);

			treeNode.add(node);
		}
		adapter.notifyDataSetChanged();

		return data.size();
	}

	/**
	 * Row binder for the adapter. Only the group-row overload does work; the other two return the
	 * view they receive unchanged.
	 */
	ViewCallbacks.ViewUpdater itemCallback = new ViewCallbacks.ViewUpdater() {

		@Override
		public View update(int groupPosition, View view) {
			return view;
		}

		@Override
		public View update(int groupPosition, int childPosition,
				boolean isExpanded, View convertView, ViewGroup parent) {

			return convertView;
		}

		@Override
		public View update(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {

			ViewHolder holder;
			// A new row is inflated and its child views are cached in a ViewHolder only when the
			// list offers no recycled view. Reused rows take their holder from the tag.
			if (convertView == null) {
				convertView = adapter.inflater.inflate(
						R.layout.activity_search_history_list_subitem, null);
				holder = new ViewHolder();

				holder.indexText = ((TextView) convertView
						.findViewById(R.id.tvIndex));
				holder.typeIcon = ((ImageView) convertView
						.findViewById(R.id.ivType));
				holder.contentText = ((TextView) convertView
						.findViewById(R.id.tvContent));
				holder.phoneText = ((TextView) convertView
						.findViewById(R.id.tvPhone));
				holder.sendTimeText = ((TextView) convertView
						.findViewById(R.id.tvSendTime));
				holder.sendStatusText = ((TextView) convertView
						.findViewById(R.id.tvSendStatus));
				holder.groupNameText = ((TextView) convertView
						.findViewById(R.id.tvGorupName));
				holder.flagText = ((TextView) convertView
						.findViewById(R.id.tvFlag));
				holder.flagStatusIcon = ((ImageView) convertView
						.findViewById(R.id.ivFlagStatus));
				holder.markIcon = ((ImageView) convertView
						.findViewById(R.id.ivMarkImage));
				holder.callLayout = ((LinearLayout) convertView
						.findViewById(R.id.llCall));
				holder.markText = ((TextView) convertView
						.findViewById(R.id.tvFlagText));
				holder.lastMessageText = ((TextView) convertView
						.findViewById(R.id.tvLastMessage));

				holder.resendText = ((TextView) convertView
						.findViewById(R.id.tvResend));

				holder.mainItemLayout = ((LinearLayout) convertView
						.findViewById(R.id.llMainItem));
				holder.subItemLayout = ((LinearLayout) convertView
						.findViewById(R.id.llSubItem));

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// The checkbox is looked up on every bind rather than cached, and is always hidden and
			// unchecked here.
			final CheckBox cbCheck = ((CheckBox) convertView
					.findViewById(R.id.cbCheck));

			final LogPhoneNum info = (LogPhoneNum) adapter.getGroup(groupPosition);

			// bPostFlag only changes the label for status "6". It stays true unless the record's
			// contentTemplateId matches an IVR template whose type is not 1. The loop stops at the
			// first matching template.
			boolean bPostFlag = true;
			for (IVRTemplate temp : Globel.ivrTemplates) {
				if (!StringUtil.isNullorEmpty(info.getContentTemplateId())
						&& info.getContentTemplateId().equals(temp.getId())) {
					if (temp.getType() == 1)
						bPostFlag = true;
					else
						bPostFlag = false;

					break;
				}
			}

			// The displayed index is one-based: group 0 shows "1".
			holder.indexText.setText(groupPosition + 1 + "");

			cbCheck.setVisibility(View.GONE);
			cbCheck.setChecked(false);

			if (info.getSenttype().intValue() == 0) {
				holder.typeIcon.setImageResource(R.drawable.his_phone);
			} else {
				holder.typeIcon.setImageResource(R.drawable.his_sms);

				holder.contentText.setText(info.getPhoneNum());
			}
			holder.contentText.setText(info.getDiyContent());

			holder.groupNameText.setText(info.getGroupName());
			holder.phoneText.setText(info.getPhoneNum());
			holder.sendTimeText.setText(DateUtils.DateFormat(
					info.getInsertDate(), "MM-dd HH:mm"));

			holder.flagText.setText(info.getLastLogSid());
			holder.lastMessageText.setText(info.getIsRecalled());

			// Status strings choose the label and colour. Every branch sets both, because a
			// recycled row would otherwise keep the previous record's text or colour. Any value
			// not listed falls to the final red "发送失败".
			holder.callLayout.setVisibility(View.GONE);
			if ("0".equals(info.getStatus())) {
				holder.sendStatusText.setText("可送件");

				holder.sendStatusText.setTextColor(Color.parseColor("#3B9C0D"));
			} else if ("1".equals(info.getStatus())
					|| "-9".equals(info.getStatus())
					|| "-11".equals(info.getStatus())
					|| "-10".equals(info.getStatus())) { // 呼叫请求中

				holder.sendStatusText.setText("正在呼叫");

				holder.sendStatusText.setTextColor(Color.parseColor("#FF9C00"));
			} else {

				if ("8".equals(info.getStatus())) {

					holder.sendStatusText.setText("放至寄存点");

					holder.sendStatusText
							.setTextColor(Color.parseColor("#3B9C0D"));
				} else if ("7".equals(info.getStatus()))// 未接通
				{

					holder.sendStatusText.setText("未接通");
					holder.sendStatusText
							.setTextColor(Color.parseColor("#FF9C00"));
				} else if ("6".equals(info.getStatus())) {
					holder.sendStatusText.setText(bPostFlag ? "明天收件" : "明天取件");
					holder.sendStatusText
							.setTextColor(Color.parseColor("#FF9C00"));
				} else if ("2".equals(info.getStatus())) {
					holder.sendStatusText.setText("用户未确认");
					holder.sendStatusText
							.setTextColor(Color.parseColor("#FF9C00"));
				} else if ("3".equals(info.getStatus())) {
					holder.sendStatusText.setText("短信发送成功");
					holder.sendStatusText
							.setTextColor(Color.parseColor("#3B9C0D"));
				} else if ("-1".equals(info.getStatus())) {
					holder.sendStatusText.setTextColor(Color
							.parseColor("#FFA500"));
					holder.sendStatusText.setText("发送请求..");
				} else if ("-2".equals(info.getStatus())) {
					holder.sendStatusText.setTextColor(Color
							.parseColor("#FF9C00"));
					holder.sendStatusText.setText("网络异常");
				} else if ("-3".equals(info.getStatus())) {
					holder.sendStatusText.setTextColor(Color
							.parseColor("#8FBC8B"));
					holder.sendStatusText.setText("等待发送");
				} else if ("4".equals(info.getStatus())) {
					holder.sendStatusText.setText("短信发送失败");
					holder.sendStatusText.setTextColor(Color.RED);
				} else {
					holder.sendStatusText.setText("发送失败");
					holder.sendStatusText.setTextColor(Color.RED);
				}
			}

			// Icons and mark text are reset to defaults first, so that a recycled row without a
			// matching mark does not show the old record's mark.
			holder.flagStatusIcon.setImageResource(R.drawable.icon_plus);

			holder.markIcon.setImageResource(R.drawable.icon_plus);

			holder.markText.setText("");
			holder.markText.setVisibility(View.GONE);

			// The first MarkTemplate whose id equals the record's markId supplies the icon and
			// text.
			for (MarkTemplate mark : Globel.markTemplates) {
				if (mark.getId().equals(info.getMarkId())) {
					holder.flagStatusIcon.setImageResource(mark.getImg());

					holder.markIcon.setImageResource(mark.getImg());
					holder.markText.setText(mark.getText());
					break;
				}
			}

			// A custom mark text applies when markId is empty or "0" and diyMarkText is non-empty.
			// It then overrides the template icon and text set above.
			if ((StringUtil.isNullorEmpty(info.getMarkId()) || "0"
					.equals(info.getMarkId()))
					&& !StringUtil.isNullorEmpty(info.getDiyMarkText())) {
				holder.flagStatusIcon.setImageResource(R.drawable.drd_marktxt_add);

				holder.markIcon.setImageResource(R.drawable.drd_marktxt_add);

				holder.markText.setText(info.getDiyMarkText());
			}

			// A markId of "-1" gets a flat light background, and every other row gets the drawable
			// background. Both cases are set explicitly because row views are recycled.
			if ("-1".equals(info.getMarkId())) {
				convertView.setBackgroundColor(Color.parseColor("#FCFCFC"));
			} else {
				convertView
						.setBackgroundResource(R.drawable.s_btn_bg_light_gray_trans);
			}

			holder.subItemLayout.setVisibility(View.GONE);

			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
				}
			});

			return convertView;
		}
	};

	/**
	 * Holds the child views of one inflated row, so rebinding a recycled row skips repeated
	 * findViewById lookups.
	 */
	static class ViewHolder {
		TextView indexText, contentText, phoneText, sendTimeText,
				groupNameText, sendStatusText, flagText,markText, lastMessageText,resendText;
		ImageView typeIcon, flagStatusIcon, markIcon;
		LinearLayout callLayout, mainItemLayout, subItemLayout;
	}

	@Override
	protected void onResume() {
		// Reports the screen as shown to the analytics helper before the framework resume.
		AnalyticsHelper.onResume(this);
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Reports the screen as hidden before the framework pause, paired with onResume.
		AnalyticsHelper.onPause(this);
		super.onPause();
	}

}
