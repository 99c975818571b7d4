/*
 * Shows a full-screen text entry popup with a title, a hint, optional initial text, an optional
 * length cap and an optional regular expression. The constructor applies these settings and asks
 * for the soft keyboard. The OK button validates the text before passing it to the caller's
 * ResultCallback with RESULT_OK, while cancel or a tap outside the main layout closes without
 * calling back. A static instance is reused by show() until dismiss() clears it.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.syvobex.express.R;
import com.syvobex.express.util.ScreenUtil;
import com.syvobex.express.util.StringUtil;
import com.syvobex.express.util.UiUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 文本输入弹窗
 */
public class EditTextPopup extends PopupWindow {
	private static final String TAG = "EditTextPopup";

	private static EditTextPopup instance = null;
	private Activity activity;

	private View contentView;

	LinearLayout mainLayout;
	EditText editText;
	Button okButton;
	Button cancelButton;
	TextView titleText;

	ResultCallback callback;

	String title;
	String hint;
	String content;
	String pattern;
	int maxLength;

	public final static String RESULT_OK = "1";

	public static void show(Activity context, String title, String textHint,
			String content, int maxLength, String format,
			ResultCallback callback) {
		// While an instance is alive, all new arguments are ignored and the existing popup is
		// shown again with its old title, text and callback.
		if (instance == null) {
			instance = new EditTextPopup(context, title, textHint, content,
					maxLength, format, callback);
		}
		instance.showPopupWindow();
	}

	public void showPopupWindow() {
		if (!this.isShowing())
			this.showAtLocation(
					activity.getWindow().getDecorView(),
					Gravity.CLIP_VERTICAL, 0, ScreenUtil.getStatusBarHeight(activity));
	}

	@Override
	public void dismiss() {
		AnalyticsHelper.onPopupDismiss(this);
		editText.setEnabled(false);
		super.dismiss();
		if (instance != null) {
			instance = null;
		}
	}

	public EditTextPopup(Activity context, String title, String textHint,
			String content, int maxLength, String format,
			ResultCallback callback) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		contentView = inflater.inflate(R.layout.view_edit_text,
				null);
		setContentView(contentView);
		setWidth(LayoutParams.MATCH_PARENT);
		setHeight(LayoutParams.MATCH_PARENT);
		setFocusable(true);

		setOutsideTouchable(true);
		update();
		setBackgroundDrawable(new BitmapDrawable()); 
		activity = context;
		this.callback = callback;
		this.title = title;
		this.hint = textHint;
		this.content = content;
		this.maxLength = maxLength;
		this.pattern = format;
		findViews();
		bindListeners();
		editText.setEnabled(true);
		// A max length of zero or less leaves input unlimited, while 20 caps typed and pasted text
		// at 20 characters. The filter is set before setText, so initial content longer than the
		// cap is cut to fit.
		if (maxLength > 0) {
			InputFilter[] filters = { new InputFilter.LengthFilter(maxLength) };
			editText.setFilters(filters);
		}
		if(!StringUtil.isNullorEmpty(content))
			editText.setText(content);
		// Posted 50 ms later on the main thread, so the keyboard request runs after show() has put
		// the popup on screen rather than inside the constructor.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMethodManager.showSoftInput(editText,0);
			}
		}, 50L);
		AnalyticsHelper.onPopupCreate(this);
	}

	private void findViews() {
		mainLayout = (LinearLayout) contentView.findViewById(R.id.llMainRegion);
		editText = (EditText) contentView.findViewById(R.id.etMarkText);
		titleText = (TextView) contentView.findViewById(R.id.tvTitle);
		okButton = (Button) contentView.findViewById(R.id.btnOk);
		cancelButton = (Button) contentView.findViewById(R.id.btnCancel);
		titleText.setText(title);
		editText.setHint(hint);
	}

	private void bindListeners() {
		okButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Empty text is rejected first. Only then, if a pattern was given, must the whole
				// text match it, ignoring case: with [a-z]+ both abc and ABC pass but ab1 fails. A
				// malformed pattern makes Pattern.compile throw here.
				if (StringUtil.isNullorEmpty(editText.getText().toString())) {
					UiUtils.showInfo(activity, "内容不能为空");
					editText.requestFocus();
				} else {
					if (!StringUtil.isNullorEmpty(pattern)) {
						Pattern formatPattern = Pattern.compile(pattern,
								Pattern.CASE_INSENSITIVE);
						Matcher matcher = formatPattern.matcher(editText.getText()
								.toString());
						if (!matcher.matches()) {
							UiUtils.showInfo(activity, "内容格式不正确");
							editText.requestFocus();
							return;
						}
					}
					if (callback != null)
						callback.execute(RESULT_OK, editText.getText()
								.toString());
					dismiss();
				}
			}
		});
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		contentView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		// A listener, even null, makes the main layout clickable, so taps inside it never reach
		// the dismissing content view.
		mainLayout.setOnClickListener(null);
	}

}
