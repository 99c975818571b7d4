/*
 * Shows a full-screen confirm popup over an activity, pushed down by the status bar height. At
 * most one popup is held at a time: show builds one on the first call and keeps it in instance,
 * and dismiss clears instance so the next show builds a fresh one. The constructor inflates the
 * layout, then findViews fills the texts and bindListeners wires OK, cancel and background taps,
 * all of which end in dismiss.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.syvobex.express.R;
import com.syvobex.express.util.ScreenUtil;

/**
 * 提示确认弹窗：标题、提示内容、确定按钮和可选的取消按钮
 */
public class AlertPopup extends PopupWindow {
	private static final String TAG = "AlertPopup";

	/**
	 * While set, show reuses this popup and its new title, message, texts and callback are
	 * ignored.
	 */
	private static AlertPopup instance = null;
	private Activity activity;

	private View contentView;

	LinearLayout mainLayout;
	TextView titleText;
	TextView contentText;
	Button okButton;
	Button cancelButton;

	ResultCallback callback;

	String title;
	String message;
	String okText;
	String cancelText;

	public final static String CONFIRM_KEY = "1";

	/**
	 * A null cancelText shows the OK button only; a null callback just closes the popup on OK.
	 */
	public static void show(Activity context, String title, String message,
			String okText, String cancelText, ResultCallback callback) {
		if (instance == null) {
			instance = new AlertPopup(context, title, message, okText,
					cancelText, callback);
		}
		instance.showPopupWindow();
	}

	public void showPopupWindow() {
		// The isShowing check keeps a repeated show from adding the window a second time.
		if (!this.isShowing())
			this.showAtLocation(
					activity.getWindow().getDecorView(),
					Gravity.CLIP_VERTICAL, 0, ScreenUtil.getStatusBarHeight(activity));
	}

	@Override
	public void dismiss() {
		AnalyticsHelper.onPopupDismiss(this);
		super.dismiss();
		// Clearing the shared instance lets the next show build a new popup with the new
		// arguments.
		if (instance != null) {
			instance = null;
		}
	}

	public AlertPopup(Activity context, String title, String message,
			String okText, String cancelText, ResultCallback callback) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		contentView = inflater.inflate(R.layout.ui_popup_alert, null);
		setContentView(contentView);
		setWidth(LayoutParams.MATCH_PARENT);
		setHeight(LayoutParams.MATCH_PARENT);
		setFocusable(true);
		setOutsideTouchable(true);
		update();
		// 点back键和其他地方使其消失
		setBackgroundDrawable(new BitmapDrawable());
		activity = context;
		this.callback = callback;
		this.title = title;
		this.message = message;
		this.okText = okText;
		this.cancelText = cancelText;
		findViews();
		bindListeners();
		AnalyticsHelper.onPopupCreate(this);
	}

	private void findViews() {
		mainLayout = (LinearLayout) contentView.findViewById(R.id.llMainRegion);
		titleText = (TextView) contentView.findViewById(R.id.tvTitle);
		contentText = (TextView) contentView.findViewById(R.id.tvContent);
		okButton = (Button) contentView.findViewById(R.id.btnOk);
		cancelButton = (Button) contentView.findViewById(R.id.btnCancel);
		titleText.setText(title);
		contentText.setText(message);
		// A null okText keeps the label the layout gives the button.
		if (okText != null)
			okButton.setText(okText);
		if (cancelText != null) {
			cancelButton.setText(cancelText);
			cancelButton.setVisibility(View.VISIBLE);
		} else {
			cancelButton.setVisibility(View.GONE);
		}
	}

	private void bindListeners() {
		okButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The popup closes first, so the callback may open another popup.
				dismiss();
				// The callback gets CONFIRM_KEY and a null second argument.
				if (callback != null)
					callback.execute(CONFIRM_KEY, null);
			}
		});
		// Cancel and a tap on the background only close the popup; no callback.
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
		// setOnClickListener makes the view clickable even with a null listener, so taps on the
		// dialog area are consumed there and do not reach the background's dismiss.
		mainLayout.setOnClickListener(null);
	}

}
