/*
 * A full-screen popup for choosing an SMS text: it lists up to 50 saved TMessage rows from the
 * FinalDb store, lets the user pick, add, edit or delete one, and returns the chosen text through
 * ResultCallback. Adding and editing open MessageEditTextPopup, whose callback writes to the
 * database, copies the text into editText and rebuilds the list. The static instance lets show()
 * reuse an open popup, and dismiss() clears it so the next show() builds a fresh one. Each list
 * row carries its TMessage as the view tag, which the click handlers read back.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.syvobex.express.R;
import com.syvobex.express.common.ViewCallbacks;
import com.syvobex.express.entity.TMessage;
import com.syvobex.express.util.DbHelper;
import com.syvobex.express.util.ScreenUtil;
import com.syvobex.express.util.StringUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.tsz.afinal.FinalDb;

public class MessageEditPopup extends PopupWindow {

	/**
	 * Key passed to the callback when the user confirms non-empty text; the header back area
	 * passes an empty key instead.
	 */
	public static final String CONFIRM_KEY = "1";

	private static final String TAG = "MessageEditPopup";

	private Activity activity;
	private View contentView;

	EditText editText;
	LinearLayout okLayout;
	ListView listView;
	ItemListAdapter adapter;
	Button addButton;

	private FinalDb database;

	ResultCallback callback;

	String defaultValue;

	/**
	 * Shared by show() and dismiss(); non-null only while a popup built by show() has not yet been
	 * dismissed.
	 */
	private static MessageEditPopup instance = null;

	public static void show(Activity context, String defaultValue,
			ResultCallback callback) {
		// An existing instance is reused as is, so a second call before dismissal keeps the first
		// activity, default text and callback.
		if (instance == null) {
			instance = new MessageEditPopup(context, defaultValue, callback);
		}
		instance.showPopupWindow();
	}

	public void showPopupWindow() {

		if (!this.isShowing()) {
			// Anchored to the decor view and moved down by the status bar height so the full-size
			// window starts below it; skipped when already showing.
			this.showAtLocation(activity.getWindow().getDecorView(),
					Gravity.CLIP_VERTICAL, 0,
					ScreenUtil.getStatusBarHeight(activity));
		}
	}

	@Override
	public void dismiss() {
		// 统计
		AnalyticsHelper.onPopupDismiss(this);
		super.dismiss();

		// Clearing the static reference after the window closes lets the next show() create a new
		// popup with new arguments.
		if (instance != null) {
			instance = null;
		}
	}

	/**
	 * 构造函数 Constructor
	 * 
	 * @param context
	 *            上下文 Context
	 */
	@SuppressWarnings("deprecation")
	public MessageEditPopup(Activity context, String defaultValue,
			ResultCallback callback) {
		// 设置布局文件
		contentView = ((LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.view_message_edit_2, null);
		this.setContentView(contentView);

		// 设置弹出窗体的宽和高
		this.setWidth(LayoutParams.MATCH_PARENT);
		this.setHeight(LayoutParams.MATCH_PARENT);

		// 设置焦点
		this.setFocusable(true);
		this.setOutsideTouchable(true);
		this.update();

		// 设置弹出窗体的背景
		this.setBackgroundDrawable(new BitmapDrawable());

		// 上下文
		this.activity = context;

		// 回调函数句柄
		this.callback = callback;

		// 默认内容
		this.defaultValue = defaultValue;

		// 数据库
		database = DbHelper.instance(activity);

		// 初始化控件
		initViews();

		// 设置监听器
		setListeners();

		// 加载短信列表
		refreshList();

		// 统计
		AnalyticsHelper.onPopupCreate(this);
	}

	/**
	 * 初始化视图
	 */
	private void initViews() {
		editText = (EditText) contentView.findViewById(R.id.etContent);
		// Non-empty default text starts the field at three lines; otherwise the layout's own line
		// count applies until the watcher first runs.
		if (!StringUtil.isNullorEmpty(defaultValue)) {
			editText.setText(defaultValue);
			editText.setLines(3);
		}

		editText.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			// Grows the field to three lines whenever it holds text and shrinks it to one line
			// when it is cleared.
			public void afterTextChanged(Editable s) {
				if (!StringUtil
						.isNullorEmpty(editText.getText().toString())) {
					editText.setLines(3);
				} else {
					editText.setLines(1);
				}
			}
		});

		listView = (ListView) contentView.findViewById(R.id.lvList);

		okLayout = (LinearLayout) contentView.findViewById(R.id.llOk);
		addButton = (Button) contentView.findViewById(R.id.btnAddMessage);

		// 头部标题
		TextView titleText = (TextView) contentView
				.findViewById(R.id.tvAppTitle);
		titleText.setText("选择短信");

		// 返回按钮
		ImageView ivLogo = (ImageView) contentView.findViewById(R.id.ivLogo);
		// The listener goes on the logo's parent, so a tap anywhere in that header area acts as
		// back: the callback gets an empty key and null, then the popup closes.
		View container = (View) ivLogo.getParent();
		container.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				callback.execute("", null);
				dismiss();
			}
		});
	}

	/**
	 * 设置监听器
	 */
	private void setListeners() {

		/**
		 * 确认按钮
		 */
		okLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				if (callback != null) {
					String strMsg = editText.getText().toString();
					// Empty text sends nothing to the callback, but the popup is dismissed either
					// way.
					if (!StringUtil.isNullorEmpty(strMsg)) {
						callback.execute(CONFIRM_KEY, strMsg);
					}
				}

				dismiss();
			}
		});

		/**
		 * 增加短信
		 */
		addButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MessageEditTextPopup.show(activity, "新增短信", "0",
						"请输入短信内容...", "", 60, new ResultCallback() {

							@Override
							public void execute(String key, Object value) {

								// value is the TMessage built by MessageEditTextPopup; a null
								// value means nothing is saved.
								if (value != null) {
									TMessage m = (TMessage) value;
									// Rows with the same name are removed before the new row is
									// saved, so each text is stored once; single quotes in the
									// name are doubled to fit inside the quoted SQL literal, e.g.
									// it's becomes it''s.
									database.deleteByWhere(TMessage.class,
											" name ='" + m.getName().replace("'", "''") + "'");

									// The new row gets the current date, which puts it first in
									// refreshList's newest-first order.
									TMessage message = new TMessage();
									message.setInsertDate(new Date());
									message.setName(m.getName());
									message.setType(m.getType());
									database.save(message);

									editText.setText(m.getName());

									refreshList();
								}
							}
						});
			}
		});

		/**
		 * Item项单击事件
		 */
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// The tag is the TMessage that itemUpdater stored for this row.
				TMessage info = (TMessage) view.getTag();
				editText.setText(info.getName());

			}
		});

		/**
		 * Item项长按事件
		 */
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Final so the nested callbacks can read and update this same row.
				final TMessage info = (TMessage) view.getTag();

				ArrayList<Pair<String, String>> pairs = new ArrayList<Pair<String, String>>();

				pairs.add(new Pair<String, String>("0", "选择"));
				pairs.add(new Pair<String, String>("3", "编辑"));
				pairs.add(new Pair<String, String>("1", "删除"));

				// The branches below compare the key with the codes added to pairs: 0 selects the
				// text, 1 deletes the row, 3 edits it.
				ChoiceListPopup.show(activity, "选择操作...", pairs,
						new ResultCallback() {

							@Override
							public void execute(String key, Object value) {
								if ("0".equals(key)) {
									editText.setText(info.getName());
								} else if ("1".equals(key)) {
									database.delete(info);
									refreshList();
								} else if ("2".equals(key)) {
									new AlertDialog.Builder(activity)
											.setTitle("操作确认")
											.setMessage("确认清空所有历史数据吗？")
											.setPositiveButton("否", null)
											.setNegativeButton("是",
													new DialogInterface.OnClickListener() {

														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {
															database.deleteAll(TMessage.class);
														}
													}).show();
								} else if ("3".equals(key)) {
									// Editing starts from the row's current type and text, with
									// the same 60-character limit used when adding.
									MessageEditTextPopup.show(activity,
											"编辑短信", info.getType(), "请输入短信内容...",
											info.getName(), 60,
											new ResultCallback() {

												@Override
												public void execute(
														String key, Object value) {
													if (value != null) {
														TMessage m = (TMessage) value;

														// Unlike adding, the existing row is updated in
														// place with a new date, so it moves to the top
														// without removing other rows of the same name.
														info.setInsertDate(new Date());
														info.setName(m
																.getName());
														info.setType(m
																.getType());
														database.update(info);

														editText.setText(m
																.getName());

														refreshList();
													}
												}
											});
								}
							}
						});

				// Returning true consumes the long press so no item click follows it.
				return true;
			}
		});
	}

	/**
	 * 列表项视图更新
	 */
	ViewCallbacks.ViewUpdater itemUpdater = new ViewCallbacks.ViewUpdater() {

		@Override
		public View update(int groupPosition, boolean isExpanded,
				View groupView, ViewGroup parent) {
			return null;
		}

		@Override
		public View update(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			return null;
		}

		// Builds one row, reusing convertView when given and inflating the item layout only when
		// it is null.
		@Override
		public View update(int position, View convertView) {
			View view = convertView;
			if (view == null) {
				// 载入布局文件
				view = adapter.inflater.inflate(R.layout.view_place_list_item,
						null);
			}

			ImageView ivLogo = (ImageView) view.findViewById(R.id.ivLogo);
			TextView tvName = (TextView) view.findViewById(R.id.tvName);

			TMessage info = (TMessage) adapter.getItem(position);
			ivLogo.setVisibility(View.VISIBLE);
			// Type 1 gets the sms_get icon and any other type, including null, gets sms_post;
			// MessageEditTextPopup writes 1 for receiveRadio and 0 otherwise.
			if ("1".equals(info.getType())) {
				ivLogo.setImageResource(R.drawable.sms_get);
			} else {
				ivLogo.setImageResource(R.drawable.sms_post);
			}

			tvName.setText(info.getName());

			// The row's TMessage is stored as the tag for the click and long-click handlers.
			view.setTag(info);

			return view;
		}

	};

	/**
	 * 加载最近50条短信
	 */
	private void refreshList() {
		ArrayList<Object> ls = new ArrayList<Object>();

		// The string is FinalDb's ordering clause: newest insertDate first, starting at row 0 and
		// capped at 50 rows.
		List<TMessage> list = database.findAll(TMessage.class,
				" insertDate desc limit 0,50 ");
		ls.addAll(list);

		// A new adapter is built on each refresh; itemUpdater reads rows and the inflater through
		// this field, so it must be set before the list draws.
		adapter = new ItemListAdapter(activity, ls, itemUpdater);

		listView.setAdapter(adapter);
	}

}
