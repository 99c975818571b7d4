/*
 * A full-screen popup that edits one SMS text and its type, returning a new TMessage through
 * ResultCallback when the user confirms non-empty text. show() keeps one static instance per
 * activity, the constructor stores the arguments that initViews and setListeners read, and
 * dismiss() clears the instance. The radio buttons map to type codes: 1 for receiveRadio, 0
 * otherwise.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import com.syvobex.express.R;
import com.syvobex.express.entity.TMessage;
import com.syvobex.express.util.ScreenUtil;
import com.syvobex.express.util.StringUtil;
import com.syvobex.express.util.UiUtils;

public class MessageEditTextPopup extends PopupWindow {

	/**
	 * Key sent together with the new TMessage on a confirmed edit.
	 */
	public static final String CONFIRM_KEY = "1";

	private static final String TAG = "MessageEditTextPopup";

	private Activity activity;
	private View contentView;

	LinearLayout mainRegion;

	EditText editText;
	TextView titleView;
	RadioButton receiveRadio;
	RadioButton deliverRadio;

	Button okButton;
	Button cancelButton;

	ResultCallback callback;

	String title;
	String type;
	String textHint;
	String content;
	int maxLength;

	private static MessageEditTextPopup instance = null;

	public static void show(Activity context, String title, String type,
			String textHint, String content, int maxLength,
			ResultCallback callback) {
		// Only one instance at a time; while it is open in the same activity, later calls keep the
		// first title, content and callback.
		if (instance == null || instance.activity != context) {
			instance = new MessageEditTextPopup(context, title, type, textHint,
					content, maxLength, callback);
		}
		instance.showPopupWindow();
	}

	public void showPopupWindow() {

		if (!this.isShowing()) {
			this.showAtLocation(activity.getWindow().getDecorView(),
					Gravity.CLIP_VERTICAL, 0,
					ScreenUtil.getStatusBarHeight(activity));
		}
	}

	@Override
	public void dismiss() {
		// 统计
		AnalyticsHelper.onPopupDismiss(this);

		editText.setEnabled(false);

		super.dismiss();

		// Clearing the static reference lets the next show() build a popup with new arguments.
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
	public MessageEditTextPopup(Activity context, String title, String type,
			String textHint, String content, int maxLength,
			ResultCallback callback) {
		// 设置布局文件
		contentView = ((LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.view_edit_text, null);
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

		// 标题内容
		this.title = title;
		this.type = type;
		this.textHint = textHint;
		this.content = content;
		// All arguments are stored before initViews runs, since it copies title and textHint into
		// the views.
		this.maxLength = maxLength;

		// 初始化控件
		initViews();

		// 设置监听器
		setListeners();

		editText.setEnabled(true);

		// 长度限制
		if (maxLength > 0) {
			// A LengthFilter caps typed text at maxLength characters, e.g. 60 from
			// MessageEditPopup; zero or a negative value leaves the field unlimited.
			InputFilter[] filters = { new InputFilter.LengthFilter(maxLength) };
			editText.setFilters(filters);
		}

		// Null or empty content leaves the field blank so the hint shows.
		if (!StringUtil.isNullorEmpty(this.content)) {
			editText.setText(this.content);
		}

		// Type "1" checks receiveRadio; every other value, including null, falls back to
		// deliverRadio.
		if ("1".equals(this.type)) {
			receiveRadio.setChecked(true);
			deliverRadio.setChecked(false);
		} else {
			receiveRadio.setChecked(false);
			deliverRadio.setChecked(true);
		}

		// 延时弹出软键盘
		new Handler().postDelayed(new Runnable() {
			// Runs 50 ms later, after show() has displayed the window whose constructor posted it,
			// so the keyboard opens for a field already on screen.
			public void run() {
				InputMethodManager inputMethodManager = (InputMethodManager) activity
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMethodManager.showSoftInput(editText, 0);
			}

		}, 50);

		// 统计
		AnalyticsHelper.onPopupCreate(this);
	}

	/**
	 * 初始化视图
	 */
	private void initViews() {

		mainRegion = (LinearLayout) contentView.findViewById(R.id.llMainRegion);
		editText = (EditText) contentView.findViewById(R.id.etMarkText);

		titleView = (TextView) contentView.findViewById(R.id.tvTitle);

		okButton = (Button) contentView.findViewById(R.id.btnOk);
		receiveRadio = (RadioButton) contentView.findViewById(R.id.rType0);
		deliverRadio = (RadioButton) contentView.findViewById(R.id.rType1);
		cancelButton = (Button) contentView.findViewById(R.id.btnCancel);

		((View) receiveRadio.getParent()).setVisibility(View.VISIBLE);

		titleView.setText(this.title);
		editText.setHint(this.textHint);

	}

	/**
	 * 设置监听器
	 */
	private void setListeners() {

		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// Empty text keeps the popup open with a notice and refocuses the field; otherwise
				// the callback, if set, gets the text and type, and the popup closes.
				if (StringUtil
						.isNullorEmpty(editText.getText().toString())) {
					UiUtils.showInfo(activity, "内容不能为空");
					editText.requestFocus();
				} else {
					if (callback != null) {
						TMessage m = new TMessage();
						m.setName(editText.getText().toString());
						// A checked receiveRadio gives type 1; anything else gives 0.
						m.setType(receiveRadio.isChecked() ? "1" : "0");

						callback.execute(CONFIRM_KEY, m);
					}

					dismiss();
				}
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				dismiss();
			}
		});

		// Taps outside mainRegion land on the full-screen content view and close the popup without
		// calling the callback.
		contentView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dismiss();
			}
		});

		// mainRegion absorbs taps so they don't reach contentView and close the window.
		mainRegion.setOnClickListener(null);
	}

}
