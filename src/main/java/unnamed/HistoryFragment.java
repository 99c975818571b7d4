/*
 * Shows the courier's call and SMS history as a pull-to-refresh expandable list with three tabs:
 * deliverable, missed and marked. A tab switch or a pull posts a paged request. Each successful
 * page adds batch groups to records, and the slide view group's current item picks the one group
 * the tree adapter shows. childUpdater draws group headers and child rows. On the missed tab it
 * lets the user pick numbers from one group and send them to the IVR screen. Mark popups report
 * back through callbacks that reload from page 1.
 */
package unnamed;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvobex.express.R;
import com.syvobex.express.common.Globel;
import com.syvobex.express.common.ViewCallbacks;
import com.syvobex.express.control.expandablelistview.TreeGroup;
import com.syvobex.express.control.expandablelistview.TreeViewAdapter;
import com.syvobex.express.entity.LogPhoneNum;
import com.syvobex.express.entity.LogPhoneNumVO;
import com.syvobex.express.entity.MarkTemplate;
import com.syvobex.express.ui.MainActivity;
import com.syvobex.express.ui.component.MobileSlideViewGroup;
import com.syvobex.express.ui.component.MobileTabButtom3View;
import com.syvobex.express.util.DateUtils;
import com.syvobex.express.util.HttpRequest;
import com.syvobex.express.util.ResultMap;
import com.syvobex.express.util.StringUtil;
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

/**
 * 历史
 */
public class HistoryFragment extends Fragment implements
		MobileSlideViewGroup.OnItemChangeListener {

	LinearLayout loginRegion;
	MobileTabButtom3View tabBar;
	PullToRefreshExpandableListView listView;
	MobileSlideViewGroup slideViewGroup;
	TreeViewAdapter adapter;
	/**
	 * Numbers chosen for redial, keyed by phone number. It stays null until the first recall tap
	 * creates it.
	 */
	HashMap<String, LogPhoneNum> selectedPhones;
	HttpRequest http;

	/**
	 * Groups requested per page. pageIndex counts the pages loaded so far, so each request asks
	 * for page pageIndex + 1 (0 asks for page 1).
	 */
	int pageSize = 20;
	int pageIndex = 0;
	/**
	 * All batch groups loaded for the current tab across pages. After each successful load, the
	 * slide view group gets one item per entry.
	 */
	List<LogPhoneNumVO> records = new ArrayList<LogPhoneNumVO>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frm_history_v1, container, false);

		// Created here so the HTTP helper exists before the first tab switch can trigger a load.
		http = new HttpRequest(this.getActivity());
		initViews(view);

		// With no logged-in courier nothing loads yet. The login region stays visible until the
		// login popup reports key "1", and then the same first load as the logged-in branch
		// starts.
		if (Globel.courier == null) {
			loginRegion.setVisibility(View.VISIBLE);
			loginRegion.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					LoginPopup.show(getActivity(), new ResultCallback() {

						@Override
						public void execute(String key, Object value) {
							if ("1".equals(key)) {
								loginRegion.setVisibility(View.GONE);
								Globel.startProgressDialog(getActivity(),
										"历史", "正在更新历史信息，请稍等...");
								// The progress dialog shown just before this is dismissed by
								// loadHistory's success or failure callback.
								tabBar.swithTab(0);
							}
						}

					});
				}

			});
		} else {
			loginRegion.setVisibility(View.GONE);
			Globel.startProgressDialog(getActivity(), "历史", "正在更新历史信息，请稍等...");
			// Tab 0 is the deliverable tab. The dialog is closed when the history request answers.
			tabBar.swithTab(0);
		}

		// 拦截点击，避免传递到下层视图
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}

		});
		return view;
	}

	private void initViews(View view) {
		loginRegion = (LinearLayout) view.findViewById(R.id.llLoginRegion);
		tabBar = (MobileTabButtom3View) view.findViewById(R.id.mtvTabs);

		// 配置下拉列表控件
		listView = (PullToRefreshExpandableListView) view
				.findViewById(R.id.mlvpList);
		// BOTH enables pull-down, which reloads from page 1, and pull-up, which fetches the next
		// page.
		listView.setMode(PullToRefreshBase.Mode.BOTH);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase refreshView) {
				// The last-updated label is refreshed only on pull-down, not on pull-up.
				String label = "最近更新:" + new Date().toLocaleString();
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				loadHistory(true);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase refreshView) {
				loadHistory(false);
			}
		});

		// 配置视图控件
		slideViewGroup = (MobileSlideViewGroup) view
				.findViewById(R.id.viewgroup);

		// Tab order fixes the tabIndex values: 0 deliverable, 1 missed, 2 marked. loadHistory and
		// both renderers branch on these values.
		tabBar.setTabName(new String[] { "可以送", "未接听", "已标记" });
		tabBar.setTabChangeListener(new MobileTabButtom3View.OnTabClickListener() {

			@Override
			public void onTabClicked(int flag) {
				// Stores the tab before reloading, because loadHistory reads tabIndex to choose
				// the status filter.
				tabIndex = flag;
				loadHistory(true);
			}
		});

		slideViewGroup = (MobileSlideViewGroup) view
				.findViewById(R.id.viewgroup);
		slideViewGroup.setOnItemChangeListener(this);
		// Three items is only the starting count. Each successful load replaces it with
		// records.size().
		slideViewGroup.setItemCount(3);
		slideViewGroup.setCurItem(0);

		// The adapter gets every row view from childUpdater. The default group indicator is hidden
		// because the group view draws its own triangle in ivFlag.
		adapter = new TreeViewAdapter(getActivity(), 0);
		adapter.setUpdateViewListener(childUpdater);
		listView.getRefreshableView().setAdapter(adapter);
		listView.getRefreshableView().setGroupIndicator(null);
	}

	/**
	 * 加载历史信息
	 */
	void loadHistory(boolean isReload) {
		// A reload clears the shown tree and restarts at page 1. records is only cleared when a
		// reply with data arrives, so a failed reload leaves the old records for onItemChange to
		// rebuild from.
		if (isReload) {
			adapter.getTreeNode().clear();
			pageIndex = 0;
		}

		Map<String, String> map = new HashMap<String, String>();
		map.put("pageSize", pageSize + "");
		map.put("pageNumber", (pageIndex + 1) + "");
		// The status filter follows tabIndex. For any other value no status is sent.
		if (tabIndex == 0)
			map.put("status", "success");
		else if (tabIndex == 1)
			map.put("status", "fail");
		else if (tabIndex == 2)
			map.put("status", "mark");
		// userId is sent only when a courier is logged in.
		if (Globel.courier != null)
			map.put("userId", Globel.courier.getSid());

		http.post("http://express.example/app/history", map, new AjaxCallBack<Object>() {

			@Override
			public void onLoading(long count, long current) {
			}

			@Override
			public void onSuccess(Object obj) {
				// The dialog is stopped on every reply, whether or not the result reports success.
				Globel.stopProgressDialog();
				ResultMap resultMap = new ResultMap((String) obj);
				// On an unsuccessful result pageIndex does not advance, and a tree cleared by a
				// reload stays empty.
				if (!resultMap.isSuccess()) {
					listView.onRefreshComplete();
				} else {
					Type type = new TypeToken<ArrayList<LogPhoneNumVO>>() {
					}.getType();
					// A reload replaces records, while a pull-up page is appended to the groups
					// already loaded, which onItemChange later rebuilds from.
					List<LogPhoneNumVO> list = resultMap.getSubList("data", type);
					// Example: a reload returns 20 groups, so records holds 20 and pageIndex
					// becomes 1. A pull-up then sends pageNumber 2, and if it returns 5 groups,
					// records holds 25 and the slide count becomes 25. A null list changes neither
					// records nor pageIndex.
					if (list != null) {
						if (isReload)
							records.clear();
						records.addAll(list);
						// The tree holds only the current slide page's group, so it is cleared
						// before that group is built again from records.
						adapter.getTreeNode().clear();
						slideViewGroup.setItemCount(records.size());
						// Every successful load jumps back to the first slide item, so after a
						// pull-up group 0 is shown, not the newly appended groups.
						slideViewGroup.setCurItem(0);
						buildTreeNodes(records);
						if (adapter.getTreeNode().size() > 0)
							listView.getRefreshableView().expandGroup(0);
						// pageIndex advances even when the returned list is empty.
						pageIndex++;
					}
					listView.onRefreshComplete();
				}
			}

			@Override
			public void onStart() {
			}

			@Override
			public void onFailure(Throwable e, int errorNo, String strMsg) {
				Globel.stopProgressDialog();
				e.printStackTrace();
				listView.onRefreshComplete();
			}

		});
	}

	/**
	 * 构造树形结构的组节点
	 */
	private int buildTreeNodes(List<LogPhoneNumVO> data) {
		// Only the record at the slide view group's current item becomes a tree group, so the
		// adapter holds at most one group. With curItem 2 and 25 records, only data.get(2) is
		// added. The method returns the number of records, not the number of groups built.
		List<TreeGroup> treeNode = adapter.getTreeNode();
		for (int i = 0; i < data.size(); i++) {
			if (i == slideViewGroup.getCurItem()) {
				TreeGroup node = new TreeGroup();
				List<LogPhoneNum> list = data.get(i).getLogPhoneNums();
				// The "marked" tab shows getLogPhoneNumsMark(), while the other tabs show
				// getLogPhoneNums(); the group header count follows the same rule.
				if (tabIndex == 2) {
					list = data.get(i).getLogPhoneNumsMark();
				}
				// Each child is one LogPhoneNum. node.data holds the whole VO so the group
				// renderer can read its name, batch time and lists.
				for (int ii = 0; ii < list.size(); ii++) {
					node.items.add(list.get(ii));
				}
				node.data = data.get(i);
				treeNode.add(node);
			}
		}
		adapter.notifyDataSetChanged();
		return data.size();
	}

	/**
	 * 子项更新逻辑(分组的Item下拉更新逻辑)
	 */
	ViewCallbacks.ViewUpdater childUpdater = new ViewCallbacks.ViewUpdater() {
		@Override
		public View update(final int groupPosition, final int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = adapter.inflater.inflate(
						R.layout.frm_history_list_subitem, null);

			// The group is fetched as well because the selection key is built from its groupId and
			// batchTime.
			final LogPhoneNum info = (LogPhoneNum) adapter.getChild(
					groupPosition, childPosition);
			final LogPhoneNumVO group = (LogPhoneNumVO) adapter
					.getGroup(groupPosition);

			final CheckBox cbCheck = (CheckBox) convertView
					.findViewById(R.id.cbCheck);
			// Checkboxes appear only on the "missed" tab and only for the group whose
			// groupId_batchTime key matches selectedGroupKey. A row shows whether its number is
			// in selectedPhones, which the recall tap fills with every number of the group.
			if (tabIndex == 1
					&& (group.getGroupId() + "_" + group.getBatchTime())
							.equals(selectedGroupKey)) {
				cbCheck.setVisibility(View.VISIBLE);
				cbCheck.setChecked(selectedPhones.containsKey(info.getPhoneNum()));
			} else {
				cbCheck.setVisibility(View.GONE);
				cbCheck.setChecked(false);
			}

			// 当前处理的电话类型（电话、短信）
			ImageView ivType = (ImageView) convertView
					.findViewById(R.id.ivType);
			TextView tvContent = (TextView) convertView
					.findViewById(R.id.tvContent);
			// senttype 0 shows the phone icon, and any other value shows the SMS icon.
			if (info.getSenttype() == 0)
				ivType.setImageResource(R.drawable.his_phone);
			else {
				ivType.setImageResource(R.drawable.his_sms);
				tvContent.setText(info.getPhoneNum());
			}
			tvContent.setText(info.getDiyContent());

			// 当前处理的电话号码
			TextView tvPhone = (TextView) convertView
					.findViewById(R.id.tvPhone);
			tvPhone.setText(info.getPhoneNum());

			// 当前处理的电话时间
			TextView tvSendTime = (TextView) convertView
					.findViewById(R.id.tvSendTime);
			// Only the hour and minute are shown. The day appears on the group header.
			tvSendTime.setText(DateUtils.DateFormat(info.getInsertDate(), "HH:mm"));

			// 当前处理完成的状态
			TextView tvSendStatus = (TextView) convertView
					.findViewById(R.id.tvSendStatus);
			// Status codes "0" to "4" pick the label and color. Any other code leaves the text and
			// color the reused view already had.
			if ("0".equals(info.getStatus())) {
				tvSendStatus.setText("可送件");
				tvSendStatus.setTextColor(Color.parseColor("#3B9C0D"));
			} else if ("1".equals(info.getStatus())) {
				tvSendStatus.setText("未接通");
				tvSendStatus.setTextColor(Color.parseColor("#FF9C00"));
			} else if ("2".equals(info.getStatus())) {
				tvSendStatus.setText("用户未确认");
				tvSendStatus.setTextColor(Color.parseColor("#FF9C00"));
			} else if ("3".equals(info.getStatus())) {
				tvSendStatus.setText("短信发送成功");
				tvSendStatus.setTextColor(Color.parseColor("#3B9C0D"));
			} else if ("4".equals(info.getStatus())) {
				tvSendStatus.setText("短信发送失败");
				tvSendStatus.setTextColor(Color.RED);
			}

			// 当前处理的标记状态
			final ImageView ivFlagStatus = (ImageView) convertView
					.findViewById(R.id.ivFlagStatus);
			final ImageView ivMarkImage = (ImageView) convertView
					.findViewById(R.id.ivMarkImage);
			TextView tvMarkText = (TextView) convertView
					.findViewById(R.id.tvMarkText);
			// Both icons start as plus because convertView may be reused. A matching entry in
			// Globel.markTemplates replaces them. A row with no mark id but with custom mark text
			// gets the text-mark icon, which overrides any match.
			ivFlagStatus.setImageResource(R.drawable.icon_plus);
			ivMarkImage.setImageResource(R.drawable.icon_plus);
			tvMarkText.setText(info.getDiyMarkText());
			for (MarkTemplate mark : Globel.markTemplates) {
				if (mark.getId().equals(info.getMarkId())) {
					ivFlagStatus.setImageResource(mark.getImg());
					ivMarkImage.setImageResource(mark.getImg());
					break;
				}
			}
			if (StringUtil.isNullorEmpty(info.getMarkId())
					&& !StringUtil.isNullorEmpty(info.getDiyMarkText())) {
				ivFlagStatus.setImageResource(R.drawable.drd_marktxt_add);
				ivMarkImage.setImageResource(R.drawable.drd_marktxt_add);
			}

			// A mark id of "-1" gets the green background; tapping that row does nothing,
			// and the mark dialog opens with its flag argument false.
			if ("-1".equals(info.getMarkId()))
				convertView.setBackgroundResource(R.drawable.s_bg_light_green);
			else
				convertView
						.setBackgroundResource(R.drawable.s_btn_bg_light_gray_trans);

			// 是否此项已展开（已展开、收缩两种状态）
			LinearLayout llMainItem = (LinearLayout) convertView
					.findViewById(R.id.llMainItem);
			LinearLayout llSubItem = (LinearLayout) convertView
					.findViewById(R.id.llSubItem);
			// The sub-item area is collapsed on every bind so a reused view never shows it open.
			llSubItem.setVisibility(View.GONE);

			// While checkboxes are showing, the flag icon does nothing, so selection mode cannot
			// open the mark editor.
			ivFlagStatus.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (cbCheck.getVisibility() == View.VISIBLE)
						return;
					showMarkDialog(info);
				}
			});

			llMainItem.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// In selection mode a tap toggles the box and keeps selectedPhones in step
					// with it. Outside selection mode the tap opens the mark list, except for rows
					// whose mark id is "-1".
					if (cbCheck.getVisibility() == View.VISIBLE) {
						cbCheck.setChecked(!cbCheck.isChecked());
						if (cbCheck.isChecked())
							selectedPhones.put(info.getPhoneNum(), info);
						else {
							if (selectedPhones.containsKey(info.getPhoneNum()))
								selectedPhones.remove(info.getPhoneNum());
						}
					} else {
						if ("-1".equals(info.getMarkId()))
							return;
						MarkListPopup.show(getActivity(), info.getSid(),
								new ResultCallback() {
									@Override
									public void execute(String key, Object value) {
										// Key "1" reloads from page 1, and key "detail" opens the
										// edit dialog for this row.
										if ("1".equals(key)) {
											loadHistory(true);
										} else if ("detail".equals(key)) {
											showMarkDialog(info);
										}
									}
								});
					}
				}

			});

			return convertView;
		}

		@Override
		public View update(int position, View view) {
			// Single-level rows are not drawn here, so this form returns null.
			return null;
		}

		@Override
		public View update(final int groupPosition, boolean isExpanded,
				View view, ViewGroup parent) {
			if (view == null)
				view = adapter.inflater.inflate(
						R.layout.frm_history_list_item, null);

			final LogPhoneNumVO info = (LogPhoneNumVO) adapter
					.getGroup(groupPosition);

			TextView tvGroupName = (TextView) view
					.findViewById(R.id.tvGroupName);
			tvGroupName.setText(info.getGroupName());

			TextView tvNumber = (TextView) view.findViewById(R.id.tvNumber);
			// The count matches the list buildTreeNodes used for the children: the marked list on
			// tab 2, the full list on the other tabs.
			if (tabIndex == 2)
				tvNumber.setText(new StringBuilder(info.getLogPhoneNumsMark()
						.size() + "").toString());
			else
				tvNumber.setText(new StringBuilder(info.getLogPhoneNums()
						.size() + "").toString());

			// 显示时间
			TextView tvTime = (TextView) view.findViewById(R.id.tvTime);
			// batchTime is parsed as epoch milliseconds and shown as month-day. Long.parseLong
			// throws on a value that is not numeric.
			if (!StringUtil.isNullorEmpty(info.getBatchTime()))
				tvTime.setText(DateUtils.DateFormat(
						new Date(Long.parseLong(info.getBatchTime())), "MM-dd"));
			else
				tvTime.setText("");

			// 操作按钮
			TextView tvRecall = (TextView) view.findViewById(R.id.tvRecall);
			TextView tvCancel = (TextView) view.findViewById(R.id.tvCancel);
			TextView tvOK = (TextView) view.findViewById(R.id.tvOK);
			// The action bar appears only on the missed tab. The group whose key equals
			// selectedGroupKey swaps the recall button and the time for Cancel and OK.
			if (tabIndex == 1) {
				if ((info.getGroupId() + "_" + info.getBatchTime())
						.equals(selectedGroupKey)) {
					tvRecall.setVisibility(View.GONE);
					tvTime.setVisibility(View.GONE);
					tvCancel.setVisibility(View.VISIBLE);
					tvOK.setVisibility(View.VISIBLE);
				} else {
					tvTime.setVisibility(View.VISIBLE);
					tvRecall.setVisibility(View.VISIBLE);
					tvCancel.setVisibility(View.GONE);
					tvOK.setVisibility(View.GONE);
				}
				((View) tvRecall.getParent()).setVisibility(View.VISIBLE);
			} else
				((View) tvRecall.getParent()).setVisibility(View.GONE);

			tvRecall.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// selectedPhones is created lazily and cleared, so each recall starts a fresh
					// selection.
					if (selectedPhones == null)
						selectedPhones = new HashMap<String, LogPhoneNum>();
					selectedPhones.clear();
					// Every number of the group starts out checked. selectedPhones is keyed by
					// phone number, so a number that occurs twice in a group is stored once.
					for (LogPhoneNum phone : info.getLogPhoneNums()) {
						if (!selectedPhones.containsKey(phone.getPhoneNum()))
							selectedPhones.put(phone.getPhoneNum(), phone);
					}
					// Example: groupId 7 and batchTime "123" give the key "7_123". Setting it puts
					// this group in selection mode, and the refresh redraws headers and rows so
					// the checkboxes and Cancel/OK appear.
					selectedGroupKey = info.getGroupId() + "_"
							+ info.getBatchTime();
					listView.getRefreshableView().expandGroup(groupPosition);
					adapter.notifyDataSetChanged();
				}

			});

			tvOK.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// OK with nothing selected only shows a hint. Otherwise the whole
					// selectedPhones map goes to the IVR screen.
					if (selectedPhones.size() <= 0) {
						UiUtils.showInfo(getActivity(), "亲，你没有选择重呼的号码哦");
					} else
						MainActivity.getInstance().showIvrFragment(
								selectedPhones);
				}

			});

			tvCancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Clearing the key ends selection mode but leaves selectedPhones as it is. The
					// next recall tap clears and refills it.
					selectedGroupKey = "";
					adapter.notifyDataSetChanged();
				}

			});

			ImageView ivFlag = (ImageView) view.findViewById(R.id.ivFlag);
			// The triangle points down for an expanded group and right for a collapsed one.
			ivFlag.setImageResource(isExpanded ? R.drawable.icon_triangle_down
					: R.drawable.icon_triangle_right);

			return view;
		}

		// The second argument is false only when the mark id is "-1". A "mark" result reloads from
		// page 1, which also resets the slide to its first item.
		private void showMarkDialog(final LogPhoneNum info) {
			MarkEditPopup.show(getActivity(), info,
					!"-1".equals(info.getMarkId()), new ResultCallback() {
						@Override
						public void execute(String key, Object value) {
							if ("mark".equals(key)) {
								loadHistory(true);
							}
						}
					});
		}

	};

	/**
	 * tabIndex is written only by the tab listener. An empty selectedGroupKey means no group is in
	 * selection mode, since every built key contains "_" and so is never empty.
	 */
	private int tabIndex = 0;
	String selectedGroupKey = "";

	@Override
	public void onItemChange(int curItem) {
		// A slide change rebuilds the one-group tree from records without a network call. The
		// current item is read from slideViewGroup inside buildTreeNodes, not from curItem.
		adapter.getTreeNode().clear();
		buildTreeNodes(records);
		if (adapter.getTreeNode().size() > 0)
			listView.getRefreshableView().expandGroup(0);
	}

	/**
	 * Left empty; no menu is shown for this screen.
	 */
	@Override
	public void showMenu() {
	}
}
