/*
 * Shows a full-screen popup for one phone-number record, with a grid of mark tiles on one tab and
 * a history list of call and SMS logs on the other. A static `show` keeps at most one live popup
 * per activity, and `dismiss` clears it so the next `show` builds a fresh one. The constructor
 * inflates the layout, sets up both adapters through `initViews`, wires the tab, grid and button
 * handlers in `bindListeners`, then fills the grid with `refreshMarkGrid`. Tapping a tile builds a
 * `LogMark` and passes it to `applyMark`, which toggles the record's mark, writes the record
 * through `DbHelper` and reports "mark" to the caller's callback. The call and SMS buttons store
 * their own `LogMark` rows, which `loadLogs` reads back newest first when the history tab is
 * opened.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.syvobex.express.R;
import com.syvobex.express.common.ViewCallbacks.ViewUpdater;
import com.syvobex.express.common.Globel;
import com.syvobex.express.entity.LogMark;
import com.syvobex.express.entity.LogPhoneNum;
import com.syvobex.express.entity.MarkTemplate;
import com.syvobex.express.ui.component.MobileTab2View;
import com.syvobex.express.ui.component.MobileTab2View.OnTabClickListener;
import com.syvobex.express.util.DateUtils;
import com.syvobex.express.util.DbHelper;
import com.syvobex.express.util.ScreenUtil;
import com.syvobex.express.util.StringUtil;
import com.syvobex.express.util.UiUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MarkEditPopup extends PopupWindow {

	private Activity context;
	public static final String CONFIRM_KEY = "1";

	private static final String TAG = "GroupEditPopup";

	/**
	 * One popup at a time: show() from the same activity reuses a live instance and ignores the
	 * new arguments until dismiss() clears it.
	 */
	private static MarkEditPopup instance = null;

	/**
	 * Builds a new popup only when none exists or the live one belongs to another activity;
	 * otherwise the existing popup is shown again with its original record, flag and callback.
	 */
	public static void show(Activity context, LogPhoneNum obj, boolean editable, ResultCallback callback) {
		if (instance == null || instance.context != context) {
			instance = new MarkEditPopup(context, obj, editable, callback);
		}
		instance.display();
	}

	/**
	 * Guards against calling showAtLocation twice on a popup that is already on screen.
	 */
	private void display() {
		if (!isShowing()) {
			this.showAtLocation(context.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
		}
	}

	@Override
	public void dismiss() {
		AnalyticsHelper.onPopupDismiss(this);
		super.dismiss();
		if (instance != null) {
			instance = null;
		}
	}

	private View contentView;
	ListView logList;
	GridView markGrid;
	TextView lastMarkText;
	TextView contentText;
	LogPhoneNum logPhoneNum;
	MobileTab2View tabView;
	Button callPhoneButton;
	Button sendMessageButton;
	ItemListAdapter markAdapter;
	ArrayList<Object> markItems;
	ItemListAdapter logAdapter;
	ArrayList<Object> logItems;
	ResultCallback callback;
	boolean editable;

	/**
	 * Field assignments and the two init calls must run before `refreshMarkGrid`, because that
	 * method uses `markAdapter` from `initViews`.
	 */
	private MarkEditPopup(Activity context, LogPhoneNum obj, boolean editable, ResultCallback callback) {

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		contentView = inflater.inflate(R.layout.view_ivr_info_edit, null);

		this.setContentView(contentView);

		this.setWidth(ViewGroup.LayoutParams.FILL_PARENT);
		this.setHeight(ViewGroup.LayoutParams.FILL_PARENT);
		this.setFocusable(true);
		this.setOutsideTouchable(true);
		// On the older Android versions this code targets, a PopupWindow needs a background
		// drawable before outside touches and the back key close it.
		this.setBackgroundDrawable(new BitmapDrawable());
		this.update();

		this.context = context;
		this.callback = callback;
		this.logPhoneNum = obj;
		this.editable = editable;
		initViews();
		bindListeners();

		// When the record is read-only, the parent layout holding the call button is hidden.
		if (!this.editable) {
			((View)callPhoneButton.getParent()).setVisibility(View.GONE);
		}

		refreshMarkGrid();
		tabView.swithTab(0);

		AnalyticsHelper.onPopupCreate(this);
	}

	/**
	 * Pixel side of each square grid cell, worked out lazily on the first grid bind and then
	 * reused.
	 */
	private int gridItemSize = 0;

	private void initViews() {
		this.tabView = (MobileTab2View) contentView.findViewById(R.id.mtvTabs);
		tabView.setTabName(new String[] { "标记", "历史" });
		logList = (ListView) contentView.findViewById(R.id.lvList);
		markGrid = (GridView) contentView.findViewById(R.id.gvList);
		lastMarkText = (TextView) contentView.findViewById(R.id.tvLastMark);

		contentText = (TextView) contentView.findViewById(R.id.tvIVRContent);

		callPhoneButton = (Button) contentView.findViewById(R.id.btnCallPhone);

		sendMessageButton = (Button) contentView.findViewById(R.id.btnSendMessage);
		ViewUpdater markUpdater = new ViewUpdater() {

			public View update(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
				return view;
			}

			public View update(int groupPosition, int childPosition, boolean isLastChild, View view,
					ViewGroup parent) {
				return view;
			}

			// Binds one mark tile and highlights it when its id equals the record's current mark
			// id.
			public View update(int position, View view) {
				if (view == null) {
					view = markAdapter.inflater.inflate(R.layout.view_ivr_info_edit_grid_item, null);
				}

				MarkTemplate info = (MarkTemplate) markAdapter.getItem(position);

				ImageView ivMarkLogo = (ImageView) view.findViewById(R.id.ivMarkLogo);
				TextView tvMarkText = (TextView) view.findViewById(R.id.tvMarkText);
				// 用户自定义
				if (info.getId().equals("0") && "0".equals(logPhoneNum.getMarkId())
						&& !StringUtil.isNullorEmpty(logPhoneNum.getDiyMarkText())) {
					tvMarkText.setText(logPhoneNum.getDiyMarkText());
				} else {
					tvMarkText.setText(info.getText());
				}
				ivMarkLogo.setImageResource(info.getImg());
				view.setTag(info);
				if (logPhoneNum != null) {
					if (info.getId().equals(logPhoneNum.getMarkId())) {
						view.setBackgroundResource(R.drawable.s_bg_light_green);
					} else {
						view.setBackgroundResource(R.drawable.transparent_background);
					}
				} else {
					view.setBackgroundResource(R.drawable.transparent_background);
				}

				// One third of the screen width gives three square cells per row; a 1080 px wide
				// screen gives 360 px cells.
				if (gridItemSize == 0) {
					gridItemSize = ScreenUtil.getScreenWidth(MarkEditPopup.this.context) / 3;
				}

				LinearLayout llMain = (LinearLayout) view.findViewById(R.id.llMain);
				AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.FILL_PARENT);
				lp.width = gridItemSize;
				lp.height = gridItemSize;
				llMain.setLayoutParams(lp);
				return view;
			}

		};
		if (markItems == null) {
			markItems = new ArrayList<Object>();
		}
		markAdapter = new ItemListAdapter(context, markItems, markUpdater);
		markGrid.setAdapter(markAdapter);

		ViewUpdater logUpdater = new ViewUpdater() {

			public View update(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
				return view;
			}

			public View update(int groupPosition, int childPosition, boolean isLastChild, View view,
					ViewGroup parent) {
				return view;
			}

			// Binds one history row, choosing the icon, description and message visibility from
			// `sentType`.
			public View update(int position, View view) {
				if (view == null) {
					view = logAdapter.inflater.inflate(R.layout.view_ivr_info_edit_listi_tem, null);
				}
				LogMark info = (LogMark) logAdapter.getItem(position);
				ImageView ivMessageType = (ImageView) view.findViewById(R.id.ivMessageType);

				TextView tvTime = (TextView) view.findViewById(R.id.tvTime);
				TextView tvDesc = (TextView) view.findViewById(R.id.tvDesc);
				ImageView ivMarkType = (ImageView) view.findViewById(R.id.ivMarkType);
				TextView tvMessageText = (TextView) view.findViewById(R.id.tvMessageText);
				tvTime.setText(DateUtils.DateFormat(info.getInsertTime(), "MM-dd HH:mm:ss"));

				ivMessageType.setVisibility(View.VISIBLE);

				// A null `sentType` blanks the row, overwriting the time that was just set.
				if (info.getSentType() == null) {
					tvTime.setText("");
					tvDesc.setText("");
					tvMessageText.setText("");
					tvMessageText.setVisibility(View.GONE);
					ivMarkType.setVisibility(View.GONE);
				}
				// 通话记录
				else if (info.getSentType() == 0) {
					// 电话
					ivMessageType.setImageResource(R.drawable.his_phone);
					String vStr = "呼出";
					// 如果记录为空就是IVR电话,否则显示通话时间
					if (info.getCallDuration() == null) {
						vStr += "IRV电话";
					} else {
						// Converts seconds to minutes and seconds; for example, 125 becomes
						// "2分5秒".
						vStr += info.getCallDuration() / 60 + "分" + (info.getCallDuration() % 60) + "秒";
					}
					tvDesc.setText(vStr);
					tvMessageText.setText(info.getDiyContent());
					tvMessageText.setVisibility(View.GONE);
					ivMarkType.setVisibility(View.GONE);
				}
				// 短信记录
				else if (info.getSentType() == 1) {
					// 短信
					ivMessageType.setImageResource(R.drawable.his_sms);
					tvDesc.setText("发送短信");
					tvMessageText.setText(info.getDiyContent());
					tvMessageText.setVisibility(View.VISIBLE);
					ivMarkType.setVisibility(View.GONE);
				} else if (info.getSentType() == 2) {
					// 本地电话
					ivMessageType.setImageResource(R.drawable.his_phone);
					tvDesc.setText("呼出本地电话");

					tvMessageText.setVisibility(View.GONE);
					ivMarkType.setVisibility(View.GONE);
				} else if (info.getSentType() == 3) {
					// 本地短信
					ivMessageType.setImageResource(R.drawable.his_sms);
					tvDesc.setText("发送本地短信");
					tvMessageText.setText(info.getDiyContent());
					tvMessageText.setVisibility(View.VISIBLE);
					ivMarkType.setVisibility(View.GONE);

				}else if (info.getSentType() == 4) {
					// 收到短信
					ivMessageType.setImageResource(R.drawable.his_sms);
					tvDesc.setText("收到短信");
					tvMessageText.setText(info.getDiyContent());
					tvMessageText.setVisibility(View.VISIBLE);
					ivMarkType.setVisibility(View.GONE);

				}
				// 标注操作
				else if (info.getSentType() == -1) {
					ivMessageType.setImageResource(R.drawable.drd_marktxt_add);
					if (!"1".equals(info.getDeMark())) {
						tvDesc.setText("标记为\"" + info.getText() + "\"");
					} else {
						tvDesc.setText("取消\"" + info.getText() + "\"标记");
					}
					// When a template has an id equal to the log's type, its icon and text replace
					// the defaults set above; with no match, the log's own text is kept.
					for (MarkTemplate m : Globel.markTemplates) {
						if (m.getId().equals(info.getType())) {
							ivMessageType.setVisibility(View.VISIBLE);
							ivMessageType.setImageResource(m.getImg());
							if (!"1".equals(info.getDeMark())) {
								tvDesc.setText("标记为\"" + m.getText() + "\"");
							} else {
								tvDesc.setText("取消\"" + m.getText() + "\"标记");
							}
							break;
						}
					}

					tvMessageText.setVisibility(View.GONE);
					ivMarkType.setVisibility(View.GONE);
				}
				// 未知类型隐藏
				else {
					tvTime.setText("");
					tvDesc.setText("");
					tvMessageText.setText("");
					tvMessageText.setVisibility(View.INVISIBLE);
					ivMarkType.setVisibility(View.GONE);
				}

				view.setTag(info);
				return view;
			}

		};

		if (logItems == null) {
			logItems = new ArrayList<Object>();
		}
		logAdapter = new ItemListAdapter(context, logItems, logUpdater);
		logList.setAdapter(logAdapter);

		// Prefills the "last marked" line with the time and text of the current custom mark; it is
		// hidden when there is no mark text.
		if (!StringUtil.isNullorEmpty(logPhoneNum.getDiyMarkText())) {

			lastMarkText.setText("你已经" + DateUtils.DateFormat(logPhoneNum.getInsertDate(), "于MM-dd HH:mm") + " 标记为\""
					+ logPhoneNum.getDiyMarkText() + "\"");
		} else {
			lastMarkText.setText("");
		}
		// Drops the "{courier}" placeholder from the stored content before it is displayed.
		contentText.setText(logPhoneNum.getDiyContent().replace("{courier}", ""));
		// 有标注信息，显示上次标记
		if (StringUtil.isNullorEmpty(logPhoneNum.getDiyMarkText())) {
			lastMarkText.setVisibility(View.GONE);
		} else {
			lastMarkText.setVisibility(View.VISIBLE);
		}
		TextView tvAppTitle = (TextView) contentView.findViewById(R.id.tvAppTitle);
		tvAppTitle.setText(logPhoneNum.getPhoneNum());

		// setTextSize takes sp, so the current pixel size is scaled by 1.4 and converted to sp to
		// enlarge the title.
		tvAppTitle.setTextSize(ScreenUtil.px2sp(context, tvAppTitle.getTextSize() * 1.4f));
		tvAppTitle.setGravity(Gravity.LEFT);
		ImageView ivLogo = (ImageView) contentView.findViewById(R.id.ivLogo);
		((View) ivLogo.getParent()).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				MarkEditPopup.this.dismiss();
			}
		});
	}

	private void bindListeners() {

		tabView.setTabChangeListener(new OnTabClickListener() {

			// Tab 0 shows the grid and the last-mark line; tab 1 shows the history and reloads it
			// from the database on every switch.
			public void onTabClicked(int flag) {
				if (flag == 0) {
					// 显示标记
					logList.setVisibility(View.GONE);
					markGrid.setVisibility(View.VISIBLE);
					lastMarkText.setVisibility(View.VISIBLE);
				} else if (flag == 1) {
					logList.setVisibility(View.VISIBLE);
					markGrid.setVisibility(View.GONE);
					lastMarkText.setVisibility(View.GONE);
					loadLogs();
				}
			}
		});
		markGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				final MarkTemplate mark = (MarkTemplate) view.getTag();
				// The last grid item is the final system template, because `refreshMarkGrid`
				// inserts the custom tile just before it. It is applied directly, without the
				// `editable` and "-1" checks.
				if (position == markGrid.getCount() - 1) {
					LogMark log = new LogMark();
					log.setId(ScreenUtil.getUUid());
					log.setInsertTime(new Date());
					log.setLogPhoneNumId(logPhoneNum.getSid());
					log.setText(mark.getText());
					log.setType(mark.getId());
					applyMark(log);
				} else {
					// Other tiles are applied only when the popup is editable and the record's
					// mark is not "-1"; otherwise a message says the record is already marked as
					// delivered.
					if (editable && !"-1".equals(logPhoneNum.getMarkId())) {
						// 输入标记文字
						if (position == markGrid.getCount() - 2) {
							// When the custom mark is not yet active, a text dialog asks for the
							// mark name and applies it only when confirmed.
							if (!"0".equals(logPhoneNum.getMarkId())) {
								EditTextPopup.show(context, "添加标记", "请输入标记名称", "", 60, "", new ResultCallback() {

									public void execute(String key, Object value) {
										if (key.equals(CONFIRM_KEY)) {
											LogMark log = new LogMark();
											log.setId(ScreenUtil.getUUid());
											log.setInsertTime(new Date());
											log.setLogPhoneNumId(logPhoneNum.getSid());
											log.setText((String) value);
											log.setType(mark.getId());
											applyMark(log);
										}
									}
								});
							} else {
								// When the custom mark is already active, the existing text is
								// reapplied, so `applyMark` sees the same type and text and clears
								// the mark.
								LogMark log = new LogMark();
								log.setId(ScreenUtil.getUUid());
								log.setInsertTime(new Date());
								log.setLogPhoneNumId(logPhoneNum.getSid());
								log.setText(logPhoneNum.getDiyMarkText());
								log.setType(mark.getId());
								applyMark(log);
							}
						} else {
							LogMark log = new LogMark();
							log.setId(ScreenUtil.getUUid());
							log.setInsertTime(new Date());
							log.setLogPhoneNumId(logPhoneNum.getSid());
							log.setText(mark.getText());
							log.setType(mark.getId());
							applyMark(log);
						}
					} else {
						UiUtils.showInfo(MarkEditPopup.this.context, "已经标记为已送达,不能进行标记!");
					}
				}

				// Runs after every tap, including when the text dialog is still open or the mark
				// was refused, so the callback gets "mark" in those cases too.
				refreshMarkGrid();
				if (callback != null) {
					callback.execute("mark", null);
				}

			}
		});

		callPhoneButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Starts the call and records it as `sentType` 2, which the history list shows as
				// a local phone call.
				ScreenUtil.callPhone(MarkEditPopup.this.context, logPhoneNum.getPhoneNum());
				saveLog(2, "");
			}
		});

		// 发送短信
		sendMessageButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Opens the SMS editor prefilled with the record's content; only a confirmed
				// result is sent and then logged as `sentType` 3.
				EditTextPopup.show(context, "发送短信", "请输入短信内容", logPhoneNum.getDiyContent(), 60, "", new ResultCallback() {

					public void execute(String key, Object value) {
						if (CONFIRM_KEY.equals(key)) {
							ScreenUtil.sendSilentSMS(MarkEditPopup.this.context, logPhoneNum.getPhoneNum(), (String) value);
							saveLog(3, (String) value);
						}
					}
				});
			}
		});

	}

	/**
	 * Rebuilds the tile list on each call from the global templates plus a custom-text tile with
	 * id "0". With five templates there are six tiles, and the custom tile sits at index 4, just
	 * before the last template.
	 */
	private void refreshMarkGrid() {
		ArrayList<Object> marks = new ArrayList<Object>();
		// 系统标记
		if (Globel.markTemplates != null) {
			marks.addAll(Globel.markTemplates);
		}
		MarkTemplate addTextMark = new MarkTemplate();
		addTextMark.setId("0");
		addTextMark.setImg(R.drawable.drd_marktxt_add);
		addTextMark.setIsDel("0");
		addTextMark.setText("添加文字标记");
		addTextMark.setType("1");
		addTextMark.setUserId(Globel.courier.getSid());
		marks.add(Globel.markTemplates.size() - 1, addTextMark);

		markAdapter.notifyDataSetChanged(marks);
	}

	/**
	 * Toggles the mark. If the incoming type and text both equal the record's current mark id and
	 * text, the mark is cleared; otherwise they become the new mark. The record is written back
	 * either way, then the grid and the callback are refreshed.
	 */
	private void applyMark(LogMark logMark) {
		if (logPhoneNum.getMarkId() != null && logMark.getType().equals(logPhoneNum.getMarkId())
				&& logMark.getText().equals(logPhoneNum.getDiyMarkText())) {
			logPhoneNum.setMarkId(null);
			logPhoneNum.setDiyMarkText(null);
			UiUtils.showInfo(context, "取消标记成功");
		} else {
			logPhoneNum.setMarkId(logMark.getType());
			logPhoneNum.setDiyMarkText(logMark.getText());
			UiUtils.showInfo(context, "标记成功");
		}
		DbHelper.instance(context).update(logPhoneNum);
		refreshMarkGrid();
		if (callback != null) {
			callback.execute("mark", null);
		}
	}

	/**
	 * Replaces the history list with a new one on each call, so repeated tab switches do not stack
	 * up duplicate rows.
	 */
	private void loadLogs() {
		if (logItems != null) {
			logItems = new ArrayList<Object>();
		}
		// 转义单引号，避免拼接查询条件时被注入
		String sid = String.valueOf(logPhoneNum.getSid()).replace("'", "''");
		// Fetches this record's logs other than `sentType` -1, newest first; the adapter is
		// notified only when the query returns a list.
		List<LogMark> logMarkList = DbHelper.instance(context).findAllByWhere(
				LogMark.class,
				"logPhoneNumId='" + sid + "' " + "and sentType<>'-1' ", " insertTime desc");
		if (logMarkList != null) {
			logItems.addAll(logMarkList);
			logAdapter.notifyDataSetChanged(logItems);
		}
	}

	/**
	 * Stores one call or SMS history row for this record, with the mark fields left null. Any
	 * failure while building or saving the row is caught and printed, so the click handler
	 * continues.
	 */
	private void saveLog(int sentType, String msg) {
		try {
			LogMark logMark = new LogMark();
			logMark.setCallDuration(null);
			logMark.setContentTemplateId(null);
			logMark.setDiyContent(msg);
			logMark.setId(ScreenUtil.getUUid());
			logMark.setInsertTime(new Date());
			logMark.setLogPhoneNumId(logPhoneNum.getSid());
			logMark.setSentType(sentType);
			logMark.setText(null);
			logMark.setType(null);
			DbHelper.instance(context).save(logMark);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
