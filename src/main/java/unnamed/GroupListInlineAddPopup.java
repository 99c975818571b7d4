/*
 * Shows a full-screen popup that lists the phone-number groups held in Globel.phoneNumGroups,
 * newest first. The user can pick a group, add a new one by name, or long-press a row to select,
 * edit or delete it. The constructor inflates the layout and binds the views and listeners, then
 * fills the list through refreshGroupList. That method copies the shared global list in reverse
 * into groups, which the adapter renders through itemUpdater. Adds and deletes are posted to the
 * server first and applied to Globel.phoneNumGroups only on a successful reply. Results reach the
 * callback either as a string index into the global list or as SELECT_KEY with the chosen group
 * object.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.syvobex.express.R;
import com.syvobex.express.common.Globel;
import com.syvobex.express.common.ViewCallbacks;
import com.syvobex.express.entity.PhoneNumGroup;
import com.syvobex.express.util.HttpRequest;
import com.syvobex.express.util.ResultMap;
import com.syvobex.express.util.ScreenUtil;
import com.syvobex.express.util.StringUtil;
import com.syvobex.express.util.UiUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.http.AjaxCallBack;

/**
 * 小区选择弹出框
 */
public class GroupListInlineAddPopup extends PopupWindow {

	private static final String TAG = "GroupListPopup";
	/**
	 * Key passed to the callback, together with the group object, when "选择" is chosen from the
	 * long-press menu; it is also that menu option's key.
	 */
	public static final String SELECT_KEY = "1";

	// 在当前进行的弹出框实例
	private static GroupListInlineAddPopup instance = null;

	private Activity activity;
	private View contentView;
	TextView okButton;
	EditText groupNameEdit;
	ListView listView;
	ItemListAdapter adapter;
	/**
	 * Display copy of Globel.phoneNumGroups in reverse order that the adapter reads from, so list
	 * position p matches global index size - 1 - p.
	 */
	ArrayList<Object> groups;
	ResultCallback callback;

	/**
	 * 创建并显示GroupListInlineAddPopup的实例
	 */
	public static void show(Activity context, ResultCallback callback) {
		// Only one popup exists at a time, so calling show again from the same activity while it
		// is open reuses the instance and the callback passed first.
		if (instance == null || instance.activity != context) {
			// A new popup is built only when none is open or the caller is a different activity.
			instance = new GroupListInlineAddPopup(context, callback);
		}
		instance.showAtCenter();
	}

	private void showAtCenter() {
		// Guards against showing the same window twice when show is called again while it is open.
		if (!isShowing()) {
			this.showAtLocation(activity.getWindow().getDecorView(),
					Gravity.CENTER, 0, 0);
		}
	}

	@Override
	public void dismiss() {
		AnalyticsHelper.onPopupDismiss(this);
		super.dismiss();
		// Clearing the static reference lets the next show call build a fresh popup with its own
		// callback instead of reusing a dismissed window.
		if (instance != null) {
			instance = null;
		}
	}

	/**
	 * 构造函数，初始化弹出框参数
	 */
	@SuppressWarnings("deprecation")
	private GroupListInlineAddPopup(Activity context, final ResultCallback callback) {

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		contentView = inflater.inflate(R.layout.view_group_list, null);

		setContentView(contentView);
		setWidth(LayoutParams.FILL_PARENT);
		setHeight(LayoutParams.FILL_PARENT);
		setFocusable(true);
		setOutsideTouchable(true);
		update();

		// A background drawable is set so that outside touches and the back key can dismiss the
		// window, which PopupWindow needs on older platforms.
		this.setBackgroundDrawable(new BitmapDrawable());

		// Must be set before bindViews, which hands activity to the adapter.
		this.activity = context;
		this.callback = callback;

		// bindViews must run before bindListeners and refreshGroupList, because both use the
		// views, groups and adapter it creates.
		bindViews();
		bindListeners();

		refreshGroupList();

		AnalyticsHelper.onPopupCreate(this);
	}

	/**
	 * 绑定所有相关控件
	 */
	private void bindViews() {

		// 查找组件
		groupNameEdit = (EditText) contentView.findViewById(R.id.etGroup);
		listView = (ListView) contentView.findViewById(R.id.lvList);
		okButton = (TextView) contentView.findViewById(R.id.tvOk);

		// 设置ListView的适配器
		groups = new ArrayList<Object>();
		adapter = new ItemListAdapter(activity, groups, itemUpdater);
		listView.setAdapter(adapter);

		TextView title = (TextView) contentView.findViewById(R.id.tvAppTitle);
		title.setText("选择小区"); // 标题

		ImageView ivLogo = (ImageView) contentView.findViewById(R.id.ivLogo);
		// The parent container of the logo image acts as the close control, so a tap anywhere on
		// it dismisses the popup.
		View v = (View) ivLogo.getParent();
		v.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}

		});
	}

	/**
	 * 绑定各个控件的事件监听器
	 */
	private void bindListeners() {
		okButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// With no logged-in courier the tap does nothing; submitGroup later calls
				// Globel.courier.getSid(), so this check has to come before it.
				if (Globel.courier != null) {
					if (StringUtil.isNullorEmpty(groupNameEdit.getText()
							.toString())) {
						UiUtils.showInfo(activity, "小区名称不能为空!");
						groupNameEdit.requestFocus();
						return;
					}

					// 提交小区信息
					submitGroup(groupNameEdit.getText().toString());
				}
			}
		});

		// 点击选中小区
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// 返回选中小区的key
				if (callback != null) {
					// Converts the reversed list position back to an index in
					// Globel.phoneNumGroups: with 3 groups, position 0 (the newest, shown first)
					// gives "2". The index goes out as a string with no data object.
					callback.execute(Globel.phoneNumGroups.size() - 1
							- position + "", null);
				}

				dismiss();// 关闭
			}
		});

		// 长按显示选择、修改或删除菜单
		listView.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent,
					final View view, int position, long id) {
				// Menu keys offered are SELECT_KEY for select, "2" for edit and "3" for delete.
				ArrayList<Pair<String, String>> options = new ArrayList<Pair<String, String>>();
				options.add(new Pair<String, String>(SELECT_KEY, "选择"));
				options.add(new Pair<String, String>("2", "修改"));
				options.add(new Pair<String, String>("3", "删除"));

				ChoiceListPopup.show(activity, "选择操作类型", options,
						new ResultCallback() {
							@Override
							public void execute(String optionKey, Object optionData) {
								if (optionKey.equals("0")) {
									GroupEditPopup.show(activity, null,
											callback);
									dismiss();
								} else if (optionKey.equals(SELECT_KEY)) {
									// The row view's tag holds the PhoneNumGroup that itemUpdater
									// set, so the menu acts on the pressed row without looking it
									// up by position.
									PhoneNumGroup info = (PhoneNumGroup) view
											.getTag();
									if (callback != null) {
										callback.execute(SELECT_KEY, info);
									}

									dismiss();
								} else if (optionKey.equals("2")) {
									PhoneNumGroup info = (PhoneNumGroup) view
											.getTag();
									GroupEditPopup.show(activity, info,
											callback);
									dismiss();
								} else if (optionKey.equals("3")) {
									PhoneNumGroup info = (PhoneNumGroup) view
											.getTag();
									// Delete leaves the popup open; removeGroup refreshes the list
									// once the server confirms.
									removeGroup(info.getId());
								}
							}
						});

				// Returning true consumes the long press so that the normal item click does not
				// fire as well.
				return true;
			}
		});
	}

	/**
	 * 提交小区
	 */
	public void submitGroup(String groupName) {

		// 显示处理等待对话框
		Globel.startProgressDialog(activity, "编辑小区", "正在提交小区信息，请稍等...");

		// 随机生成小区UUID
		final String newId = ScreenUtil.getUUid();

		// 执行http请求
		HttpRequest httpRequest = new HttpRequest(activity);

		// The client-generated UUID is sent as the group id, so the copy stored locally on success
		// carries the same id the server received.
		Map<String, String> map = new HashMap<String, String>();
		map.put("groupName", groupName);
		map.put("id", newId);

		// The request is asynchronous, and the progress dialog started above is stopped in both
		// onSuccess and onFailure.
		httpRequest.post("http://express.example/app/addPhoneNumGroup", map,
				new AjaxCallBack<Object>() {

					@Override
					public void onLoading(long count, long current) {

					}

					@Override
					public void onSuccess(Object object) {

						// 关闭处理等待对话框
						Globel.stopProgressDialog();

						try {
							// A reply that is not a string, or that fails to parse, falls into the
							// catch and shows the failure message, leaving the local list
							// untouched.
							ResultMap map = new ResultMap((String) object);
							if (map.isSuccess()) {
								// 把添加的小区保存在本地
								if (Globel.phoneNumGroups == null) {
									Globel.phoneNumGroups = new ArrayList<PhoneNumGroup>();
								}
								
								PhoneNumGroup group = new PhoneNumGroup();
								group.setId(newId);
								// The name is read again from the edit text when the reply arrives
								// rather than taken from groupName, so any edit made while the
								// request was pending is what gets stored.
								group.setGroupName(groupNameEdit.getText().toString());
								group.setInsertDate(new Date());
								group.setIsDel("0");
								group.setUserId(Globel.courier.getSid());
								
								// Appending puts the group at the end of the global list, which
								// refreshGroupList displays first.
								Globel.phoneNumGroups.add(group);
								
								// 返回添加的小区
								if (callback != null) {
									// The new group's index is size - 1 because it was just
									// appended: with 4 groups after the add, the callback receives
									// "3".
									callback.execute(Globel.phoneNumGroups.size() - 1
											+ "", null);
								}

								// 关闭
								dismiss();

							} else {
								UiUtils.showInfo(activity, "操作失败!请稍后重试~");
							}
						} catch (Exception e) {
							UiUtils.showInfo(activity, "操作失败!请稍后重试~");
						}
					}

					@Override
					public void onStart() {

					}

					@Override
					public void onFailure(Throwable t, int errorNo,
							String strMsg) {
						t.printStackTrace();
						UiUtils.showInfo(activity, "添加失败!请稍后重试~");

						// 关闭处理等待对话框
						Globel.stopProgressDialog();
					}
				});

	}

	/**
	 * 删除小区
	 */
	public void removeGroup(final String groupId) {

		// 显示处理等待对话框，防止界面操作
		Globel.startProgressDialog(activity, "删除小区", "正在提交删除信息，请稍等...");

		// 执行http请求
		HttpRequest httpRequest = new HttpRequest(activity);

		Map<String, String> map = new HashMap<String, String>();
		map.put("id", groupId);

		httpRequest.post("http://express.example/app/delPhoneNumGroup", map,
				new AjaxCallBack<Object>() {

					@Override
					public void onLoading(long count, long current) {

					}

					@Override
					public void onSuccess(Object object) {

						// 关闭处理等待对话框
						Globel.stopProgressDialog();

						try {
							ResultMap map = new ResultMap((String) object);
							if (map.isSuccess()) {

								// 把删除的小区从本地集合中删除
								if (Globel.phoneNumGroups != null) {
									// Removing inside the for-each is followed at once by break,
									// so the iterator never advances over the changed list, which
									// would throw ConcurrentModificationException.
									for (PhoneNumGroup item : Globel.phoneNumGroups) {
										if (groupId.equals(item.getId())) {
											Globel.phoneNumGroups.remove(item);
											break;
										}
									}
								}

								// 刷新小区列表
								refreshGroupList();

							} else {
								UiUtils.showInfo(activity, "删除失败!请稍后重试~");
							}
						} catch (Exception e) {
							UiUtils.showInfo(activity, "删除失败!请稍后重试~");
						}
					}

					@Override
					public void onStart() {

					}

					@Override
					public void onFailure(Throwable t, int errorNo,
							String strMsg) {
						t.printStackTrace();
						UiUtils.showInfo(activity, "删除失败!请稍后重试~");

						// 关闭处理等待对话框
						Globel.stopProgressDialog();
					}
				});
	}

	/**
	 * Builds or recycles one row per list position for the adapter; only the flat-list variant is
	 * used, and the two grouped variants return null.
	 */
	ViewCallbacks.ViewUpdater itemUpdater = new ViewCallbacks.ViewUpdater() {

		@Override
		public View update(int position, View view) {
			if (view == null) {
				// A row is inflated only when the adapter has no recycled view to reuse.
				view = adapter.inflater.inflate(R.layout.view_group_list_item,
						null);
			}

			ImageView ivGroupLogo = (ImageView) view
					.findViewById(R.id.ivGroupLogo);
			TextView tvGroupName = (TextView) view
					.findViewById(R.id.tvGroupName);

			PhoneNumGroup info = (PhoneNumGroup) adapter.getItem(position);
			ivGroupLogo.setVisibility(View.GONE);
			tvGroupName.setText(info.getGroupName());

			// The long-press handler reads this tag back to find the row's group.
			view.setTag(info);
			return view;
		}

		@Override
		public View update(int groupPosition, boolean isExpanded, View view,
				ViewGroup parent) {
			return null;
		}

		@Override
		public View update(int groupPosition, int childPosition,
				boolean isLastChild, View view, ViewGroup parent) {
			return null;
		}
	};

	/**
	 * 刷新小区列表
	 */
	private void refreshGroupList() {
		// Clearing first keeps a rebuild after a delete from duplicating rows.
		groups.clear();

		// 最新添加的小区排在集合前面，便于显示时最新添加的在最前面
		if (Globel.phoneNumGroups != null) {
			for (PhoneNumGroup item : Globel.phoneNumGroups) {
				// Inserting each item at index 0 reverses the order, so a global list [A, B, C]
				// becomes [C, B, A] and the newest addition sits on top.
				groups.add(0, item);
			}
		}

		adapter.notifyDataSetChanged(groups);
	}
}
